/*
 * Stand-in for the vendor's camera SDK renderer (P2P.ViESurfaceRenderer): the state of the SDK's own picture path.
 * The pictures themselves reach the app through SDK (decoder queue or h264Decoder); this keeps what the app reads.
 */
package P2P;

import android.content.Context;

public class ViESurfaceRenderer {
	public static ViESurfaceRenderer instance = new ViESurfaceRenderer();
	/** The camera sends H.265 (set from the camera when a channel opens). */
	public static boolean _isH265 = false;
	/** Width of the last picture. */
	public static int _nWidth = 0;
	/** 1 once a picture went out since the last reset. */
	public static int _flag = 0;

	public static void ResetSurfaceHolder(Context context) {
		_flag = 0;
		_nWidth = 0;
	}

	/** Forgets the last picture. */
	public void clearData() {
		_flag = 0;
		_nWidth = 0;
	}
}
