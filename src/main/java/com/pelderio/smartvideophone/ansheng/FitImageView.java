/*
 * Shows a bitmap through a matrix built as baseMatrix followed by suppMatrix, with every zoom and
 * pan applied to suppMatrix only. setImageBitmap works out the fit scale, zooms to it around the
 * centre of the given view size, then centres the image. zoomToPoint clamps the scale, scales
 * around a focal point and calls clampTranslation, which centres the image or closes gaps at the
 * edges. animateZoom repeats zoomToPoint through runnables posted to a Handler until the duration
 * has passed. A back key press on a zoomed image returns it to scale 1 instead of passing the key
 * on.
 */
package com.pelderio.smartvideophone.ansheng;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;

public class FitImageView extends ImageView {

	/**
	 * Image size given at construction and used by computeScaleRate and centerImage, while
	 * clampTranslation measures the bitmap itself.
	 */
	private int imageWidth, imageHeight;

	/**
	 * View size comes from the constructor, not from layout; zoomToCenter and clampTranslation use
	 * getWidth/getHeight instead.
	 */
	private int viewHeight = 0, viewWidth = 0;

	protected Matrix baseMatrix = new Matrix();

	protected Matrix suppMatrix = new Matrix();

	private final Matrix displayMatrix = new Matrix();

	/**
	 * Scratch buffer overwritten by every getMatrixValue call.
	 */
	private final float[] matrixValues = new float[9];

	public FitImageView(Context context, int width, int height, int viewWidth,
			int viewHeight) {
		super(context);
		imageHeight = height;
		imageWidth = width;
		this.viewHeight = viewHeight;
		this.viewWidth = viewWidth;
		initScaleType();
	}

	protected Bitmap bitmap = null;

	/**
	 * Scale at which the whole image fits into the view.
	 */
	private float scaleRate;

	int startX = -1;

	int startY = -1;

	float maxScale = 2f;
	
	float minScale;

	protected Handler handler = new Handler();

	float pendingScale = 0;

	private void computeScaleRate() {
		// For example, a 480x800 view and a 640x480 image give 0.75 and 1.667, so scaleRate is
		// 0.75 and the whole image fits.
		float scaleW = (float) viewWidth / (float) imageWidth;
		float scaleH = (float) viewHeight / (float) imageHeight;
		scaleRate = Math.min(scaleW, scaleH);
	}

	private void initScaleType() {
		setScaleType(ScaleType.MATRIX);
	}

	protected float getScaleFromMatrix(Matrix matrix) {
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}

	protected float getMatrixValue(Matrix matrix, int valueIndex) {
		matrix.getValues(matrixValues);
		// the smallest zoom shows the image at half the view width
		minScale = viewWidth/2f / imageWidth;
		return matrixValues[valueIndex];
	}

