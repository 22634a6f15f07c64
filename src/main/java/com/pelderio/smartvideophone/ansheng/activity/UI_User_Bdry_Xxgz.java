/*
 * Loads one insurance policy from the configured web server and shows its vehicle, insured-person
 * and applicant details. The user can edit the contact fields, and the edited values are passed on
 * to the next screen. The policy query runs on a WebGetThread and reports back through
 * ResultHandler: handleQueryResult fills the views and copies the server values to PrefStore under
 * hk_policy_info_ keys, while a group policy gets a blocking alert instead. Submitting compares
 * the fields with those saved values; on any difference it writes hk_policy_modify_ keys and
 * starts UI_User_Xg_bc. An ID-card photo, taken or picked through PhotoPopupWindow, is scaled,
 * watermarked and saved at photoPath. Gallery picks are also posted to an OCR service, whose
 * recognised ID number must match USER_BDBD_USERID before the recognised name fills the
 * insured-name field.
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
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.LargeRecord;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆信息查询、信息更正
 */
public class UI_User_Bdry_Xxgz extends Activity {

    private Button btnSubmit;
    private TextView tvCarNo;
    private TextView tvCarModel;
    private TextView tvEngineNo;
    private EditText etInsuredName;
    private EditText etInsuredPhone;
    private EditText etInsuredEmail;
    private EditText etInsuredAddress;
    private Button btnEditInsured;
    private EditText etApplicantName;
    private EditText etApplicantPhone;
    private EditText etApplicantEmail;
    private Button btnEditApplicant;
    /**
     * Read from the USER_INSURE_NO extra in onCreate before requestPolicyInfo uses it. It is
     * URL-encoded into the query and passed unchanged to UI_User_Xg_bc on submit.
     */
    private String insureNo; //保单号
    private Button btnOcrCarId;

    /**
     * Shared target file. launchCamera and the gallery branch of onActivityResult assign a fresh
     * timestamped path here, and saveBitmap always writes to whatever value it holds at call time.
     */
    private String photoPath = "";  //图片路径
    /**
     * Sent as the Ocrtype form field. handleOcrResult parses the reply only while this is "1", and
     * nothing in this class reassigns it.
     */
    private String ocrType = "1"; //OCR识别类型
    /**
     * Together with maxHeight, these are the bounds handed to BitmapUtils.zoomBitmap before
     * watermarking and upload.
     */
    private int maxWidth = 1280;
    private int maxHeight = 720;

    /**
     * Shared by the query and OCR handlers, so at most one progress dialog is tracked. Each
     * stage-1 message dismisses the previous dialog before showing a new one, and stage 2
     * dismisses it and clears the reference.
     */
    private ProgressDialog progressDialog = null; //进度条

    /**
     * 拍照、相册选择
     */
    public class PhotoPopupWindow extends PopupWindow {

        /**
         * The constructor shows the popup itself, anchored at the bottom of the given parent view.
         * Creating the object is therefore the whole act of opening it, as OcrCarIdClickListener
         * does.
         */
        public PhotoPopupWindow(Context context, View parent) {
            super(context);
            View view = View.inflate(context, R.layout.item_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));
            setWidth(LayoutParams.MATCH_PARENT);
            setHeight(LayoutParams.MATCH_PARENT);
            // A non-null background drawable, together with focusable and outside-touchable, is
            // what lets a tap outside or the back key dismiss a PopupWindow on older platform
            // releases.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();

            Button bt1 = (Button) view
                    .findViewById(R.id.item_popupwindows_camera);
            Button bt2 = (Button) view
                    .findViewById(R.id.item_popupwindows_Photo);
            Button bt3 = (Button) view
                    .findViewById(R.id.item_popupwindows_cancel);
            // Each action listener first starts its task on the enclosing activity and then
            // dismisses the popup. Cancel only dismisses.
            bt1.setOnClickListener(new TakePhotoClickListener());
            bt2.setOnClickListener(new PickPhotoClickListener());
            bt3.setOnClickListener(new CancelClickListener());
        }

        /**
         * 拍照监听
         */
        public class TakePhotoClickListener implements OnClickListener {

            @Override
            public void onClick(View v) {
                // launchCamera sets photoPath and starts the OCR photo screen with request code
                // 101 before the popup closes.
                launchCamera(); //打开相机
                dismiss();
            }
        }

        /**
         * 方法描述：相册点击事件
         */
        public class PickPhotoClickListener implements OnClickListener {

            @Override
            public void onClick(View v) {
                // Starts the system image picker with request code 2, which is handled in
                // onActivityResult.
                pickImage(); //打开相册
                // dismiss()是隐藏弹出窗口
                dismiss();
            }
        }

        /**
         * 方法描述：取消点击事件
         */
        public class CancelClickListener implements OnClickListener {

