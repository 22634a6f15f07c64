/*
 * Static, stateless bitmap helpers for the app. They scale or decode a bitmap to fit a requested
 * box, turning the box to match the source's orientation. They stamp a mark bitmap and one or two
 * text lines onto a new ARGB_8888 copy of a photo, capture laid-out views into RGB_565 bitmaps,
 * and write bitmaps to a file path as PNG or JPEG. Each stamping method first checks both bitmaps
 * for null and allocates the copy, retrying once after a GC. It then draws the source at the
 * origin and lays out the mark and text against the bottom or top edge.
 */
package com.pelderio.smartvideophone05.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BitmapUtils {
	/**
	 * 缩放图片
	 */
	public static Bitmap zoomBitmap(Bitmap mBitmap, double w, double h) {
		if (mBitmap == null) {
			return null;
		} else {
			float width = mBitmap.getWidth();
			float height = mBitmap.getHeight();
			AppLogger.getInstance().log("mCreateZoomImage", "width:" + width
					+ "-height:" + height);
			AppLogger.getInstance().log("mCreateZoomImage", "newWidth:" + w
					+ "-newHeight:" + h);
			// The swap runs unless the source and the requested box have opposite orientations,
			// and it also runs when either one is square. Afterwards h is paired with the source
			// width and w with the source height, so the box always lies the same way as the
			// source.
			if(!((width > height) && (w < h) || (width < height) && (w > h))) {
				double tmp = h;
				h = w;
				w = tmp;
			}
			Matrix matrix = new Matrix();
			float scaleWidht = (float) h / width;
			float scaleHeight = (float) w / height;
			// The larger factor is kept so the result covers the box on both sides. For example, a
			// 400x300 source with a 200x100 box swaps to w=100, h=200. That gives scaleWidht=0.5
			// and scaleHeight≈0.33, so 0.5 is used and the result is 200x150.
			if (scaleHeight > scaleWidht) {
				AppLogger.getInstance().log("mCreateZoomImage",
						"scaleHeight:" + scaleHeight);
				matrix.postScale(scaleHeight, scaleHeight);
			} else {
				AppLogger.getInstance().log("mCreateZoomImage",
						"scaleWidth:" + scaleWidht);
				matrix.postScale(scaleWidht, scaleWidht);
			}
			// The whole source is passed through the matrix with filtering on, so the output size
			// is the source size times the chosen factor.
			return Bitmap.createBitmap(mBitmap, 0, 0, (int) width, (int) height,
					matrix, true);
		}
	}

	/**
	 * 添加时间戳
	 */
	public static Bitmap addTimestamp(Bitmap bit, Bitmap markbit) {
		// If either bitmap is null, no drawing is attempted and null is returned.
		if (bit != null && markbit != null) {
			int w = bit.getWidth();
			int h = bit.getHeight();
			Bitmap result;
			try {
				result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				AppLogger.getInstance().log("createBitmap",
						"out memory error:" + e.toString());
				// After the first OutOfMemoryError, a GC is requested and the allocation is tried
				// exactly once more; a second failure makes the method return null.
				System.gc();
				try {
					result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e1) {
					AppLogger.getInstance().log("createBitmap",
							"return out memory error:" + e.toString());
					return null;
				}
			}
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setDither(true);

			canvas.drawBitmap(bit, 0, 0, paint);

			Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint2.setTypeface(Typeface.DEFAULT_BOLD);
			paint2.setTextSize(24);
			paint2.setARGB(0xff, 255, 255, 255);

			Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint3.setTypeface(Typeface.DEFAULT_BOLD);
			paint3.setTextSize(24);
			paint3.setARGB(0xff, 0, 0, 0);

			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
			String strDate;
			strDate = format.format(new Date());
			paint2.measureText(strDate);
			// ascent() is negative, so descent minus ascent is the full line height, rounded up to
			// whole pixels.
			float textHeight = (float) Math.ceil(paint2.descent() - paint2.ascent());

			// The mark's bottom edge sits 26 pixels above the timestamp baseline. For h=480 and a
			// textHeight of 28, the baseline is at 450 and the mark ends at 424.
			canvas.drawBitmap(markbit, 5, h - textHeight - 28 - markbit.getHeight(), paint);
			canvas.drawText(strDate, 5, h - textHeight - 2, paint2);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return result;
		}else{
			return null;
		}
	}

	/**
	 * 添加签名水印
	 */
	public static Bitmap addSignature(Bitmap bit, Bitmap markbit, String signatureInfo) {
		// Delegates to the orange, right-aligned layout, with a fixed label in place of the second
		// text line.
		return BitmapUtils.addColoredWatermark(bit, markbit, signatureInfo,"签名图片");
	}

	/**
	 * 添加签名和时间戳
	 */
	public static Bitmap addSignatureAndDate(Bitmap bit, Bitmap markbit, String signatureInfo, String signature) {
		if (bit != null && markbit != null) {
			int w = bit.getWidth();
			int h = bit.getHeight();
			Bitmap result;
			try {
				result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				AppLogger.getInstance().log("createBitmap",
						"out memory error:" + e.toString());
				System.gc();
				try {
					result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e1) {
					AppLogger.getInstance().log("createBitmap",
							"return out memory error:" + e.toString());
					return null;
				}
			}
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setDither(true);

			canvas.drawBitmap(bit, 0, 0, paint);

			Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint2.setTypeface(Typeface.DEFAULT_BOLD);
			paint2.setTextSize(24);
			paint2.setARGB(0xff, 255, 255, 255);

			Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint3.setTypeface(Typeface.DEFAULT_BOLD);
			paint3.setTextSize(24);
			paint3.setARGB(0xff, 0, 0, 0);

			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
			String strDate;
			strDate = format.format(new Date());
			float signatureTextWidth = paint2.measureText(signatureInfo);
			float textWidth = paint2.measureText(strDate);
			textWidth = (signatureTextWidth > textWidth ? signatureTextWidth : textWidth);
			float textHeight = (float) Math.ceil(paint2.descent() - paint2.ascent());

			// The mark uses the same bottom-left placement as addTimestamp, so it sits just above
			// the bottom text line.
			canvas.drawBitmap(markbit, 5, h - textHeight - 28 - markbit.getHeight(), paint);
			// The black outline must be drawn before the white fill at the same point, or the fill
			// would be covered. A baseline at y=textHeight puts the signature info in the top-left
			// corner.
			drawOutlinedText(canvas, 5, textHeight, paint3,signatureInfo);
			canvas.drawText(signatureInfo, 5, textHeight, paint2);

			// The bottom line joins the signature and the current time with eight spaces, drawn
			// outlined at the same baseline addTimestamp uses.
			drawOutlinedText(canvas, 5, h - textHeight - 2, paint3,signature+"        "+strDate);
			canvas.drawText(signature+"        "+strDate, 5, h - textHeight - 2, paint2);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return result;
		}else{
			return null;
		}
	}

	/**
	 * 添加签名和两行文字
	 */
	public static Bitmap addSignatureAndTwoTexts(Bitmap bit, Bitmap markbit,String signatureInfo, String signature,String dateInfo) {
		if (bit != null && markbit != null) {
			int w = bit.getWidth();
			int h = bit.getHeight();
			Bitmap result;
			try {
				result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				AppLogger.getInstance().log("createBitmap",
						"out memory error:" + e.toString());
				System.gc();
				try {
					result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e1) {
					AppLogger.getInstance().log("createBitmap",
							"return out memory error:" + e.toString());
					return null;
				}
			}
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setDither(true);

			canvas.drawBitmap(bit, 0, 0, paint);

			Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint2.setTypeface(Typeface.DEFAULT_BOLD);
			paint2.setTextSize(24);
			paint2.setARGB(0xff, 255, 255, 255);

			Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint3.setTypeface(Typeface.DEFAULT_BOLD);
			paint3.setTextSize(24);
			paint3.setARGB(0xff, 0, 0, 0);

			// Unlike addSignatureAndDate, the bottom line uses the caller's dateInfo rather than
			// the current time.
			float signatureTextWidth = paint2.measureText(signatureInfo);
			float textWidth = paint2.measureText(dateInfo);
			float textHeight = (float) Math.ceil(paint2.descent() - paint2.ascent());

			canvas.drawBitmap(markbit, 5, h - textHeight - 28 - markbit.getHeight(), paint);
			drawOutlinedText(canvas, 5, textHeight, paint3,signatureInfo);
			canvas.drawText(signatureInfo, 5, textHeight, paint2);

			drawOutlinedText(canvas, 5, h - textHeight - 2, paint3, signature+"        "+dateInfo);
			canvas.drawText(signature+"        "+dateInfo, 5, h - textHeight - 2, paint2);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return result;
		}else{
			return null;
		}
	}

	/**
	 * 截屏并保存成bitmap图片
	 */
	public static Bitmap captureLayout(LinearLayout layout) {
		// The layout must already be measured. A zero width or height makes Bitmap.createBitmap
		// throw IllegalArgumentException. RGB_565 has no alpha, so transparent areas come out
		// opaque.
		Bitmap screenshot = Bitmap.createBitmap(layout.getWidth(),
				layout.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(screenshot);
		layout.draw(c);
		return screenshot;
	}

	/**
	 * 截取ScrollView
	 */
	public static Bitmap captureScrollView(ScrollView view) {
		int h = 0;
		Bitmap bitmap;
		// Child heights are summed so the bitmap spans all the scrollable content, not only the
		// visible viewport. Each child's background is set to white on the live view and stays
		// that way after the capture.
		for (int i = 0; i < view.getChildCount(); i++) {
			h += view.getChildAt(i).getHeight();
			view.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
		}
		bitmap = Bitmap.createBitmap(view.getWidth(), h, Bitmap.Config.RGB_565);
		final Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * 根据字节数组和长宽进行缩放图片
	 */
	public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth,
                                             int reqHeight) {
		ByteArrayInputStream stream1 = new ByteArrayInputStream(data);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream1, null, options);

		options.inJustDecodeBounds = false;
		int width = options.outWidth; // 图片宽
		int height = options.outHeight; // 图片高
		float w = reqWidth; // 按比例缩放图片的宽度
		float h = reqHeight; // 按比例缩放图片的高度

		// 纠正图片方向
		if ((width > height) && (w < h) || (width < height) && (w > h)) {
			w = reqHeight;
			h = reqWidth;
		}

		// Integer division truncates, and the smaller ratio is kept so the decoded image is not
		// smaller than the box on either side. For a 4000x3000 source with a 800x600 request, both
		// ratios are 5.
		int widthSize = (int) (options.outHeight / h);// 计算图片宽度缩放值
		int heightSize = (int) (options.outWidth / w);// 计算图片高度缩放值
		int inSpleSize = widthSize < heightSize ? widthSize : heightSize;
		// A ratio of 0 occurs when the source is smaller than the box. It is raised to 1, meaning
		// the image is decoded at full size.
		inSpleSize = inSpleSize > 0 ? inSpleSize : 1;
		options.inSampleSize = inSpleSize;
		AppLogger.getInstance().log("mGetCompressBmp",
				width + "-" + height + ":" + w + "-" + h);
		// A second stream is needed because the bounds pass already read the first one.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		inputStream.reset();
		return bitmap;
	}
	
	/**
	 * 存儲png背景透明圖
	 */
	public static String saveAsPng(Bitmap bitmap, String filePath) {
		File file = new File(filePath);
		try {
			// createNewFile does not replace an existing file, and the stream below truncates it
			// anyway. The method returns filePath whether or not the write succeeded; IO errors
			// are only printed.
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(filePath);
			if (fos != null) {
				// PNG is lossless and keeps transparency, so the quality value of 70 has no effect
				// on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filePath;
	}

	/**
	 * 给文字描边
	 */
	public static void drawOutlinedText(Canvas canvas, float x,float y, Paint paint,String text) {
		// Four copies offset by one pixel left, right, up and down form a thin outline. The caller
		// then draws the fill at (x, y) with a different paint.
		canvas.drawText(text, x + 1, y, paint);
		canvas.drawText(text, x - 1, y, paint);

		canvas.drawText(text, x, y + 1, paint);
		canvas.drawText(text, x, y - 1, paint);
	}

	/**
	 * 添加水印
	 */
	public static Bitmap addColoredWatermark(Bitmap bit, Bitmap markbit, String signatureInfo, String signature) {
		if (bit != null && markbit != null) {
			int w = bit.getWidth();
			int h = bit.getHeight();
			Bitmap result;
			try {
				result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				AppLogger.getInstance().log("createBitmap",
						"out memory error:" + e.toString());
				System.gc();
				try {
					result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e1) {
					AppLogger.getInstance().log("createBitmap",
							"return out memory error:" + e.toString());
					return null;
				}
			}
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setDither(true);

			canvas.drawBitmap(bit, 0, 0, paint);

			Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint2.setTypeface(Typeface.DEFAULT_BOLD);
			paint2.setTextSize(24);
			paint2.setARGB(0xff, 254, 134, 47); // 签名水印文字颜色——橙色

			// The wider of the two text lines decides the width of the block.
			float signatureTextWidth = paint2.measureText(signature);
			float textWidth = paint2.measureText(signatureInfo);
			textWidth = (signatureTextWidth > textWidth ? signatureTextWidth : textWidth);
			// The block is right-aligned with a 10 pixel margin, and its width is the wider of the
			// text and the mark. For w=640, text 200 and mark 100, x is 430. When the block is
			// wider than the image, x is clamped to 0.
			float x = w - 10 - (textWidth > markbit.getWidth() ? textWidth : markbit.getWidth());
			if (x <= 0) {
				x = 0;
			}
			float textHeight = (float) Math.ceil(paint2.descent() - paint2.ascent());

			// ascent() is negative, so adding it lifts the mark above the top of the upper text
			// line instead of its baseline.
			canvas.drawBitmap(markbit, x, h - 2 * textHeight - 14 + paint2.ascent() - markbit.getHeight(), paint);
			// signatureInfo forms the lower line and signature the upper one, with their baselines
			// one line height plus one pixel apart.
			canvas.drawText(signatureInfo, x, h - textHeight - 13, paint2);
			canvas.drawText(signature, x, h - 2 * textHeight - 14, paint2);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return result;
		}else{
			return null;
		}
	}
	
	/**
	 * 存储jpeg图
	 */
	public static String saveAsJpeg(Bitmap bitmap, String filePath) {
		File file = new File(filePath);
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(filePath);
			if (fos != null) {
				// JPEG stores no alpha channel and is lossy. Quality is 70 on the 0–100 scale, and
				// as with saveAsPng, the path is returned even if writing failed.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filePath;
	}
}
