/*
 * Shows the user's policies grouped under state headings and lets them pick one to open in
 * UI_User_Clxx_bd. onCreate binds the views and an empty adapter, then queryPolicyList builds a
 * GET URL from stored identifiers and the server prefs and runs it on a WebGetThread with request
 * code 102. Replies come back through ResponseHandler to handleResponse, where state 3 parses the
 * JSON with parsePolicyList into the flat policyItems list of header and record rows. The submit
 * listener reads the adapter's selected index back into that same list, so the list and the
 * adapter must stay in step.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.adapter.PolicyAdapter;
import com.pelderio.smartvideophone.ansheng.model.NestedGroup;
import com.pelderio.smartvideophone.ansheng.model.OptionListHolder;
import com.pelderio.smartvideophone.ansheng.model.PolicyItem;
import com.pelderio.smartvideophone.ansheng.model.TripleRecord;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UI_User_Clxx_Bdlb extends Activity {
	private ProgressDialog progressDialog = null;
	
    private ListView listView;
    private PolicyAdapter adapter;
    /**
     * Flat row list shared with the adapter: each group adds one header row followed by its
     * records, and these positions are what the adapter's selected index refers to.
     */
    private List<PolicyItem> policyItems = new ArrayList<PolicyItem>();
    private Button submitButton ; 
    private void initTitleBar() {
      	TextView textView = (TextView) findViewById(R.id.txt);
      	textView.setText("选择保单");
      	Button leftButton = (Button) findViewById(R.id.leftBtn);
      	leftButton.setVisibility(View.VISIBLE);
      	leftButton.setOnClickListener(new View.OnClickListener(){
      		@Override
				public void onClick(View view) {
					finish();
			}});
	}
    private void initViews() {
        listView = (ListView) findViewById(R.id.sortlist);
        submitButton = (Button) findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new SubmitClickListener());
    }
    private void initAdapter() {
        adapter = new PolicyAdapter(this,policyItems);
        listView.setAdapter(adapter);
    }
    
    /**
     * Created on the UI thread in queryPolicyList, so handleMessage runs there and may touch
     * views; arg1 carries the request code and arg2 the state, and only code 102 is acted on.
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
    		//保单列表查询请求
    		case 102:
    			handleResponse(arg1,(String)msg.obj);
    			break;
    		default:
    			break;
    		}
        }  
    }
    
    public void queryPolicyList()
    {
        // Both values default to empty strings when the keys are absent, and the request is still
        // sent with those empty parameters.
        PrefStore store = new PrefStore(getApplicationContext());
        String CertNo = store.getString("USER_BDBD_USERID", "");
        String PolNo= store.getString("USER_BDBD_INSURENO", "");
		//向后台传送数据1、先获取服务器URL
		ServerPrefs serverPrefs=PrefsProvider.getServerPrefs(getApplicationContext());
		String urlHead = serverPrefs.getWebIp();
		int port = serverPrefs.getWebPort();
		
		String url = "http://IP:PORT/OnLineCorrectionServer/PolicyListQuery?policyNumber=xxx&certificateNo=xxx".replace("IP:", urlHead+":").replace(":PORT", ":"+port).replace("policyNumber=xxx", "policyNumber=" +URLEncoder.encode(PolNo) ).replace(
				"certificateNo=xxx", "certificateNo=" +URLEncoder.encode( CertNo));
		
    	// The request runs off the UI thread and its results arrive later through ResponseHandler,
    	// so nothing after start() can assume the list is loaded.
    	Thread workThread = new Thread(new WebGetThread(url,102, new ResponseHandler()));
    	workThread.start();
    }
    /**
     * State 1 opens a loading dialog, state 2 closes it and state 3 carries the response body; any
     * other state is ignored.
     */
    public void handleResponse(int state,String info)
    {
    	switch(state)
    	{
    	//开始加载，显示加载窗口
    	case 1:
			// An earlier dialog is closed first, so repeated state 1 messages do not stack
			// dialogs.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			// show is a static method, so calling it through the field works even though the field
			// was just set to null.
			progressDialog = progressDialog.show(UI_User_Clxx_Bdlb.this,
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
    	    	// Old rows are dropped before parsing, so a failed reply also leaves the list
    	    	// empty before the activity closes.
    	    	policyItems.clear();
    	    	NestedGroup general_ret = parsePolicyList(info);
    			// Only an issuccess value of exactly "1" counts as success; any other value goes
    			// to the error branch.
    			if("1".equals(general_ret.getValue2()))
    			{
    				List<OptionListHolder> option_holders = general_ret.getValue3();
    				// Flattens the groups into rows: groups A with two records and B with one give
    				// five rows, namely A header, A r1, A r2, B header and B r1.
    				for(int i = 0 ; i<option_holders.size() ; i++ )
    				{
    		            PolicyItem item = new PolicyItem(option_holders.get(i).getValue1(), "", "","", true);
    		            policyItems.add(item);
    		            List<TripleRecord> option_recs = option_holders.get(i).getValue2();
    		            for(int j=0 ; j<option_recs.size() ; j++)
    		            {
    		                 PolicyItem sub_item = new PolicyItem(option_holders.get(i).getValue1(), option_recs.get(j).getValue1(), option_recs.get(j).getValue2(), option_recs.get(j).getValue3(),false);
    		                 policyItems.add(sub_item);
    		            }            
    				}
    	            //重新加载Adapter内容
    	            adapter = new PolicyAdapter(UI_User_Clxx_Bdlb.this,policyItems);
    	            // A new adapter is built on the rebuilt rows so that both the list view and
    	            // the submit listener use the refreshed data.
    	            listView.setAdapter(adapter);		
    			}
    			else
    			{
    				// The server's errorMessage is shown when present, otherwise a generic
    				// load-failure toast; either way the screen closes because there is nothing to
    				// pick.
    				if(TextUtils.isEmpty(general_ret.getValue1()))
    				{
    					showToast("加载失败");
    				}
    				else
    				{
    					showToast(general_ret.getValue1());
    				}
    				finish();
    			}
    		}
    		else
    		{
    			// An empty or null body counts as a load failure and also closes the screen.
    			showToast("加载失败");
    			finish();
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
    public class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // -1 is treated as no selection: the user is prompted to choose a policy and nothing
            // is launched.
            if (adapter.getSelectedIndex()==-1)
            {
                showToast("请选择需要修改的保单");
                return;
            }
            else
            {
            	Intent intent = new Intent();
    			intent.setClass(UI_User_Clxx_Bdlb.this,
    					UI_User_Clxx_bd.class);
    			// The selected index is looked up in policyItems, which matches because the
    			// adapter was built on this same list; only the policy number goes to the next
    			// screen.
    			intent.putExtra("USER_INSURE_NO", policyItems.get(adapter.getSelectedIndex()).getPolicyNo() );
    			startActivity(intent);               
            }
                        
        }
    }
    
    /**
     * Maps the reply into NestedGroup: value2 from issuccess, value1 from errorMessage and value3
     * the group list. getString throws when a key is missing, and the three nested try blocks
     * limit the loss: a bad record drops only that record, a bad group drops only that group, and
     * a top-level failure returns whatever fields were set before it.
     */
    public NestedGroup parsePolicyList(String policyInfo)
    {
    	NestedGroup general_ret = new NestedGroup();
    	try{
                
    			JSONObject js_result_obj = new JSONObject(policyInfo);
    			general_ret.setValue2(js_result_obj.getString("issuccess"));
    			general_ret.setValue1(js_result_obj.getString("errorMessage"));
                
    			// Read as a string and parsed again, so the value can arrive either as a JSON
    			// array or as text that holds one.
    			String policy_holders =  js_result_obj.getString("policyListAll");
                
    			JSONArray js_holder_Arr = new JSONArray(policy_holders);
    			List<OptionListHolder> option_holders = new ArrayList<OptionListHolder>();
                for(int i=0; i<js_holder_Arr.length();i++)
                {
                	try
                	{
                    String policy_rec = js_holder_Arr.getJSONObject(i).getString("policyList");
                 //保存title
                    String option_holder = js_holder_Arr.getJSONObject(i).getString("policyState");
                    // Each group's policyState becomes its heading text in value1, and its records
                    // go into value2.
                    OptionListHolder temp_holder = new OptionListHolder();
                    temp_holder.setValue1(option_holder);
                    JSONArray js_Arr = new JSONArray(policy_rec);
                    List<TripleRecord> option_recs = new ArrayList<TripleRecord>();
                            
                    for(int j=0;j<js_Arr.length();j++)
                    {
                    	try{
                    		//保存value
                            String vol_node = js_Arr.getJSONObject(j).getString("validityPeriod");
                            String pol_node = js_Arr.getJSONObject(j).getString("policyNumber");
                            String typ_node = js_Arr.getJSONObject(j).getString("policyType");
                            
                            TripleRecord temp_rec = new TripleRecord();
                            // TripleRecord keeps validityPeriod in value1, policyNumber in value2
                            // and policyType in value3; handleResponse passes them to PolicyItem
                            // in that order after the group title.
                            temp_rec.setValue2(pol_node);
                            temp_rec.setValue1(vol_node);
                            temp_rec.setValue3(typ_node);
                            option_recs.add(temp_rec);
                    	    }
                    		catch(JSONException jex)
        	                {
                    			AppLogger.getInstance().log("mGetPlaceJsonInfo",  jex.toString());
                    		}
                	}
                    temp_holder.setValue2(option_recs);
                    option_holders.add(temp_holder);
                }
                catch(JSONException jex)
                {
                AppLogger.getInstance().log("mGetPlaceJsonInfo",  jex.toString());
                }
                }    
                    // Only groups that parsed without error reach the result, and a group whose
                    // policyList failed to parse is skipped entirely rather than added empty.
                    general_ret.setValue3(option_holders);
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
		// Views are bound before the adapter attaches to the list view, and the query starts last
		// so that its reply finds the list and the adapter in place.
		setContentView(R.layout.ui_user_clxx_bdlb);
                
        initViews();
        initAdapter();
        initTitleBar();
        queryPolicyList();
	}

}
