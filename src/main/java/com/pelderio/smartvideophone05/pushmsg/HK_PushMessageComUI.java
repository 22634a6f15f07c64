/*
 * Shows each distinct company value found among the stored push messages as a list, and opens the
 * message list for the one tapped. loadComs reads every message from PushMessageDao and keeps each
 * com value once, in order of first appearance. It binds that list to the ListView, and a tap
 * passes the chosen value to HK_PushMessageListUI under the extra "MSG_COM_NAME". Both onCreate
 * and onResume rebuild the layout, the list and the title bar, so messages stored while another
 * screen was on top show on return.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class HK_PushMessageComUI extends Activity {
	private List<String> comNames = new ArrayList<String>();
	private ListView comListView;
	private PushMessageDao store;

	private void setupTitleBar() {		  
		  TextView topTV = (TextView)findViewById(R.id.txt); 
		  topTV.setText("信息发布"); 
		  
		  Button leftBtn = (Button)findViewById(R.id.leftBtn); 
		  leftBtn.setVisibility(View.VISIBLE);
		  leftBtn.setOnClickListener(new Button.OnClickListener(){  
		     public void onClick(View v) {   
				HK_PushMessageComUI.this.finish();
		     }
		  });
	}
  
	/**
	 * Removes only the notification that was posted under the id R.string.app_name.
	 */
	void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(R.string.app_name);
    }
	
	public void loadComs(){
        // Inflating the layout again replaces the title bar views too, which is why every caller
        // runs setupTitleBar after loadComs.
        setContentView(R.layout.hk_pushmessage_comui);
        store = new PushMessageDao(getApplicationContext());		
   		List<PushMessage> msgs = store.getAll();
   		comNames.clear();
   		for (int i=0;i<msgs.size();i++){
   			String comN = msgs.get(i).getCom();
   			AppLogger.getInstance().log("com",comN );
   			// Repeats are skipped with a linear search, so com values A, B, A give the list A, B.
   			if (!comNames.contains(comN)){
   				comNames.add(comN);
   				AppLogger.getInstance().log("com","add com:"+comN );
   			}
   		}
		comListView = (ListView) findViewById(R.id.comListView);
	
		PushMessageAdapter adapter=new PushMessageAdapter(comNames,HK_PushMessageComUI.this);
		        
		comListView.setAdapter(adapter);
	
		comListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

				// position indexes comNames directly because the adapter was built from that same
				// list.
				String comN = comNames.get(position);
				Intent intent = new Intent();
				intent.setClass(HK_PushMessageComUI.this,HK_PushMessageListUI.class);
				intent.putExtra("MSG_COM_NAME", comN);
				startActivity(intent);
		    }
		});
	}
	
	  @Override
	public void onBackPressed() {
		finish();
	}
	/** 初始化布局 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  // requestWindowFeature has to run before any setContentView, so it comes before
		  // loadComs.
		  this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		  
          cancelNotification();
          
		loadComs();
		setupTitleBar();	
	}
	@Override
	protected void onDestroy() {
	  super.onDestroy();
	}

    @Override
    protected void onResume() {
      loadComs();
      setupTitleBar();		
      super.onResume();
    }	
	
}
