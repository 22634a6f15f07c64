/*
 * Lets a policyholder edit the vehicle and owner details of a motor insurance policy. On start it
 * clears the cached OCR values, queries the policy using the policy number from the launching
 * intent and the stored ID number, fills the form, and caches the policy fields in PrefStore as
 * the baseline for later checks. Each OCR button records which field to fill, then takes a
 * driving-licence photo from the camera or the gallery; the image is scaled, stamped and saved,
 * and is then either sent for OCR or compared with the cached policy. Background threads report
 * back through ResultHandler, whose request types 102, 103 and 105 route to the three result
 * handlers. Submit checks the edits and passes them to the next screen through PrefStore.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.LargeRecord;
import com.pelderio.smartvideophone.ansheng.model.SixFieldInfo;
import com.pelderio.smartvideophone.ansheng.net.ParamPostThread;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 车辆信息修改
 * </p>
 * 
 */
public class UI_User_Clxx_bd extends Activity {

	private Button submitButton; // 提交按钮

	private EditText cardIdEdit; // 车主身份证号码
	private EditText carNoEdit; // 车牌号
	private EditText frameNoEdit; // 车架号
	private EditText engineNoEdit; // 发动机号
	private EditText carTypeEdit; // 车辆型号
	private EditText regDateEdit; // 注册日期
	private TextView noteText; // 行驶证示例提示

	private String insureNo; // 保险单号
	private Button ocrCarNoButton; // ocr车牌号
	private Button ocrFrameButton; // ocr车架号
	private Button ocrEngineButton; // ocr发动机号
	private TextView ocrSelectText; // 车辆信息类型选择
	private RelativeLayout carNoLayout;	//车牌号布局
	private RelativeLayout frameLayout;	//车架号布局
	private RelativeLayout engineLayout;	//发动机号布局
	private LinearLayout personLayout;	//人员信息布局

	private EditText ownerNameEdit; // 车主姓名
	private EditText ownerPhoneEdit; // 车主手机
	private EditText ownerMailEdit; // 车主邮箱
	private Button ocrCarIdButton; // ocr身份证
	
	/**
	 * Set by the four OCR button listeners before the photo popup opens, and read later, when a
	 * reply arrives, by handleOcrResult and handleOcrCompareResult. While it is still -1, neither
	 * handler writes any field.
	 */
	private int ocrTarget = -1; // 代表车牌号 车架号 发动机号 姓名 （1234）
	
	/**
	 * Only assigned at this declaration in this class, so the "2" branch of handleOcrResult is the
	 * one that runs; the value is also sent as the Ocrtype form field.
	 */
	private String ocrType = "2"; // ocr类型
	/**
	 * Incremented in requestOcr before each request and never reset in this class. It therefore
	 * counts every OCR request since the activity was created, not consecutive failures.
	 */
	private int retryCount = 0; // ocr请求次数
	
	/**
	 * Shared by startCamera, which creates the empty file, and onActivityResult, which writes the
	 * stamped JPEG to it. The gallery branch replaces it with a fresh timestamped path.
	 */
	private String photoPath = ""; // 照片路径
	/**
	 * One dialog shared by all three result handlers. Each handler dismisses the previous dialog
	 * before showing a new one, so at most one is on screen.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Bounds passed to BitmapUtils.zoomBitmap for both camera and gallery images, before stamping
	 * and upload.
	 */
	private int maxWidth = 1280;
	private int maxHeight = 720;
	
	//@把得到的路径地址修改为简单可用的地址
	@TargetApi(19)
	public static String getPathFromUri(final Context context, final Uri uri) {

		// Resolves a picker Uri to a file-system path by provider. Document Uris on API 19 and
		// above are split by authority, other content Uris are read through the _data column, and
		// file Uris return their path directly; any other case ends with null.
		final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

		// DocumentProvider
		if (isKitKat && DocumentsContract.isDocumentUri(context, uri)){
			//ExternalStorageProvider
			if (isExternalStorageDocument(uri)){
				// External-storage document ids have the form volume:relative path. For example,
				// "primary:DCIM/a.jpg" becomes the external storage directory plus "/DCIM/a.jpg".
				// A non-primary volume matches no return here, so the method ends with null.
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("primary".equalsIgnoreCase(type))
					return Environment.getExternalStorageDirectory() + "/" + split[1];
			}

			// DownloadsProvider
			else if (isDownloadsDocument(uri)){
				final String id = DocumentsContract.getDocumentId(uri);
				// A "raw:" id already carries the absolute path after the four-character prefix,
				// so it is returned without a query.
				if (id != null && id.startsWith("raw:")) {
					return id.substring(4);
				}
				try {
					final Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			}

			// MediaProvider
			else if (isMediaDocument(uri)){
				// Media document ids look like "image:42". The prefix picks the MediaStore table,
				// and the number after the colon becomes the _id selection argument.
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];

				Uri contentUri = null;
				if ("image".equals(type))
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("video".equals(type))
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(type))
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

				final String selection = "_id=?";
				final String[] selectionArgs = new String[] { split[1] };
				return getDataColumn(context, contentUri, selection, selectionArgs);
			}
		}

		// MediaStore (and general)
		else if ("content".equalsIgnoreCase(uri.getScheme())){
			// Return the remote address
			if (isGooglePhotosUri(uri))
				return uri.getLastPathSegment();

			// Content Uris that are not from Google Photos are resolved through their _data
			// column; Google Photos Uris return only their last path segment.
			return getDataColumn(context, uri, null, null);
		}

		// File
		else if ("file".equalsIgnoreCase(uri.getScheme())){
			return uri.getPath();
		}

