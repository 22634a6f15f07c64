/*
 * Runs the signature step of a policy change. It shows the before and after vehicle and owner
 * values kept in PrefStore, collects a signature from SignatureActivity, then posts three requests
 * in a fixed chain. Submitting uploads the signature image as Base64 (tag 102); a successful reply
 * stores its file id and triggers the change submission (tag 103); a successful reply to that
 * stores the returned change number and posts the stored photo ids with the signature id (tag
 * 104); success there opens UI_User_Fwpj. Each request runs ParamPostThread on its own thread and
 * reports through a ResultHandler, whose arg2 value 1 shows the shared progress dialog, 2
 * dismisses it and 3 delivers the response text.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.FourFieldRecord;
import com.pelderio.smartvideophone.ansheng.model.LargeRecord;
import com.pelderio.smartvideophone.ansheng.net.ParamPostThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批改 -> 签名页面
 */
public class UI_User_Xcbd_qm extends Activity {
    /**
     * Set only in onActivityResult. While it is null, submit shows a toast and posts nothing.
     */
    private Bitmap signatureBitmap;
    /**
     * Read from the USER_INSURE_NO extra in onCreate and sent with each of the three requests.
     */
    private String policyNo;

    /**
     * One dialog is shared by all three stages. Each stage's action 1 dismisses any open dialog
     * before showing a new one, so at most one is on screen.
     */
    private ProgressDialog progressDialog = null;

    private TextView carNoText, carNoModifyText, signText;
    private ImageView signImg;
    private LinearLayout signLL;
    private Button submitButton;
    private EditText cardIdEdt, insurePolicyIdEdt;
    private TextView modifyTitleTV;
    private LinearLayout llModifyTitle, llModifyItem;
    private LinearLayout llCheZhu;
    private TextView edtCheZhuName, edtCheZhuPhone, edtCheZhuMail;
    private TextView modifyCheZhuName, modifyCheZhuPhone, modifyCheZhuMail;

