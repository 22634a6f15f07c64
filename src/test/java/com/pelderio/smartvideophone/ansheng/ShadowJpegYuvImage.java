/*
 * Robolectric shadow for YuvImage.compressToJpeg, registered by VideoSurveyTest's @Config so
 * preview frames can be encoded. It copies the first width×height bytes of the YUV buffer, makes
 * each one a grey ARGB pixel and compresses the bitmap as JPEG at the requested quality, returning
 * the compress result.
 */
package com.pelderio.smartvideophone.ansheng;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/** The device's JPEG encoder for preview frames, which Robolectric lacks: the luma plane as a grey JPEG. */
@Implements(YuvImage.class)
public class ShadowJpegYuvImage {
	@RealObject
	private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		// Reads the first w*h bytes, which in NV21 are the luma plane, one byte per pixel.
		int w = rect.width(), h = rect.height();
		int[] pixels = new int[w * h];
		byte[] yuv = real.getYuvData();
		for (int i = 0; i < pixels.length; i++) {
			// Masked to 0–255 because Java bytes are signed; 128 gives the grey pixel 0xFF808080.
			int y = yuv[i] & 0xFF;
			pixels[i] = 0xFF000000 | y << 16 | y << 8 | y;
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}
}
