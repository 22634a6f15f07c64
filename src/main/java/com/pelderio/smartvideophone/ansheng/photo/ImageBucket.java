/*
 * An album: its display name and its pictures, which BucketManager adds newest first to the
 * mutable public list.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个相册: 名称和其中的图片
 */
public class ImageBucket {
	public String bucketName;
	public List<ImageItem> imageList = new ArrayList<ImageItem>();

	public ImageBucket(String bucketName) {
		this.bucketName = bucketName;
	}
}
