package com.utils;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Snapshot helpers: RGB565 frames to bitmaps, one H.264 key frame to a bitmap, bitmaps to files.
 */
public class BitmapUtils {
	private static final String TAG = "BitmapUtils";

	/**
	 * Builds a bitmap from RGB565 pixels, two bytes per pixel, low byte first.
	 */
	public static Bitmap getRGB565toBitmap(byte[] data, int width, int height) {
		if (data == null || width <= 0 || height <= 0 || data.length < width * height * 2) {
			return null;
		}
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			int p = (data[2 * i] & 0xff) | ((data[2 * i + 1] & 0xff) << 8);
			int r = (p >> 11) & 0x1f;
			int g = (p >> 5) & 0x3f;
			int b = p & 0x1f;
			colors[i] = 0xff000000 | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.RGB_565);
	}

	/**
	 * Decodes one H.264 key frame (with its SPS/PPS) of width x height into a bitmap. buf is the
	 * work buffer for the RGB565 pixels. Returns null when the frame cannot be decoded.
	 */
	public static Bitmap getScreenBitmap(byte[] data, byte[] buf, int len, int width, int height, long context) {
		if (data == null || len <= 0 || width <= 0 || height <= 0) {
			return null;
		}
		MediaCodec codec = null;
		try {
			MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
			codec = MediaCodec.createDecoderByType("video/avc");
			codec.configure(format, null, null, 0);
			codec.start();
			int in = codec.dequeueInputBuffer(100000);
			if (in < 0) {
				return null;
			}
			ByteBuffer input = codec.getInputBuffer(in);
			input.clear();
			input.put(data, 0, len);
			// 结束标记让解码器立即输出这一帧
			codec.queueInputBuffer(in, 0, len, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			for (int i = 0; i < 20; i++) {
				int out = codec.dequeueOutputBuffer(info, 50000);
				if (out < 0) {
					continue;
				}
				Image image = codec.getOutputImage(out);
				Bitmap bitmap = null;
				if (image != null) {
					if (buf == null || buf.length < image.getWidth() * image.getHeight() * 2) {
						buf = new byte[image.getWidth() * image.getHeight() * 2];
					}
					yuvToRgb565(image, buf);
					bitmap = getRGB565toBitmap(buf, image.getWidth(), image.getHeight());
					image.close();
				}
				codec.releaseOutputBuffer(out, false);
				if (bitmap != null || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return bitmap;
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		} finally {
			if (codec != null) {
				try {
					codec.stop();
				} catch (Exception e) {
				}
				codec.release();
			}
		}
		return null;
	}

	// YUV420 planes of a decoded image to RGB565, low byte first
	private static void yuvToRgb565(Image image, byte[] out) {
		int w = image.getWidth();
		int h = image.getHeight();
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer y = planes[0].getBuffer();
		ByteBuffer u = planes[1].getBuffer();
		ByteBuffer v = planes[2].getBuffer();
		int yRow = planes[0].getRowStride();
		int yPix = planes[0].getPixelStride();
		int uvRow = planes[1].getRowStride();
		int uvPix = planes[1].getPixelStride();
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int yy = (y.get(j * yRow + i * yPix) & 0xff) - 16;
				int uv = (j / 2) * uvRow + (i / 2) * uvPix;
				int uu = (u.get(uv) & 0xff) - 128;
				int vv = (v.get(uv) & 0xff) - 128;
				int r = clamp((298 * yy + 409 * vv + 128) >> 8);
				int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
				int b = clamp((298 * yy + 516 * uu + 128) >> 8);
				int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int k = 2 * (j * w + i);
				out[k] = (byte) p;
				out[k + 1] = (byte) (p >> 8);
			}
		}
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	/**
	 * Saves the bitmap as a JPEG of full quality. A missing parent folder is created.
	 */
	public static void saveBitmap(Bitmap bitmap, String path) {
		saveBitmapQuality(bitmap, path, 100);
	}

	/**
	 * Saves the bitmap as a JPEG of the given quality (0-100), replacing an older file.
	 */
	public static void saveBitmapQuality(Bitmap bitmap, String path, int quality) {
		if (bitmap == null || path == null || path.equals("")) {
			return;
		}
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
