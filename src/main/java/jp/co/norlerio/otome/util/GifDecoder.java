/*
 * Reads a GIF stream once through read() and returns its frames by index. Every image block is
 * painted into one full-screen ARGB canvas, and a Bitmap of that canvas is stored per frame, so
 * later frames draw over earlier ones. A graphic control extension sets the delay, transparency
 * and disposal fields, which the next readImage uses and then resets, so those fields pass state
 * between the two methods. Image data is joined from sub-blocks by readBlocks, expanded to colour
 * indices by decodeLzw, and mapped through the local or global table.
 */
package jp.co.norlerio.otome.util;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a or 89a) into whole frames for GifView: colour tables, the graphic control
 * extension (delay, transparency, disposal), LZW image data and interlacing.
 * Input that is not a GIF throws, so that GifView reads it as a plain image instead.
 */
public class GifDecoder {
	/**
	 * Logical screen size from the header, and the size of the canvas and of every stored frame.
	 */
	public int width;
	public int height;

	private InputStream in;
	private int[] globalTable;
	/**
	 * Composited canvas of width*height ARGB ints in row-major order, kept across frames.
	 */
	private int[] image;
	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();

	// 直前のグラフィック制御拡張の値
	private int delay;
	/**
	 * -1 means no transparent colour; decoded indices are never negative, so -1 never matches one.
	 */
	private int transIndex = -1;
	private int dispose;

	public void read(InputStream is) throws IOException {
		in = new BufferedInputStream(is);
		try {
			byte[] signature = new byte[6];
			for (int i = 0; i < signature.length; i++) {
				signature[i] = (byte) readByte();
			}
			// Only the first three bytes are compared, so the version that follows "GIF" is not
			// checked.
			if (!new String(signature, "US-ASCII").startsWith("GIF")) {
				throw new IOException("not a GIF");
			}
			width = readShort();
			height = readShort();
			int packed = readByte();
			readByte(); // 背景色
			readByte(); // アスペクト比
			if ((packed & 0x80) != 0) {
				// 2 << n gives 2^(n+1) entries: a size field of 7 yields 256 colours, and 0 yields
				// 2.
				globalTable = readColorTable(2 << (packed & 7));
			}
			// The canvas starts as all zeros, which is fully transparent ARGB, until the first
			// image is drawn.
			image = new int[width * height];
			while (true) {
				int block = readByte();
				if (block == 0x2C) {
					readImage();
				} else if (block == 0x21) {
					if (readByte() == 0xF9) {
						readGraphicControl();
					} else {
						// Any other extension is skipped by consuming its sub-blocks up to the
						// terminator.
						readBlocks();
					}
				} else if (block == 0x3B) {
					break;
				} else {
					// Any other introducer aborts the whole read, and frames decoded so far stay
					// in the lists.
					throw new IOException("unknown block " + block);
				}
			}
		} finally {
			// Closing the buffered wrapper also closes the caller's stream, even when decoding
			// fails.
			in.close();
		}
	}

	public int getFrameCount() {
		return frames.size();
	}

	/** The display time of the frame, in milliseconds. */
	public int getDelay(int n) {
		return delays.get(n);
	}

	public Bitmap getFrame(int n) {
		return frames.get(n);
	}

	private void readGraphicControl() throws IOException {
		readByte(); // ブロックサイズ
		int packed = readByte();
		dispose = (packed >> 2) & 7;
		// The field is in hundredths of a second, so 40 becomes 400 ms.
		delay = readShort() * 10;
		int index = readByte();
		// The index byte is used only when the transparency flag, bit 0, is set.
		transIndex = (packed & 1) != 0 ? index : -1;
		// Consumes the rest of the extension, including its zero-length terminator.
		readBlocks();
	}

