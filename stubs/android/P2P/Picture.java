/*
 * Stand-in for the vendor's camera SDK (part of the simulated camera, not the vendor's code): the camera's picture.
 * A fixed textured scene (gradient plus grain, its colours taken from the camera's seed), a bar sweeping across it,
 * a bouncing block and the camera's clock (HH:MM:SS) in the corner. Planes are I420, tight (stride = width).
 */
package P2P;

import java.util.Random;

final class Picture {
	final int w, h;
	private final byte[] _bgY, _bgU, _bgV;
	private final int _seed;

	// 3x5 digits, one row per int, three bits a row
	private static final int[][] DIGITS = { { 7, 5, 5, 5, 7 }, { 2, 6, 2, 2, 7 }, { 7, 1, 7, 4, 7 },
			{ 7, 1, 7, 1, 7 }, { 5, 5, 7, 1, 1 }, { 7, 4, 7, 1, 7 }, { 7, 4, 7, 5, 7 }, { 7, 1, 1, 2, 2 },
			{ 7, 5, 7, 5, 7 }, { 7, 5, 7, 1, 7 } };

	Picture(int w, int h, int seed) {
		this.w = w;
		this.h = h;
		_seed = seed;
		Random r = new Random(seed);
		_bgY = new byte[w * h];
		_bgU = new byte[w * h / 4];
		_bgV = new byte[w * h / 4];
		int tile = Math.max(8, h / 12);
		int[] tiles = new int[64];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = r.nextInt(60) - 30;
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int t = tiles[((x / tile) * 7 + (y / tile) * 13) & 63];
				int v = 50 + x * 110 / w + y * 50 / h + t + r.nextInt(49) - 24;
				_bgY[y * w + x] = (byte) clamp(v);
			}
		}
		int cw = w / 2, ch = h / 2;
		int tu = (seed & 0x3f) - 32, tv = ((seed >> 6) & 0x3f) - 32;
		for (int y = 0; y < ch; y++) {
			for (int x = 0; x < cw; x++) {
				_bgU[y * cw + x] = (byte) clamp(128 + tu + (x * 40 / cw) - 20 + r.nextInt(9) - 4);
				_bgV[y * cw + x] = (byte) clamp(128 + tv + (y * 40 / ch) - 20 + r.nextInt(9) - 4);
			}
		}
	}

	/** The picture at tMs (motion) showing the clock hh:mm:ss; tint moves the block's colour. */
	byte[][] frame(long tMs, int hh, int mm, int ss, int tint) {
		byte[] y = _bgY.clone(), u = _bgU.clone(), v = _bgV.clone();
		// the bar crosses the picture every 4 s
		int barW = Math.max(8, w / 40);
		int bx = (int) ((tMs % 4000) * (w + barW) / 4000) - barW;
		fill(y, u, v, bx, 0, barW, h, 235, 128, 128);
		// the block bounces along a diagonal
		int bs = h / 6;
		int px = tri(tMs, 5200, w - bs), py = tri(tMs, 3100, h - bs);
		fill(y, u, v, px, py, bs, bs, 140, clamp(128 + 90 - (tint & 0x7f)), clamp(60 + ((tint * 7 + _seed) & 0x7f)));
		// the clock
		int cell = Math.max(2, h / 72);
		int cx = cell * 3, cy = cell * 3;
		fill(y, u, v, cx - cell, cy - cell, cell * 33 + cell * 2, cell * 7, 16, 128, 128);
		int[] digits = { hh / 10, hh % 10, -1, mm / 10, mm % 10, -1, ss / 10, ss % 10 };
		for (int d : digits) {
			if (d < 0) {
				fill(y, u, v, cx, cy + cell, cell, cell, 235, 128, 128);
				fill(y, u, v, cx, cy + cell * 3, cell, cell, 235, 128, 128);
				cx += cell * 2;
				continue;
			}
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 3; col++) {
					if ((DIGITS[d][row] >> (2 - col) & 1) != 0) {
						fill(y, u, v, cx + col * cell, cy + row * cell, cell, cell, 235, 128, 128);
					}
				}
			}
			cx += cell * 4;
		}
		return new byte[][] { y, u, v };
	}

	private static int tri(long t, int period, int span) {
		long p = t % (2L * period);
		long q = p < period ? p : 2L * period - p;
		return (int) (q * span / period);
	}

	private void fill(byte[] y, byte[] u, byte[] v, int x0, int y0, int fw, int fh, int yy, int uu, int vv) {
		int x1 = Math.min(w, x0 + fw), y1 = Math.min(h, y0 + fh);
		x0 = Math.max(0, x0);
		y0 = Math.max(0, y0);
		for (int j = y0; j < y1; j++) {
			for (int i = x0; i < x1; i++) {
				y[j * w + i] = (byte) yy;
			}
		}
		int cw = w / 2;
		for (int j = y0 / 2; j < (y1 + 1) / 2 && j < h / 2; j++) {
			for (int i = x0 / 2; i < (x1 + 1) / 2 && i < cw; i++) {
				u[j * cw + i] = (byte) uu;
				v[j * cw + i] = (byte) vv;
			}
		}
	}

	static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}
}
