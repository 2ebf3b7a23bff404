package P2P;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the vendor's camera SDK (part of the simulated camera, not the vendor's code): writes the camera's
 * pictures as a real H.264 stream (constrained baseline, CAVLC). Key pictures carry every macroblock as I_PCM;
 * the pictures between carry only the macroblocks that changed (I_PCM) and skip the rest, so any H.264 decoder
 * shows exactly the camera's picture. Output is Annex-B (start codes); a key picture is SPS + PPS + IDR slice.
 */
final class H264 {
	private final int _w, _h, _mbW, _mbH;
	private final byte[] _ref; // the decoder's picture after the last access unit, one 384-byte block per macroblock
	private final byte[] _mb = new byte[384];
	private int _frameNum = 0;
	private int _idrId = 0;
	private boolean _started = false;
	final byte[] sps, pps;

	H264(int w, int h) {
		_w = w;
		_h = h;
		_mbW = (w + 15) / 16;
		_mbH = (h + 15) / 16;
		_ref = new byte[_mbW * _mbH * 384];
		sps = nal(0x67, spsRbsp());
		pps = nal(0x68, ppsRbsp());
	}

	/** Encodes one picture (I420, tight planes); a key picture when idr or when nothing was sent before. */
	byte[] encode(byte[] y, byte[] u, byte[] v, boolean idr) {
		if (!_started) {
			idr = true;
		}
		_started = true;
		Bits b = new Bits(_w * _h / 4);
		b.ue(0); // first_mb_in_slice
		b.ue(idr ? 7 : 5); // I or P, all slices of the picture alike
		b.ue(0); // pic_parameter_set_id
		if (idr) {
			_frameNum = 0;
		}
		b.u(4, _frameNum);
		if (idr) {
			b.ue(_idrId);
			_idrId = (_idrId + 1) & 0xff;
		} else {
			b.u(1, 0); // num_ref_idx_active_override_flag
			b.u(1, 0); // ref_pic_list_modification_flag_l0
		}
		if (idr) {
			b.u(1, 0); // no_output_of_prior_pics_flag
			b.u(1, 0); // long_term_reference_flag
		} else {
			b.u(1, 0); // adaptive_ref_pic_marking_mode_flag
		}
		b.se(0); // slice_qp_delta
		b.ue(1); // disable_deblocking_filter_idc: off, skipped blocks stay exact
		int skip = 0;
		for (int my = 0; my < _mbH; my++) {
			for (int mx = 0; mx < _mbW; mx++) {
				block(y, u, v, mx, my);
				int at = (my * _mbW + mx) * 384;
				if (!idr && same(at)) {
					skip++;
					continue;
				}
				System.arraycopy(_mb, 0, _ref, at, 384);
				if (idr) {
					b.ue(25); // I_PCM
				} else {
					b.ue(skip);
					skip = 0;
					b.ue(30); // I_PCM in a P slice
				}
				b.align();
				b.raw(_mb, 384);
			}
		}
		if (skip > 0) {
			b.ue(skip);
		}
		b.trailing();
		_frameNum = (_frameNum + 1) & 0x0f;
		byte[] slice = nal(idr ? 0x65 : 0x61, b.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream(slice.length + 64);
		if (idr) {
			startCode(out, sps);
			startCode(out, pps);
		}
		startCode(out, slice);
		return out.toByteArray();
	}

	private boolean same(int at) {
		for (int i = 0; i < 384; i++) {
			if (_ref[at + i] != _mb[i]) {
				return false;
			}
		}
		return true;
	}

	// the macroblock's samples in PCM order (16x16 luma, 8x8 Cb, 8x8 Cr); edges repeat the last row/column,
	// and 0 is written as 1 (older decoders refuse PCM samples of 0)
	private void block(byte[] y, byte[] u, byte[] v, int mx, int my) {
		int k = 0;
		for (int j = 0; j < 16; j++) {
			int row = Math.min(my * 16 + j, _h - 1) * _w;
			for (int i = 0; i < 16; i++) {
				byte s = y[row + Math.min(mx * 16 + i, _w - 1)];
				_mb[k++] = s == 0 ? 1 : s;
			}
		}
		int cw = _w / 2, ch = _h / 2;
		for (int p = 0; p < 2; p++) {
			byte[] c = p == 0 ? u : v;
			for (int j = 0; j < 8; j++) {
				int row = Math.min(my * 8 + j, ch - 1) * cw;
				for (int i = 0; i < 8; i++) {
					byte s = c[row + Math.min(mx * 8 + i, cw - 1)];
					_mb[k++] = s == 0 ? 1 : s;
				}
			}
		}
	}

	private byte[] spsRbsp() {
		Bits b = new Bits(32);
		b.u(8, 66); // baseline
		b.u(8, 0xC0); // constraint_set0/1: constrained baseline
		int mbs = _mbW * _mbH;
		b.u(8, mbs <= 1620 ? 30 : mbs <= 3600 ? 31 : mbs <= 5120 ? 32 : 40);
		b.ue(0); // seq_parameter_set_id
		b.ue(0); // log2_max_frame_num_minus4
		b.ue(2); // pic_order_cnt_type: output in decoding order
		b.ue(1); // max_num_ref_frames
		b.u(1, 0);
		b.ue(_mbW - 1);
		b.ue(_mbH - 1);
		b.u(1, 1); // frame_mbs_only_flag
		b.u(1, 1); // direct_8x8_inference_flag
		int cropR = (_mbW * 16 - _w) / 2, cropB = (_mbH * 16 - _h) / 2;
		if (cropR > 0 || cropB > 0) {
			b.u(1, 1);
			b.ue(0);
			b.ue(cropR);
			b.ue(0);
			b.ue(cropB);
		} else {
			b.u(1, 0);
		}
		b.u(1, 0); // vui_parameters_present_flag
		b.trailing();
		return b.toByteArray();
	}

	private static byte[] ppsRbsp() {
		Bits b = new Bits(16);
		b.ue(0);
		b.ue(0);
		b.u(1, 0); // CAVLC
		b.u(1, 0);
		b.ue(0); // one slice group
		b.ue(0);
		b.ue(0);
		b.u(1, 0);
		b.u(2, 0);
		b.se(0);
		b.se(0);
		b.se(0);
		b.u(1, 1); // deblocking_filter_control_present_flag
		b.u(1, 0);
		b.u(1, 0);
		b.trailing();
		return b.toByteArray();
	}

	// header byte plus the payload with emulation prevention bytes
	private static byte[] nal(int header, byte[] rbsp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + rbsp.length / 64 + 8);
		out.write(header);
		int zeros = 0;
		for (byte x : rbsp) {
			int c = x & 0xff;
			if (zeros >= 2 && c <= 3) {
				out.write(3);
				zeros = 0;
			}
			out.write(c);
			zeros = c == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	private static void startCode(ByteArrayOutputStream out, byte[] nal) {
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(nal, 0, nal.length);
	}

	/** Bit writer for the RBSP. */
	private static final class Bits {
		private final ByteArrayOutputStream _out;
		private int _cur, _n;

		Bits(int size) {
			_out = new ByteArrayOutputStream(size);
		}

		void bit(int b) {
			_cur = (_cur << 1) | (b & 1);
			if (++_n == 8) {
				_out.write(_cur);
				_cur = 0;
				_n = 0;
			}
		}

		void u(int bits, int val) {
			for (int i = bits - 1; i >= 0; i--) {
				bit(val >> i);
			}
		}

		void ue(int val) {
			int x = val + 1;
			int len = 32 - Integer.numberOfLeadingZeros(x);
			for (int i = 1; i < len; i++) {
				bit(0);
			}
			u(len, x);
		}

		void se(int val) {
			ue(val <= 0 ? -2 * val : 2 * val - 1);
		}

		void align() {
			while (_n != 0) {
				bit(0);
			}
		}

		void raw(byte[] b, int len) {
			_out.write(b, 0, len);
		}

		void trailing() {
			bit(1);
			align();
		}

		byte[] toByteArray() {
			return _out.toByteArray();
		}
	}
}
