/*
 * Supplies one view per image file path, for example to a Gallery, by decoding the file and
 * wrapping it in a FitImageView sized from the bitmap and the given view dimensions. getItem,
 * getItemId and getView also record a position that getPosition returns.
 */
package com.pelderio.smartvideophone.ansheng.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.FitImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片适配器
 */
public class ImageAdapter2 extends BaseAdapter{
	
	// 绑定的列表
	private List<String> imagePaths = new ArrayList<String>();
	// 位置信息
	private int position = 0;
	// 上下文参数
	private Context context;
	
	/**
	 * Target size passed to each FitImageView together with the decoded bitmap's own size.
	 */
	private int viewWidth;
	private int viewHeight;
	
	public ImageAdapter2(Context context, List<String> imagePaths, int viewWidth, int viewHeight) {
		this.context = context;
		this.imagePaths = imagePaths;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}
	
	/**
	 * 获取当前位置信息
	 * 
	 * @return
	 * 		索引号
	 */
	public int getPosition(){
		return position;
	}

	/**
	 * 获取列表长度
	 */
	@Override
	public int getCount() {
		return imagePaths.size();
	}

	/**
	 * 获取指定索引号列表项
	 */
	@Override
	public Object getItem(int position) {
		// Returns the index itself, not the path, and remembers it for getPosition.
		this.position = position;
		return position;
	}

	/**
	 * 获取指定索引号ID
	 */
	@Override
	public long getItemId(int position) {
		this.position = position;
		return position;
	}

	/**
	 * 获取当前视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inside an AdapterView the recorded position is the current selection, not the index
		// being built.
		if (parent instanceof AdapterView) {
			this.position = ((AdapterView<?>) parent).getSelectedItemPosition();
		}
		
		ImageView mImageView = null;
		
		// convertView is never reused, so each call creates a new view and decodes the file again.
		File imgFile = new File(imagePaths.get(position));

		if (imgFile.exists()) {
			try {
				Bitmap bitmap;
				// Default options decode at full size; a large file can throw OutOfMemoryError,
				// which is caught below.
				BitmapFactory.Options options = new BitmapFactory.Options();
				bitmap = BitmapFactory.decodeFile(
							imagePaths.get(position), options);
				
				if(bitmap != null) {
					mImageView = new FitImageView(context, 
							bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight);
					mImageView.setLayoutParams(new Gallery.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.FILL_PARENT));
					mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mImageView.setImageBitmap(bitmap);
				} else {
					// Any failure yields an empty ImageView and a toast, so getView never returns
					// null.
					mImageView = new ImageView(context);
					Toast.makeText(context, "图片加载异常", Toast.LENGTH_SHORT).show();
				}
				
			} catch (OutOfMemoryError e) {
				mImageView = new ImageView(context);
				Toast.makeText(context, "图片加载异常", Toast.LENGTH_SHORT).show();
			}
		} else {
			mImageView = new ImageView(context);
			Toast.makeText(context, "图片加载异常", Toast.LENGTH_SHORT).show();
		}
		return mImageView;
	}
}