	/**
	 * Centres the image in the view along each axis where it is smaller than the view.
	 */
	public void centerImage() {
		float deltaX = 0, deltaY = 0;
		float scaledImageWidth = imageWidth * getScale();
		float scaledImageHeight = imageHeight * getScale();
		float transX = viewWidth - scaledImageWidth;
		float transY = viewHeight - scaledImageHeight;
		if (transX > 0) {
			// For example, view width 480 and scaled width 360 give transX 120 and a target left
			// edge of 60; if the current translation is 10, deltaX is 50.
			deltaX = transX / 2 - getMatrixValue(getImageViewMatrix(), Matrix.MTRANS_X);
		}
		if (transY > 0) {
			deltaY = transY / 2 - getMatrixValue(getImageViewMatrix(), Matrix.MTRANS_Y);
		}
		// panBy is relative, so the current translation is subtracted from the target offset.
		panBy(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	protected void zoomToCenter(float scale) {
		zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * postTranslate applies the move after the existing scale, so dx and dy are in view pixels.
	 */
	public void panBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * @return baseMatrix followed by suppMatrix.
	 */
	protected Matrix getImageViewMatrix() {
		// displayMatrix is reused, so the returned object changes on the next call and callers
		// must not keep it.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * Zooms around the given point, limited to the range minScale..maxScale.
	 */
	protected void zoomToPoint(float scale, float focalX, float focalY) {
		if (scale > maxScale) {
			scale = maxScale;
		} else if (scale < minScale) {
			scale = minScale;
		}
		float oldScale = getScale();
		// Since postScale multiplies, the ratio takes suppMatrix's scale to the target; for
		// example, from 0.5 to 1.0 the ratio is 2.
		float deltaScale = scale / oldScale;
		suppMatrix.postScale(deltaScale, deltaScale, focalX, focalY);
		setImageMatrix(getImageViewMatrix());
		clampTranslation(true, true);
	}

	/**
	 * Zooms gradually to targetScale over duration milliseconds.
	 */
	protected void animateZoom(final float targetScale, final float focalX,
			final float focalY, final float duration) {
		// Step is the change in scale per millisecond; for example, going from 1.0 to 2.0 over 200
		// ms gives 0.005, which is 1.5 at 100 ms.
		final float step = (targetScale - getScale()) / duration;
		final float startScale = getScale();
		final long startTime = System.currentTimeMillis();

		handler.post(new Runnable() {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				// Progress is capped at duration, so the last frame lands exactly on targetScale
				// and stops reposting.
				float progress = Math.min(duration, now - startTime);
				float intermediateScale = startScale + step * progress;
				zoomToPoint(intermediateScale, focalX, focalY);
				if (progress < duration) {
					handler.post(this);
				}
			}
		});
	}

	/**
	 * Centres the image along an axis where it is smaller than the view,
	 * otherwise moves it so that no gap remains at the view's edges.
	 */
	protected void clampTranslation(boolean horizontal, boolean vertical) {

		float deltaX = 0;
		if (bitmap != null) {

			Matrix imageViewMatrix = getImageViewMatrix();

			RectF bounds = new RectF(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			imageViewMatrix.mapRect(bounds);

			// These locals hide the fields and hold the on-screen size after the matrix is
			// applied.
			float imageHeight = bounds.height();
			float imageWidth = bounds.width();

			float deltaY;
			if (vertical) {
				int height = getHeight();
				if (imageHeight < height) {
					// For example, view height 800, image height 600 and top 50 give 100 - 50 =
					// 50.
					deltaY = (height - imageHeight) / 2 - bounds.top;
				} else if (bounds.top > 0) {
					deltaY = -bounds.top;
				} else if (bounds.bottom < height) {
					deltaY = getHeight() - bounds.bottom;
				} else {
					deltaY = 0;
				}
			} else {
				deltaY = 0;
			}

			if (horizontal) {
				int width = getWidth();
				if (imageWidth < width) {
					deltaX = (width - imageWidth) / 2 - bounds.left;
				} else if (bounds.left > 0) {
					deltaX = -bounds.left;
				} else if (bounds.right < width) {
					deltaX = width - bounds.right;
				}
			}

			panBy(deltaX, deltaY);
			setImageMatrix(getImageViewMatrix());
		}
	}
	
	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	protected float getScale() {
		return getScaleFromMatrix(suppMatrix);
	}

	public float getScaleRate() {
		return scaleRate;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean status = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Tracking lets onKeyUp see isTracking() for this press.
			event.startTracking();
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean status = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
				&& !event.isCanceled() && getScale() > 1.0f) {
			// zoomToPoint still clamps 1.0 into the range minScale to maxScale.
			zoomToCenter(1.0f);
			status = true;
		} else {
			status = super.onKeyUp(keyCode, event);
		}
		return status;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The bitmap must be stored before zoomToPoint, because clampTranslation does nothing
		// while it is null.
		bitmap = bm;
		computeScaleRate();
		zoomToPoint(scaleRate, viewWidth / 2f, viewHeight / 2f);
		centerImage();
	}
	
	/**
	 * The setters do not recompute scaleRate; a new size only takes effect on the next
	 * setImageBitmap.
	 */
	public void setImageHeight(int height) {
		this.imageHeight = height;
	}

	public void setImageWidth(int width) {
		this.imageWidth = width;
	}
}
