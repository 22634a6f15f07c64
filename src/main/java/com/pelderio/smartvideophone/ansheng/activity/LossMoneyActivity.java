/*
 * Shows the claim progress for one case number taken from the intent. On create it builds a query
 * URL from the server preferences and fetches it on a worker thread; when the JSON reply arrives
 * it is parsed into a PayloadWithItems that fills the amount, payment and missing-document views.
 * Every background result comes back as a Message to ResultHandler, which routes on arg1 to the
 * load, upload or login state handler, with arg2 as the state. A login reply carrying server
 * addresses is stored in the server preferences; then the screen is captured, stamped and sent as
 * the signature upload on a socket thread. The gallery lists local photo and video files whose
 * names start with the case number and is rebuilt on every resume.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.AppConfig;
import com.pelderio.smartvideophone.ansheng.UI_PhotoView;
import com.pelderio.smartvideophone.ansheng.UI_VideoPlay;
import com.pelderio.smartvideophone.ansheng.adapter.ImageAdapter;
import com.pelderio.smartvideophone.ansheng.model.PayloadWithItems;
import com.pelderio.smartvideophone.ansheng.model.ItemRecord;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.ansheng.dialog.ToastUtil;
import com.pelderio.smartvideophone.ansheng.mTextView;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.network.SendThread;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 理赔进度查询界面
 */

public class LossMoneyActivity extends Activity implements View.OnClickListener {

    //********************************界面相关成员变量***********************************
    private TextView tv_dingsunjine;                  //本车定损金额
    private TextView tv_paymentTime;                  //待公布赔款时间
    private TextView tv_claimStatus;                  //案件状态
    private TextView tv_claimStatusTime;              //案件状态时间
    private TextView tv_isClaimClosed;                //案件是否销案
    private TextView tv_paymentAmount;                //赔款金额
    private TextView tv_paymentStatus;                //赔款状态
    private TextView tv_photo_title;                  //照片标题
    private TextView tv_sanzhedingsunjine;            //三者车定损金额

    /**
     * Shows either the paid amount with a currency sign or a still-processing message, whichever
     * showClaimInfo picks.
     */
    private mTextView tv_money_content;                //所有反馈内容统一

    private Gallery gallery;                    //照片预览控件
    private RelativeLayout layout_gallery;        //预览布局
    private Button leftBtn;                    //返回按钮
    private Button btn_add_upload;             //添加上传材料
    private Button btn_signature;           //签名
    private Button tv_attorney;            //授权书
    private Button tv_agreement;            //赔款协议

    private ImageView signature_content;

    private ImageAdapter adapterOfGallery;
    /**
     * Paths shown by the gallery; onResume clears and refills this same list object, then notifies
     * the adapter built in initGallery.
     */
    private List<String> lst_gallefilelist = new ArrayList<String>();
    /**
     * Read from the ANJIAN extra; used as the query key, the gallery file-name prefix, the
     * signature storage key and a field of the upload header.
     */
    private String mPara_XP_CaseNum;        //案件号
    private String cara_num;    //车牌号

    /**
     * Set to true once a non-null signature bitmap comes back from SignatureActivity.
     */
    private boolean isSignatrue = false;

    /**
     * While true, the back button and key presses are ignored; uploadSignature sets it only around
     * the screen capture.
     */
    private boolean mPara_b_InUpLoading = false;

    private ServerPrefs mServerPrefs = null;
    private AppPrefs mAppPrefs = null;

    /**
     * Screen capture with logo and phone number; kept so that a successful upload can also save it
     * to the device image store.
     */
    private Bitmap signatureBitmap;

    /**
     * One progress dialog per message type; each is shown on state 1 of its handler and dismissed
     * on state 2 (upload, load) or state 6 (login).
     */
    private ProgressDialog uploadProgressDialog = null;
    private ProgressDialog loginProgressDialog = null;
    private ProgressDialog queryProgressDialog = null;

    /**
     * Set from the query reply in handleLoadState; openUploadType reads its missing documents.
     */
    private PayloadWithItems mClaimInfo;    //理赔案件信息

