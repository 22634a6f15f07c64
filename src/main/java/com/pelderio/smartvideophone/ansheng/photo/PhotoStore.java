package com.pelderio.smartvideophone.ansheng.photo;

import android.graphics.Bitmap;

import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.StorageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The photos chosen or taken for the current upload (at most 8), shared by the photo screens:
 * their paths in order, their thumbnails in the same order (loadedCount of them loaded so far),
 * which were picked (1 taken with the camera, 0 from the album), the copy made of each album
 * picture, and the case and document type they are for.
 */
public class PhotoStore {
	public static List<String> photoPaths = new ArrayList<String>();
	public static List<Bitmap> thumbnails = new ArrayList<Bitmap>();
	public static Map<String, Integer> selectedPaths = new HashMap<String, Integer>();
	public static Map<String, String> copiedPaths = new HashMap<String, String>();
	public static int loadedCount = 0;
	public static String currentCaseNum = "";
	public static int currentType = 0;

	/** A thumbnail of at most 256 px a side. */
	public static Bitmap loadThumbnail(String path) throws IOException {
		byte[] data = StorageManager.getInstance().readFileBytes(path);
		if (data == null) {
			throw new IOException("cannot read " + path);
		}
		return BitmapUtils.decodeSampledBitmap(data, 256, 256);
	}
}
