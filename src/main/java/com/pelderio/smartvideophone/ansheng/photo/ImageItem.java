/*
 * One picture, identified only by the file path that BucketManager reads from the MediaStore DATA
 * column.
 */
package com.pelderio.smartvideophone.ansheng.photo;

/**
 * 相册中的一张图片
 */
public class ImageItem {
	public String imagePath;

	public ImageItem(String imagePath) {
		this.imagePath = imagePath;
	}
}
