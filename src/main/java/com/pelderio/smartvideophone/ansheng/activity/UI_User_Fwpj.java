/*
 * Collects a three-question service rating plus free-text remarks for one batch and sends them to
 * the server. The batch number comes from the launching intent. Each question has a pair of
 * buttons whose listeners store "01" or "02" in a field and restyle the pair. The submit button
 * builds a GET URL from those fields and the server prefs and runs it on a WebGetThread with
 * request code 102; replies reach handleResponse through ResponseHandler. A successful submission
 * and the back button both return to UI_BillService.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.LargeRecord;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UI_User_Fwpj extends Activity {
	private Button rightButton;
	private Button lcbjNoButton;
	private Button lcbjYesButton;
	private Button khtyYesButton;
	private Button khtyNoButton;
	private Button czfbYesButton;
	private Button czfbNoButton;
	private String endorseNo;
	private EditText infoEditText;
	/**
	 * All three answers start at "01", so a question the user never touches is submitted as "01".
	 */
	private String question1Answer = "01";
	private String question2Answer = "01";
	private String question3Answer = "01";
	private ProgressDialog progressDialog = null;
	
	private void initTitleBar() {
      	TextView textView = (TextView) findViewById(R.id.txt);
      	textView.setText("服务评价");
      	Button leftButton = (Button) findViewById(R.id.leftBtn);
      	leftButton.setVisibility(View.VISIBLE);
      	// Back explicitly opens UI_BillService before finishing, rather than only closing this
      	// screen.
      	leftButton.setOnClickListener(new View.OnClickListener(){
      		@Override
				public void onClick(View view) {
      			//结束当前activity
				Intent intent = new Intent();
				intent.setClass(UI_User_Fwpj.this,UI_BillService.class);		
				startActivity(intent);
      			finish();	
			}});
	}
	
	public void initViews() {
		rightButton = (Button) findViewById(R.id.rightBtn);
		lcbjNoButton = (Button) findViewById(R.id.button_lcbj_bmy);
		lcbjYesButton = (Button)findViewById(R.id.button_lcbj_my);
		khtyYesButton = (Button)findViewById(R.id.button_khty_my);
		khtyNoButton = (Button)findViewById(R.id.button_khty_bmy);
		czfbYesButton = (Button)findViewById(R.id.button_czfb_my);
		czfbNoButton = (Button)findViewById(R.id.button_czfb_bmy);
		infoEditText = (EditText)findViewById(R.id.et_info);
		// The button pairs map to answers as follows: lcbj to question1, czfb to question2 and
		// khty to question3. The listener class decides which field changes, not the order in
		// which the listeners are registered.
		rightButton.setOnClickListener(new SubmitClickListener());
		lcbjYesButton.setOnClickListener(new Question1YesClickListener());
		lcbjNoButton.setOnClickListener(new Question1NoClickListener());
		khtyYesButton.setOnClickListener(new Question3YesClickListener());
		khtyNoButton.setOnClickListener(new Question3NoClickListener());
		czfbYesButton.setOnClickListener(new Question2YesClickListener());
		czfbNoButton.setOnClickListener(new Question2NoClickListener());
	}
	
	/**
	 * Created inside the submit click on the UI thread, so replies are handled there; arg1 is the
	 * request code and arg2 the state, and only code 102 is acted on.
	 */
	class ResponseHandler extends Handler
    {
    	@Override  
        public void handleMessage(Message msg)  
        {  
    		int type = msg.arg1;
    		int arg1 = msg.arg2;
    		switch (type)
    		{
    		//服务评价提交请求
    		case 102:
    			handleResponse(arg1,(String)msg.obj);
    			break;
    		default:
    			break;
    		}
        }  
    }
	
	
	/**
	 * Uses the same states as the policy list screen: 1 shows a loading dialog, 2 closes it and 3
	 * delivers the response body.
	 */
	public void handleResponse(int state,String info)
    {
    	switch(state)
    	{
    	//开始加载，显示加载窗口
    	case 1:
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(UI_User_Fwpj.this,
					"加载", "正在加载数据……");
    		break;
    	case 2:
			//关闭动画窗口
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
    		break;
    	//返回结果
    	case 3:
    	{
    		if(!TextUtils.isEmpty(info))
    		{
    			LargeRecord large_rec = parseResult(info);
    			// Success requires issuccess to be exactly "1"; the user is then sent back to
    			// UI_BillService and this screen closes.
    			if("1".equals(large_rec.getValue22()))
    			{
    				showToast("评价成功");
    				Intent intent = new Intent();
    				intent.setClass(UI_User_Fwpj.this,UI_BillService.class);
    				startActivity(intent);
    				finish();
    			}
    			else
    			{
    				// On failure the server's errorMessage is shown if it is non-empty, otherwise
    				// a generic message, and the screen stays open so the rating can be submitted
    				// again.
    				if(TextUtils.isEmpty(large_rec.getValue23()))
    				{
    					showToast("评价失败");
    				}
    				else
    				{
    					showToast(large_rec.getValue23());
    				}
    			}
    		}
    		else
    		{
    			showToast("评价失败");
    		}
    		
    	}
    		break;
    	default:
    		break;
    	}
    }
	
	public void showToast(String str)
    {
		Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
		toast.show();
    }
	
	/**
	 * Reads only issuccess into value22 and errorMessage into value23. A parse error or a missing
	 * key is logged, and the record is returned with whatever was set before the failure. If
	 * issuccess was already read as "1" before errorMessage failed, handleResponse still treats
	 * the reply as a success.
	 */
	public LargeRecord parseResult(String policyInfo)
    {
    	LargeRecord general_ret = new LargeRecord();
    	try{
                
    			JSONObject js_result_obj = new JSONObject(policyInfo);
    			general_ret.setValue22(js_result_obj.getString("issuccess"));
    			general_ret.setValue23(js_result_obj.getString("errorMessage"));
                
    			return general_ret;
    		}
    		catch(JSONException jex)
            {
            	AppLogger.getInstance().log("mGetPlaceJsonInfo",  jex.toString());
            	return general_ret;
			}
    }
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_user_fwpj);
		
		Intent intent = getIntent();
		// Null when the launching intent lacks this extra; the value is later placed in batchNo
		// without encoding.
		endorseNo = intent.getStringExtra("USER_endorseNo");
		
		initViews();
		initTitleBar();
	}
	
	public class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The remarks are read at click time, so edits made right up to submitting are
			// included.
			String infoEditTextStr = infoEditText.getText().toString();
			//向后台传送数据1、先获取服务器URL
			ServerPrefs serverPrefs=PrefsProvider.getServerPrefs(getApplicationContext());
			String urlHead = serverPrefs.getWebIp();
			int port = serverPrefs.getWebPort();
			
			// Each xxx placeholder is replaced as text, so with the default answers the query
			// contains question1=01&question2=01&question3=01. Only remarks is URL-encoded, so
			// spaces or & characters in the user's text cannot split the query.
			String url = "http://IP:PORT/OnLineCorrectionServer/AssessmentAppraise?batchNo=xxx&question1=xxx&question2=xxx&question3=xxx&remarks=xxx".replace("IP:", urlHead+":").replace(":PORT", ":"+port).replace("batchNo=xxx", "batchNo=" +endorseNo ).replace(
					"question1=xxx", "question1=" +question1Answer ).replace(
							"question2=xxx", "question2=" +question2Answer ).replace(
									"question3=xxx", "question3=" +question3Answer ).replace(
											"remarks=xxx", "remarks=" +URLEncoder.encode(infoEditTextStr));
							
	    	// Each tap starts its own request thread with a fresh handler.
	    	Thread workThread = new Thread(new WebGetThread(
	    			url,102, new ResponseHandler()));
	    	workThread.start();    	
		}
	}
       
		public class Question1YesClickListener implements View.OnClickListener
		{
			@Override
			public void onClick(View arg0) {
				// Choosing an answer stores its code and swaps the styles: the chosen button gets
				// the highlight text color and the pressed drawable, its partner the plain color
				// and the normal drawable, so after a click the pair shows a single choice.
				question1Answer = "01";
				lcbjNoButton.setTextColor(Color.parseColor("#545454"));
				lcbjYesButton.setTextColor(Color.parseColor("#3b88ee"));
				lcbjNoButton.setBackgroundResource(R.drawable.user_fwpj_button_normal);
				lcbjYesButton.setBackgroundResource(R.drawable.user_fwpj_button_pressed);
			}
		}
		
		public class Question1NoClickListener implements View.OnClickListener
		{
			@Override
			public void onClick(View arg0) {
				// Stores "02" and mirrors the Yes listener's styling onto the lcbj pair.
				question1Answer = "02";
				lcbjYesButton.setTextColor(Color.parseColor("#545454"));
				lcbjNoButton.setTextColor(Color.parseColor("#3b88ee"));
				lcbjYesButton.setBackgroundResource(R.drawable.user_fwpj_button_normal);
				lcbjNoButton.setBackgroundResource(R.drawable.user_fwpj_button_pressed);
			}
		}
		
		public class Question2YesClickListener implements View.OnClickListener
		{
			@Override
			public void onClick(View arg0) {
				// Question2 is answered by the czfb pair, so this listener restyles those buttons.
				question2Answer = "01";
				czfbNoButton.setTextColor(Color.parseColor("#545454"));
				czfbYesButton.setTextColor(Color.parseColor("#3b88ee"));
				czfbNoButton.setBackgroundResource(R.drawable.user_fwpj_button_normal);
				czfbYesButton.setBackgroundResource(R.drawable.user_fwpj_button_pressed);
			}
		}
		
		public class Question2NoClickListener implements View.OnClickListener
		{
			@Override
			public void onClick(View arg0) {
				// Stores "02" for question2 and highlights the czfb No button.
				question2Answer = "02";
				czfbYesButton.setTextColor(Color.parseColor("#545454"));
				czfbNoButton.setTextColor(Color.parseColor("#3b88ee"));
				czfbYesButton.setBackgroundResource(R.drawable.user_fwpj_button_normal);
				czfbNoButton.setBackgroundResource(R.drawable.user_fwpj_button_pressed);
			}
		}
		
		public class Question3YesClickListener implements View.OnClickListener
		{
			@Override
			public void onClick(View arg0) {
				// Question3 is answered by the khty pair.
				question3Answer = "01";
				khtyNoButton.setTextColor(Color.parseColor("#545454"));
				khtyYesButton.setTextColor(Color.parseColor("#3b88ee"));
				khtyNoButton.setBackgroundResource(R.drawable.user_fwpj_button_normal);
				khtyYesButton.setBackgroundResource(R.drawable.user_fwpj_button_pressed);
			}
		}
		
		public class Question3NoClickListener implements View.OnClickListener
		{
			@Override
			public void onClick(View arg0) {
				// Stores "02" for question3 and highlights the khty No button.
				question3Answer = "02";
				khtyYesButton.setTextColor(Color.parseColor("#545454"));
				khtyNoButton.setTextColor(Color.parseColor("#3b88ee"));
				khtyYesButton.setBackgroundResource(R.drawable.user_fwpj_button_normal);
				khtyNoButton.setBackgroundResource(R.drawable.user_fwpj_button_pressed);
			}
		}
}