	private void readImage() throws IOException {
		int left = readShort();
		int top = readShort();
		int w = readShort();
		int h = readShort();
		int packed = readByte();
		int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
		boolean interlaced = (packed & 0x40) != 0;
		int codeSize = readByte();
		int[] pixels = decodeLzw(readBlocks(), codeSize, w * h);

		// Disposal 3 restores the canvas as it was before this image, so a copy is taken before
		// drawing.
		int[] previous = dispose == 3 ? image.clone() : null;
		int pass = 0;
		int step = interlaced ? 8 : 1;
		int line = 0;
		for (int row = 0; row < h; row++) {
			// インターレースは 0,8,16.. 4,12.. 2,6.. 1,3.. の順に行が並ぶ
			while (line >= h) {
				pass++;
				line = 8 >> pass;
				step = line * 2;
			}
			int y = top + line;
			line += step;
			// Pixels that fall outside the logical screen are clipped rather than written.
			for (int x = 0; x < w && y < height && left + x < width; x++) {
				int index = pixels[row * w + x];
				// Transparent pixels and indices beyond the table leave the canvas pixel from the
				// earlier frame.
				if (index != transIndex && index < table.length) {
					image[y * width + left + x] = table[index];
				}
			}
		}
		frames.add(Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888));
		delays.add(delay);

		// 次のフレームの前に、この枠を処分方法どおりに戻す
		if (dispose == 2) {
			for (int y = top; y < top + h && y < height; y++) {
				for (int x = left; x < left + w && x < width; x++) {
					image[y * width + x] = 0;
				}
			}
		} else if (previous != null) {
			image = previous;
		}
		// These are reset so that an image without its own control extension gets a delay of 0, no
		// transparency and no disposal.
		delay = 0;
		transIndex = -1;
		dispose = 0;
	}

	/**
	 * Expands LZW codes packed least-significant-bit first into at most count colour indices. It
	 * stops early at the end code or when the data runs out, and any pixels not yet written stay
	 * 0.
	 */
	private static int[] decodeLzw(byte[] data, int minCodeSize, int count) {
		// With minCodeSize 2, clear is 4, the end code is 5, the first free entry is 6, and codes
		// start 3 bits wide.
		int clear = 1 << minCodeSize;
		int[] prefix = new int[4096];
		int[] suffix = new int[4096];
		// One extra slot holds the leading value pushed for a code that is not yet in the table,
		// on top of a chain of up to 4096 entries.
		int[] stack = new int[4097];
		int[] pixels = new int[count];
		for (int i = 0; i < clear; i++) {
			suffix[i] = i;
		}
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		int old = -1;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int pos = 0;
		int n = 0;
		while (n < count) {
			while (bits < codeSize) {
				if (pos >= data.length) {
					return pixels;
				}
				// Each new byte is placed above the bits still held, matching the low-bit-first
				// packing.
				datum |= (data[pos++] & 0xFF) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1) {
				break;
			}
			// The first code after a clear is a literal and adds no table entry.
			if (old == -1) {
				pixels[n++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			int current = code;
			int sp = 0;
			if (code >= next) {
				// まだ表にないコードは、直前の列にその先頭を足したもの
				stack[sp++] = first;
				code = old;
			}
			// Walks the prefix chain back to a literal and pushes suffixes, so the stack holds the
			// string in reverse.
			while (code >= clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[sp++] = first;
			if (next < 4096) {
				prefix[next] = old;
				suffix[next] = first;
				next++;
				// The width grows once the next free code reaches 2^codeSize: at 3 bits, next
				// reaching 8 switches to 4 bits. It never exceeds 12 bits, and the table stops
				// growing at 4096 entries.
				if (next == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			old = current;
			// Pops the string in forward order and drops whatever would go past count.
			while (sp > 0 && n < count) {
				pixels[n++] = stack[--sp];
			}
		}
		return pixels;
	}

	private int[] readColorTable(int size) throws IOException {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			// Java evaluates operands left to right, so the three reads take red, green and blue
			// in stream order; alpha is forced opaque.
			table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		}
		return table;
	}

	/** Reads data sub-blocks up to the zero-length terminator. */
	private byte[] readBlocks() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int size = readByte(); size > 0; size = readByte()) {
			for (int i = 0; i < size; i++) {
				data.write(readByte());
			}
		}
		return data.toByteArray();
	}

	private int readShort() throws IOException {
		// Little-endian 16-bit value: the low byte comes first.
		return readByte() | (readByte() << 8);
	}

	private int readByte() throws IOException {
		int b = in.read();
		// A truncated file throws here instead of handing -1 on as data.
		if (b < 0) {
			throw new IOException("unexpected end of GIF");
		}
		return b;
	}
}