            @Override
            public void onClick(View v) {
                dismiss();

            }
        }

    }

    /**
     * 保存图片信息
     * @param bm Bitmap
     */
    public void saveBitmap(Bitmap bm) {
        // Writes to the photoPath field rather than to a parameter, so callers must assign
        // photoPath first. Both callers in onActivityResult rely on that order.
        BitmapUtils.saveAsJpeg(bm, photoPath);
    }

    /**
     * Resolves a picked image Uri to a filesystem path by provider, and returns null when no
     * branch matches. For example, an external-storage document id "primary:DCIM/a.jpg" becomes
     * the external storage directory plus "/DCIM/a.jpg". A non-primary volume id leaves the result
     * null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public  static  String getFilePathFromUri(final Context context, final Uri uri ) {
        String filePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri( context, uri )) {
            if (isExternalStorageDocument( uri )) {
                String docId = DocumentsContract.getDocumentId( uri );
                // split[1] is taken without a length check, so the id is assumed to carry a
                // "type:path" pair.
                String[] split = docId.split( ":" );
                String type = split[0];
                if ("primary".equalsIgnoreCase( type )) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument( uri )) {
                String id = DocumentsContract.getDocumentId( uri );
                // A "raw:" id already holds a path, so "raw:/sdcard/Download/x.jpg" yields
                // "/sdcard/Download/x.jpg" by dropping the four-character prefix.
                if (id != null && id.startsWith( "raw:" )) {
                    filePath = id.substring( 4 );
                } else {
                    try {
                        // A numeric id such as "42" is appended to the public downloads content
                        // Uri and looked up through its _data column. A non-numeric id throws
                        // NumberFormatException, which is caught below and yields null.
                        Uri contentUri = ContentUris.withAppendedId( Uri.parse( "content://downloads/public_downloads" ), Long.valueOf( id ) );
                        filePath = getDataColumn( context, contentUri, null, null );
                    } catch (NumberFormatException e) {
                        filePath = null;
                    }
                }
            } else if (isMediaDocument( uri )) {
                String docId = DocumentsContract.getDocumentId( uri );
                // Media ids look like "image:17". The prefix picks the MediaStore table and the
                // number becomes the _id selection argument, so "image:17" queries Images with
                // _id=17.
                String[] split = docId.split( ":" );
                String type = split[0];

                Uri contentUri = null;
                if ("image".equals( type )) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals( type )) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals( type )) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                String selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};

                filePath = getDataColumn( context, contentUri, selection, selectionArgs );
            }
        } else if ("content".equalsIgnoreCase( uri.getScheme() )) {
            // Return the remote address
            if (isGooglePhotosUri( uri )) {
                filePath = uri.getLastPathSegment();
            } else {
                filePath = getDataColumn( context, uri, null, null );
            }
        } else if ("file".equalsIgnoreCase( uri.getScheme() )) {
            // A file: Uri already carries the path directly.
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Queries only the _data column and returns its value from the first row. A null cursor or an
     * empty result gives null, and the finally block closes the cursor on every exit, including
     * the early returns. getColumnIndexOrThrow throws IllegalArgumentException if the provider
     * lacks the column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs,
                    null );
            if (cursor == null)
                return null;
            if (!cursor.moveToFirst())
                return null;

            final int index = cursor.getColumnIndexOrThrow( column );
            return cursor.getString( index );
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Used by onActivityResult only on platform levels up to and including KITKAT, where the
     * picker returns a plain media content Uri.
     */
    private  String getPathFromIntent(Intent intent) {
        return getPathFromUri(intent.getData(), null);
    }

    /**
     * Queries every column and reads MediaStore's DATA column from the first row. It returns null
     * when the cursor is null or empty, and closes the cursor whenever one was returned.
     */
    private  String getPathFromUri(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        // Each of these authority checks picks a branch in getFilePathFromUri by comparing the Uri
        // authority with a fixed provider name. A null authority gives false.
        return "com.android.externalstorage.documents".equals( uri.getAuthority() );
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals( uri.getAuthority() );
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals( uri.getAuthority() );
    }


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals( uri.getAuthority() );
    }

    /**
     * 标题栏
     */
    private void initTitleBar() {
        TextView title = (TextView) findViewById( R.id.txt );
        title.setText( "信息更正录入" );

        Button btnBack = (Button) findViewById( R.id.leftBtn );
        btnBack.setVisibility( View.VISIBLE );
        // The back button only finishes this activity. Edits that were not submitted are not
        // written to PrefStore.
        btnBack.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();

            }
        } );
    }

    /**
     * 初始化控件
     */
    public void initViews() {

        // Finds the views of the layout set in onCreate and wires the four button listeners. It
        // must run before requestPolicyInfo, because the query result is written straight into
        // these fields.
        btnOcrCarId = (Button) findViewById( R.id.ocr_button_carid );
        btnSubmit = (Button) findViewById( R.id.button_submit );
        tvCarNo = (TextView) findViewById( R.id.tv_carno_info );
        tvCarModel = (TextView) findViewById( R.id.tv_chejia_info );
        tvEngineNo = (TextView) findViewById( R.id.tv_fdj_info );
        etApplicantName = (EditText) findViewById( R.id.edt_toubao_name );
        etApplicantPhone = (EditText) findViewById( R.id.edt_toubao_phone );
        etApplicantEmail = (EditText) findViewById( R.id.edt_toubao_mail );
        btnEditApplicant = (Button) findViewById( R.id.button_toubao_xiugai );
        etInsuredName = (EditText) findViewById( R.id.edt_beibao_name );
        etInsuredPhone = (EditText) findViewById( R.id.edt_beibao_phone );
        etInsuredEmail = (EditText) findViewById( R.id.edt_beibao_mail );
        etInsuredAddress = (EditText) findViewById( R.id.edt_beibao_addr );
        btnEditInsured = (Button) findViewById( R.id.button_beibao_xiugai );

        btnSubmit.setOnClickListener( new SubmitModifyListener() );
        btnEditApplicant.setOnClickListener( new ApplicantEditToggleListener() );
        btnEditInsured.setOnClickListener( new InsuredEditToggleListener() );
        btnOcrCarId.setOnClickListener( new OcrCarIdClickListener() );

        // Clears the previous photo path and recognised ID. The camera branch of onActivityResult
        // then fills the insured name only after a fresh OCR result has stored a non-empty ID.
        PrefStore store = new PrefStore( getApplicationContext() );
        store.setString( "PHOTO_OCR_SFZ_ZM_PATH", "" );
        store.setString( "PHOTO_OCR_ID_VALUE", "" );
    }

    /**
     * Created with the default Handler constructor, so it binds to the looper of the thread that
     * builds it. It is always built on the main thread here, so the handlers below can touch
     * views. arg1 is matched against the codes given to WebGetThread (102) and ParamPostThread
     * (105). arg2 is the stage: 1 means started, 2 means finished, 3 means a result string in obj.
     */
    class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int messageCode = msg.arg1;
            int actionStation = msg.arg2;

            switch (messageCode) {

                case 102: //查询保单信息
                    handleQueryResult( actionStation, (String) msg.obj );
                    break;

                case 105: // 上传OCR图片
                    handleOcrResult( actionStation, (String) msg.obj );
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Drives the policy query UI by stage. Stage 1 shows a progress dialog, stage 2 removes it,
     * and stage 3 parses the response. Any failure, or an empty response, shows a toast and
     * finishes the activity, so the screen never stays open without policy data.
     */
    public void handleQueryResult(int actionCode, String obj) {
        switch (actionCode) {

            //1.开始网络请求
            case 1:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Any dialog still showing from an earlier stage 1 is dismissed first, so the
                // field never loses track of a visible dialog.
                progressDialog = ProgressDialog.show( this, "加载", "正在加载数据……" );

                break;

            //2.网络请求结束
            case 2:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;

            //3.返回正常结果
            case 3:
                if (!TextUtils.isEmpty( obj )) {
                    LargeRecord data = parsePolicyJson( obj );
                    // Only the literal "1" counts as success. A parse failure before issuccess is
                    // read leaves the record at its LargeRecord default and lands in the failure
                    // branch.
                    if ("1".equals( data.getIsSuccess() )) {

                        tvCarModel.setText( data.getVehicleFrameNo() );
                        tvCarNo.setText( data.getVehicleLicenceCode() );
                        tvEngineNo.setText( data.getEngineNo() );
                        etInsuredName.setText( data.getInsurerName() );
                        etInsuredPhone.setText( data.getInsurerMobile() );
                        etInsuredEmail.setText( data.getInsurerEmail() );
                        etInsuredAddress.setText( data.getInsurerAddress() );
                        etApplicantName.setText( data.getApplicantName() );
                        etApplicantPhone.setText( data.getApplicantMobile() );
                        etApplicantEmail.setText( data.getApplicantEmail() );
                        // A group policy ("1") is shown but not saved. The alert's only button
                        // finishes the activity, so the hk_policy_info_ keys are written only for
                        // non-group policies.
                        if ("1".equals( data.getIsGroup() )) {
                            showAlertDialog( "尊敬的客户，您的保单是团体保单，不支持在线批改，请您前往当地网点柜台办理批改业务" );
                        } else {
                            // Saving here sets the baseline that SubmitModifyListener compares
                            // against to detect whether anything changed.
                            savePolicyInfo( data );
                        }
                    } else {

                        if (TextUtils.isEmpty( data.getErrorMessage() )) {
                            showToast( "加载失败" );
                        } else {
                            showToast( data.getErrorMessage() );
                        }

                        UI_User_Bdry_Xxgz.this.finish();
                    }
                } else {
                    /**
                     * 保单信息为空
                     */
                    showToast( "加载失败" );
                    UI_User_Bdry_Xxgz.this.finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Copies each server field into a LargeRecord, in order. getString throws JSONException on the
     * first missing key, and the catch only logs it, so fields after that key keep their
     * LargeRecord defaults. A reply lacking "errorMessage", for example, sets only the success
     * flag. The JSON keys, including spellings like insuranerMobile and regsittime, must match the
     * server reply exactly.
     */
    public LargeRecord parsePolicyJson(String obj) {
        LargeRecord largeRecord = new LargeRecord();
        try {
            JSONObject json_result = new JSONObject( obj );
            largeRecord.setIsSuccess( json_result.getString( "issuccess" ) );
            largeRecord.setErrorMessage( json_result.getString( "errorMessage" ) );
            largeRecord.setInsurerName( json_result.getString( "insurerName" ) );
            largeRecord.setInsurerMobile( json_result.getString( "insuranerMobile" ) );
            largeRecord.setInsurerEmail( json_result.getString( "insuranerEmail" ) );
            largeRecord.setInsurerAddress( json_result.getString( "insuraneraddress" ) );
            largeRecord.setApplicantName( json_result.getString( "applicantName" ) );
            largeRecord.setApplicantMobile( json_result.getString( "applicantMobile" ) );
            largeRecord.setApplicantEmail( json_result.getString( "applicantEmail" ) );
            largeRecord.setVehicleOwnerName( json_result.getString( "vehicleOwnerName" ) );
            largeRecord.setVehicleOwnerMobile( json_result.getString( "vehicleOwnerMobile" ) );
            largeRecord.setVehicleOwnerEmail( json_result.getString( "vehicleOwneEmail" ) );
            largeRecord.setVehicleLicenceCode( json_result.getString( "vehicleLicenceCode" ) );
            largeRecord.setEngineNo( json_result.getString( "engineNo" ) );
            largeRecord.setVehicleFrameNo( json_result.getString( "vehicleFrameNo" ) );
            largeRecord.setAutoModelName( json_result.getString( "autoModelChnName" ) );
            largeRecord.setDepartmentCode( json_result.getString( "departmentCode" ) );
            largeRecord.setPolicyNo( json_result.getString( "policyNo" ) );
            largeRecord.setRegisterTime( json_result.getString( "regsittime" ) );
            largeRecord.setIsGroup( json_result.getString( "isGroup" ) );
            largeRecord.setInsurerCertificateNo( json_result.getString( "insuranerCertificateNo" ) );
            largeRecord.setApplicantCertificateNo( json_result.getString( "applicantCertificateNo" ) );
            largeRecord.setVehicleOwnerCertificateNo( json_result.getString( "vehicleOwnerCertificateNo" ) );

        } catch (JSONException e) {
            AppLogger.getInstance().log( "mGetPlaceJsonInfo", e.toString() );
        }
        return largeRecord;
    }

    /**
     * 保存批改信息
     * @param record LargeRecord
     */
    public void savePolicyInfo(LargeRecord record) {
        if (record != null) {

            PrefStore store = new PrefStore( getApplicationContext() );
            store.setString( "hk_policy_info_insurerName", record.getInsurerName() ); //被保人名称
            store.setString( "hk_policy_info_insuranerMobile", record.getInsurerMobile() );//被保人电话
            store.setString( "hk_policy_info_insuranerEmail", record.getInsurerEmail() );// 被保人邮箱
            store.setString( "hk_policy_info_insuraneraddress", record.getInsurerAddress() ); //被保人地址
            store.setString( "hk_policy_info_applicantName", record.getApplicantName() ); //投保人姓名
            store.setString( "hk_policy_info_applicantMobile", record.getApplicantMobile() );//投保人电话
            store.setString( "hk_policy_info_applicantEmail", record.getApplicantEmail() ); //投保人邮箱
            store.setString( "hk_policy_info_vehicleOwnerName", record.getVehicleOwnerName() ); //车主名称
            store.setString( "hk_policy_info_vehicleOwnerMobile", record.getVehicleOwnerMobile() ); //车主电话
            store.setString( "hk_policy_info_vehicleOwneEmail", record.getVehicleOwnerEmail() ); //车主邮箱

            store.setString( "hk_policy_info_vehicleLicenceCode", record.getVehicleLicenceCode() ); //车牌号
            store.setString( "hk_policy_info_engineNo", record.getEngineNo() ); //发动机号
            store.setString( "hk_policy_info_vehicleFrameNo", record.getVehicleFrameNo() ); //车架号
            store.setString( "hk_policy_info_autoModelChnName", record.getAutoModelName() ); //品牌型号
            store.setString( "hk_policy_info_departmentCode", record.getDepartmentCode() ); //机构
            store.setString( "hk_policy_info_policyNo", record.getPolicyNo() ); // 保单号
            store.setString( "hk_policy_info_regsittime", record.getRegisterTime() );// 立案时间
            store.setString( "hk_policy_info_isGroup", record.getIsGroup() ); // 是否是团体保单："1" 表示是
            store.setString( "hk_policy_info_insuranerCertificateNo", record.getInsurerCertificateNo() ); //被保人身份证号
            store.setString( "hk_policy_info_applicantCertificateNo", record.getApplicantCertificateNo() ); //投保人身份证号
            store.setString( "hk_policy_info_vehicleOwnerCertificateNo", record.getVehicleOwnerCertificateNo() ); // 车主的身份证号
        }
    }

    /**
     * 消息提示
     * @param text 提示内容
     */
    public void showToast(String text) {
        Toast.makeText( getApplicationContext(), text, Toast.LENGTH_SHORT ).show();
    }

    /**
     * 图片上传
     * @param imageData 图片数据
     */
    public void uploadOcrImage(byte[] imageData) {
        /**
         * 获取OCR识别服务地址
         */
        ServerPrefs server = PrefsProvider.getServerPrefs( getApplicationContext() );
        String webIP = server.getWebIp();
        int webPort = server.getWebPort();

        // NO_WRAP keeps the Base64 text on one line, so the form value carries no line breaks.
        String params = Base64.encodeToString( imageData, Base64.NO_WRAP );
        String ocrUrl = "http://IP:PORT/PeldeRioOcr/GetOcrInfo";
        ocrUrl = ocrUrl.replace( "IP:", webIP + ":" ).replace( ":PORT", ":" + webPort );

        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        // The field names Ocrtype and ImgaeParam are sent exactly as spelled here.
        postParams.add( new BasicNameValuePair( "Ocrtype", ocrType ) );
        postParams.add( new BasicNameValuePair( "ImgaeParam", params ) );

        new Thread( new ParamPostThread( ocrUrl, 105, new ResultHandler(), postParams ) ).start();
    }

    /**
     * Walks a nested reply: root.returnJson is a JSON string whose words_result object holds one
     * entry per recognised field, and each entry's "words" value is the text. getString on a
     * nested object returns its JSON text, which is why each level is parsed again with new
     * JSONObject.
     */
    public LargeRecord parseOcrJson(String result) {
        LargeRecord ocr = new LargeRecord();

        try {
            JSONObject root = new JSONObject( result );
            ocr.setIsSuccess( root.getString( "issuccess" ) ); //0/1
            ocr.setErrorMessage( root.getString( "errorMessage" ) );
            String jsonResult = root.getString( "returnJson" );
            JSONObject jsonContent = new JSONObject( jsonResult );
            String wordsResult = jsonContent.getString( "words_result" );
            JSONObject jsonWordsResult = new JSONObject( wordsResult );

            String id = jsonWordsResult.getString( "公民身份号码" );
            JSONObject jsonContentId = new JSONObject( id );
            String idValue = jsonContentId.getString( "words" );
            // The recognised ID number is carried in the record's errorMessage slot, and
            // handleOcrResult reads it back from there. On success it overwrites the server
            // message set just above.
            ocr.setErrorMessage( idValue );

            String name = jsonWordsResult.getString( "姓名" );
            JSONObject jsonContentName = new JSONObject( name );
            String nameValue = jsonContentName.getString( "words" );
            // The recognised name is carried in the vehicleOwnerName slot, which handleOcrResult
            // reads.
            ocr.setVehicleOwnerName( nameValue );

        } catch (JSONException e) {
            AppLogger.getInstance().log( "mGetPlaceJsonInfo", e.toString() );
        }

        return ocr;
    }

    /**
     * OCR识别处理结果
     * @param actionCode 状态碼
     * @param obj 对象
     */
    public void handleOcrResult(int actionCode, String obj) {
        switch (actionCode) {

            //1.开始网络请求
            case 1:

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = ProgressDialog.show( this, "加载", "正在加载数据……" );

                break;

            //2.网络请求结束
            case 2:

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;

            //3.返回正常结果
            case 3:
                if (!TextUtils.isEmpty( obj )) {
                    if ("1".equals( ocrType )) {

                        LargeRecord record = parseOcrJson( obj );
                        if ("1".equals( record.getIsSuccess() )) {
                            PrefStore preStore = new PrefStore( getApplicationContext() );
                            // Storing these values lets the camera branch of onActivityResult
                            // repeat the same ID check later without another request.
                            preStore.setString( "PHOTO_OCR_ID_VALUE", record.getErrorMessage() );
                            preStore.setString( "PHOTO_OCR_NAME_VALUE", record.getVehicleOwnerName() );

                            //核对证件号与保单证件号
                            String stringUserID = preStore.getString( "USER_BDBD_USERID", "" );
                            // The recognised ID must equal the certificate number used for the
                            // policy query (USER_BDBD_USERID, default ""). Only then does the
                            // recognised name replace the insured name. Otherwise only a mismatch
                            // toast is shown.
                            if (stringUserID.equals( record.getErrorMessage() )) {
                                etInsuredName.setText( record.getVehicleOwnerName() );
                            } else {
                                //提示：证件与保单号码不匹配
                                showToast( "证件与保单信息不匹配" );

                            }
                        }
                    }

                } else {
                    /**
                     * 提交失败
                     */
                    showToast( "提交失败" );
                }

                break;

            default:
                break;
        }
    }

    /**
     * 提交修改按钮监听器
     */
    public class SubmitModifyListener implements OnClickListener {

        /**
         * Compares the seven editable fields with the values savePolicyInfo stored. If none
         * differ, it refuses with a toast. Otherwise it writes all seven current values, changed
         * or not, under hk_policy_modify_ keys and opens UI_User_Xg_bc. Comparison uses exact
         * String.equals, so a trailing space counts as a change.
         */
        @Override
        public void onClick(View v) {

            //核对投保人、被保人信息
            PrefStore store = new PrefStore( getApplicationContext() );
            String insurerName = store.getString( "hk_policy_info_insurerName", "" ); //被保人名称
            String insuranerMobile = store.getString( "hk_policy_info_insuranerMobile", "" );//被保人电话
            String insuranerEmail = store.getString( "hk_policy_info_insuranerEmail", "" );// 被保人邮箱
            String insuraneraddress = store.getString( "hk_policy_info_insuraneraddress", "" ); //被保人地址
            String applicantName = store.getString( "hk_policy_info_applicantName", "" ); //投保人姓名
            String applicantMobile = store.getString( "hk_policy_info_applicantMobile", "" );//投保人电话
            String applicantEmail = store.getString( "hk_policy_info_applicantEmail", "" ); //投保人邮箱


            String etApplicantNameNow = etApplicantName.getText().toString();
            String etApplicantPhoneNow = etApplicantPhone.getText().toString();
            String etApplicantEmailNow = etApplicantEmail.getText().toString();

            String etInsuredNameNow = etInsuredName.getText().toString();
            String etInsuredPhoneNow = etInsuredPhone.getText().toString();
            String etInsuredEmailNow = etInsuredEmail.getText().toString();
            String etInsuredAddressNow = etInsuredAddress.getText().toString();

            if (etApplicantName.getText().toString().equals( applicantName )
                    && etApplicantPhone.getText().toString().equals( applicantMobile )
                    && etApplicantEmail.getText().toString().equals( applicantEmail )
                    && etInsuredName.getText().toString().equals( insurerName )
                    && etInsuredPhone.getText().toString().equals( insuranerMobile )
                    && etInsuredEmail.getText().toString().equals( insuranerEmail )
                    && etInsuredAddress.getText().toString().equals( insuraneraddress )

                    ) {
                showToast( "请先修改人员信息" );

            } else {

                store.setString( "hk_policy_modify_insurerName", etInsuredNameNow ); //被保人名称
                store.setString( "hk_policy_modify_insuranerMobile", etInsuredPhoneNow );//被保人电话
                store.setString( "hk_policy_modify_insuranerEmail", etInsuredEmailNow );// 被保人邮箱
                store.setString( "hk_policy_modify_insuraneraddress", etInsuredAddressNow ); //被保人地址
                store.setString( "hk_policy_modify_applicantName", etApplicantNameNow ); //投保人姓名
                store.setString( "hk_policy_modify_applicantMobile", etApplicantPhoneNow );//投保人电话
                store.setString( "hk_policy_modify_applicantEmail", etApplicantEmailNow ); //投保人邮箱

                // The next screen receives the policy number plus two fixed extras, BDRY_QM_FLAG
                // true and PHOTO_TYPE_DEFAULT 2. The edited values themselves travel only through
                // PrefStore.
                Intent i = new Intent();
                i.setClass( UI_User_Bdry_Xxgz.this, UI_User_Xg_bc.class );
                i.putExtra( "USER_INSURE_NO", insureNo );
                i.putExtra( "BDRY_QM_FLAG", true );
                i.putExtra( "PHOTO_TYPE_DEFAULT", 2 );
                startActivity( i );
            }

        }
    }

    /**
     * "被保人"修改保存监听器
     */
    public class InsuredEditToggleListener implements OnClickListener {

        /**
         * The button label doubles as the mode flag. "修改" switches the insured fields to editable
         * with dark text and shows the OCR button, and any other label switches them back and
         * hides it. Changing the label text therefore changes the logic.
         */
        @Override
        public void onClick(View v) {

            String str1 = btnEditInsured.getText().toString();
            if ("修改".equals( str1 )) {

                etInsuredPhone.setTextColor( Color.parseColor( "#222222" ) );
                etInsuredEmail.setTextColor( Color.parseColor( "#222222" ) );
                etInsuredAddress.setTextColor( Color.parseColor( "#222222" ) );
                etInsuredName.setTextColor( Color.parseColor( "#222222" ) );

                etInsuredPhone.setFocusableInTouchMode( true );
                etInsuredPhone.setFocusable( true );
                // requestFocus is called on each field in turn, so the last one called, the
                // address field, ends up holding focus.
                etInsuredPhone.requestFocus();
                etInsuredEmail.setFocusableInTouchMode( true );
                etInsuredEmail.setFocusable( true );
                etInsuredEmail.requestFocus();
                etInsuredAddress.setFocusableInTouchMode( true );
                etInsuredAddress.setFocusable( true );
                etInsuredAddress.requestFocus();

                btnOcrCarId.setVisibility( View.VISIBLE );
                btnEditInsured.setText( "保存" );

            } else {
                etInsuredPhone.setTextColor( Color.parseColor( "#5b5b5b" ) );
                etInsuredEmail.setTextColor( Color.parseColor( "#5b5b5b" ) );
                etInsuredAddress.setTextColor( Color.parseColor( "#5b5b5b" ) );
                etInsuredName.setTextColor( Color.parseColor( "#5b5b5b" ) );

                etInsuredName.setFocusable( false );
                etInsuredName.setFocusableInTouchMode( false );
                etInsuredAddress.setFocusable( false );
                etInsuredAddress.setFocusableInTouchMode( false );
                etInsuredEmail.setFocusable( false );
                etInsuredEmail.setFocusableInTouchMode( false );
                etInsuredPhone.setFocusable( false );
                etInsuredPhone.setFocusableInTouchMode( false );

                // Hiding the OCR button when leaving edit mode means an ID photo can only be
                // started while the insured fields are editable.
                btnOcrCarId.setVisibility( View.GONE );
                btnEditInsured.setText( "修改" );
            }
        }
    }

    /**
     * "投保人"修改保存监听器
     */
    public class ApplicantEditToggleListener implements OnClickListener {

        /**
         * Uses the same label-as-state toggle as the insured listener, for the three applicant
         * fields and without an OCR button. After the requestFocus sequence, the name field ends
         * up focused.
         */
        @Override
        public void onClick(View v) {

            String str = btnEditApplicant.getText().toString();
            if ("修改".equals( str )) {

                etApplicantPhone.setTextColor( Color.parseColor( "#222222" ) );
                etApplicantEmail.setTextColor( Color.parseColor( "#222222" ) );
                etApplicantName.setTextColor( Color.parseColor( "#222222" ) );

                etApplicantPhone.setFocusableInTouchMode( true );
                etApplicantPhone.setFocusable( true );
                etApplicantPhone.requestFocus();
                etApplicantEmail.setFocusableInTouchMode( true );
                etApplicantEmail.setFocusable( true );
                etApplicantEmail.requestFocus();
                etApplicantName.setFocusableInTouchMode( true );
                etApplicantName.setFocusable( true );
                etApplicantName.requestFocus();

                btnEditApplicant.setText( "保存" );

            } else {

                etApplicantPhone.setTextColor( Color.parseColor( "#5b5b5b" ) );
                etApplicantEmail.setTextColor( Color.parseColor( "#5b5b5b" ) );
                etApplicantName.setTextColor( Color.parseColor( "#5b5b5b" ) );

                etApplicantName.setFocusable( false );
                etApplicantName.setFocusableInTouchMode( false );
                etApplicantEmail.setFocusable( false );
                etApplicantEmail.setFocusableInTouchMode( false );
                etApplicantPhone.setFocusable( false );
                etApplicantPhone.setFocusableInTouchMode( false );

                btnEditApplicant.setText( "修改" );
            }
        }
    }

    /**
     * 打开相机
     */
    public void launchCamera() {
        // The file name is a 14-digit year-to-second timestamp plus a fixed suffix, so two
        // captures within the same second resolve to the same path. The existing file is then
        // deleted and recreated.
        SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmss" );
        String nowTime = format.format( new Date() );
        photoPath = StorageManager.getInstance().getZlbcPath( nowTime + "_" + "身份证正面照" + ".jpg" );

        File file = new File( photoPath );
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass( UI_User_Bdry_Xxgz.this, UI_OCR_Photo.class );
        // Request code 101 routes the result to the camera branch of onActivityResult. That branch
        // later saves the processed image back to photoPath, not to the path the camera screen
        // returns.
        intent.putExtra( "PHOTO_TYPE", "1" );
        intent.putExtra( "PHOTO_PATH", photoPath );
        startActivityForResult( intent, 101 );
    }

    /**
     * 提示框响应函数
     * @param text 提示内容
     */
    public void showAlertDialog(String text) {

        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final Dialog dialog = new Dialog( this, R.style.Dialog );
        View layout = inflater.inflate( R.layout.ui_alert_dialog, null );
        Button btnCancel = (Button) layout.findViewById( R.id.negativeButton );
        Button btnConfirm = (Button) layout.findViewById( R.id.positiveButton );
        TextView tvMessage = (TextView) layout.findViewById( R.id.message );
        tvMessage.setText( text );

        btnConfirm.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                UI_User_Bdry_Xxgz.this.finish();
            }
        } );
        btnCancel.setVisibility( View.GONE );
        dialog.setContentView( layout );
        dialog.setCancelable( false );
        dialog.setCanceledOnTouchOutside( false );
        dialog.show();
    }

    /**
     * 开始执行查询任务
     */
    public void requestPolicyInfo() {

        // The certificate number stored under USER_BDBD_USERID (default "") is sent with the
        // policy number. Later OCR checks compare recognised IDs against the same key.
        PrefStore store = new PrefStore( getApplicationContext() );
        String stringUserID = store.getString( "USER_BDBD_USERID", "" );

        ServerPrefs server = PrefsProvider.getServerPrefs( getApplicationContext() );
        String webIP = server.getWebIp();
        int webPort = server.getWebPort();

        String newGetUrl = "http://IP:PORT/OnLineCorrectionServer/PolicyInfoQuery?policyNumber=xxx&certificateNo=xxx";
        // The host and port are spliced in as in uploadOcrImage. Each "xxx" value is then replaced
        // by its URL-encoded value, so a policy number containing a space is sent with "+" in its
        // place.
        newGetUrl = newGetUrl.replace( "IP:", webIP + ":" ).replace( ":PORT", ":" + webPort );
        newGetUrl = newGetUrl.replace( "policyNumber=xxx", "policyNumber=" + URLEncoder.encode( insureNo ) );
        newGetUrl = newGetUrl.replace( "certificateNo=xxx", "certificateNo=" + URLEncoder.encode( stringUserID ) );

        //获取保单信息
        new Thread( new WebGetThread( newGetUrl, 102, new ResultHandler() ) ).start();

    }

    /**
     * 打开相册
     */
    public void pickImage() {

        // ACTION_PICK on the external images table lets the user choose an existing picture.
        // Request code 2 selects the gallery branch in onActivityResult.
        Intent intent_photo = new Intent( Intent.ACTION_PICK );
        intent_photo.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*" );
        startActivityForResult( intent_photo, 2 );

    }

    /**
     * 获取调用返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 2 comes from pickImage, and 101 comes from launchCamera.
        super.onActivityResult( requestCode, resultCode, data );

        switch (requestCode) {
            case 2: // 手机相册
                if (RESULT_OK == resultCode) {

                    Uri uri =data.getData();
                    String imgPath;
                    // The comparison is strictly greater than KITKAT, so KITKAT itself takes
                    // getPathFromIntent, even though getFilePathFromUri also handles document Uris
                    // from KITKAT on.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        //高于4.4的系统使用这个方法处理图片
                        imgPath =getFilePathFromUri(this,uri);
                    } else {
                        imgPath = getPathFromIntent(data);
                    }

                    // A null path or an undecodable file stops here with a toast, before any
                    // scaling, saving or upload.
                    Bitmap bm = imgPath == null ? null : BitmapFactory.decodeFile( imgPath );
                    if (bm == null) {
                        showToast( "图片读取失败" );
                        break;
                    }

                    //缩放图片
                    bm = BitmapUtils.zoomBitmap(bm,maxWidth,maxHeight);

                    // 水印功能
                    Bitmap waterBp = BitmapFactory.decodeResource( getResources(), R.drawable.logo );
                    waterBp = Bitmap.createScaledBitmap( waterBp, 60, 60, true );
                    // markedBm is the watermarked copy that is saved to disk. bm stays
                    // unwatermarked and is the one compressed for upload.
                    Bitmap markedBm = BitmapUtils.addTimestamp( bm, waterBp );

                    // 上传的是未加水印的缩放图片
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.reset();
                    // The scaled, unwatermarked bitmap is compressed to JPEG at quality 70 into
                    // memory. These bytes become the OCR upload.
                    bm.compress( Bitmap.CompressFormat.JPEG, 70, baos );
                    SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmss" );
                    String nowTime = format.format( new Date() );
                    // A new timestamped photoPath is assigned before saveBitmap, because
                    // saveBitmap writes to the field. Stored under PHOTO_OCR_SFZ_ZM_PATH, it then
                    // points at the watermarked file.
                    photoPath = StorageManager.getInstance().getZlbcPath( nowTime + "_" + "身份证正面照" + ".jpg" );
                    File file = new File( photoPath );
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    saveBitmap(markedBm);

                    PrefStore store = new PrefStore( getApplicationContext() );
                    store.setString( "PHOTO_OCR_SFZ_ZM_PATH", photoPath );

                    //上传OCR图片信息
                    uploadOcrImage(baos.toByteArray() );

                }

                break;

            case 101: // 相机拍照
                // Only a non-null result Intent is handled, and resultCode is not checked. A
                // NullPointerException from decoding or processing is caught and printed, which
                // leaves the screen unchanged.
                if (null != data) {
                    try {

                        String photoType = data.getStringExtra( "PHOTO_TYPE" );
                        String resultPath = data.getStringExtra( "PHOTO_PATH" );

                        AppLogger.getInstance().log( "onActivityResult", photoType + "-" + resultPath );
                        if (!TextUtils.isEmpty( resultPath )) {
                            Bitmap bm = BitmapFactory.decodeFile( resultPath );

                            // 对获取的原始图片进行加水印
                            Bitmap logoBp = BitmapFactory.decodeResource( getResources(), R.drawable.logo );
                            Bitmap waterBp = Bitmap.createScaledBitmap( logoBp, 60, 60, true );

                            //缩放图片
                            Bitmap zoomBitmap = BitmapUtils.zoomBitmap(bm,maxWidth, maxHeight );
                             //添加水印
                            Bitmap result = BitmapUtils.addTimestamp(zoomBitmap, waterBp);

                            //回收free memory
                            if (null != logoBp && !logoBp.isRecycled()) {
                                logoBp.recycle();
                                logoBp = null;
                            }
                            if (null != zoomBitmap && !zoomBitmap.isRecycled()) {
                                zoomBitmap.recycle();
                                zoomBitmap = null;
                            }
                            if (null != bm && !bm.isRecycled()) {
                                bm.recycle();
                                bm = null;
                            }
                            if (null != waterBp && !waterBp.isRecycled()) {
                                waterBp.recycle();
                                waterBp = null;
                            }

                            // The processed image is written to the photoPath set in launchCamera,
                            // and that path is recorded under PHOTO_OCR_SFZ_ZM_PATH.
                            saveBitmap( result );
                            PrefStore store = new PrefStore( getApplicationContext() );
                            store.setString( "PHOTO_OCR_SFZ_ZM_PATH", photoPath );

                            String name = store.getString( "PHOTO_OCR_NAME_VALUE", "" );
                            String id = store.getString( "PHOTO_OCR_ID_VALUE", "" );
                            //核对证件号与保单证件号
                            String stringUserID = store.getString( "USER_BDBD_USERID", "" );

                            // No OCR upload happens in this branch. The check uses the ID and name
                            // last stored by handleOcrResult, and initViews cleared the ID, so
                            // nothing is filled until a successful recognition has run on this
                            // screen.
                            if (!TextUtils.isEmpty( id )) {
                               if (id.equals(stringUserID)){
                                   etInsuredName.setText( name );
                               }else {
                                   //提示：证件与保单号码不匹配
                                    showToast("证件与保单信息不匹配");
                               }
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }

    }


    /**
     * activity创建时事件，初始化操作
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        // The window feature must be requested before setContentView, or the platform throws.
        setContentView( R.layout.ui_user_bdry_xxgz );

        Intent intent = getIntent();
        // insureNo must be set before requestPolicyInfo, which encodes it into the query URL.
        insureNo = intent.getStringExtra( "USER_INSURE_NO" );

        initViews(); // 初始化控件
        initTitleBar(); // 初始化标题
        // Runs last, so the views the query result writes into already exist and the OCR prefs are
        // already cleared.
        requestPolicyInfo(); // 查询保单信息
    }

    /**
     * OCR识别监听
     */
    public class OcrCarIdClickListener implements OnClickListener {

        /**
         * Opens the photo source popup anchored at the clicked button. The popup's constructor
         * shows it, so the new instance needs no reference.
         */
        @Override
        public void onClick(View v) {

            //打开拍照、相册选择
            new PhotoPopupWindow( UI_User_Bdry_Xxgz.this, v );
        }
    }
}
