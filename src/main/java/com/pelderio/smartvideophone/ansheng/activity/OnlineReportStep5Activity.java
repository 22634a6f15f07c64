/*
 * Step five of an online report, where the user gathers up to eight photos, previews them in a
 * three-column grid, then moves on to step six or aborts the report. The photo state lives in the
 * static lists of PhotoStore and is shared with the photo viewer and album screens. onCreate
 * clears that state. Each onResume merges the files listed by StorageManager into
 * PhotoStore.photoPaths. The adapter then decodes any new thumbnails on a worker thread and
 * redraws the grid through a Handler on the UI thread. Aborting opens a confirm dialog, returns to
 * UI_Home and sends a cancel request to the web server.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.UI_TakePhoto;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.ansheng.photo.PhotoStore;
import com.pelderio.smartvideophone.ansheng.photo.UI_Photo_Bucket;
import com.pelderio.smartvideophone.ansheng.photo.UI_Publish_View;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//在线报案5
public class OnlineReportStep5Activity extends Activity {

	private GridView photoGrid;
	private PhotoGridAdapter photoAdapter;
	private Button nextButton; // 下一步按钮
	private TextView tipView; // 提示
	/**
	 * Holds the file list read from StorageManager in onResume and is used only there.
	 */
	private List<String> selectedPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_report_step05);
		initTitleBar();
		initViews();
	}
	
	/**
	 * Appends each stored report file not already in photoPaths until there are eight in total.
	 * For example, with 7 paths present and 3 new files, the first new file is added and the next
	 * one reaches the break.
	 */
	@Override
	protected void onResume() {
		selectedPaths.clear();
		selectedPaths = StorageManager.getInstance().listOnlineReports();
		for(int i = 0; i < selectedPaths.size(); i++) {
			String path = selectedPaths.get(i);
			// Skipping known paths keeps repeated onResume calls from adding the same photo twice.
			if(PhotoStore.photoPaths.contains(selectedPaths.get(i))) {
				continue;
			}
			
			// The limit of 8 matches the grid, which hides the add tile at position 8 and ignores
			// taps there.
			if(PhotoStore.photoPaths.size() < 8) {
				PhotoStore.photoPaths.add(selectedPaths.get(i));
			}else {
				break;
			}
		}
		// Loading starts at PhotoStore.loadedCount, so only paths added since the last load are
		// decoded.
		photoAdapter.refresh();

		super.onResume();
	}
	
	// 初始化标题
	private void initTitleBar() {
		TextView titleTxt = (TextView) findViewById(R.id.txt);
		titleTxt.setText(getString(R.string.online_report_title));

		// Back closes only this step, so the previous step stays on the stack.
		Button backBtn = (Button) findViewById(R.id.leftBtn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.rightBtn);
		// Color 0 is fully transparent, so only the text shows.
		cancelBtn.setBackgroundColor(0);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAbortDialog();
			}
		});
	}
	
	// 初始化控件
	public void initViews() {
		tipView = (TextView)findViewById(R.id.tip);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new NextStepClickListener());

		// 清空之前保留下来的照片
		PhotoStore.thumbnails.clear();
		// Clearing all shared photo state stops photos from an earlier report carrying over. It
		// must run before onResume fills photoPaths, which the lifecycle order of onCreate before
		// onResume ensures.
		PhotoStore.photoPaths.clear();
		PhotoStore.selectedPaths.clear();
		// Resetting to 0 makes the loader start again from the first path.
		PhotoStore.loadedCount = 0;
		
		photoGrid = (GridView) findViewById(R.id.noScrollgridview);
		// A transparent selector removes the pressed highlight on grid cells.
		photoGrid.setSelector(new ColorDrawable(0));
		photoGrid.setNumColumns(3);
		photoAdapter = new PhotoGridAdapter(this);
		photoGrid.setAdapter(photoAdapter);
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
       								long arg3) {
				// The add tile is always the last cell, because getCount is thumbnails plus one.
				// With 3 thumbnails, positions 0 to 2 open the viewer and position 3 opens the
				// popup.
				if (arg2 == PhotoStore.thumbnails.size()) {
					if(arg2 < 8) {
						// 点击添加按钮
						new SelectPhotoPopup(OnlineReportStep5Activity.this, photoGrid);
					}
				} else {
					// 打开查看图片
					Intent intent = new Intent();
					intent.setClass(OnlineReportStep5Activity.this, UI_Publish_View.class);
					// Position indexes into the shared PhotoStore lists that the viewer reads.
					intent.putExtra("Position", arg2);
					intent.putExtra("IS_ONLINE", true);
					startActivity(intent);
				}
			}
		});

		PrefStore settings = new PrefStore(getApplicationContext());
		String is_goodCustomer = settings.getString(
				"PolicyInfo_goodCustomer", "0");
		// The tip is shown only when the stored flag is exactly "1". A missing key falls back to
		// "0" and hides it.
		if ("1".equals(is_goodCustomer)) {
			tipView.setVisibility(View.VISIBLE);
		} else {
			tipView.setVisibility(View.GONE);
		}
	}

	public void showToast(String tips) {
		Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
	}
	
	// 点击下一步
	public class NextStepClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			gotoStep6();
		}
	}

	public void gotoStep6() {
		Intent intent = new Intent();
		intent.setClass(this, OnlineReportStep6Activity.class);
		// This step is not finished, so back from step six returns here.
		startActivity(intent);
	}
	
	// 打开拍照界面
	public void takePhoto(String photoType) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentTime = format.format(new Date());
		// The name is the photo type, a dash, a 14-digit second-precision timestamp and ".jpg".
		String badFileName = photoType+ "-" + currentTime + ".jpg";
		String path = StorageManager.getInstance().getOnlineReportPath(badFileName);
		// A null path means no external storage, so the camera is not started.
		if(path == null) {
			showToast("无法启动拍照,无SD卡");
			return;
		}
		Intent intent = new Intent(this, UI_TakePhoto.class);
		intent.putExtra("output", path);
		startActivityForResult(intent, 2);
	}

	// 打开相册
	public void openPhotoBucket() {
		Intent intent = new Intent();
		intent.setClass(this, UI_Photo_Bucket.class);
		intent.putExtra("IS_ONLINE", true);
		// This is started without a result code, so any change to the selection reaches this
		// screen only through the shared PhotoStore state and the next onResume.
		startActivity(intent);
	}

	public class SelectPhotoPopup extends PopupWindow {
		/**
		 * The constructor shows the popup at once, so constructing it is enough to open it.
		 */
		public SelectPhotoPopup(final Context mContext, View parent) {
			super(mContext);
			View view = View.inflate(mContext, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));
			setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			// An empty background drawable, together with focusable and outside touchable, lets a
			// tap outside or the back key dismiss the popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			// Each button dismisses the popup after its action.
			Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			bt1.setOnClickListener(new TakePhotoClickListener());
			bt2.setOnClickListener(new PhotoBucketClickListener());
			bt3.setOnClickListener(new CancelClickListener());
		}

		public class CancelClickListener implements android.view.View.OnClickListener {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		}

		public class TakePhotoClickListener implements android.view.View.OnClickListener {
			@Override
			public void onClick(View v) {
				// 点击拍照
				takePhoto("online");
				dismiss();
			}
		}

		public class PhotoBucketClickListener implements android.view.View.OnClickListener {
			@Override
			public void onClick(View v) {
				// 打开相册
				openPhotoBucket();
				dismiss();
			}
		}
	}

	public class PhotoGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public PhotoGridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void refresh() {
			loadBitmapsAsync();
		}

		/**
		 * Runs until loadedCount has caught up with photoPaths. A read failure appends null
		 * instead, so the count still advances and the loop ends. Each success, plus one final
		 * message after the loop, posts what=1, so the grid refreshes even when nothing new was
		 * loaded.
		 */
		public void loadBitmapsAsync() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Thumbnails are appended in the same order as photoPaths, so index i of
					// thumbnails always matches index i of photoPaths. loadedCount moves forward
					// only after a thumbnail, or an empty entry for an unreadable path, is added.
					while(PhotoStore.loadedCount != PhotoStore.photoPaths.size()) {						
						try {
							Bitmap bitmap = PhotoStore.loadThumbnail(PhotoStore.photoPaths.get(PhotoStore.loadedCount));
							PhotoStore.thumbnails.add(bitmap);
							PhotoStore.loadedCount++;
							
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						} catch (IOException e) {
							e.printStackTrace();
							PhotoStore.thumbnails.add(null);
							PhotoStore.loadedCount++;
						}
					}
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}).start();
		}

		public int getCount() {
			// The extra cell is the add tile.
			return PhotoStore.thumbnails.size() + 1;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		private int lastPosition = -1;

		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_online_published_grida, parent, false);
				holder = new GridItemHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {
				holder = (GridItemHolder) convertView.getTag();
			}

			// Position 8 exists only when eight thumbnails are present, making the count 9. That
			// ninth cell is hidden instead of showing an add tile.
			if (position == 8) {
				holder.image.setVisibility(View.INVISIBLE);
			} else {
				if (position == PhotoStore.thumbnails.size()) {					
					holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.online_report_pic_add));
				} else {
					// A null thumbnail from an unreadable file leaves the image view empty.
					holder.image.setImageBitmap(PhotoStore.thumbnails.get(position));
				}
			}

			return convertView;
		}

		public class GridItemHolder {
			public ImageView image;
		}
		
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					photoAdapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Confirming leaves for UI_Home, sends the cancel request and finishes this step. Declining
	 * only closes the dialog.
	 */
	public void showAbortDialog()
	{
		LayoutInflater mInflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog abortDialog = new Dialog(this, R.style.Dialog);
		View dialogView = mInflater.inflate(
				R.layout.ui_alert_report_abort_dialog, null);
		Button negativeButton = (Button)dialogView.findViewById(R.id.negativeButton);
		Button positiveButton = (Button)dialogView.findViewById(R.id.positiveButton);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				abortDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(OnlineReportStep5Activity.this, UI_Home.class);
				startActivity(intent);
				// The request runs on its own thread, so finishing right after does not wait for
				// the server.
				sendCancelReport();
				OnlineReportStep5Activity.this.finish();
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) 
			{
				abortDialog.dismiss();
			}
		});
		abortDialog.setContentView(dialogView);
		abortDialog.show();
	}
	
	/**
	 * Fills the URL template from server and policy preferences. With web IP "host" and port 8080,
	 * "IP:" becomes "host:" and ":PORT" becomes ":8080". Missing policy numbers default to "",
	 * leaving each parameter with an empty value.
	 */
	public void sendCancelReport() 
	{
		final ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String webIp = serverPrefs.getWebIp();
		int webPort = serverPrefs.getWebPort();

		String url = "http://IP:PORT/AxatpServer/CancelReport?voluntaryPolicyNumber=xx&ctplPolicyNumber=xx";

		PrefStore settings = new PrefStore(getApplicationContext());

		String voluntaryPolicyNumber = settings.getString("PolicyInfo_voluntaryPolicyNumber", "");
		String ctplPolicyNumber = settings.getString("PolicyInfo_ctplPolicyNumber", "");

		// "IP:" is replaced before ":PORT", and each pattern occurs once in the template, so
		// neither replacement touches the other.
		url = url.replace("IP:", webIp + ":"); 
		url = url.replace(":PORT", ":" + webPort); 
		url = url.replace("voluntaryPolicyNumber=xx", "voluntaryPolicyNumber=" + voluntaryPolicyNumber);
		url = url.replace("ctplPolicyNumber=xx", "ctplPolicyNumber=" + ctplPolicyNumber);

		// The GET is started on a separate thread so the UI thread is never blocked by the
		// network.
		WebGetThread thread = new WebGetThread(url, 615, null);
		new Thread(thread).start();
	}
}