    private void initTitleBar() {
        Button leftButton;

        ((TextView) findViewById(R.id.txt)).setText("电子签名");
        leftButton = (Button) findViewById(R.id.leftBtn);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initViews() {
        llModifyTitle = (LinearLayout) findViewById(R.id.ll_modify_title);
        llModifyItem = (LinearLayout) findViewById(R.id.ll_modify_item);

        signText = (TextView) findViewById(R.id.txt_sign);
        signImg = (ImageView) findViewById(R.id.img_user_sign);
        signLL = (LinearLayout) findViewById(R.id.ll_sign);
        submitButton = (Button) findViewById(R.id.button_submit);
        cardIdEdt = (EditText) findViewById(R.id.et_user_cardid); // 证件号
        // The certificate field is filled from the stored USER_BDBD_USERID, the same value
        // submitEndorse later sends as bandingCertificateNo.
        PrefStore ps = new PrefStore(getApplicationContext());
        String userId = ps.getString("USER_BDBD_USERID", "");
        cardIdEdt.setText(userId);

        modifyTitleTV = (TextView) findViewById(R.id.txt_modify_title);
        carNoText = (TextView) findViewById(R.id.et_user_carno); // 修改前
        carNoModifyText = (TextView) findViewById(R.id.et_user_carno_modify); // 修改后
        insurePolicyIdEdt = (EditText) findViewById(R.id.et_user_insure);
        insurePolicyIdEdt.setText(policyNo);

        // Original values (hk_policy_info_*) and edited values (hk_policy_modify_*) are compared
        // as plain strings. A key missing on both sides reads as the same default, so it never
        // counts as a change.
        String licenseCode = ps.getString("hk_policy_info_vehicleLicenceCode", "");
        String engineNo = ps.getString("hk_policy_info_engineNo", "");
        String vehicleFrame = ps.getString("hk_policy_info_vehicleFrameNo", "");

        String modifyLicenseCode = ps.getString("hk_policy_modify_vehicleLicenceCode", "");
        String modifyEngineNo = ps.getString("hk_policy_modify_engineNo", "");
        String modifyVehicleFrame = ps.getString("hk_policy_modify_vehicleFrameNo", "");

        // 有修改车辆信息
        llModifyTitle.setVisibility(View.VISIBLE);
        llModifyItem.setVisibility(View.VISIBLE);
        // Only the first differing field is shown, checked in the order plate, engine number,
        // frame number. For example, if both the engine and frame numbers changed, only the engine
        // number row appears. When none differ, both rows are hidden again.
        if(!licenseCode.equals(modifyLicenseCode)){
            modifyTitleTV.setText("车牌号");
            carNoText.setText(licenseCode);
            carNoModifyText.setText(modifyLicenseCode);
        }else if(!engineNo.equals(modifyEngineNo)){
            modifyTitleTV.setText("发动机号");
            carNoText.setText(engineNo);
            carNoModifyText.setText(modifyEngineNo);
        }else if(!vehicleFrame.equals(modifyVehicleFrame)){
            modifyTitleTV.setText("车架号");
            carNoText.setText(vehicleFrame);
            carNoModifyText.setText(modifyVehicleFrame);
        }else{
            llModifyTitle.setVisibility(View.GONE);
            llModifyItem.setVisibility(View.GONE);
        }

        submitButton.setOnClickListener(new SubmitClickListener());
        signText.setOnClickListener(new SignatureClickListener());

        llCheZhu = (LinearLayout) findViewById(R.id.ll_chezhu);
        edtCheZhuName = (TextView) findViewById(R.id.edt_chezhu_name);
        edtCheZhuPhone = (TextView) findViewById(R.id.edt_chezhu_phone);
        edtCheZhuMail = (TextView) findViewById(R.id.edt_chezhu_mail);

        modifyCheZhuName = (TextView) findViewById(R.id.edt_chezhu_name_modify);
        modifyCheZhuPhone = (TextView) findViewById(R.id.edt_chezhu_phone_modify);
        modifyCheZhuMail = (TextView) findViewById(R.id.edt_chezhu_mail_modify);

        String chezhuName = ps.getString("hk_policy_info_vehicleOwnerName", "");
        String cheZhuPhone = ps.getString("hk_policy_info_vehicleOwnerMobile", "");
        String cheZhuMail = ps.getString("hk_policy_info_vehicleOwneEmail", "");

        String modifyChezhuName = ps.getString("hk_policy_modify_vehicleOwnerName", "");
        String modifyCheZhuPhone = ps.getString("hk_policy_modify_vehicleOwnerMobile", "");
        String modifyCheZhuMail = ps.getString("hk_policy_modify_vehicleOwneEmail", "");

        // The owner section is hidden when name, phone and email all match. Otherwise all three
        // original values are shown, but an edited value is written only for fields that differ,
        // and the other edited views keep what the layout gives them.
        if(chezhuName.equals(modifyChezhuName) && cheZhuPhone.equals(modifyCheZhuPhone) && cheZhuMail.equals(modifyCheZhuMail)){
            llCheZhu.setVisibility(View.GONE);
        }else{
            llCheZhu.setVisibility(View.VISIBLE);
            edtCheZhuName.setText(chezhuName);
            edtCheZhuPhone.setText(cheZhuPhone);
            edtCheZhuMail.setText(cheZhuMail);
            if(!chezhuName.equals(modifyChezhuName)){
                modifyCheZhuName.setText(modifyChezhuName);
            }
            if(!cheZhuPhone.equals(modifyCheZhuPhone)){
                // The this. prefix is needed because the local String of the same name shadows the
                // field.
                this.modifyCheZhuPhone.setText(modifyCheZhuPhone);
            }
            if(!cheZhuMail.equals(modifyCheZhuMail)) {
                this.modifyCheZhuMail.setText(modifyCheZhuMail);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout must be set and policyNo read before initViews, which looks up the views and
        // fills the policy field from policyNo.
        setContentView(R.layout.ui_user_xcbd_qm);
        Intent intent = getIntent();
        policyNo = intent.getStringExtra("USER_INSURE_NO");

        initViews();
        initTitleBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code are resource ids, matching the call in
        // SignatureClickListener. The bitmap comes from SignatureActivity's static getter, and a
        // null result keeps any earlier signature.
        if (requestCode == R.id.request_signature && resultCode == R.id.result_signature) {
            final Bitmap bm = SignatureActivity.getSignatureBitmap();
            if (bm != null) {
                signatureBitmap = bm;
                signImg.setImageBitmap(signatureBitmap);
            }
        }
    }

    public void showToast(String toastString) {
        Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT).show();
    }

    /**
     * 触发进入电子签名页面的监听器
     */
    public class SignatureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(UI_User_Xcbd_qm.this, SignatureActivity.class);
            startActivityForResult(i, R.id.request_signature);
        }
    }

    /**
     * 点击提交后的监听器
     */
    public class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // This null check is the only gate on the whole upload, endorse and relate chain.
            if (signatureBitmap == null) {
                showToast("请先点击电子签名按钮签名确认");
                return;
            }