		return null;
	}

	/**
	 * Queries only the _data column and returns the first row's value. It returns null when the
	 * resolver gives no cursor or the cursor has no rows. The finally block closes the cursor on
	 * every path, including when getColumnIndexOrThrow throws because the provider lacks that
	 * column.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs){

		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = {column};

		try{
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor == null)
				return null;
			
			if (!cursor.moveToFirst())
				return null;
			
			final int column_index = cursor.getColumnIndexOrThrow(column);
			return cursor.getString(column_index);
		} finally{
			if (cursor != null)
				cursor.close();
		}
	}

	// 从Intent的Uri中获取图片路径
	private String getPathFromIntent(Intent intent){
		// Used by the gallery branch of onActivityResult on API 19 and below; it passes the picked
		// Uri straight to getDataPath, with no document-Uri handling.
		return getDataPath(intent.getData(), null);
	}

	// 查询Uri对应的文件路径
	private String getDataPath(final Uri uri, String selections){
		String path = null;
		// Unlike getDataColumn, this asks for every column and reads MediaStore.Images.Media.DATA
		// by name from the first row. With no cursor or no rows it returns null.
		final Cursor cursor = UI_User_Clxx_bd.this.getContentResolver().query(uri, null, selections, null, null);
	    if(cursor != null){
	        if(cursor.moveToFirst()){
	            int pathIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	            path = cursor.getString(pathIdx);
	        }
	        cursor.close();
	    }
	    return path;
	}

	/**
	 * @param uri
	 * The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	public static boolean isExternalStorageDocument(Uri uri){
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri
	 * The Uri to check.
	 * @return Whether the Uri authority is DownloadsProvider.
	 */
	public static boolean isDownloadsDocument(Uri uri){
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri
	 * The Uri to check.
	 * @return Whether the Uri authority is MediaProvider.
	 */
	public static boolean isMediaDocument(Uri uri){
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri
	 * The Uri to check.
	 * @return Whether the Uri authority is Google Photos.
	 */
	public static boolean isGooglePhotosUri(Uri uri){
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}
	
	// 初始化标题栏
	private void initTitleBar(){

		// The title text and back button are views in this activity's layout; the back button only
		// finishes the activity.
		TextView titleText = (TextView) findViewById(R.id.txt);
		titleText.setText("车辆信息修改");

		Button back = (Button) findViewById(R.id.leftBtn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				UI_User_Clxx_bd.this.finish();
			}
		});
	}

	// 初始化界面控件
	public void initViews(){

		// Binds every view from ui_user_clxx_bd and attaches the listeners. It must run after
		// setContentView and before anything that uses these fields, such as queryPolicyInfo.
		ocrCarIdButton = (Button) findViewById(R.id.ocr_button_carid);
		ocrCarNoButton = (Button) findViewById(R.id.ocr_button_carno);
		ocrFrameButton = (Button) findViewById(R.id.ocr_button_chejia);
		ocrEngineButton = (Button) findViewById(R.id.ocr_button_fdj);
		
		ownerNameEdit = (EditText) findViewById(R.id.edt_chezhu_name);
		ownerPhoneEdit = (EditText) findViewById(R.id.edt_chezhu_phone);
		ownerMailEdit = (EditText) findViewById(R.id.edt_chezhu_mail);
		
		ocrSelectText = (TextView) findViewById(R.id.tv_ocr_select);
		
		carNoLayout = (RelativeLayout) findViewById(R.id.rl_cp_xx);
		frameLayout= (RelativeLayout) findViewById(R.id.rl_cj_xx);
		engineLayout= (RelativeLayout) findViewById(R.id.rl_fdj_xx);
		personLayout= (LinearLayout) findViewById(R.id.rl_ryxx_xx);

		submitButton = (Button) findViewById(R.id.button_submit);
		cardIdEdit = (EditText) findViewById(R.id.et_user_cardid);
		carNoEdit = (EditText) findViewById(R.id.et_user_carno);
		frameNoEdit = (EditText) findViewById(R.id.et_user_chejia);
		engineNoEdit = (EditText) findViewById(R.id.et_user_engineno);
		carTypeEdit = (EditText) findViewById(R.id.et_user_cartype);
		regDateEdit = (EditText) findViewById(R.id.et_user_regdate);
		noteText = (TextView) findViewById(R.id.txt_note);

		submitButton.setOnClickListener(new SubmitClickListener());
		noteText.setOnClickListener(new ShowDialogClickListener());
		ocrCarNoButton.setOnClickListener(new CarNoOcrClickListener());
		ocrFrameButton.setOnClickListener(new ChejiaOcrClickListener());
		ocrEngineButton.setOnClickListener(new FdjOcrClickListener());
		
		ocrSelectText.setOnClickListener(new CarTypeClickListener());

		ocrCarIdButton.setOnClickListener(new NameOcrClickListener());

		// The ID number, plate, frame and engine fields cannot take focus, so the user cannot type
		// into them. They are filled only by the policy query and by OCR results; the owner name,
		// phone and mail fields stay editable.
		cardIdEdit.setFocusable(false);
		cardIdEdit.setFocusableInTouchMode(false);
		carNoEdit.setFocusable(false);
		carNoEdit.setFocusableInTouchMode(false);
		frameNoEdit.setFocusable(false);
		frameNoEdit.setFocusableInTouchMode(false);
		engineNoEdit.setFocusable(false);
		engineNoEdit.setFocusableInTouchMode(false);
	}

	// 处理保单查询结果
	public void handleQueryResult(int resultCode, String resultData){
		// resultCode 1 shows a loading dialog, 2 dismisses it, and 3 carries the response body.
		// handleOcrCompareResult and handleOcrResult follow the same three-step pattern.
		if(resultCode == 1){
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
		} else if(resultCode == 2){
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		} else if(resultCode == 3){
			// An empty body is reported as a load failure. Otherwise parsePolicyJson returns a
			// record even for malformed JSON, and the form is filled only when issuccess equals
			// "1".
			if(!TextUtils.isEmpty(resultData)){
				LargeRecord info = parsePolicyJson(resultData);
				if("1".equals(info.getIsSuccess())){
					
					carTypeEdit.setText(info.getAutoModelName());
					regDateEdit.setText(info.getRegisterTime());
					frameNoEdit.setText(info.getVehicleFrameNo());
					carNoEdit.setText(info.getVehicleLicenceCode());
					engineNoEdit.setText(info.getEngineNo());
					
					ownerNameEdit.setText(info.getVehicleOwnerName());
					ownerPhoneEdit.setText(info.getVehicleOwnerMobile());
					ownerMailEdit.setText(info.getVehicleOwnerEmail());
					
					// A group policy cannot be corrected online: the alert's only button finishes
					// the activity, and the policy is not cached. For an individual policy, the
					// cached hk_policy_info_* values become the baseline for compareOcrResult and
					// SubmitClickListener.
					if("1".equals(info.getIsGroup())){
						showAlertDialog("尊敬的客户，您的保单是团体保单，不支持在线批改，请您前往当地网点柜台办理批改业务");
					}else{
						savePolicyInfo(info);
					}
					
				} else{
					if(TextUtils.isEmpty(info.getErrorMessage())){
						showToast("加载失败");
					} else{
						showToast(info.getErrorMessage());
					}
				}
			} else{
				showToast("加载失败");
			}
		}
	}

	// 保存处理过的图片到照片路径
	public void saveBitmapToFile(Bitmap bitmap){
		// Writes the bitmap as JPEG to the current photoPath, so photoPath must already point at
		// the intended file when this is called.
		BitmapUtils.saveAsJpeg(bitmap, photoPath);
	}
	
	// 保存保单信息
	public void savePolicyInfo(LargeRecord info){
		// A null record writes nothing and leaves any previously cached values in place.
		if(info == null){
			return;
		}
		// Each key mirrors one field of the policy record. compareOcrResult and
		// SubmitClickListener read some of these keys back, so renaming a key here must be matched
		// there.
		PrefStore prefStore = new PrefStore(getApplicationContext());
		
		prefStore.setString("hk_policy_info_insurerName", info.getInsurerName());
		prefStore.setString("hk_policy_info_insuranerMobile", info.getInsurerMobile());
		prefStore.setString("hk_policy_info_insuranerEmail", info.getInsurerEmail());
		prefStore.setString("hk_policy_info_applicantName", info.getApplicantName());
		prefStore.setString("hk_policy_info_applicantMobile", info.getApplicantMobile());
		prefStore.setString("hk_policy_info_applicantEmail", info.getApplicantEmail());
		prefStore.setString("hk_policy_info_vehicleOwnerName", info.getVehicleOwnerName());
		prefStore.setString("hk_policy_info_vehicleOwnerMobile", info.getVehicleOwnerMobile());
		prefStore.setString("hk_policy_info_vehicleOwneEmail", info.getVehicleOwnerEmail());
		prefStore.setString("hk_policy_info_vehicleLicenceCode", info.getVehicleLicenceCode());
		prefStore.setString("hk_policy_info_engineNo", info.getEngineNo());
		prefStore.setString("hk_policy_info_vehicleFrameNo", info.getVehicleFrameNo());
		prefStore.setString("hk_policy_info_autoModelChnName", info.getAutoModelName());
		prefStore.setString("hk_policy_info_departmentCode", info.getDepartmentCode());
		prefStore.setString("hk_policy_info_policyNo", info.getPolicyNo());
		prefStore.setString("hk_policy_info_regsittime", info.getRegisterTime());
		prefStore.setString("hk_policy_info_isGroup", info.getIsGroup());
		prefStore.setString("hk_policy_info_insuranerCertificateNo", info.getInsurerCertificateNo());
		prefStore.setString("hk_policy_info_applicantCertificateNo", info.getApplicantCertificateNo());
		prefStore.setString("hk_policy_info_vehicleOwnerCertificateNo", info.getVehicleOwnerCertificateNo());
	}

	// 显示信息
	public void showToast(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
				.show();
	}

	// 请求ocr服务
	public void requestOcr(byte[] bytes){
		ServerPrefs prefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = prefs.getWebIp();
		int port = prefs.getWebPort();
		// NO_WRAP keeps the Base64 image on a single line, with no line breaks inside the form
		// field value.
		String imgBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP); 
		String url = "http://IP:PORT/ExampleOcr/GetOcrInfo";
		url = url.replace("IP:", ip + ":");
		url = url.replace(":PORT", ":" + port);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("Ocrtype", ocrType));
		params.add(new BasicNameValuePair("ImgaeParam", imgBase64));
		// The counter is incremented before the thread starts, so handleOcrResult already sees the
		// new count when this request's reply arrives.
		retryCount++;
		// The reply comes back on the main thread through a new ResultHandler tagged 105.
		new Thread(new ParamPostThread(url, 105, new ResultHandler(), params)).start();
	}
	
	// 解析保单JSON串
	public LargeRecord parsePolicyJson(String json){
		// Keys are read one by one with getString, which throws on a missing key. The exception is
		// only logged, so every setter after the first missing key is skipped, and those fields
		// keep whatever a new LargeRecord holds. Key names must match the server's JSON exactly,
		// including insuranerMobile, vehicleOwneEmail and regsittime.
		LargeRecord info = new LargeRecord();
		try{
			JSONObject object = new JSONObject(json);
			info.setIsSuccess(object.getString("issuccess"));
			info.setErrorMessage(object.getString("errorMessage"));
			info.setInsurerName(object.getString("insurerName"));
			info.setInsurerMobile(object.getString("insuranerMobile"));
			info.setInsurerEmail(object.getString("insuranerEmail"));
			info.setApplicantName(object.getString("applicantName"));
			info.setApplicantMobile(object.getString("applicantMobile"));
			info.setApplicantEmail(object.getString("applicantEmail"));
			info.setVehicleOwnerName(object.getString("vehicleOwnerName"));
			info.setVehicleOwnerMobile(object.getString("vehicleOwnerMobile"));
			info.setVehicleOwnerEmail(object.getString("vehicleOwneEmail"));
			info.setVehicleLicenceCode(object.getString("vehicleLicenceCode"));
			info.setEngineNo(object.getString("engineNo"));
			info.setVehicleFrameNo(object.getString("vehicleFrameNo"));
			info.setAutoModelName(object.getString("autoModelChnName"));
			info.setDepartmentCode(object.getString("departmentCode"));
			info.setPolicyNo(object.getString("policyNo"));
			info.setRegisterTime(object.getString("regsittime")); 
			info.setIsGroup(object.getString("isGroup")); 
			info.setInsurerCertificateNo(object.getString("insuranerCertificateNo"));
			info.setApplicantCertificateNo(object.getString("applicantCertificateNo"));
			info.setVehicleOwnerCertificateNo(object.getString("vehicleOwnerCertificateNo"));
		} catch (JSONException e){
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return info;
	}

	// 显示行驶证示例对话框
	public void showDrivingLicenseDialog(){
		// Shows a sample driving-licence image in a TDialog-styled dialog. Its single button only
		// dismisses the dialog; the activity keeps running.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(this, R.style.TDialog);
		View view = inflater.inflate(R.layout.ui_alert_xcbd_jiashizheng_dialog, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		imageView.setBackgroundResource(R.drawable.user_xcbd_xingshizheng_xxxg);

		Button positiveButton = (Button) view.findViewById(R.id.positiveButton);
		positiveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.show();
	}
	
	// 处理ocr比对结果
	public void handleOcrCompareResult(int resultCode, String resultData){
		// Uses parsePolicyJson only for issuccess. On success it copies the OCR value cached under
		// a PHOTO_OCR_* key into the one field chosen by ocrTarget, so a target of -1 changes
		// nothing.
		if(resultCode == 1){
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
		} else if(resultCode == 2){
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		} else if(resultCode == 3){
			if(!TextUtils.isEmpty(resultData)){
				LargeRecord info = parsePolicyJson(resultData);
				if("1".equals(info.getIsSuccess())){
					// These keys are cleared in onCreate and read here. For example, ocrTarget 2
					// copies PHOTO_OCR_CHEJIA_ID into the frame number field.
					PrefStore ocrPrefs = new PrefStore(getApplicationContext());
					String carNo = ocrPrefs.getString("PHOTO_OCR_CHEPAI_ID", "");
					String frameNo = ocrPrefs.getString("PHOTO_OCR_CHEJIA_ID", "");
					String engineNo = ocrPrefs.getString("PHOTO_OCR_FDJ_ID", "");
					String ownerName = ocrPrefs.getString("PHOTO_OCR_NAME_VALUE", "");
					if(ocrTarget == 1){
						carNoEdit.setText(carNo);
					}else if(ocrTarget == 2){
						frameNoEdit.setText(frameNo);
					} else if(ocrTarget == 3){
						engineNoEdit.setText(engineNo);
					}else if(ocrTarget == 4){
						ownerNameEdit.setText(ownerName);
					}
				} else{
					// Any failed comparison is shown as a mismatch between the licence and the
					// policy, whatever errorMessage says.
					showToast("您上传的行驶证信息与保单不匹配，请重新上传");
				}
			} else{
				showToast("加载失败");
			}
		}
	}
	
	// 请求车险保单
	public void queryPolicyInfo(){
		// The ID number comes from USER_BDBD_USERID in PrefStore and is shown in the read-only
		// field before the query starts.
		PrefStore prefs = new PrefStore(getApplicationContext());
		String cardId = prefs.getString("USER_BDBD_USERID", "");
		
		cardIdEdit.setText(cardId);
		
		ServerPrefs prefs1 = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = prefs1.getWebIp();
		int port = prefs1.getWebPort();
		String url = "http://IP:PORT/OnLineCorrectionServer/PolicyInfoQuery?policyNumber=xxx&certificateNo=xxx";
		//请求url内容赋值：
		url = url.replace("IP:", ip + ":");
		url = url.replace(":PORT", ":" + port);
		// URLEncoder.encode escapes both values for the query string; this single-argument form
		// uses the platform default charset.
		url = url.replace("policyNumber=xxx", "policyNumber=" + URLEncoder.encode(insureNo)); // 保单号
		url = url.replace("certificateNo=xxx", "certificateNo=" + URLEncoder.encode(cardId)); // 身份证号
		// The GET runs on its own thread and reports to handleQueryResult through ResultHandler
		// with type 102.
		new Thread(new WebGetThread(url, 102, new ResultHandler())).start();
	}

	// 解析OCR JSON 返回结果
	public void handleOcrResult(int resultCode, String resultData){
		// Uses the same loading and result codes as handleQueryResult. The body is parsed as an
		// OCR reply only when ocrType is "2".
		if(resultCode == 1){
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
		} else if(resultCode == 2){
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		} else if(resultCode == 3){
			if(!TextUtils.isEmpty(resultData)){
				if("2".equals(ocrType)){
					SixFieldInfo info = parseOcrJson(resultData);
					// On success, the recognised value for ocrTarget goes into its field; for
					// example, target 1 writes the plate number.
					if("1".equals(info.getIsSuccess())){
						if(ocrTarget == 1){
							carNoEdit.setText(info.getPlateNo());
						} else if(ocrTarget == 2){
							frameNoEdit.setText(info.getFrameNo());
						} else if(ocrTarget == 3){
							engineNoEdit.setText(info.getEngineNo());
						}else if(ocrTarget == 4){
							ownerNameEdit.setText(info.getOwnerName());
						}
					} else{
						// Because retryCount counts every request, the first and second failures
						// show the server's message or a generic one. From the third request on,
						// every failure shows the fixed help message instead.
						if(retryCount >= 3){
							showToast("您的证件未正确识别或登记，请致电400-000-0000咨询");
						} 
						else{
							if(TextUtils.isEmpty(info.getErrorMessage())){
								showToast("提交失败");
							} else{
								showToast(info.getErrorMessage());
							}
						}
					}
				}
			} else{
				showToast("提交失败");
			}
		}
	}

	// 消息提示框
	public void showAlertDialog(String msg){
		// A modal alert that cannot be cancelled by the back key or an outside touch. The negative
		// button is hidden, and the positive button dismisses the dialog and finishes the
		// activity, so it ends this screen.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		View view = inflater.inflate(R.layout.ui_alert_dialog, null);

		Button negativeButton = (Button) view.findViewById(R.id.negativeButton);
		Button positiveButton = (Button) view.findViewById(R.id.positiveButton);

		TextView messageText = (TextView) view.findViewById(R.id.message);
		messageText.setText(msg);

		positiveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				dialog.dismiss();
				UI_User_Clxx_bd.this.finish();
			}
		});
		negativeButton.setVisibility(View.GONE);

		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	// 行驶证OCR结果解JSON串
	public SixFieldInfo parseOcrJson(String json){
		// The OCR reply nests JSON inside strings. returnJson is parsed again; its words_result
		// holds one object per licence field, keyed by the Chinese field label, and each of those
		// keeps the recognised text under words. For example, 号牌号码 gives the plate and 车辆识别代号
		// gives the frame number.
		SixFieldInfo info = new SixFieldInfo();
		try{
			JSONObject object = new JSONObject(json);
			// issuccess and errorMessage are read before the nested parse. They are therefore set
			// even when a later key is missing and the JSONException stops the rest.
			info.setIsSuccess(object.getString("issuccess"));
			info.setErrorMessage(object.getString("errorMessage"));
			
			String returnJson = object.getString("returnJson");
			JSONObject jsonObject = new JSONObject(returnJson);
			String words_result = jsonObject.getString("words_result");
			
			JSONObject js = new JSONObject(words_result);
			String vin = js.getString("车辆识别代号");
			JSONObject js_vin = new JSONObject(vin);
			info.setFrameNo(js_vin.getString("words"));

			String plate_Num = js.getString("号牌号码");
			JSONObject js_plate_Num = new JSONObject(plate_Num);
			info.setPlateNo(js_plate_Num.getString("words"));
			
			String engine_NO = js.getString("发动机号码");
			JSONObject js_engine_NO = new JSONObject(engine_NO);
			info.setEngineNo(js_engine_NO.getString("words"));
			
			String owner = js.getString("所有人");
			JSONObject js_owner = new JSONObject(owner);
			info.setOwnerName(js_owner.getString("words"));
			
		} catch (JSONException e){
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return info;
	}

	// ocr对比
	public void compareOcrResult(){
		// Pairs each cached policy value with the matching cached OCR value. The three pairs are
		// sent in the order plate, frame, engine.
		PrefStore sp = new PrefStore(getApplicationContext());
		String carNo = sp.getString("hk_policy_info_vehicleLicenceCode", "");
		String engineNo = sp.getString("hk_policy_info_engineNo", "");
		String frameNo = sp.getString("hk_policy_info_vehicleFrameNo", "");

		String ocrCarNo = sp.getString("PHOTO_OCR_CHEPAI_ID", "");
		String ocrFrameNo = sp.getString("PHOTO_OCR_CHEJIA_ID", "");
		String ocrEngineNo = sp.getString("PHOTO_OCR_FDJ_ID", "");
		
		ServerPrefs prefs1 = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = prefs1.getWebIp();
		int port = prefs1.getWebPort();
		String url = "http://IP:PORT/OnLineCorrectionServer/OcrCompare";
		//请求url内容赋值：		
		url = url.replace("IP:", ip + ":");
		url = url.replace(":PORT", ":" + port);		

		// The body is a single form field, reqjson, holding a msgArray of ocrMsg and queryMsg
		// pairs as one JSON string. The reply goes to handleOcrCompareResult as type 103. A
		// JSONException is only printed, and then no request is sent.
		JSONObject jParam = new JSONObject();
		try{
			JSONArray jsonArray = new JSONArray();
			JSONObject object1 = new JSONObject();
			object1.put("ocrMsg", ocrCarNo);
			object1.put("queryMsg", carNo);
			JSONObject object2 = new JSONObject();
			object2.put("ocrMsg", ocrFrameNo);
			object2.put("queryMsg", frameNo);
			JSONObject object3 = new JSONObject();
			object3.put("ocrMsg", ocrEngineNo);
			object3.put("queryMsg", engineNo);
			jsonArray.put(object1);
			jsonArray.put(object2);
			jsonArray.put(object3);
			jParam.put("msgArray", jsonArray);

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("reqjson", jParam.toString()));
			new Thread(new ParamPostThread(url, 103, new ResultHandler(), params)).start();
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
	
	// 启动照相界面
	public void startCamera(){
		// The file name is a 14-digit yyyyMMddHHmmss timestamp plus a fixed suffix, so two photos
		// taken within the same second share a path. Any existing file there is deleted and an
		// empty one is created before the camera screen starts; an IOException is only printed.
		photoPath = StorageManager.getInstance().getZlbcPath(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_行驶证正面照.jpg");
		File photoFile = new File(photoPath);
		try{
			if(photoFile.exists()){
		        photoFile.delete();   //删除重复文件，防止错误
		    }
			photoFile.createNewFile();
		} catch (IOException e){
			e.printStackTrace();
		}

		// UI_OCR_Photo receives the type "2" and the target path, and its result returns to
		// onActivityResult under request code 101.
		Intent intent = new Intent();
		intent.setClass(UI_User_Clxx_bd.this, UI_OCR_Photo.class);
		intent.putExtra("PHOTO_TYPE", "2"); // 标记类型为行驶证正面照片
		intent.putExtra("PHOTO_PATH", photoPath);
		startActivityForResult(intent, 101);
	}
	
	//本地相册选择图片
    public void pickFromGallery() {
    	// ACTION_PICK on the external images table returns the picked Uri to onActivityResult
    	// under request code 2.
    	Intent intent =new Intent(Intent.ACTION_PICK);
    	intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    	startActivityForResult(intent, 2);
     }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 101 is the camera screen and request 2 is the gallery; other codes are ignored.
		switch(requestCode){
			case 101:
				// The camera result is handled whenever an Intent comes back, without checking
				// resultCode. A NullPointerException anywhere in the block is only printed.
				if(intent != null){
					try{
						String imageType = intent.getStringExtra("PHOTO_TYPE");
						String path = intent.getStringExtra("PHOTO_PATH");
						AppLogger.getInstance().log("onActivityResult", imageType + "-" + path);
						if(!TextUtils.isEmpty(path)){

							// The photo is scaled by zoomBitmap with maxWidth and maxHeight,
							// stamped with a 60x60 logo, and saved over photoPath rather than the
							// returned path.
							Bitmap bitmap = BitmapFactory.decodeFile(path);
							Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);			// 获取logo的bitmap对象
							Bitmap smallLogoBitmap = Bitmap.createScaledBitmap(logoBitmap, 60, 60, true); 	// 指定宽高，创建缩略图
							Bitmap zoomBitmap = BitmapUtils.zoomBitmap(bitmap, maxWidth, maxHeight);
							Bitmap resultBitmap = BitmapUtils.addTimestamp(zoomBitmap, smallLogoBitmap);			// 加上logo
							
							// 回收bitmap对象
							if(logoBitmap != null && !logoBitmap.isRecycled()){
								logoBitmap.recycle();
							}
							if(zoomBitmap != null && !zoomBitmap.isRecycled()){
								zoomBitmap.recycle();
							}
							if(bitmap != null && !bitmap.isRecycled()){
								bitmap.recycle();
							}
							if(smallLogoBitmap != null && !smallLogoBitmap.isRecycled()){
								smallLogoBitmap.recycle();
							}

							saveBitmapToFile(resultBitmap);	// 保存处理过的bitmap对象到照片路径

							PrefStore sp = new PrefStore(getApplicationContext());
							sp.setString("PHOTO_OCR_XSZ_ZM_PATH", photoPath);
						}

						// Type "2" marks the front of the driving licence. It triggers the
						// comparison with the cached policy rather than a new OCR request.
						if("2".equals(imageType)){
							compareOcrResult();
						}
					} catch (NullPointerException e){
						e.printStackTrace();
					}
				}
				break;
			case 2:
				// Unlike the camera case, the gallery result is used only on RESULT_OK.
				if(resultCode == Activity.RESULT_OK){
					String mPath = null;
					// The strict > means API 19 itself uses getPathFromIntent; only API 20 and
					// above go through the document-Uri resolver.
					mPath = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? getPathFromUri(this,intent.getData()) : getPathFromIntent(intent);
					
					// A path that cannot be resolved, or a file that cannot be decoded, stops here
					// with a load-failure toast and no request.
					Bitmap bitmap = mPath == null ? null : BitmapFactory.decodeFile(mPath);
					if(bitmap == null){
						showToast("加载失败");
						break;
					}
					Bitmap zoomBitmap = BitmapUtils.zoomBitmap(bitmap, maxWidth, maxHeight);
					Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);			// 获取logo的bitmap对象
					logoBitmap = Bitmap.createScaledBitmap(logoBitmap, 60, 60, true);	// 指定宽高，创建缩略图
					Bitmap logoedBitmap = BitmapUtils.addTimestamp(zoomBitmap, logoBitmap);		// 加上logo

					// 上传的是未加logo的缩放图
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The unstamped scaled image is compressed to JPEG at quality 70 for upload,
					// before the stamped copy is saved.
					baos.reset();
					zoomBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);

					// A new timestamped file is created for the stamped copy, so that photoPath
					// and the PHOTO_OCR_XSZ_ZM_PATH key point at it.
					photoPath = StorageManager.getInstance().getZlbcPath(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_行驶证正面照.jpg");
					File photoFile = new File(photoPath);
					try{
						if (photoFile.exists()){
							photoFile.delete();   //删除重复文件，防止错误
						}
						photoFile.createNewFile();
					} catch (IOException e){
						e.printStackTrace();
					}
					saveBitmapToFile(logoedBitmap);	// 保存处理过的bitmap对象到新建的文件
					
					PrefStore sp = new PrefStore(getApplicationContext());
					sp.setString("PHOTO_OCR_XSZ_ZM_PATH", photoPath);
					
					// The upload runs last, after the file and the key are written; its reply
					// returns as type 105.
					requestOcr(baos.toByteArray());
				}
				break;		
		}
	}

	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, otherwise the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		setContentView(R.layout.ui_user_clxx_bd);
		
		Intent intent = getIntent();
		// The policy number from the launching intent goes into the query URL and is passed on to
		// the next screen on submit.
		insureNo = intent.getStringExtra("USER_INSURE_NO");
		initViews();
		initTitleBar();
		
		// The cached OCR values and photo path are cleared before the query, so the compare step
		// and handleOcrCompareResult start this session from empty values.
		PrefStore sp = new PrefStore(getApplicationContext());
		sp.setString("PHOTO_OCR_CHEPAI_ID", "");
		sp.setString("PHOTO_OCR_CHEJIA_ID", "");
        sp.setString("PHOTO_OCR_FDJ_ID", "");
        sp.setString("PHOTO_OCR_NAME_VALUE", "");
        sp.setString("PHOTO_OCR_XSZ_ZM_PATH", "");
		// Runs last because it writes into cardIdEdit, which initViews must already have bound.
		queryPolicyInfo();
	}
	
	// 网络请求返回结果
	class ResultHandler extends Handler{

		@Override
		public void handleMessage(Message msg){

			// arg1 carries the request type chosen when the thread was started, and arg2 the step
			// code 1, 2 or 3 that each handler interprets. obj is the response body, cast to
			// String; unknown types are ignored.
			int type = msg.arg1;
			int resultCode = msg.arg2;

			switch(type){
				case 102:
					// 保单查询结果
					handleQueryResult(resultCode, (String) msg.obj);
					break;
				case 103:
					// ocr比对
					handleOcrCompareResult(resultCode, (String) msg.obj);
					break;
				case 105:
					// 查询图像识别结果
					handleOcrResult(resultCode, (String) msg.obj);
					break;
				default:
					break;
			}
		}
	}
	
	
	
	/**
	 * 拍摄照片 窗口
	 */
	public class PhotoSourcePopup extends PopupWindow{

		/**
		 * The popup shows itself in its constructor, so creating it is enough to display it. It
		 * fills the screen and is anchored at the bottom of the given view's window.
		 */
		public PhotoSourcePopup(Context mContext, View parent){

			super(mContext);

			View view = View.inflate(mContext, R.layout.item_popupwindows, null);

			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));

			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// Together with setFocusable and setOutsideTouchable, a background drawable lets a
			// PopupWindow react to outside touches and the back key on older platform versions.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			// Both the camera and album choices rely on ocrTarget having been set by the button
			// that opened this popup.
			Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			bt1.setOnClickListener(new CameraClickListener());
			bt2.setOnClickListener(new PhotoAlbumClickListener());
			bt3.setOnClickListener(new CancelClickListener());
		}

		public class CancelClickListener implements View.OnClickListener{

			@Override
			public void onClick(View v){

				dismiss();
			}
		}

		public class PhotoAlbumClickListener implements View.OnClickListener{

			@Override
			public void onClick(View v){
				// The gallery is launched before the popup closes; dismiss only removes the popup.
				pickFromGallery();
				dismiss();
			}
		}

		public class CameraClickListener implements View.OnClickListener{

			//拍照
			@Override
			public void onClick(View v){
				startCamera();	//拍照
				dismiss();
			}
		}
	}

	/**
	 * 车辆信息类型选择 窗口
	 */
	public class CarTypePopup extends PopupWindow{

		/**
		 * Lets the user choose which of the four input groups is visible. Each choice shows one
		 * layout, hides the other three, then closes the popup.
		 */
		public CarTypePopup(Context mContext, View parent){

			super(mContext);

			View view = View.inflate(mContext, R.layout.item_car_type_select, null);

			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));

			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_chepai);
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_chejia);
			Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_fdj);
			Button bt4 = (Button) view.findViewById(R.id.item_popupwindows_renyuan);
			bt1.setOnClickListener(new ChepaiSelectListener());
			bt2.setOnClickListener(new ChejiaSelectListener());
			bt3.setOnClickListener(new FdjSelectListener());
			bt4.setOnClickListener(new RenyuanSelectListener());
		}

		public class RenyuanSelectListener implements View.OnClickListener{

			//人员信息
			@Override
			public void onClick(View v){
				carNoLayout.setVisibility(View.GONE);
				frameLayout.setVisibility(View.GONE);
				engineLayout.setVisibility(View.GONE);
				personLayout.setVisibility(View.VISIBLE);
				dismiss();
			}
		
		}

		public class ChepaiSelectListener implements View.OnClickListener{

			//车牌信息
			@Override
			public void onClick(View v){
				carNoLayout.setVisibility(View.VISIBLE);
				frameLayout.setVisibility(View.GONE);
				engineLayout.setVisibility(View.GONE);
				personLayout.setVisibility(View.GONE);
				dismiss();
			}
		}

		public class ChejiaSelectListener implements View.OnClickListener{

			//车架信息
			@Override
			public void onClick(View v){
				carNoLayout.setVisibility(View.GONE);
				frameLayout.setVisibility(View.VISIBLE);
				engineLayout.setVisibility(View.GONE);
				personLayout.setVisibility(View.GONE);
				dismiss();
			}
		}

		public class FdjSelectListener implements View.OnClickListener{

			//发动机号信息
			@Override
			public void onClick(View v){
				carNoLayout.setVisibility(View.GONE);
				frameLayout.setVisibility(View.GONE);
				engineLayout.setVisibility(View.VISIBLE);
				personLayout.setVisibility(View.GONE);
				dismiss();
			}
		}
		
	}

	// 提交按钮事件
	public class SubmitClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v){
			//车牌号、车架号、发动机号最多修改一项；车辆和人员信息都未修改时不能提交
			//原始车主信息
			PrefStore sp = new PrefStore(getApplicationContext());
			String vehicleOwnerName = sp.getString("hk_policy_info_vehicleOwnerName", "");
			String vehicleOwnerMobile = sp.getString("hk_policy_info_vehicleOwnerMobile", "");
			String vehicleOwneEmail = sp.getString("hk_policy_info_vehicleOwneEmail", "");
			
			//当前输入的车辆信息
			String vehicleLicenceCode = carNoEdit.getText().toString();
			String vehicleFrameNo = frameNoEdit.getText().toString();
			String vehicleEngineNo = engineNoEdit.getText().toString();
			
			//车主信息
			String vehicleOwnerName_str = ownerNameEdit.getText().toString();
			String vehicleOwnerMobile_str = ownerPhoneEdit.getText().toString();
			String vehicleOwneEmail_str = ownerMailEdit.getText().toString();
				
			// The frame and engine numbers are required; the plate may be empty.
			if(TextUtils.isEmpty(vehicleFrameNo)){
				showToast("请输入车架号");
			}else if(TextUtils.isEmpty(vehicleEngineNo)){
				showToast("请输入发动机号");
			}else{
				// Counts how many of plate, frame and engine differ from the cached policy. For
				// example, if only the frame number was changed by OCR, type is 1 and submission
				// goes on; if plate and engine were both changed, type is 2 and the user is told
				// to change only one.
				int type = 0;	//要更改的类型数量
				
				PrefStore vsp = new PrefStore(getApplicationContext());
				String vehicleLicenceCode_old = vsp.getString("hk_policy_info_vehicleLicenceCode", "");
				String vehicleEngineNo_old = vsp.getString("hk_policy_info_engineNo", "");
				String vehicleFrameNo_old = vsp.getString("hk_policy_info_vehicleFrameNo", "");
				
				if(!vehicleLicenceCode_old.equals(vehicleLicenceCode)){
					type += 1;
				}
				
				if(!vehicleFrameNo_old.equals(vehicleFrameNo)){
					type += 1;
				}
				
				if(!vehicleEngineNo_old.equals(vehicleEngineNo)){
					type += 1;
				}
				// When type is 0 and all three owner fields equal the cache, nothing has changed,
				// so the user is asked to edit first. Any other combination goes on to the next
				// screen.
				if(type > 1){
					showToast("车牌号、车架号、发动机号，只能三选一修改");
				}else if(type == 0
						&& ownerNameEdit.getText().toString().equals(vehicleOwnerName)
						&& ownerPhoneEdit.getText().toString().equals(vehicleOwnerMobile)
						&& ownerMailEdit.getText().toString().equals(vehicleOwneEmail)){
					showToast("请先修改车辆或人员信息");
				}else{
					// The edited values reach the next screen through hk_policy_modify_* keys
					// rather than intent extras. Only the policy number and a photo type flag of 1
					// go in the intent.
					vsp.setString("hk_policy_modify_vehicleLicenceCode", vehicleLicenceCode);
					vsp.setString("hk_policy_modify_engineNo", vehicleEngineNo);
					vsp.setString("hk_policy_modify_vehicleFrameNo", vehicleFrameNo);
					
					sp.setString("hk_policy_modify_vehicleOwnerName", vehicleOwnerName_str);
					sp.setString("hk_policy_modify_vehicleOwnerMobile", vehicleOwnerMobile_str);
					sp.setString("hk_policy_modify_vehicleOwneEmail", vehicleOwneEmail_str);
					
					Intent intent = new Intent();
					intent.setClass(UI_User_Clxx_bd.this, UI_User_Xg_bc.class);
					intent.putExtra("USER_INSURE_NO", insureNo);
					intent.putExtra("PHOTO_TYPE_DEFAULT", 1);
					UI_User_Clxx_bd.this.startActivity(intent);
				}
			}

			
		}
	}

	// 点击提示文字显示行驶证示例
	public class ShowDialogClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v){
			showDrivingLicenseDialog();
		}
	}

	// 行驶证OCR比对发动机号
	public class FdjOcrClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v){
			
			// ocrTarget is set before the popup opens and read again when the OCR or compare reply
			// arrives. Pressing another OCR button in the meantime changes which field that reply
			// writes.
			ocrTarget = 3; // 识别发动机号
			
			new PhotoSourcePopup(UI_User_Clxx_bd.this, v);
		}
	}

	// 行驶证OCR比对车架号
	public class ChejiaOcrClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v){
			ocrTarget = 2; // 识别车架号
			new PhotoSourcePopup(UI_User_Clxx_bd.this, v);
		}
	}

	// 行驶证OCR比对进行车牌号码绑定
	public class CarNoOcrClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v){
			// 1 selects the plate field in both OCR result handlers.
			ocrTarget = 1; // 识别车牌号
			new PhotoSourcePopup(UI_User_Clxx_bd.this, v);
		}
	}

	// OCR进行填写姓名
	public class NameOcrClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v){
			// 4 selects the owner name field in both OCR result handlers, although the compare
			// request itself sends only plate, frame and engine.
			ocrTarget = 4;
			new PhotoSourcePopup(UI_User_Clxx_bd.this, v);
		}
	}

	
	//车辆信息选择
	public class CarTypeClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v){
			// Opens the group selector anchored to the tapped text.
			new CarTypePopup(UI_User_Clxx_bd.this, v);
		}
	}


}