    //*******************************setContentView后初始化UI*****************************
    private void initTitle() {
        ((TextView) findViewById(R.id.txt)).setText("查看进度");
    }

    /**
     * Binds the views and reads the case number and plate number extras; must run before
     * initGallery and requestCaseInfo, which use the gallery view and the case number.
     */
    private void initUI() {
        tv_attorney = (Button) findViewById(R.id.tv_attorney);
        tv_agreement = (Button) findViewById(R.id.tv_agreement);
        tv_dingsunjine = (TextView) findViewById(R.id.tv_dingsunjine);
        tv_paymentTime = (TextView) findViewById(R.id.tv_paymentTime);
        tv_claimStatus = (TextView) findViewById(R.id.tv_claimStatus);
        tv_claimStatusTime = (TextView) findViewById(R.id.tv_claimStatusTime);
        tv_isClaimClosed = (TextView) findViewById(R.id.tv_isClaimClosed);
        tv_paymentAmount = (TextView) findViewById(R.id.tv_paymentAmount);
        tv_paymentStatus = (TextView) findViewById(R.id.tv_paymentStatus);
        tv_money_content = (mTextView) findViewById(R.id.tv_money_content);
        tv_photo_title = (TextView) findViewById(R.id.tv_photo_title);
        gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setVerticalFadingEdgeEnabled(false);
        gallery.setHorizontalFadingEdgeEnabled(false);
        layout_gallery = (RelativeLayout) findViewById(R.id.layout_photo);
        leftBtn = (Button) findViewById(R.id.leftBtn);
        btn_add_upload = (Button) findViewById(R.id.btn_add_upload);
        btn_signature = (Button) findViewById(R.id.btn_signature);
        tv_sanzhedingsunjine = (TextView) findViewById(R.id.tv_sanzhedingsunjine);
        leftBtn.setOnClickListener(this);
        btn_add_upload.setOnClickListener(this);
        btn_signature.setOnClickListener(this);
        tv_attorney.setOnClickListener(new AttorneyClickListener());
        tv_agreement.setOnClickListener(new AgreementClickListener());
        // The signature button starts hidden.
        btn_signature.setVisibility(View.INVISIBLE);
        mPara_XP_CaseNum = getIntent().getStringExtra("ANJIAN");
        cara_num = getIntent().getStringExtra("CAR_NUM");
        signature_content = (ImageView) findViewById(R.id.iv_signature);


        // Loads any signature stored under this case number with index 0, the same key that
        // handleUploadState saves to after a successful upload.
        Bitmap m_bitmap = StorageManager.getInstance().loadSignature(mPara_XP_CaseNum, 0);
        if (m_bitmap != null) {
            signature_content.setImageBitmap(m_bitmap);
        }

        // Upload and gallery views stay hidden until showClaimInfo finds missing documents in the
        // reply.
        btn_add_upload.setVisibility(View.INVISIBLE);
        gallery.setVisibility(View.INVISIBLE);
        tv_photo_title.setVisibility(View.INVISIBLE);
        layout_gallery.setVisibility(View.INVISIBLE);
    }

