/*
 * Collects and uploads the front and back photos of one document: the ID card when
 * PHOTO_TYPE_DEFAULT is 2, otherwise the driving licence. Each photo is taken through UI_OCR_Photo
 * for a result. The front path is kept in PrefStore under frontPathKey, and the back photo is
 * accepted only when backFlagKey is true. Submit clears all four stored file IDs and uploads the
 * photos one at a time, with uploadIndex shared between uploadPhoto and handleUploadResult. After
 * both uploads succeed, it opens UI_User_Bdry_qm when BDRY_QM_FLAG was set, otherwise
 * UI_User_Xcbd_qm.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.FourFieldRecord;
import com.pelderio.smartvideophone.ansheng.net.ParamPostThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批改资料补充：拍摄证件正反面（PHOTO_TYPE_DEFAULT 2 身份证，1 行驶证），逐张上传并保存返回的文件ID，
 * 然后进入签名确认（BDRY_QM_FLAG 人员批改，否则车辆批改）
 */
public class UI_User_Xg_bc extends Activity {
	/**
	 * All four keys are cleared on submit, so IDs left over from an earlier run with the other
	 * document type do not remain.
	 */
	private static final String[] ID_KEYS = { "HK_PHOTO_SFZ_ZM_ID", "HK_PHOTO_SFZ_FM_ID", "HK_PHOTO_XSZ_ZM_ID",
			"HK_PHOTO_XSZ_FM_ID" };

	private String insureNo;
	/**
	 * Taken from BDRY_QM_FLAG, which defaults to false; it chooses the signature screen opened
	 * after the uploads.
	 */
	private boolean personnel;
	// 正面、反面：UI_OCR_Photo 的类型、名称、上传后ID的键
	private String[] photoTypes;
	private String[] photoNames;
	private String[] idKeys;
	private String frontPathKey;
	private String backFlagKey;
	/**
	 * Index 0 is the front photo and index 1 the back, for this array and every per-photo array.
	 */
	private String[] photoPaths = new String[2];
	private ImageView[] photoViews = new ImageView[2];
	/**
	 * Points at the photo being uploaded, from 0 up to photoPaths.length.
	 */
	private int uploadIndex;
	private ProgressDialog progressDialog = null;

