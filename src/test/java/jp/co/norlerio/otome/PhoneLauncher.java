/*
 * Each pass of launch's loop runs the main looper's pending work, opens at most one newly started
 * activity, and prints the screen if its description has changed. It then removes finished
 * activities. The stack and requestCodes lists share one index: entry i of each belongs to the
 * same activity, and every add or remove changes both. open pushes onto these lists, and
 * closeFinished pops from them and hands results down. describe reads only the top entry and
 * whatever dialogs are showing.
 */
package jp.co.norlerio.otome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a phone would, with the API server stand-in: the README's start command runs it,
 * the plain test command leaves it out. It does the device's part only (AppTest.prepareDevice),
 * launches the manifest's launcher activity, follows each activity that is started, returning its
 * result when it finishes, and prints each screen's name and visible texts, dialogs too, as they
 * appear. It stops when nothing new happens for five seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
	/**
	 * Controllers of the activities that are open, bottom first. The last entry is the one on
	 * screen and the one describe reports.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Request code each activity was opened with. The launcher gets -1, and a negative code means
	 * nothing is handed back when that activity finishes.
	 */
	private final List<Integer> requestCodes = new ArrayList<Integer>();

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppTest.prepareDevice(app);
		ApiServer server = new ApiServer().start();
		// The server is stopped in finally, so an exception or failed wait in the loop does not
		// leave it running.
		try {
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
			String shown = "";
			// The five-second window restarts only when the printed text changes, and each pass
			// sleeps 50 ms after its work. Example: if the screen last changes at 1.0 s, the run
			// ends at about 6.0 s.
			for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 5000; Thread.sleep(50)) {
				// Posted main-thread work runs first, so activity starts and view changes it
				// causes are seen in this same pass.
				shadowOf(Looper.getMainLooper()).idle();
				// Only one started activity is taken per pass. A second one waits about 50 ms for
				// the next pass.
				IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
				if (started != null) {
					open(started.intent, started.requestCode);
				}
				String screen = describe();
				if (!screen.equals(shown)) {
					System.out.println(screen);
					shown = screen;
					quietSince = System.currentTimeMillis();
				}
				// This runs after printing, so an activity that finishes in this pass is printed
				// once more before the one below it comes back.
				closeFinished();
			}
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) throws Exception {
		// An intent without a component, or one for another package, is only printed. Neither list
		// changes, so no activity waits on its result.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			System.out.println("(opens outside the app: " + intent + ")");
			return;
		}
		if (!stack.isEmpty()) {
			// The current top is paused and stopped before the new activity is set up, as a device
			// would do when covering it.
			stack.get(stack.size() - 1).pause().stop();
		}
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		stack.add(Robolectric.buildActivity(type, intent).setup());
		requestCodes.add(requestCode);
	}

	/** Removes finished activities; one that was started for a result hands it to the one below. */
	private void closeFinished() {
		// The loop walks from the top down, so removing index i does not shift the entries still
		// to be checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (!activity.isFinishing()) {
				continue;
			}
			// This is read before the removal. Only an activity removed from the top brings the
			// one below back to the front.
			boolean top = i == stack.size() - 1;
			stack.remove(i).pause().stop().destroy();
			int requestCode = requestCodes.remove(i);
			// A result goes only to the activity directly below, and only if this one was opened
			// with a request code of zero or more. An activity at index 0 has nobody to receive
			// it.
			if (i > 0 && requestCode >= 0) {
				shadowOf(stack.get(i - 1).get()).receiveResult(activity.getIntent(),
						shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			if (top && i > 0) {
				// A stopped activity returns through restart, start and resume. An activity that
				// finishes lower in the stack leaves the top as it is.
				stack.get(i - 1).restart().start().resume();
			}
		}
	}

	private String describe() {
		if (stack.isEmpty()) {
			return "(no screen)";
		}
		Activity activity = stack.get(stack.size() - 1).get();
		StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName() + ":");
		texts(activity.getWindow().getDecorView(), screen);
		// getShownDialogs keeps dialogs that have since been dismissed, so isShowing filters them
		// out. A dialog still showing from a lower activity is listed as well.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				screen.append("\n  dialog:");
				texts(dialog.getWindow().getDecorView(), screen);
			}
		}
		return screen.toString();
	}

	/**
	 * The view tree is walked depth first in child order. A view that is not VISIBLE hides its
	 * whole subtree, and a TextView with empty text (buttons included) adds nothing.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
