/*
 * Shows the photos for one case as a full-screen gallery, opening on a chosen photo. It keeps
 * every path from StorageManager's picture list whose file name starts with the ANJIAN extra, then
 * selects the photo named by the JPG_path extra.
 */
package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.adapter.ImageAdapter2;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 案件照片查看：ANJIAN案件在Pic目录下的照片，从JPG_path那张开始
 */
public class UI_PhotoView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_photo_view);
		((TextView) findViewById(R.id.txt)).setText("查看照片");
		findViewById(R.id.leftBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The case number is matched as a file-name prefix, so a photo belongs to the case when
		// its name begins with this string.
		String caseNum = getIntent().getStringExtra("ANJIAN");
		List<String> photos = new ArrayList<String>();
		for (String path : StorageManager.getInstance().listPicFiles()) {
			if (new File(path).getName().startsWith(caseNum)) {
				photos.add(path);
			}
		}
		// The screen size in pixels goes to both the gallery and ImageAdapter2, so each picture is
		// sized to the whole display.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mPhotoGallery gallery = (mPhotoGallery) findViewById(R.id.gallery);
		gallery.setViewSize(dm.widthPixels, dm.heightPixels);
		gallery.setAdapter(new ImageAdapter2(this, photos, dm.widthPixels, dm.heightPixels));
		// indexOf gives -1 when JPG_path is absent or not among the matches, and Math.max turns
		// that into 0. For example, with photos [a, b, c], JPG_path c opens at 2, and an unknown
		// path opens at the first photo.
		gallery.setSelection(Math.max(0, photos.indexOf(getIntent().getStringExtra("JPG_path"))));
	}
}
