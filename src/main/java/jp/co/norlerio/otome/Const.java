/*
 * Shared constants used across the app's screens: "action:" command prefixes, preference file and
 * key names, a response header name, dialog ids and tracking settings. Splush and DownloadActivity
 * read and write preferences through these names, so both must use the same constant for a value
 * to be found.
 */
package jp.co.norlerio.otome;

public class Const {

	/**
	 * Each action prefix has the form action:<name>//. The trailing "//" keeps a short name from
	 * matching a longer one with startsWith: "action:se//" is not a prefix of "action:sestop//" or
	 * "action:seloop//".
	 */
	public static final String ACTION_COPY = "action:copy//";
	public static final String ACTION_OPEN_URL = "action:openurl//";
	
	public static final String ACTION_VOICE      = "action:voice//";
	public static final String ACTION_VOICE_STOP = "action:voicestop//";
	public static final String ACTION_SE         = "action:se//";
	public static final String ACTION_SE_STOP    = "action:sestop//";
	public static final String ACTION_SE_LOOP    = "action:seloop//";
	public static final String ACTION_BGM        = "action:bgm//";
	public static final String ACTION_BGM_STOP   = "action:bgmstop//";
	public static final String ACTION_BGM_VOLUME = "action:bgmvolume//";
	public static final String ACTION_HISTORY_BACK = "action:historyback//";
	public static final String ACTION_GLAY_OUT   = "action:glayout//";
	public static final String ACTION_DL_CHECK   = "action:downloadcheck//";
	public static final String ACTION_PURCHASE   = "action:purchase//";
	public static final String ACTION_TUTORIAL_END = "action:tutorialend//";
    public static final String ACTION_PROGRESS   = "action:progress//";
	public static final String ACTION_PLAY_MOVIE   = "action:playmovie//";
    
	public static final String SE_FILENAME_OK = "ok";
	
	// プレファレンス
	public static final String SP_USER_DATA       = "sp_user_data";
	/**
	 * The keys below are stored inside the SP_USER_DATA preferences file, except SP_BGM_VOLUME and
	 * SP_SE_PLAY, which lack the "sp_" prefix and are kept in a file named "bgm_volume". Renaming
	 * any key orphans values already saved.
	 */
	public static final String SP_FILENAMES       = "sp_filenames";
	/**
	 * Written by Splush once GCM registration succeeds. Nothing is saved when registration throws
	 * IOException.
	 */
	public static final String SP_REG_ID          = "sp_reg_id";
	/**
	 * DownloadActivity reads this with the default "error", so that text is sent and signed when
	 * no id was saved.
	 */
	public static final String SP_UDID            = "sp_udid";
	/**
	 * Splush stores the address with its colons removed, so "AA:BB:..." is saved as "AABB...".
	 */
	public static final String SP_MACADDRESS      = "sp_mac_address";
	public static final String SP_BGM_VOLUME      = "bgm_volume";
	public static final String SP_SE_PLAY         = "se_play";
	public static final String SP_SKU_ID          = "sp_sku_id";

	// レスポンスヘッダタイムスタンプ定義
	public static final String CONTENT_TIMESTAMP = "X-DEC-CONTENT-TIMESTAMP";
	
	// ダイアログ番号
	public static final int DIALOG_YES_NO_MESSAGE      = 1000;
	/**
	 * These ids go to showDialog and are matched by value in onCreateDialog, so each id must stay
	 * distinct. DownloadActivity builds dialogs only for DIALOG_DL_API_FAILURA and
	 * DIALOG_MAINTENANCE_MODE.
	 */
	public static final int DIALOG_USER_API_FAILURA    = 1001;
	public static final int DIALOG_DL_LIST_API_FAILURA = 1002;
	public static final int DIALOG_DL_API_FAILURA      = 1003;
	public static final int DIALOG_PURCHASE_API_FAILURA = 1004;
	public static final int DIALOG_PURCHASE_ERROR = 1005;
	public static final int DIALOG_MAINTENANCE_MODE = 1006;
	
    // PartyTrack 設定
    public static final int PT_APP_ID      =  0;
    /**
     * PT_APP_ID and this key go to Track.start when Splush starts while no download is running.
     */
    public static final String PT_APP_KEY  = "YOUR_PARTYTRACK_APP_KEY";
    public static final int PT_TUTORIAL_END_ID      =  32115;
    
    public static final String SDK_EEAF = "eeaf";
    public static final String SDK_PARTYTRACK = "partytrack";
    
}
