/*
 * Shows the shared photo list full-screen in a swipeable gallery, with a back button, left and
 * right arrows, a "current/total" counter, a delete button and a pinch-to-zoom handler. All views
 * read the path list in PhotoStore, and the field position is the index of the shown photo that
 * the selection listener, the arrows and the delete handler all use. The intent supplies the start
 * index and an online flag. Deleting removes the entry from every PhotoStore collection, may
 * delete the file on disk, and closes the screen once the list is empty.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.adapter.ImageAdapter2;
import com.pelderio.smartvideophone.ansheng.dialog.MessageDialog;
import com.pelderio.smartvideophone.ansheng.mPhotoGallery;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;

import java.io.File;

public class UI_Publish_View extends Activity implements View.OnTouchListener {
	
	
	private mPhotoGallery gallery;
	/**
	 * Index into PhotoStore.photoPaths; the delete handler removes entries at this index, so it
	 * must match the gallery selection.
	 */
	private int position = 0;
	private ImageAdapter2 adapter;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private ImageButton deleteButton;
	private TextView counterText;
	/**
	 * Read from the "IS_ONLINE" extra; when true, a delete also removes the photo file from
	 * storage.
	 */
	private boolean isOnline = false;
	/**
	 * Static screen size in pixels, set in onCreate and passed to the gallery and adapter.
	 */
	public static int screenWidth ;
	public static int screenHeight;
	
	/**
	 * Euclidean distance between the first two pointers, so the event must carry at least two; for
	 * example, pointers at (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event){
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		
		return (float)Math.sqrt(x*x + y*y);
		
	}
	

	
	/**
	 * Must run after the adapter and the first selection are set, because the counter reads the
	 * selected item id; the visible left button simply closes the screen.
	 */
	private void setupHeader() {
    	int loadedCount = PhotoStore.photoPaths.size();
    	long currentIndex = gallery.getSelectedItemId();
        counterText = (TextView) findViewById(R.id.txt);
        counterText.setText((currentIndex + 1) + "/" + loadedCount);
        
        Button leftBtn = (Button) findViewById(R.id.leftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
	
	/**
	 * Runs on swipes and on setSelection calls, keeping the counter and the shared position in
	 * step with what is shown.
	 */
	private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

			int loadedCount = PhotoStore.photoPaths.size();
        	counterText.setText((pos + 1) + "/" + loadedCount);
        	position = pos;
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {			
		}
		
	}
	
	public void showToast(String s){
		Toast.makeText(this.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.publishviewui);
		
		leftButton = (ImageButton) findViewById(R.id.imageButton_left);
		rightButton = (ImageButton)  findViewById(R.id.imageButton_right);
		
		gallery = (mPhotoGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		
		Intent it = getIntent(); 
		isOnline = it.getBooleanExtra("IS_ONLINE", false);
		// A missing "Position" extra falls back to the first photo.
		position = it.getIntExtra("Position", 0);
		
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		gallery.setViewSize(screenWidth, screenHeight);
		
		AppLogger.getInstance().log("PhotoView", screenWidth + ":"+screenHeight);
		adapter = new ImageAdapter2(this, PhotoStore.photoPaths, screenWidth,screenHeight);
		gallery.setAdapter(adapter);		
		gallery.setOnItemSelectedListener(new ItemSelectedListener());
		
        try {
        	Animation anim = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
        	gallery.setAnimation(anim);
        } catch (Resources.NotFoundException e) {
        	AppLogger.getInstance().log("PhotoView", "ERROR:" + e.toString());
        }
        
        // Called after setAdapter so the requested index exists in the gallery.
        gallery.setSelection(position);
        
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Re-read from the gallery because a swipe may have changed the selection since
				// position was last set.
				position = gallery.getSelectedItemPosition();
				if(position>0){
					position--;
					gallery.setSelection(position);
					
					int loadedCount = PhotoStore.photoPaths.size();
		        	long currentIndex = gallery.getSelectedItemId();
		        	counterText.setText((currentIndex + 1) + "/" + loadedCount);
					
					
				}else{
					showToast("已是第一张图片");
				}
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				position = gallery.getSelectedItemPosition();
				// Moves right only while a later photo exists; with 5 photos, index 4 shows the
				// "last image" toast instead.
				if(position <  PhotoStore.photoPaths.size()-1){
					position++;
					gallery.setSelection(position);				
					gallery.setSelection(position);
					
					int loadedCount = PhotoStore.photoPaths.size();
		        	long currentIndex = gallery.getSelectedItemId();
		        	counterText.setText((currentIndex + 1) + "/" + loadedCount);
					
				}else{
					showToast("已是最后一张图片");
				}
			}
		});
		
		setupHeader();
		
		deleteButton = (ImageButton) findViewById(R.id.imageButton_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageDialog.Builder builder = new MessageDialog.Builder(UI_Publish_View.this);
				builder.setMessage("删除图片");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						
						if(PhotoStore.photoPaths.size()>0){
							// Entries are removed from thumbnails and selectedPaths first, while
							// photoPaths still holds the path at position, and the path itself is
							// removed last.
							PhotoStore.thumbnails.remove(position);
							PhotoStore.loadedCount--;
							PhotoStore.selectedPaths.remove(PhotoStore.photoPaths.get(position));
							if(isOnline){
								// online photos are renamed to .png before the original file is deleted
								String absolutePath = PhotoStore.photoPaths.get(position);
								String newPath = absolutePath.replace(".jpg", ".png");
								File path = new File(absolutePath);
								File newFile = new File(newPath);
								path.renameTo(newFile);
								path.delete();
							}
							
							PhotoStore.photoPaths.remove(position);
							if(isOnline){
							}
							if(PhotoStore.photoPaths.size()==0){
								finish();
							}else{
								// When the last photo was deleted the index falls off the end:
								// with 3 photos, deleting index 2 leaves size 2, shows "2/2" and
								// moves position back to 1.
								int currentIndex = PhotoStore.photoPaths.size();
								if(position == currentIndex){
									counterText.setText(position + "/" + currentIndex);
									position--;
								}else{
									counterText.setText((position+1) + "/" + currentIndex);
								}
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();						
					}
				});
				builder.create().show();
			}
		});
		
	}

	
	/**
	 * Zoom state shared across touch events: the spacing at the last applied step, the latest
	 * spacing, whether two fingers are down, and the accumulated scale.
	 */
	float lastSpread = 0f;
	float currentSpread = 0f;
	boolean isZooming = false;
	float scale = 1;

	// pinch zoom: resizes the selected gallery view by the change in finger spacing
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking drops the pointer index, so a second finger going down or up matches the POINTER
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_UP:
			isZooming = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastSpread = spacing(event);
			// Zoom only starts if the two fingers are more than 5 pixels apart.
			if (lastSpread > 5f) {
				isZooming = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			
			if(!isZooming){
				return false;
			}
			currentSpread = spacing(event);
			
			if(currentSpread<5 || currentSpread - lastSpread ==0){
				return false;
			}
			
			// Spacing changes of 5 pixels or less are ignored, so lastSpread stays put and small
			// jitters add up until they cross the threshold.
			if(Math.abs(currentSpread - lastSpread)>5){
				
				// Example: spacing growing from 100 to 185.4 gives factor 0.1, so scale goes from
				// 1 to 1.1 and the selected view becomes 528 by 939 pixels.
				float factor = (currentSpread - lastSpread)/854;
				ScaleAnimation sa = new ScaleAnimation(scale, scale+factor, scale, scale+factor, 
						Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				sa.setDuration(100);
				sa.setFillAfter(true);
				sa.setFillEnabled(true);	
				scale+=factor;
				gallery.getSelectedView().setLayoutParams(new Gallery.LayoutParams((int)(480*scale), (int)(854*scale)));
				
				lastSpread = currentSpread;
			}
			return true;
		default:
			break;
		}
		return false;
	}
}
