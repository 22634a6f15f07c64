/*
 * Policy-service menu that routes each entry to a screen once the user has a bound policy. Six of
 * the entry listeners first read the ID number and policy number from PrefStore; if either is
 * empty they call showBindDialog, which offers the binding screen UI_User_Bdbd. Three of them open
 * UI_User_Web_Bdlb with a WebPolicyListQuery URL built from the ServerPrefs host and port,
 * differing only in the Source value. The other three start native screens without extras, and the
 * new-car entry also needs a flag.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.dialog.MessageDialog;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;

/**
 * 
 * @Description: 保单服务<br>
 */
public class UI_BillService extends Activity {
	/**
	 * Title bar right button. It opens the binding screen directly, without the bound-policy check
	 * the list entries make.
	 */
	private Button bindButton;
	
	private TextView bindInfoView;
	private TextView electronicBindView;
	private TextView electronicInvoiceView;
	private TextView policyCheckView;
	private TextView onsiteVideoView;
	private TextView claimInfoView;
	private TextView insuredPersonView;
	
	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.txt);
		title.setText("保单服务");
		Button rbutton = (Button) findViewById(R.id.leftBtn);
		rbutton.setVisibility(Button.VISIBLE);
		rbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 返回
				finish();
			}
		});
	}
	
	public void initViews() {
		bindButton = (Button) findViewById(R.id.rightBtn);
		
		bindInfoView = (TextView)findViewById(R.id.ll_bdxx);
		electronicBindView = (TextView)findViewById(R.id.ll_dzbd);
		electronicInvoiceView = (TextView)findViewById(R.id.ll_dzfp);
		policyCheckView = (TextView)findViewById(R.id.ll_pdcx);
		onsiteVideoView = (TextView)findViewById(R.id.ll_xcsp);
		claimInfoView =(TextView)findViewById(R.id.ll_clxx);
		insuredPersonView = (TextView)findViewById(R.id.ll_bdry);
				
		bindButton.setOnClickListener(new BindClickListener());
		bindInfoView.setOnClickListener(new PolicyListSource1Listener());
		electronicBindView.setOnClickListener(new PolicyListSource2Listener());
		// This entry's listener has an empty onClick, so tapping it does nothing.
		electronicInvoiceView.setOnClickListener(new NoOpClickListener());
						
		policyCheckView.setOnClickListener(new PolicyListSource3Listener());
		// The view held in onsiteVideoView runs the new-car plate flow.
		onsiteVideoView.setOnClickListener(new NewCarPlateClickListener());
		
		claimInfoView.setOnClickListener(new ClaimInfoClickListener());
		insuredPersonView.setOnClickListener(new InsuredPersonClickListener());
		
	}
	
	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
    /**
     * Builds a new dialog on each call. Confirm dismisses it and opens UI_User_Bdbd; cancel only
     * dismisses, leaving the user on this screen.
     */
    public void showBindDialog() {
        
    	MessageDialog.Builder builder = new MessageDialog.Builder(
                UI_BillService.this);
        builder.setMessage("您当前尚未绑定保单，是否绑定保单？");
        builder.setTitle("提示");
        builder.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        
						Intent i = new Intent();
						i.setClass(UI_BillService.this, UI_User_Bdbd.class);
						startActivity(i);
                    }
                });

        
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.ui_billservice);
		
		// Both setup calls need the content view already set. They touch different views, so their
		// order between themselves does not matter.
		initViews();
		//初始标题
		initTitleBar();
	}
	
	public class BindClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(UI_BillService.this, UI_User_Bdbd.class);
			startActivity(i);
		}
	}
	
	/**
	 * Opens the web policy list with Source=1. The Source=2 and Source=3 listeners differ only in
	 * that value, so a change to the URL or extras has to be made in all three.
	 */
	public class PolicyListSource1Listener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			// Preferences are read on every tap, not cached, so a binding stored while this screen
			// was open takes effect on the next tap.
			PrefStore prefStore = new PrefStore(getApplicationContext());
			String userIdNo = prefStore.getString("USER_BDBD_USERID", "");
			String insureNo = prefStore.getString("USER_BDBD_INSURENO", "");
			// Both the ID number and the policy number are required; an empty value for either
			// shows the bind dialog instead.
			if (TextUtils.isEmpty(userIdNo) || TextUtils.isEmpty(insureNo)) {
				// 去绑定
				showBindDialog();
			} else {
				ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
				String ip = serverPrefs.getWebIp();
				int port = serverPrefs.getWebPort();
				String url = "http://IP:PORT/OnlineCorrection/WebPolicyListQuery?PolicyNumber=xxx&CertificateNo=xxx&Source=1"
						.replace("IP:", ip+":")
						.replace(":PORT", ":"+port)
						.replace("PolicyNumber=xxx", "PolicyNumber="+URLEncoder.encode(insureNo))
						.replace("CertificateNo=xxx", "CertificateNo="+URLEncoder.encode(userIdNo));
				
				Intent i = new Intent();
				i.setClass(UI_BillService.this, UI_User_Web_Bdlb.class);
				i.putExtra("WEB_VIEW_TITLE", "保单列表");
				// The page title and the finished URL go to UI_User_Web_Bdlb as the extras
				// WEB_VIEW_TITLE and WEB_VIEW_URL.
				i.putExtra("WEB_VIEW_URL", url);
				startActivity(i);
			}	
		}
	}
	
	
	/**
	 * Same flow as PolicyListSource1Listener, with Source=2.
	 */
	public class PolicyListSource2Listener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			PrefStore prefStore = new PrefStore(getApplicationContext());
			String userIdNo = prefStore.getString("USER_BDBD_USERID", "");
			String insureNo = prefStore.getString("USER_BDBD_INSURENO", "");
			if (TextUtils.isEmpty(userIdNo) || TextUtils.isEmpty(insureNo)) {
				// 去绑定
				showBindDialog();
			} else {
				ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
				String ip = serverPrefs.getWebIp();
				int port = serverPrefs.getWebPort();
				
				String url = "http://IP:PORT/OnlineCorrection/WebPolicyListQuery?PolicyNumber=xxx&CertificateNo=xxx&Source=2"
						.replace("IP:", ip+":")
						.replace(":PORT", ":"+port)
						.replace("PolicyNumber=xxx", "PolicyNumber="+URLEncoder.encode(insureNo))
						.replace("CertificateNo=xxx", "CertificateNo="+URLEncoder.encode(userIdNo));
				Intent i = new Intent();
				i.setClass(UI_BillService.this, UI_User_Web_Bdlb.class);
				i.putExtra("WEB_VIEW_TITLE", "保单列表");
				i.putExtra("WEB_VIEW_URL", url);
				startActivity(i);
			}	
		}
	}
	
	public class NoOpClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
		}
	}
	
	/**
	 * Same flow again, with Source=3.
	 */
	public class PolicyListSource3Listener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {

			PrefStore prefStore = new PrefStore(getApplicationContext());
			String userIdNo = prefStore.getString("USER_BDBD_USERID", "");
			String insureNo = prefStore.getString("USER_BDBD_INSURENO", "");
			if (TextUtils.isEmpty(userIdNo) || TextUtils.isEmpty(insureNo)) {
				// 去绑定
				showBindDialog();
			} else {
				
				ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
				String ip = serverPrefs.getWebIp();
				int port = serverPrefs.getWebPort();
				String url = "http://IP:PORT/OnlineCorrection/WebPolicyListQuery?PolicyNumber=xxx&CertificateNo=xxx&Source=3"
						.replace("IP:", ip+":")
						.replace(":PORT", ":"+port)
						.replace("PolicyNumber=xxx", "PolicyNumber="+URLEncoder.encode(insureNo))
						.replace("CertificateNo=xxx", "CertificateNo="+URLEncoder.encode(userIdNo));
				Intent i = new Intent();
				i.setClass(UI_BillService.this, UI_User_Web_Bdlb.class);
				i.putExtra("WEB_VIEW_TITLE", "保单列表");
				i.putExtra("WEB_VIEW_URL", url);
				startActivity(i);
			}		
		}
	}
	
	/**
	 * Needs both the binding and the new-car flag. A bound user without the flag sees a toast and
	 * stays on this screen.
	 */
	public class NewCarPlateClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// 新车上牌
			PrefStore prefStore = new PrefStore(getApplicationContext());
			String userIdNo = prefStore.getString("USER_BDBD_USERID", "");
			String insureNo = prefStore.getString("USER_BDBD_INSURENO", "");
			// Only the exact string 1 counts as a new car; an empty or other value leads to the
			// toast.
			String isNewCar = prefStore.getString("USER_BDBD_IS_NEWCAR", "");
			if (TextUtils.isEmpty(userIdNo) || TextUtils.isEmpty(insureNo)) {
				// 去绑定
				showBindDialog();
			} else {
				if (!"1".equals(isNewCar)) {
					showToast("您没有需要上牌的新车");
				} else {
					Intent i = new Intent();
					i.setClass(UI_BillService.this, UI_User_Xcbd_bd.class);
					startActivity(i);
				}
				
			}
			
		}
	}

	
	/**
	 * Checks the binding only; the claim screen is started with no extras.
	 */
	public class ClaimInfoClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			PrefStore prefStore = new PrefStore(getApplicationContext());
			String userIdNo = prefStore.getString("USER_BDBD_USERID", "");
			String insureNo = prefStore.getString("USER_BDBD_INSURENO", "");
			if (TextUtils.isEmpty(userIdNo) || TextUtils.isEmpty(insureNo)) {
				// 去绑定
				showBindDialog();
			} else {
				Intent i = new Intent();
				i.setClass(UI_BillService.this, UI_User_Clxx_Bdlb.class);
				startActivity(i);
			}
		}
	}

	/**
	 * Same binding check; the insured-person screen also gets no extras.
	 */
	public class InsuredPersonClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// 被保人
			PrefStore prefStore = new PrefStore(getApplicationContext());
			String userIdNo = prefStore.getString("USER_BDBD_USERID", "");
			String insureNo = prefStore.getString("USER_BDBD_INSURENO", "");
			if (TextUtils.isEmpty(userIdNo) || TextUtils.isEmpty(insureNo)) {
				// 去绑定
				showBindDialog();
			} else {
				Intent i = new Intent();
				i.setClass(UI_BillService.this, UI_User_Bdry_Bdlb.class);
				startActivity(i);
			}
		}
	}
}