    /**
     * Passes the screen's pixel width and height to the adapter; the list shared with onResume is
     * still empty at this point.
     */
    private void initGallery() {
        DisplayMetrics display = this.getResources().getDisplayMetrics();
        @SuppressWarnings("deprecation")
        int width = display.widthPixels;
        int height = display.heightPixels;

        adapterOfGallery = new ImageAdapter(this, lst_gallefilelist, width, height, null);

        gallery.setAdapter(adapterOfGallery);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                           @Override
                                           public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                                                   long arg3) {
                                               // Files ending in .hkv open in the video player; any
                                               // other file opens in the photo viewer, together
                                               // with the case number.
                                               if (lst_gallefilelist.get(position).endsWith(".hkv")) {
                                                   Intent intent = new Intent();
                                                   intent.setClass(LossMoneyActivity.this, UI_VideoPlay.class);
                                                   intent.putExtra("JPG_path", lst_gallefilelist.get(position));
                                                   startActivity(intent);
                                               } else {
                                                   Intent intent = new Intent();
                                                   intent.setClass(LossMoneyActivity.this, UI_PhotoView.class);
                                                   intent.putExtra("ANJIAN", mPara_XP_CaseNum);
                                                   intent.putExtra("JPG_path", lst_gallefilelist.get(position));
                                                   startActivity(intent);
                                               }
                                           }
                                       }
        );
    }

    /**
     * Joins every missing document category with a trailing #, e.g. categories A and B give
     * "A#B#"; nothing starts when the list is null or empty. The button that calls this starts
     * hidden and is shown only by showClaimInfo, after mClaimInfo is set.
     */
    private void openUploadType() {
        List<ItemRecord> list = mClaimInfo.getMissingDocs();
        if (list != null && list.size() != 0) {

            String str = "";
            for (int i = 0; i < list.size(); i++) {
                str = str + list.get(i).getDocCategory() + "#";
            }

            Intent intent = new Intent(this, UploadTypeActivity.class);
            intent.putExtra("CASE_NUM", mPara_XP_CaseNum);
            intent.putExtra("TYPE", str);
            startActivity(intent);
        }
    }

    /**
     * Collects picture files plus the .hkv files listed under "Video", and keeps those whose file
     * name, not full path, starts with the prefix; onResume passes the case number.
     */
    private List<String> findImageFiles3(String prefix) {
        List<String> strList = new ArrayList<String>();
        List<String> strList_p = StorageManager.getInstance().listPicFiles();
        strList_p.addAll(StorageManager.getInstance().listFilesWithSuffix("Video", ".hkv"));
        for (String strPath : strList_p) {
            File file = new File(strPath);
            if (file.getName().startsWith(prefix))
                strList.add(strPath);
        }
        return strList;
    }

    /**
     * The request code R.id.request_signature is matched again in onActivityResult.
     */
    private void openSignature() {
        Intent intent = new Intent();
        intent.setClass(LossMoneyActivity.this, SignatureActivity.class);
        startActivityForResult(intent, R.id.request_signature);
    }

    //获得签名信息后，要上传签名信息，签名消息单独上传
    private void uploadSignature() {
        // The stored phone number is used both for the sender fields of the header and as the text
        // passed to BitmapUtils.addSignature.
        String mPara_XP_logVoucherNo = mAppPrefs.getPhoneNum();
        // The flag is set only while the decor view's drawing cache is built and read; it is false
        // again before the send thread starts.
        mPara_b_InUpLoading = true;
        View view = getWindow().getDecorView().getRootView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        mPara_b_InUpLoading = false;
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        // The logo is scaled to 120 by 120 pixels before it is combined with the screen capture.
        bm = Bitmap.createScaledBitmap(bm, 120, 120, true);
        signatureBitmap = BitmapUtils.addSignature(bitmap, bm, mPara_XP_logVoucherNo);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encoded as JPEG at quality 100; the byte count of this body is written into the header
        // string below.
        signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bs = baos.toByteArray();
        String mPara_XP_Tbc = "0";
        // Header fields are #-separated: phone, phone, a fixed "0", the JPEG length, then a
        // *-separated part starting with 6 and the case number; e.g. phone P, case C and a
        // 5000-byte JPEG give "P#P#0#5000#6*C*1*2*#".
        String mPara_XP_PublicInfo = mPara_XP_logVoucherNo + "#" + mPara_XP_logVoucherNo + "#" + mPara_XP_Tbc + "#" + bs.length + "#" + "6*" + mPara_XP_CaseNum + "*1*2*#";
        AppLogger.getInstance().log("mPara_XP_Log", "msg : " + mPara_XP_PublicInfo);

        String ip = mServerPrefs.getUploadIp();
        int port = mServerPrefs.getUploadPort();
        // PacketCodec wraps the text header with the byte codes 108, 7 and 1; SendThread gets both
        // this header packet and the raw JPEG bytes and reports to a new ResultHandler.
        byte[] sendbs = PacketCodec.getInstance().buildTextPacket((byte) 108, (byte) 7, (byte) 1, mPara_XP_PublicInfo);
        new Thread(new SendThread(ip, port, bs, sendbs, new ResultHandler())).start();//开始发送数据
    }

    //****************************************************操作界面消息*****************************************************

    //上传状态通知
    public void handleUploadState(int state) {
        // States as posted to ResultHandler: 1 shows the upload dialog, 2 dismisses and clears it,
        // 3 and 4 report failure, 5 reports success.
        switch (state) {
            case 1:
                uploadProgressDialog = ProgressDialog.show(LossMoneyActivity.this, "上传", "上传照片");
                break;
            case 2:
                if (uploadProgressDialog != null) {
                    uploadProgressDialog.dismiss();
                }
                uploadProgressDialog = null;
                break;
            case 3:
                ToastUtil.show(this, null, "签名上传失败");
                break;
            case 4:
                ToastUtil.show(this, null, "签名上传失败");
                break;
            case 5:
                ToastUtil.show(this, null, "签名上传成功");
                if (signatureBitmap != null) {
                    // The stamped screen capture goes into the device image store; the plain
                    // signature from SignatureActivity is saved separately below under the case
                    // number and index 0, which initUI loads on the next visit.
                    MediaStore.Images.Media.insertImage(LossMoneyActivity.this.getContentResolver(), signatureBitmap, null, null);
                }
                //更新签名文件名字
                StorageManager.getInstance().saveSignature(SignatureActivity.getSignatureBitmap(),
                        mPara_XP_CaseNum, 0);
                break;
            default:
                break;
        }
    }

    //登录状态通知
    public void handleLoginState(int state, String pram) {
        // Only state 2 moves on: the reply is parsed into the server preferences, and
        // uploadSignature runs when parsing returns 0 or 1, so it reads the upload IP just stored.
        switch (state) {
            case 1:
                loginProgressDialog = ProgressDialog.show(LossMoneyActivity.this, "登录", "连接服务器");
                break;
            case 2:
                if (parseServerConfig(pram) != -1) {
                    uploadSignature();
                }
                break;
            case 3:
                ToastUtil.show(this, null, "登录失败");
                break;
            case 4:
                ToastUtil.show(this, null, "服务器不存在");
                break;
            case 5:
                ToastUtil.show(this, null, "网络超时");
                break;
            case 6:
                if (loginProgressDialog != null) {
                    loginProgressDialog.dismiss();
                }
                break;
            case 7:
                ToastUtil.show(this, null, "登录失败，获取信息失败");
                break;
            case 8:
                ToastUtil.show(this, null, "验证失败");
                break;
            default:
                break;
        }
    }

    //****************************************************与显示案件有关的*****************************************************

    //显示查到的案件信息
    public void showClaimInfo(PayloadWithItems claimInfo) {
        // A null claim leaves every view unchanged. Amounts are joined with an empty string, so a
        // null amount appears as the text null.
        if (claimInfo != null) {
            tv_dingsunjine.setText(claimInfo.getApprovedAmount() + "");

            tv_sanzhedingsunjine.setText(claimInfo.getThirdApprovedAmount() + "");
            // Only the exact string "true" counts as paid; the first time this case is shown as
            // paid, 1 is stored under the case number plus _TIP, e.g. C_TIP for case C, and later
            // calls leave it at 1.
            if ("true".equals(claimInfo.getPaidFlag())) {
                PrefStore ps = new PrefStore(getApplicationContext());
                if (ps.getInt(mPara_XP_CaseNum + "_TIP", 0) == 0) {
                    ps.setInt(mPara_XP_CaseNum + "_TIP", 1);
                }
                tv_paymentStatus.setText("已支付");
                tv_money_content.setText("￥" + claimInfo.getPaymentAmount());
                tv_paymentTime.setText(claimInfo.getPaymentTime() + "");
            } else {
                tv_money_content.setText("您的事故正在处理中，请稍后查询");
                tv_paymentStatus.setText("未支付");
            }
            // The gallery, its title and the add-upload button are shown only when the reply lists
            // at least one missing document.
            if (claimInfo.getMissingDocs() == null || claimInfo.getMissingDocs().size() == 0) {
                tv_photo_title.setVisibility(View.INVISIBLE);
                gallery.setVisibility(View.INVISIBLE);
                btn_add_upload.setVisibility(View.INVISIBLE);
                layout_gallery.setVisibility(View.INVISIBLE);
            } else {
                tv_photo_title.setVisibility(View.VISIBLE);
                gallery.setVisibility(View.VISIBLE);
                btn_add_upload.setVisibility(View.VISIBLE);
                layout_gallery.setVisibility(View.VISIBLE);
            }
        }


    }

    //查询案件信息
    public void requestCaseInfo(String strCase) {
        String preRequestUrl = "http://";
        String mPara_XP_Url =
                preRequestUrl
                        + mServerPrefs.getServerIp()//ip
                        + ":"
                        + mServerPrefs.getServerPort()//端口
                        + "/AxatpServer/CaseInfoSearch?casenumber=" + Uri.encode(strCase);//案件列表url
        WebGetThread thread = new WebGetThread(mPara_XP_Url, new ResultHandler());
        new Thread(thread).start();
    }

    //进度通知
    public void handleLoadState(int state, String pram) {
        // State 1 opens the loading dialog, 2 closes it and 3 carries the reply body; a null or
        // empty body only shows a failure toast and keeps the previous mClaimInfo.
        switch (state) {
            case 1:
                queryProgressDialog = ProgressDialog.show(LossMoneyActivity.this, "加载", "正在加载数据……");
                break;
            case 2:
                if (queryProgressDialog != null) {
                    queryProgressDialog.dismiss();
                    queryProgressDialog = null;
                }
                break;
            case 3:
                String result = pram;
                if (result != null && !result.isEmpty()) {
                    // parseClaimInfo never returns null, so showClaimInfo always gets an object,
                    // possibly with fields left unset.
                    mClaimInfo = parseClaimInfo(result);    //解析理赔进度数据到对象
                    showClaimInfo(mClaimInfo);
                } else {
                    showToast("查询失败");
                }
                break;
            default:
                break;
        }
    }

    //toast消息
    public void showToast(String toast) {
        Toast.makeText(this.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
    }

    //*****************************************************回调过来的数据****************************************************

    //解析登录返回的服务器配置
    public int parseServerConfig(String data) {
        // Expects at least twelve #-separated fields: field 2 is the upload IP, 4 the message
        // port, 5 to 7 the video, audio and photo upload ports, 10 the photo download port and 11
        // a *-separated extension whose first two parts, each followed by the phone number, become
        // AppConfig's case number and cancel codes.
        if (TextUtils.isEmpty(data)) {
            AppLogger.getInstance().log("mParaLoginMsg", "data null");
            return -1;
        } else {
            // Too few fields, a non-numeric port or a short extension throws inside this block and
            // gives -1; values stored before the failure stay stored.
            try {
                String[] msg = data.split("#");
                AppLogger.getInstance().log("mGetIpAndPort", "消息服务器外网IP:" + msg[0]);
                AppLogger.getInstance().log("mGetIpAndPort", "消息服务器内网IP:" + msg[1]);
                AppLogger.getInstance().log("mGetIpAndPort", "转发服务器外网IP:" + msg[2]);
                AppLogger.getInstance().log("mGetIpAndPort", "转发服务器内网IP:" + msg[3]);
                mServerPrefs.setUploadIp(msg[2]);
                AppLogger.getInstance().log("mGetIpAndPort", "消息端口:" + msg[4]);
                mServerPrefs.setMessagePort(Integer.parseInt(msg[4]));
                AppLogger.getInstance().log("mGetIpAndPort", "转发上传视频端口:" + msg[5]);
                AppLogger.getInstance().log("mGetIpAndPort", "转发上传音频端口:" + msg[6]);
                AppLogger.getInstance().log("mGetIpAndPort", "转发上传图片端口:" + msg[7]);
                mServerPrefs.setVideoUploadPort(Integer.parseInt(msg[5]));
                mServerPrefs.setAudioUploadPort(Integer.parseInt(msg[6]));
                mServerPrefs.setPhotoUploadPort(Integer.parseInt(msg[7]));
                AppLogger.getInstance().log("mGetIpAndPort", "转发下载视频端口:" + msg[8]);
                AppLogger.getInstance().log("mGetIpAndPort", "转发下载音频端口:" + msg[9]);
                AppLogger.getInstance().log("mGetIpAndPort", "转发下载图片端口:" + msg[10]);
                mServerPrefs.setPhotoDownloadPort(Integer.parseInt(msg[10]));
                AppLogger.getInstance().log("mGetIpAndPort", "扩展字段:" + msg[11]);
                String[] extensions = msg[11].split("\\*");
                String str = mAppPrefs.getPhoneNum();
                AppConfig.caseNumberCode = extensions[0] + str;
                AppConfig.caseCancelCode = extensions[1] + str;
                AppLogger.getInstance().log("mGetIpAndPort", "案件数:" + extensions[0]);
                AppLogger.getInstance().log("mGetIpAndPort", "案件取消:" + extensions[1]);
            } catch (Exception e) {
                AppLogger.getInstance().log("mGetIpAndPort", "data error :" + e.toString());
                return -1;
            }
            // Returns 1 when the raw data ends with "#1#" and 0 otherwise; handleLoginState treats
            // both the same.
            if (!data.endsWith("#1#")) {
                return 0;
            }
            return 1;
        }
    }

    //解析json串到理赔进度对象
    public PayloadWithItems parseClaimInfo(String jsonString) {
        // Copies each top-level key that is present into a new object; absent keys leave their
        // fields unset. A JSONException stops parsing and returns the object filled up to that
        // point.
        PayloadWithItems mClaimInfo = new PayloadWithItems();

        try {
            //第一级解析
            JSONObject rootObj = new JSONObject(jsonString);
            if (rootObj.has("claimStatus")) {
                mClaimInfo.setClaimStatus(rootObj.getString("claimStatus"));
            }
            if (rootObj.has("claimStatusTime")) {
                mClaimInfo.setClaimStatusTime(rootObj.getString("claimStatusTime"));
            }
            if (rootObj.has("approvedAmountInsuredVehicle")) {
                mClaimInfo.setApprovedAmount(rootObj.getString("approvedAmountInsuredVehicle"));
            }
            if (rootObj.has("thirdapprovedAmountInsuredVehicle")) {
                mClaimInfo.setThirdApprovedAmount(rootObj.getString("thirdapprovedAmountInsuredVehicle"));
            }
            if (rootObj.has("isClaimClosed")) {
                mClaimInfo.setIsClaimClosed(rootObj.getString("isClaimClosed"));
            }
            if (rootObj.has("missingDocs")) {

                // When missingDocs is not an object, getJSONObject throws, objMissingDocs stays
                // null and the missing document list is left unset.
                JSONObject objMissingDocs = null;
                try {
                    objMissingDocs = rootObj.getJSONObject("missingDocs");
                } catch (Exception e) {
                    rootObj.getString("missingDocs");
                }
                // The entry array is read next; an object without it throws, which ends parsing
                // before the payment and succeed keys.
                if (objMissingDocs != null) {
                    //第二级解析
                    JSONArray jsonArrayMissingDocs = objMissingDocs.getJSONArray("entry");
                    List<ItemRecord> mMissingDocs = new ArrayList<ItemRecord>();
                    for (int j = 0; j < jsonArrayMissingDocs.length(); j++) {
                        //第三级解析
                        ItemRecord dic = new ItemRecord();
                        // Each entry becomes one ItemRecord that keeps only the category, type and
                        // incidentID keys present in it.
                        JSONObject objDic = jsonArrayMissingDocs.getJSONObject(j);
                        if (objDic.has("docCategory")) {
                            dic.setDocCategory(objDic.getString("docCategory"));
                        }
                        if (objDic.has("docType")) {
                            dic.setDocType(objDic.getString("docType"));
                        }
                        if (objDic.has("incidentID")) {
                            dic.setIncidentId(objDic.getString("incidentID"));
                        }

                        mMissingDocs.add(dic);
                    }
                    mClaimInfo.setMissingDocs(mMissingDocs);
                }

            }
            if (rootObj.has("paymentAmount")) {
                mClaimInfo.setPaymentAmount(rootObj.getString("paymentAmount"));
            }
            if (rootObj.has("paymentStatus")) {
                mClaimInfo.setPaymentStatus(rootObj.getString("paymentStatus"));
            }

            if (rootObj.has("lastPaymentTime")) {
                mClaimInfo.setLastPaymentTime(rootObj.getString("lastPaymentTime"));
            }

            if (rootObj.has("succeed")) {
                mClaimInfo.setSucceed(rootObj.getString("succeed"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mClaimInfo;
    }

    //***************************************************与操作界面无关的*******************************************************
    class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Routes on arg1: 123 goes to the load handler, 125 to the upload handler and 200 to
            // the login handler, each with arg2 as the state; other types are ignored. For types
            // 123 and 200, obj must be a String or null, or the cast throws.
            int type = msg.arg1;
            int state = msg.arg2;
            switch (type) {
                case 123:
                    handleLoadState(state, (String) msg.obj);
                    break;
                case 125:
                    handleUploadState(state);
                    break;
                case 200:
                    handleLoginState(state, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Passes the case and plate numbers plus whatever text the third-party amount view shows at
     * click time.
     */
    public class AgreementClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent_agreement = new Intent();
            intent_agreement.setClass(LossMoneyActivity.this, AgreementActivity.class);
            intent_agreement.putExtra("CASE_NUM", mPara_XP_CaseNum);
            intent_agreement.putExtra("CAR_NUM", cara_num);
            intent_agreement.putExtra("OTHER_LOSS_NUM", tv_sanzhedingsunjine.getText().toString());
            startActivity(intent_agreement);
        }

    }

    /**
     * Same as the agreement listener, but without the third-party amount.
     */
    public class AttorneyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent_attorney = new Intent();
            intent_attorney.setClass(LossMoneyActivity.this, AttorneyActivity.class);
            intent_attorney.putExtra("CASE_NUM", mPara_XP_CaseNum);
            intent_attorney.putExtra("CAR_NUM", cara_num);
            startActivity(intent_attorney);
        }

    }

    /**
     * Back is ignored while the upload flag is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftBtn:
                if (!mPara_b_InUpLoading) {
                    finish();
                }
                break;
            case R.id.btn_add_upload:
                openUploadType();
                break;
            case R.id.btn_signature:

                openSignature();
                break;
            default:
                break;

        }
    }


    /**
     * Preferences must be loaded before requestCaseInfo reads the server address, and initUI must
     * run before initGallery and the request, because both use the views and case number it sets.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_loss_money);
        mServerPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
        mAppPrefs = PrefsProvider.getAppPrefs(getApplicationContext());
        initTitle();
        initUI();       //初始化界面控件
        initGallery();  //初始化图片列表

        requestCaseInfo(mPara_XP_CaseNum);  //请求理赔案件信息
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the upload flag is set, every key is reported as unhandled and the default
        // handling, including back, is skipped.
        return mPara_b_InUpLoading ? false : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Runs after onCreate, so the adapter exists; refreshing here picks up files added by the
        // screens opened from this one.
        super.onResume();
        lst_gallefilelist.clear();
        lst_gallefilelist.addAll(findImageFiles3(mPara_XP_CaseNum));
        adapterOfGallery.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case R.id.request_signature:

                // The signature screen must answer with R.id.result_signature; the bitmap is read
                // through SignatureActivity's static getter, not from the result intent.
                if (resultCode == R.id.result_signature) {
                    Bitmap sbm = SignatureActivity.getSignatureBitmap();
                    if (sbm != null) {
                        isSignatrue = true;
                        signature_content.setImageBitmap(sbm);
                    }
                }
                break;
            default:
                break;
        }

    }
}