            // 保存签名图片 并 获取签名图片路径
            final String filename = "signature_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date()) + ".jpg";
            final String filepath = StorageManager.getInstance().getSignaturePath(filename);
            // What is saved and uploaded is a capture of the signLL layout as drawn on screen, not
            // the signatureBitmap field itself.
            Bitmap signBitmap = BitmapUtils.captureLayout(signLL);
            BitmapUtils.saveAsPng(signBitmap, filepath);

            // 配置上传路径
            ServerPrefs sp = PrefsProvider.getServerPrefs(getApplicationContext());
            String serverAddress = sp.getServerAddress();
            int serverPort = sp.getServerPort();

            // 将签名图片 以 base64 编码格式生成字符串
            byte[] data = StorageManager.getInstance().readFileBytes(filepath);
            String base64Data = Base64.encodeToString(data, Base64.DEFAULT);

            // 发送请求, 上传电子签名
            String path = "http://IP:PORT/OnLineCorrectionServer/SignatureUpload"
                    .replace("IP:", serverAddress + ":").replace(":PORT", ":" + serverPort);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("policyNumber", policyNo));
            params.add(new BasicNameValuePair("imgAutograph", base64Data));
            // Tag 102 routes the reply to handleSignatureResult. The handler is created here on
            // the UI thread, so its messages are handled there and may touch views.
            Thread t = new Thread(new ParamPostThread(path, 102, new ResultHandler(), params));
            t.start();
        }
    }

    // arg1: 102 签名上传, 103 批单提交, 104 照片关联
    class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.arg1;
            int msgAction = msg.arg2;
            switch (msgType) {
                case 102:
                    handleSignatureResult(msgAction, (String) msg.obj);
                    break;
                case 103:
                    handleEndorseResult(msgAction, (String) msg.obj);
                    break;
                case 104:
                    handleRelationResult(msgAction, (String) msg.obj);
            }
        }
    }

    /**
     * For action 3, a reply whose issuccess is 1 moves on to submitEndorse. Any other reply shows
     * the server's errorMessage, or a generic failure toast when that message or the whole reply
     * is empty.
     */
    public void handleSignatureResult(int msgAction, String strJson) {
        switch (msgAction) {
            case 1:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = ProgressDialog.show(UI_User_Xcbd_qm.this, "加载", "正在加载数据……");
                break;
            case 2:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(strJson)) {
                    LargeRecord record = parseSignatureResponse(strJson);
                    if ("1".equals(record.getValue22())) {
                        submitEndorse();
                    } else {
                        if (TextUtils.isEmpty(record.getValue23())) {
                            showToast("提交失败");
                        } else {
                            showToast(record.getValue23());
                        }
                    }
                    break;
                } else {
                    showToast("提交失败");
                }
                break;
        }
    }

    /**
     * Reads issuccess, errorMessage and fileid with getString, which throws on a missing key. The
     * exception is logged and the record is returned as filled so far, so a reply lacking
     * issuccess is treated as a failure. Only a full parse saves the file id as HK_PHOTO_SIGN_ID
     * for uploadRelationImages.
     */
    public LargeRecord parseSignatureResponse(String strJson) {
        LargeRecord record = new LargeRecord();
        try {
            JSONObject json = new JSONObject(strJson);
            record.setValue22(json.getString("issuccess"));// 是否执行成功（1成功；0失败；）
            record.setValue23(json.getString("errorMessage")); // 错误信息(执行失败时提示此项)

            String fileId = json.getString("fileid");
            // 上传照片 并 返回ID, 存储该记录 到ps中, 用于后续进行关联
            PrefStore ps = new PrefStore(getApplicationContext());
            ps.setString("HK_PHOTO_SIGN_ID", fileId);
        } catch (JSONException ex) {
            AppLogger.getInstance().log("mGetPlaceJsonInfo", ex.toString());
        }
        return record;
    }

    /**
     * 提交批单
     */
    public void submitEndorse() {
        // Works out endorseReason from which stored fields changed, then posts all edited values
        // as one JSON string.
        PrefStore ps = new PrefStore(getApplicationContext());

        String licenseCode = ps.getString("hk_policy_info_vehicleLicenceCode", "");
        String engineNo = ps.getString("hk_policy_info_engineNo", "");
        String vehicleFrameNo = ps.getString("hk_policy_info_vehicleFrameNo", "");

        String modifyLicenseCode = ps.getString("hk_policy_modify_vehicleLicenceCode", "");
        String modifyEngineNo = ps.getString("hk_policy_modify_engineNo", "");
        String modifyVehicleFrameNo = ps.getString("hk_policy_modify_vehicleFrameNo", "");

        String userCode = ps.getString("USER_BDBD_USERID", "");
        String endorseReason = "";

        // A plate change gives 04; otherwise an engine or frame change gives 05; an owner name,
        // phone or email change then adds 02, joined with a comma. For example, plate and email
        // changed gives "04,02", only the phone changed gives "02", and no change leaves it empty.
        if(!licenseCode.equals(modifyLicenseCode)){
            endorseReason = "04";
        }else if(!engineNo.equals(modifyEngineNo) || !vehicleFrameNo.equals(modifyVehicleFrameNo)){
            endorseReason = "05";
        }

        String ownerName = ps.getString("hk_policy_info_vehicleOwnerName", "");
        String cheZhuPhone = ps.getString("hk_policy_info_vehicleOwnerMobile", "");
        String cheZhuMail = ps.getString("hk_policy_info_vehicleOwneEmail", "");

        String modifyOwnerName = ps.getString("hk_policy_modify_vehicleOwnerName", "");
        String modifyCheZhuPhone = ps.getString("hk_policy_modify_vehicleOwnerMobile", "");
        String modifyCheZhuMail = ps.getString("hk_policy_modify_vehicleOwneEmail", "");

        // The certificate number is taken from the original record only; there is no edited key
        // for it.
        String certificateNo = ps.getString("hk_policy_info_vehicleOwnerCertificateNo", "");
        if(!modifyOwnerName.equals(ownerName) || !modifyCheZhuPhone.equals(cheZhuPhone) || !modifyCheZhuMail.equals(cheZhuMail)){
            if(TextUtils.isEmpty(endorseReason)){
                endorseReason = "02";
            }else {
                endorseReason += ",02";
            }
        }

        ServerPrefs sp = PrefsProvider.getServerPrefs(getApplicationContext());
        String serverAddress = sp.getServerAddress();
        int serverPort = sp.getServerPort();

        String pushSign = PrefsProvider.getPushPrefs(getApplicationContext()).getPushSign();

        String path = "http://IP:PORT/OnLineCorrectionServer/EndorseUpdate"
                .replace("IP:", serverAddress + ":")
                .replace(":PORT", ":" + serverPort);

        // Every edited field is sent whether or not it changed, with the owner data in a
        // one-element personnelList.
        try {
            JSONObject json = new JSONObject();
            json.put("pushSign", pushSign);
            json.put("policyNo", policyNo); // 保单号
            json.put("bandingCertificateNo", userCode); // 车主证件号
            json.put("endorseReason", endorseReason); //  变更申请类型
            json.put("engineNo", modifyEngineNo); // 修改后发动机号
            json.put("vehicleLicenceCode", modifyLicenseCode); // 修改后车牌号
            json.put("vehicleFrameNo", modifyVehicleFrameNo); // 修改后车架号
            JSONArray personnelArray = new JSONArray();
            JSONObject personnelObject = new JSONObject();
            personnelObject.put("personnelName", modifyOwnerName); // 修改后车主姓名
            personnelObject.put("mobileTelephone", modifyCheZhuPhone); // 修改后车主手机号
            personnelObject.put("email", modifyCheZhuMail); // 修改后车主邮箱
            personnelObject.put("certificateNo", certificateNo); // 人员证件号
            personnelObject.put("personneType", "1"); // 1：车主
            personnelArray.put(personnelObject);
            json.put("personnelList", personnelArray);

            final String endorseJson = json.toString();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("endorseJson", endorseJson));
            // Tag 103 routes the reply to handleEndorseResult.
            Thread t = new Thread(new ParamPostThread(path, 103, new ResultHandler(), params));
            t.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows the same action pattern as handleSignatureResult. On issuccess 1, the returned
     * endorseNo is stored as USER_ENDORSENO before uploadRelationImages reads it back from
     * PrefStore, so the store must come first.
     */
    public void handleEndorseResult(int msgAction, String strJson) {
        switch (msgAction) {
            case 1:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = ProgressDialog.show(UI_User_Xcbd_qm.this, "加载", "正在加载数据……");
                break;
            case 2:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(strJson)) {
                    FourFieldRecord record = parseEndorseResponse(strJson);
                    if ("1".equals(record.getValue1())) {
                        PrefStore ps = new PrefStore(getApplicationContext());
                        ps.setString("USER_ENDORSENO", record.getValue3());  // 记录返回的批单号

                        // 上传与批单关联的照片id, 单独访问后台接口 进行关联
                        uploadRelationImages();
                    } else {
                        if (TextUtils.isEmpty(record.getValue2())) {
                            showToast("提交失败");
                        } else {
                            showToast(record.getValue2());
                        }
                    }
                    break;
                } else {
                    showToast("提交失败");
                }
                break;
        }
    }

    /**
     * Uses the same getString pattern as parseSignatureResponse. A reply missing endorseNo still
     * keeps value1 and value2 set, so issuccess 1 is honoured while value3 stays unset.
     */
    public FourFieldRecord parseEndorseResponse(String strJson) {
        FourFieldRecord record = new FourFieldRecord();
        try {
            JSONObject json = new JSONObject(strJson);
            record.setValue1(json.getString("issuccess"));// 是否执行成功（1成功；0失败；）
            record.setValue2(json.getString("errorMessage")); // 错误信息(执行失败时提示此项)
            record.setValue3(json.getString("endorseNo")); // 返回的批单号
        } catch (JSONException ex) {
            AppLogger.getInstance().log("mGetPlaceJsonInfo", ex.toString());
        }
        return record;
    }

    /**
     * 关联照片 和 电子签名 到 批单上
     */
    public void uploadRelationImages() {
        // Every id is read from PrefStore. Ids that earlier screens never wrote are sent as the
        // default.
        PrefStore ps = new PrefStore(getApplicationContext());
        String endorseNo = ps.getString("USER_ENDORSENO", "");

        // 获取电子签名返回的ID
        String signatureId = ps.getString("HK_PHOTO_SIGN_ID", "");
        // 获取上传照片时返回的ID
        String sfzZM = ps.getString("HK_PHOTO_SFZ_ZM_ID", "");
        String sfzFM = ps.getString("HK_PHOTO_SFZ_FM_ID", "");
        String xsz1 = ps.getString("HK_PHOTO_XSZ_ZM_ID", "");
        String xsz2 = ps.getString("HK_PHOTO_XSZ_FM_ID", "");

        ServerPrefs sp = PrefsProvider.getServerPrefs(getApplicationContext());
        String serverAddress = sp.getServerAddress();
        int serverPort = sp.getServerPort();
        String path = "http://IP:PORT/OnLineCorrectionServer/RelationImagesAndEndorse"
                .replace("IP:", serverAddress + ":")
                .replace(":PORT", ":" + serverPort);

        // 使用 post 访问后台接口, 完成关联
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The keys SFZ_ZM, SFZ_FM, XSZ_ZM, XSZ_FM and the signature id map to fileid1 through
        // fileid5, in that order.
        params.add(new BasicNameValuePair("fileid1", sfzZM)); // 以下是 身份证信息、 行驶证信息, 和签名
        params.add(new BasicNameValuePair("fileid2", sfzFM));
        params.add(new BasicNameValuePair("fileid3", xsz1));
        params.add(new BasicNameValuePair("fileid4", xsz2));
        params.add(new BasicNameValuePair("fileid5", signatureId));
        params.add(new BasicNameValuePair("endorseNo", endorseNo)); // 提交批单之后得到的批单号
        params.add(new BasicNameValuePair("policyNo", policyNo));  // 保单号
        // Tag 104 routes the reply to handleRelationResult, the last stage.
        Thread t = new Thread(new ParamPostThread(path, 104, new ResultHandler(), params));
        t.start();
    }

    /**
     * Only an issuccess of 1 counts as success. An empty reply, text that cannot be parsed, or any
     * other value shows the failure toast. On success the stored change number is passed to
     * UI_User_Fwpj, and this activity is not finished.
     */
    public void handleRelationResult(int msgAction, String strJson) {
        switch (msgAction) {
            case 1:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = ProgressDialog.show(UI_User_Xcbd_qm.this, "加载", "正在加载数据……");
                break;
            case 2:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;
            case 3:
                if (TextUtils.isEmpty(strJson) || !"1".equals(parseRelationSuccess(strJson))) {
                    showToast("提交失败");
                    break;
                }
                PrefStore ps = new PrefStore(getApplicationContext());
                String endorseNo = ps.getString("USER_ENDORSENO", "");
                Intent i = new Intent();
                i.setClass(UI_User_Xcbd_qm.this, UI_User_Fwpj.class);
                i.putExtra("USER_endorseNo", endorseNo);
                startActivity(i);
                showToast("批改已提交审核");
                break;
        }
    }

    /**
     * optString does not throw on a missing key, so only text that is not a JSON object reaches
     * the catch. Both cases fail the "1" check in handleRelationResult.
     */
    private String parseRelationSuccess(String strJson) {
        try {
            return new JSONObject(strJson).optString("issuccess"); // 是否执行成功（1成功；0失败；）
        } catch (JSONException ex) {
            AppLogger.getInstance().log("mGetPlaceJsonInfo", ex.toString());
            return "";
        }
    }
}