	private void initTitleBar() {
		((TextView) findViewById(R.id.txt)).setText("资料补充");
		Button leftButton = (Button) findViewById(R.id.leftBtn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initViews() {
		PrefStore store = new PrefStore(getApplicationContext());
		// A missing extra counts as 1, meaning the licence. The type strings go to UI_OCR_Photo as
		// PHOTO_TYPE and to the server as imageType.
		if (getIntent().getIntExtra("PHOTO_TYPE_DEFAULT", 1) == 2) {
			photoTypes = new String[] { "1", "3" };
			photoNames = new String[] { "身份证正面照", "身份证反面照" };
			idKeys = new String[] { ID_KEYS[0], ID_KEYS[1] };
			frontPathKey = "PHOTO_OCR_SFZ_ZM_PATH";
			backFlagKey = "PHOTO_OCR_SFZ_FM_FLAG";
		} else {
			photoTypes = new String[] { "2", "4" };
			photoNames = new String[] { "行驶证正面照", "行驶证副页照" };
			idKeys = new String[] { ID_KEYS[2], ID_KEYS[3] };
			frontPathKey = "PHOTO_OCR_XSZ_ZM_PATH";
			backFlagKey = "PHOTO_OCR_XSZ_FM_FLAG";
		}
		// 正面可能已在上一步识别时拍过；反面在此拍摄
		store.setBoolean(backFlagKey, false);
		// Only the front path is restored, so the back slot always starts empty.
		photoPaths[0] = store.getString(frontPathKey, "");
		((TextView) findViewById(R.id.tv_photo_zm)).setText(photoNames[0]);
		((TextView) findViewById(R.id.tv_photo_fm)).setText(photoNames[1]);
		photoViews[0] = (ImageView) findViewById(R.id.img_photo_zm);
		photoViews[1] = (ImageView) findViewById(R.id.img_photo_fm);
		for (int i = 0; i < 2; i++) {
			// A final copy is needed because the anonymous listener cannot capture the loop
			// variable.
			final int slot = i;
			photoViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhoto(slot);
				}
			});
		}
		showPhoto(0);
		findViewById(R.id.button_submit).setOnClickListener(new SubmitClickListener());
	}

	private void showPhoto(int slot) {
		// Nothing is drawn for a missing file. inSampleSize 4 decodes at a quarter of the width
		// and height, so a 4000×3000 photo becomes 1000×750.
		if (!TextUtils.isEmpty(photoPaths[slot]) && new File(photoPaths[slot]).exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			photoViews[slot].setImageBitmap(BitmapFactory.decodeFile(photoPaths[slot], options));
		}
	}

	public void takePhoto(int slot) {
		// Names are a timestamp to the second plus the photo's label.
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + photoNames[slot] + ".jpg";
		Intent intent = new Intent();
		intent.setClass(this, UI_OCR_Photo.class);
		intent.putExtra("PHOTO_TYPE", photoTypes[slot]);
		intent.putExtra("PHOTO_PATH", StorageManager.getInstance().getZlbcPath(name));
		startActivityForResult(intent, 101);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with null data, such as a cancelled capture, is ignored.
		if (requestCode == 101 && data != null) {
			String type = data.getStringExtra("PHOTO_TYPE");
			// The slot is found from the returned type. For the licence, "4" maps to slot 1; any
			// other type gives -1 and is ignored.
			int slot = photoTypes[0].equals(type) ? 0 : photoTypes[1].equals(type) ? 1 : -1;
			if (slot >= 0) {
				photoPaths[slot] = data.getStringExtra("PHOTO_PATH");
				// Only the front path is persisted, under the same key initViews reads.
				if (slot == 0) {
					new PrefStore(getApplicationContext()).setString(frontPathKey, photoPaths[0]);
				}
				showPhoto(slot);
			}
		}
	}

	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			PrefStore store = new PrefStore(getApplicationContext());
			for (int i = 0; i < 2; i++) {
				// Both files must still exist on disk, not merely have a recorded path.
				if (TextUtils.isEmpty(photoPaths[i]) || !new File(photoPaths[i]).exists()) {
					showToast("请先拍摄" + photoNames[i]);
					return;
				}
			}
			// 反面照片须经识别确认是该证件
			if (!store.getBoolean(backFlagKey, false)) {
				showToast(photoNames[1] + "未识别，请重新拍摄");
				return;
			}
			for (String key : ID_KEYS) {
				store.setString(key, "");
			}
			uploadIndex = 0;
			uploadPhoto();
		}
	}

	public void uploadPhoto() {
		ServerPrefs server = PrefsProvider.getServerPrefs(getApplicationContext());
		String url = "http://IP:PORT/OnLineCorrectionServer/ImageUpload".replace("IP:", server.getWebIp() + ":")
				.replace(":PORT", ":" + server.getWebPort());
		// The whole file is read into memory. NO_WRAP gives a single Base64 line without newlines.
		byte[] data = StorageManager.getInstance().readFileBytes(photoPaths[uploadIndex]);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("policyNumber", insureNo));
		params.add(new BasicNameValuePair("imageType", photoTypes[uploadIndex]));
		params.add(new BasicNameValuePair("imgParam", Base64.encodeToString(data, Base64.NO_WRAP)));
		// 102 is the tag that ResultHandler checks.
		new Thread(new ParamPostThread(url, 102, new ResultHandler(), params)).start();
	}

	public void handleUploadResult(int state, String result) {
		switch (state) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(this, "加载", "正在上传照片……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			FourFieldRecord record = new FourFieldRecord();
			try {
				JSONObject json = new JSONObject(TextUtils.isEmpty(result) ? "{}" : result);
				record.setValue1(json.getString("issuccess"));
				record.setValue2(json.getString("errorMessage"));
				record.setValue3(json.getString("fileid"));
			} catch (JSONException e) {
				AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
			}
			if ("1".equals(record.getValue1())) {
				new PrefStore(getApplicationContext()).setString(idKeys[uploadIndex], record.getValue3());
				// Trace: upload 0 succeeds, its ID is stored and the index becomes 1, so the back
				// photo is sent. When that succeeds the index becomes 2, which is not below 2, so
				// the next screen opens.
				uploadIndex++;
				if (uploadIndex < photoPaths.length) {
					uploadPhoto();
				} else {
					Intent intent = new Intent();
					intent.setClass(this, personnel ? UI_User_Bdry_qm.class : UI_User_Xcbd_qm.class);
					intent.putExtra("USER_INSURE_NO", insureNo);
					startActivity(intent);
				}
			} else {
				// On failure the chain stops at the current index. A new submit clears the IDs and
				// starts again from 0.
				showToast(TextUtils.isEmpty(record.getValue2()) ? "上传失败" : record.getValue2());
			}
			break;
		default:
			break;
		}
	}

	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 102) {
				handleUploadResult(msg.arg2, (String) msg.obj);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_user_xg_bc);
		// insureNo is sent with each upload and forwarded to the signature screen.
		insureNo = getIntent().getStringExtra("USER_INSURE_NO");
		personnel = getIntent().getBooleanExtra("BDRY_QM_FLAG", false);
		initViews();
		initTitleBar();
	}
}
