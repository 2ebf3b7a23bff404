package P2P;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's camera SDK (part of the simulated camera, not the vendor's code): puts an Annex-B H.264
 * stream into an MP4 file (one avc1 track, one picture per sample), as the SDK's recorder and its
 * Ffmpegh264ToMp4 did.
 */
final class Mp4 {
	private static final int TIMESCALE = 90000;

	private Mp4() {
	}

	/** Returns false when the stream holds no SPS, PPS or picture. */
	static boolean fromAnnexB(File h264, File mp4, int fps) throws IOException {
		byte[] data = read(h264);
		byte[] sps = null, pps = null;
		List<int[]> samples = new ArrayList<int[]>(); // {offset, length, key}
		int i = nextStart(data, 0);
		while (i >= 0) {
			int start = i;
			int next = nextStart(data, start);
			int end = next < 0 ? data.length : next - 3;
			while (end > start && data[end - 1] == 0) {
				end--;
			}
			if (end > start) {
				int type = data[start] & 0x1f;
				if (type == 7 && sps == null) {
					sps = copy(data, start, end);
				} else if (type == 8 && pps == null) {
					pps = copy(data, start, end);
				} else if (type == 5 || type == 1) {
					samples.add(new int[] { start, end - start, type == 5 ? 1 : 0 });
				}
			}
			i = next;
		}
		if (sps == null || pps == null || samples.isEmpty()) {
			return false;
		}
		int[] size = pictureSize(sps);
		int delta = TIMESCALE / Math.max(1, fps);
		long mdatSize = 8;
		for (int[] s : samples) {
			mdatSize += 4 + s[1];
		}
		byte[] ftyp = box("ftyp", ascii("isom"), be32(512), ascii("isom"), ascii("iso2"), ascii("avc1"), ascii("mp41"));
		byte[] moov = moov(samples, sps, pps, size[0], size[1], delta, ftyp.length + 8);
		File dir = mp4.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(mp4), 1 << 16));
		try {
			out.write(ftyp);
			out.writeInt((int) mdatSize);
			out.write(ascii("mdat"));
			for (int[] s : samples) {
				out.writeInt(s[1]);
				out.write(data, s[0], s[1]);
			}
			out.write(moov);
		} finally {
			out.close();
		}
		return true;
	}

	private static byte[] moov(List<int[]> samples, byte[] sps, byte[] pps, int w, int h, int delta, int firstOffset) {
		int n = samples.size();
		long durMs = (long) n * delta * 1000 / TIMESCALE;
		long dur = (long) n * delta;
		int[] unity = { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 };
		ByteArrayOutputStream matrix = new ByteArrayOutputStream();
		for (int m : unity) {
			matrix.write(be32(m), 0, 4);
		}
		byte[] mvhd = box("mvhd", be32(0), be32(0), be32(0), be32(1000), be32((int) durMs), be32(0x00010000),
				be16(0x0100), new byte[10], matrix.toByteArray(), new byte[24], be32(2));
		byte[] tkhd = box("tkhd", be32(3), be32(0), be32(0), be32(1), be32(0), be32((int) durMs), new byte[8],
				be16(0), be16(0), be16(0), be16(0), matrix.toByteArray(), be32(w << 16), be32(h << 16));
		byte[] mdhd = box("mdhd", be32(0), be32(0), be32(0), be32(TIMESCALE), be32((int) dur), be16(0x55c4), be16(0));
		byte[] hdlr = box("hdlr", be32(0), be32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0"));
		byte[] vmhd = box("vmhd", be32(1), new byte[8]);
		byte[] dinf = box("dinf", box("dref", be32(0), be32(1), box("url ", be32(1))));
		byte[] avcC = box("avcC", new byte[] { 1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1 }, be16(sps.length),
				sps, new byte[] { 1 }, be16(pps.length), pps);
		byte[] name = new byte[32];
		byte[] avc1 = box("avc1", new byte[6], be16(1), new byte[16], be16(w), be16(h), be32(0x00480000),
				be32(0x00480000), be32(0), be16(1), name, be16(0x18), be16(0xffff), avcC);
		byte[] stsd = box("stsd", be32(0), be32(1), avc1);
		byte[] stts = box("stts", be32(0), be32(1), be32(n), be32(delta));
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		ByteArrayOutputStream sizes = new ByteArrayOutputStream();
		int keyCount = 0;
		for (int k = 0; k < n; k++) {
			int[] s = samples.get(k);
			if (s[2] == 1) {
				keys.write(be32(k + 1), 0, 4);
				keyCount++;
			}
			sizes.write(be32(4 + s[1]), 0, 4);
		}
		byte[] stss = box("stss", be32(0), be32(keyCount), keys.toByteArray());
		byte[] stsc = box("stsc", be32(0), be32(1), be32(1), be32(n), be32(1));
		byte[] stsz = box("stsz", be32(0), be32(0), be32(n), sizes.toByteArray());
		byte[] stco = box("stco", be32(0), be32(1), be32(firstOffset));
		byte[] stbl = box("stbl", stsd, stts, stss, stsc, stsz, stco);
		byte[] minf = box("minf", vmhd, dinf, stbl);
		byte[] mdia = box("mdia", mdhd, hdlr, minf);
		byte[] trak = box("trak", tkhd, mdia);
		return box("moov", mvhd, trak);
	}

	// width and height from the SPS (baseline streams, as the camera writes them)
	private static int[] pictureSize(byte[] spsNal) {
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		int zeros = 0;
		for (int i = 1; i < spsNal.length; i++) {
			int c = spsNal[i] & 0xff;
			if (zeros >= 2 && c == 3) {
				zeros = 0;
				continue;
			}
			rbsp.write(c);
			zeros = c == 0 ? zeros + 1 : 0;
		}
		BitReader r = new BitReader(rbsp.toByteArray());
		r.u(24);
		r.ue();
		r.ue();
		int pocType = r.ue();
		if (pocType == 0) {
			r.ue();
		} else if (pocType == 1) {
			r.u(1);
			r.ue();
			r.ue();
			int cycle = r.ue();
			for (int i = 0; i < cycle; i++) {
				r.ue();
			}
		}
		r.ue();
		r.u(1);
		int mbW = r.ue() + 1;
		int units = r.ue() + 1;
		int frameOnly = r.u(1);
		if (frameOnly == 0) {
			r.u(1);
		}
		r.u(1);
		int w = mbW * 16, h = (2 - frameOnly) * units * 16;
		if (r.u(1) == 1) {
			int left = r.ue(), right = r.ue(), top = r.ue(), bottom = r.ue();
			w -= 2 * (left + right);
			h -= 2 * (2 - frameOnly) * (top + bottom);
		}
		return new int[] { w, h };
	}

	private static int nextStart(byte[] d, int from) {
		for (int i = from; i + 2 < d.length; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
				return i + 3;
			}
		}
		return -1;
	}

	private static byte[] read(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(16, f.length()));
			byte[] buf = new byte[1 << 16];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static byte[] copy(byte[] d, int from, int to) {
		byte[] b = new byte[to - from];
		System.arraycopy(d, from, b, 0, b.length);
		return b;
	}

	private static byte[] box(String type, byte[]... parts) {
		int len = 8;
		for (byte[] p : parts) {
			len += p.length;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		write(out, be32(len));
		write(out, ascii(type));
		for (byte[] p : parts) {
			write(out, p);
		}
		return out.toByteArray();
	}

	private static void write(OutputStream out, byte[] b) {
		try {
			out.write(b);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] be32(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	private static byte[] be16(int v) {
		return new byte[] { (byte) (v >>> 8), (byte) v };
	}

	private static byte[] ascii(String s) {
		try {
			return s.getBytes("US-ASCII");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Exp-Golomb reader for the SPS. */
	private static final class BitReader {
		private final byte[] _d;
		private int _pos;

		BitReader(byte[] d) {
			_d = d;
		}

		int u(int n) {
			int v = 0;
			for (int i = 0; i < n; i++) {
				int byteAt = _pos >> 3;
				int bit = byteAt < _d.length ? (_d[byteAt] >> (7 - (_pos & 7))) & 1 : 0;
				v = (v << 1) | bit;
				_pos++;
			}
			return v;
		}

		int ue() {
			int zeros = 0;
			while (u(1) == 0 && zeros < 31) {
				zeros++;
			}
			return (1 << zeros) - 1 + u(zeros);
		}
	}
}
