/*
 * Activity that shows one case's selected photos as a thumbnail grid, lets the user add photos
 * from the camera or an album, and uploads them one at a time. The upload button starts a login
 * thread; its messages reach onLoginResult through ResultHandler, and a good reply is parsed by
 * parseServerInfo, which sets forwardIp and imagePort before uploadNextPhoto may run. Each
 * successful upload reaches onUploadResult, which drops the sent photo from the head of
 * PhotoStore's static lists and sends the next one until none remain. Those lists are shared with
 * a background thumbnail loader, and the code that changes them holds the PhotoStore.class lock.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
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

import com.pelderio.smartvideophone.ansheng.AppConfig;
import com.pelderio.smartvideophone.ansheng.UI_TakePhoto;
import com.pelderio.smartvideophone.ansheng.dialog.MessageDialog;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.network.SendThread;
import com.pelderio.smartvideophone05.network.UserListThread;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UI_Published extends Activity {
	/**
	 * Set only by parseServerInfo from the login reply; uploadNextPhoto reads both, so they hold
	 * nothing until a login has succeeded.
	 */
	private int imagePort;
	private String forwardIp;
	private GridView gridView;
	private PhotoAdapter photoAdapter;
	private ProgressDialog progressDialog = null;
	/**
	 * Read from the CASE_NUM extra in initPhotoGrid; used as the file-name prefix for stored
	 * pictures, new camera shots and saved uploads.
	 */
	private String caseNum;
	/**
	 * Rebuilt on each resume from the stored picture files whose names begin with caseNum.
	 */
	private List<String> publishedFiles = new ArrayList<String>();
	private ServerPrefs userConfig = null;
	private AppPrefs accountInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_photo_published);

		userConfig = PrefsProvider.getServerPrefs(getApplicationContext());
		accountInfo = PrefsProvider.getAppPrefs(getApplicationContext());

		// initPhotoGrid must run here because it sets caseNum and photoAdapter, which onResume
		// uses right after onCreate.
		initTitleBar();
		initPhotoGrid();
	}

	@Override
	protected void onResume() {
		// Cleared first so repeated resumes do not add the same files twice.
		publishedFiles.clear();
		List<String> picPaths = StorageManager.getInstance().listPicFiles();
		for (int i = 0; i < picPaths.size(); i++) {
			File tmpFile = new File(picPaths.get(i));
			if (tmpFile.getName().startsWith(caseNum)) {
				publishedFiles.add(picPaths.get(i));
			}
		}
		// Starts a background load of thumbnails for any paths added since the last load, such as
		// photos picked in the album screen.
		photoAdapter.reload();
		super.onResume();
	}

	private void initTitleBar() {
		((TextView) this.findViewById(R.id.txt)).setText(getString(R.string.published_title));
		Button leftButton = ((Button) this.findViewById(R.id.leftBtn));
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button uploadButton = ((Button) this.findViewById(R.id.rightBtn));
		uploadButton.setBackgroundResource(R.drawable.ibtn_photo_published_upload);
		uploadButton.setVisibility(View.VISIBLE);
		uploadButton.setOnClickListener(new UploadClickListener());
	}

	/**
	 * Always sends the head of PhotoStore.photoPaths; the head is removed only when onUploadResult
	 * gets status 5, so each success moves the chain on by one photo.
	 */
	private void uploadNextPhoto() {
		String phoneNum = accountInfo.getPhoneNum();
		String path = PhotoStore.photoPaths.get(0);
		File file = new File(path);
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			raf.seek(0); // 每次都从头读
			byte[] tmpBytes = new byte[1024]; // 每次读1024个字节，最后一次不足1024个会自动识别
			int count = -1;
			while ((count = raf.read(tmpBytes)) != -1) {
				bao.write(tmpBytes, 0, count);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		byte[] data = bao.toByteArray();
		// currentType must lie within upload_photo_type_value, or the array lookup throws.
		int index = PhotoStore.currentType;
		String caseType = getResources().getStringArray(R.array.upload_photo_type_value)[index];
		// Example: phone 123, a 2048-byte file, case A1 and type X give 123#123#0#2048#6*A1*X*#.
		String msg = phoneNum + "#" + phoneNum + "#" + 0 + "#" + data.length + "#6*" + caseNum + "*" + caseType
				+ "*#";
		AppLogger.getInstance().log("mPara_XP_Log", "msg : " + msg);
		byte[] upload = PacketCodec.getInstance().buildTextPacket((byte) 0x6C, (byte) 0x07, (byte) 1, msg);
		// SendThread gets the text packet, the raw image bytes and a new ResultHandler, so its
		// messages carrying arg1 125 reach onUploadResult on this thread.
		new Thread(new SendThread(forwardIp, imagePort, data, upload, new ResultHandler())).start();
	}

	public void initPhotoGrid() {
		caseNum = getIntent().getStringExtra("CASE_NUM");
		PrefStore store = new PrefStore(getApplicationContext());
		// Stores the current case number under PHOTO_CASE.
		store.setString("PHOTO_CASE", caseNum);
		// CLEAR defaults to true, so a launch without the extra drops any pending selection;
		// loadedCount goes back to 0 to stay in step with the emptied thumbnails.
		boolean clear = getIntent().getBooleanExtra("CLEAR", true);
		if (clear) {
			PhotoStore.thumbnails.clear();
			PhotoStore.photoPaths.clear();
			PhotoStore.selectedPaths.clear();
			PhotoStore.loadedCount = 0;
		}
		gridView = (GridView) findViewById(R.id.noScrollgridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		photoAdapter = new PhotoAdapter(this);
		gridView.setAdapter(photoAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The cell just after the last thumbnail is the add cell; the popup opens only
				// while fewer than 8 photos are shown, matching getView, which hides cell 8.
				if (position == PhotoStore.thumbnails.size()) {
					if (position < 8) {
						new PhotoPopupWindow(UI_Published.this, gridView);
					}
				} else {
					// Any other cell opens the viewer at that thumbnail's index.
					Intent intent = new Intent();
					intent.setClass(UI_Published.this, UI_Publish_View.class);
					intent.putExtra("Position", position);
					startActivity(intent);
				}
			}
		});
	}

	public void onUploadResult(int uploadStatus, Object obj) {
		switch (uploadStatus) {
		case 1:
			// Statuses: 1 upload started, 2 finished, 3 and 4 failed, 5 one photo sent, with obj
			// holding the bytes to save.
			progressDialog = ProgressDialog.show(UI_Published.this, "上传", "上传照片");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			break;
		case 3:
			showToast("文件上传失败");
			break;
		case 4:
			showToast("文件上传失败");
			break;
		case 5:
			// Held so the thumbnail loader does not read these lists mid-change; selectedPaths is
			// updated from photoPaths.get(0) before that path is removed, so this order must stay.
			synchronized (PhotoStore.class) {
				if (PhotoStore.photoPaths.size() > 0) {
					PhotoStore.thumbnails.remove(0);
					PhotoStore.loadedCount--;
					PhotoStore.selectedPaths.remove(PhotoStore.photoPaths.get(0));
					StorageManager.getInstance().saveImage(caseNum, (byte[]) obj);
					PhotoStore.photoPaths.remove(0);
				}
			}
			// More paths left means the next upload starts at once; when the list is empty the
			// success dialog shows and the grid reloads.
			if (PhotoStore.photoPaths.size() > 0) {
				uploadNextPhoto();
			} else {
				showAlertDialog("文件上传成功");
				photoAdapter.reload();
			}
			break;
		}
	}

	public void onLoginResult(int loginStatus, String data) {
		switch (loginStatus) {
		case 1:
			progressDialog = ProgressDialog.show(UI_Published.this, "登录", "连接服务器");
			break;
		case 2:
			// parseServerInfo gives -1 on empty or malformed data; 0 and 1 both count as success
			// here, and only then does the upload chain start.
			if (parseServerInfo(data) != -1) {
				if (PhotoStore.photoPaths.size() > 0) {
					uploadNextPhoto();
				}
			}
			break;
		case 3:

			showToast("登录失败");
			break;

		case 4:
			showToast("服务器不存在");
			break;

		case 5:
			showToast("网络超时");
			break;

		case 7:
			showToast("登录失败，获取信息失败");
			break;

		case 8:
			showToast("验证失败");
			break;

		case 6:
			// Status 6 closes the dialog that status 1 opened.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			break;
		}
	}

	public void showToast(String msg) {
		Toast.makeText(UI_Published.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * arg1 names the source (200 login, 125 upload) and arg2 the status; built with no looper
	 * argument, it binds to the thread that creates it, the UI thread here.
	 */
	public class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int who = msg.arg1;
			switch (who) {
			case 200:
				onLoginResult(msg.arg2, (String) msg.obj);
				break;
			case 125:
				onUploadResult(msg.arg2, msg.obj);
				break;
			default:
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public class PhotoAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private int selectedIndex = -1;

		public PhotoAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void reload() {
			loadThumbnails();
		}

		/**
		 * Loads one thumbnail for each path past loadedCount; the check under the lock repeats the
		 * loop condition because another thread may shrink photoPaths between the two.
		 */
		public void loadThumbnails() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (PhotoStore.loadedCount != PhotoStore.photoPaths.size()) {
						synchronized (PhotoStore.class) {
							if (PhotoStore.loadedCount >= PhotoStore.photoPaths.size()) {
								break;
							}
							try {
								// If loadThumbnail throws, that path is dropped from the selection so
								// the loop moves on to the next one.
								Bitmap bitmap = PhotoStore.loadThumbnail(PhotoStore.photoPaths.get((PhotoStore.loadedCount)));
								PhotoStore.thumbnails.add(bitmap);
								PhotoStore.loadedCount++;
								Message message = new Message();
								message.what = 1;
								// One refresh per loaded thumbnail lets the grid fill in step by
								// step on the UI thread.
								refreshHandler.sendMessage(message);
							} catch (IOException e) {
								e.printStackTrace();
								// Removing the path at loadedCount shifts the next path into that
								// slot, so loadedCount is not advanced.
								PhotoStore.selectedPaths.remove(PhotoStore.photoPaths.remove(PhotoStore.loadedCount));
							}
						}
					}
					// A final refresh is sent even when nothing was loaded, so the grid still
					// redraws after a reload.
					Message message = new Message();
					message.what = 1;
					refreshHandler.sendMessage(message);
				}
			}).start();
		}

		Handler refreshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					photoAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		@Override
		public int getCount() {
			// One extra cell for the add button after the thumbnails.
			return (PhotoStore.thumbnails.size() + 1);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Visibility is reset because recycled views may come back hidden from cell 8.
			holder.imageView.setVisibility(View.VISIBLE);
			// With 8 thumbnails the count is 9 and cell 8 would be the add cell; hiding it caps
			// the grid at 8 photos.
			if (position == 8) {
				holder.imageView.setVisibility(View.INVISIBLE);
			} else if (position == PhotoStore.thumbnails.size()) {
				holder.imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.add_normal));
			} else {
				holder.imageView.setImageBitmap(PhotoStore.thumbnails.get(position));
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView imageView;
		}
	}

	public class PhotoPopupWindow extends PopupWindow {
		/**
		 * Creating the window is enough to show it, since the constructor calls showAtLocation.
		 */
		public PhotoPopupWindow(Context context, View parent) {
			super(context);
			View view = View.inflate(context, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));
			setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			// A background drawable is needed for PopupWindow to close on outside touches.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();
			Button camera = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button album = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			camera.setOnClickListener(new CameraClickListener());
			album.setOnClickListener(new AlbumClickListener());
			cancel.setOnClickListener(new CancelClickListener());
		}

		public class CameraClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// Names the new photo after the current case, so onResume's prefix filter finds
				// it.
				takePhoto(caseNum);
				dismiss();
			}
		}

		public class AlbumClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				openAlbum();
				dismiss();
			}
		}

		public class CancelClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		}
	}

	public class UploadClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startUpload();
		}
	}

	public void openAlbum() {
		Intent intent = new Intent();
		intent.setClass(UI_Published.this, UI_Photo_Bucket.class);
		startActivity(intent);
	}

	public void takePhoto(String prefix) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date now = new Date();
		// For prefix A1 this gives A1-yyyyMMddHHmmss.jpg with the current time filled in.
		String filename = prefix + "-" + sdf.format(now) + ".jpg";
		String path = StorageManager.getInstance().getTmpPath(filename);
		// A null path means no storage is available for the photo, so the camera screen is not
		// opened.
		if(path==null){
			showToast("无法启动拍照,无SD卡");
		}else{
			Intent intent = new Intent(UI_Published.this, UI_TakePhoto.class);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Expects at least 12 '#'-separated fields: 2 is the forward IP, 7 the photo upload port, and
	 * 11 holds two or more '*'-separated parts; a missing field or a non-numeric port throws and
	 * gives -1.
	 */
	public int parseServerInfo(String data) {
		int ret = 1;
		if (TextUtils.isEmpty(data)) {
			AppLogger.getInstance().log("mParaLoginMsg", "data null");
			ret = -1;
		} else {
			try {
				String[] info = data.split("#");
				AppLogger.getInstance().log("mGetIpAndPort", "消息服务器外网IP:" + info[0]);
				AppLogger.getInstance().log("mGetIpAndPort", "消息服务器内网IP:" + info[1]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发服务器外网IP:" + info[2]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发服务器内网IP:" + info[3]);
				forwardIp = info[2];
				AppLogger.getInstance().log("mGetIpAndPort", "消息端口:" + info[4]);
				userConfig.setMsgPort(Integer.parseInt(info[4]));
				AppLogger.getInstance().log("mGetIpAndPort", "转发上传视频端口:" + info[5]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发上传音频端口:" + info[6]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发上传图片端口:" + info[7]);
				userConfig.setForwardVideoUpPort(Integer.parseInt(info[5]));
				userConfig.setForwardVoiceUpPort(Integer.parseInt(info[6]));
				userConfig.setForwardPhotoUpPort(Integer.parseInt(info[7]));
				imagePort = Integer.valueOf(info[7]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发下载视频端口:" + info[8]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发下载音频端口:" + info[9]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发下载图片端口:" + info[10]);
				userConfig.setForwardPhotoDownPort(Integer.parseInt(info[10]));
				AppLogger.getInstance().log("mGetIpAndPort", "扩展字段:" + info[11]);
				String[] exts = info[11].split("\\*");
				String phoneNum=accountInfo.getPhoneNum();
				// Both codes join a server prefix with the account's phone number.
				AppConfig.caseNumberCode = exts[0]+phoneNum;
				AppConfig.caseCancelCode = exts[1]+phoneNum;
				AppLogger.getInstance().log("mGetIpAndPort", "案件数:" + exts[0]);
				AppLogger.getInstance().log("mGetIpAndPort", "案件取消:" + exts[1]);
			} catch (Exception e) {
				AppLogger.getInstance().log("mGetIpAndPort", "data error :" + e.toString());
				ret = -1;
				return ret;
			}

			// Example: data ending in #1# keeps 1, any other ending gives 0; either way the fields
			// above are already stored.
			if (!data.endsWith("#1#")) {
				ret = 0;
			}
		}

		return ret;
	}

	public void startUpload() {
		// An empty selection only shows a hint; no login is started.
		if (PhotoStore.photoPaths.size() == 0) {
			showToast("请先添加要上传的图片");
		} else {
			// The flag is set here before the thread starts, so a second tap during login does not
			// start another UserListThread; the thread clears it when it ends.
			if (!UserListThread.loginInProgress) {
				String ip = userConfig.getLoginIp();
				int port = userConfig.getLoginPort();
				UserListThread.loginInProgress = true;
				String phoneNum = accountInfo.getPhoneNum();
				// Login header has the form phone#phone#regNum#.
				String msgHeader = phoneNum + "#" + phoneNum + "#" + accountInfo.getRegNum() + "#";
				new Thread(new UserListThread(ip, port, new ResultHandler(), msgHeader)).start();
			}
		}
	}

	public void showAlertDialog(String msg) {
		MessageDialog.Builder builder = new MessageDialog.Builder(UI_Published.this);
		builder.setMessage(msg);
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
