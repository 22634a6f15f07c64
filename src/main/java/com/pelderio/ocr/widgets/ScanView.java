/*
 * Draws a centered, card-shaped frame over a camera preview and darkens everything outside it.
 * getRect is the one place the frame is computed, and onDraw uses it. The photo size and scan type
 * should be set before drawing so the frame matches the photo's proportions.
 */
package com.pelderio.ocr.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫描框：在预览上画出证件的取景框，框外压暗。预览画面铺满本视图，
 * 所以框在照片里也要是证件的比例：按照片与视图的宽高比换算。
 */
public class ScanView extends View {
	// 银行卡、身份证 85.6×54mm，其它证件 88×60mm
	private static final float CARD_RATIO = 85.6f / 54f;
	private static final float DOC_RATIO = 88f / 60f;

	private final Paint maskPaint = new Paint();
	private final Paint framePaint = new Paint();
	private int photoWidth = 0;
	private int photoHeight = 0;
	private int scanType = 0;

	public ScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskPaint.setColor(0x99000000);
		framePaint.setColor(Color.GREEN);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(4);
	}

	public void setPhotoWidth(int width) {
		photoWidth = width;
	}

	public void setPhotoHeight(int height) {
		photoHeight = height;
	}

	public void setScanType(int type) {
		scanType = type;
	}

	/**
	 * 取景框在视图中的位置（像素）：居中，宽为视图的八成，高不超过视图的八成
	 */
	public Rect getRect() {
		int w = getWidth();
		int h = getHeight();
		// Types 0 and 1, and any lower value, use the card ratio; all others use the document
		// ratio.
		float ratio = scanType <= 1 ? CARD_RATIO : DOC_RATIO;
		// 照片的一个像素在视图上的宽高之比
		if (photoWidth > 0 && photoHeight > 0) {
			// For example, a 1000×500 view showing a 1920×1080 photo stretches pixels by 1.125, so
			// the card ratio of 1.585 becomes about 1.783. A width of 800 would then need a height
			// of 448, over the 400 cap, so the frame is 713×400 at (143, 50).
			ratio *= ((float) w / photoWidth) / ((float) h / photoHeight);
		}
		int frameW = w * 8 / 10;
		int frameH = (int) (frameW / ratio);
		if (frameH > h * 8 / 10) {
			frameH = h * 8 / 10;
			frameW = (int) (frameH * ratio);
		}
		int left = (w - frameW) / 2;
		int top = (h - frameH) / 2;
		return new Rect(left, top, left + frameW, top + frameH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect r = getRect();
		// Four bands around the frame are masked separately so the inside of the frame is not
		// dimmed.
		canvas.drawRect(0, 0, getWidth(), r.top, maskPaint);
		canvas.drawRect(0, r.bottom, getWidth(), getHeight(), maskPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, maskPaint);
		canvas.drawRect(r.right, r.top, getWidth(), r.bottom, maskPaint);
		canvas.drawRect(r, framePaint);
	}
}
