/*
 * Lists the stored push messages for one company value and marks them read. setupMessages takes
 * the value from the "MSG_COM_NAME" extra and loads its messages from PushMessageDao. It sets each
 * message's read state to "1", saves it, and binds the list to a MessageAdapter in an
 * HK_PushMessageView. A pull-down calls onRefresh, which reloads and marks the messages the same
 * way and then ends the refresh.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.image.CrashHandler;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class HK_PushMessageListUI  extends Activity  implements View.OnClickListener , View.OnTouchListener,HK_PushMessageView.PushMessageListListener {  
	private List<PushMessage> messages = new ArrayList<PushMessage>();
	private HK_PushMessageView messageView;
	private MessageAdapter adapter;
	private String comName;
	private PushMessageDao store;
	
	private void setupTitleBar() {		  
		  TextView topTV = (TextView)findViewById(R.id.txt); 
		  topTV.setText("信息发布"); 
		  
		  Button leftBtn = (Button)findViewById(R.id.leftBtn); 
		  leftBtn.setVisibility(View.VISIBLE);
		  leftBtn.setOnClickListener(new Button.OnClickListener(){  
		     public void onClick(View v) {   
		    	HK_PushMessageListUI.this.finish();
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
	
    @Override
    public void onRefresh() {
    	// The list is reloaded rather than patched, so messages stored since setup also appear and
    	// are marked read.
    	messages = store.getByCom(comName);
  		for (int i=0;i<messages.size();i++){
			messages.get(i).setReadState("1");
			store.update(messages.get(i));
		}
    	adapter.setItems(messages);
    	messageView.setSelection(0);
    	// Ends the pull-down state so the header closes.
    	messageView.stopRefresh();		
		AppLogger.getInstance().log("HK_PushMessageListUI", "onRefresh");		
    }
    
    @Override
    public void onLoadMore() {
		// Only logs; no further messages are loaded.
		AppLogger.getInstance().log("HK_PushMessageListUI", "onLoadMore");		
    }
    
    public void setupMessages(){
	      /* Initialize instances */
      CrashHandler.getInstance().init(getApplicationContext());
      /* Create the interface from XML */
      setContentView(R.layout.hk_pushmessage_listui);
      Intent i = getIntent();
      comName = i.getStringExtra("MSG_COM_NAME");
	  AppLogger.getInstance().log("HK_PushMessageListUI", "ComName:" + comName);
      messageView = (HK_PushMessageView) findViewById(R.id.msg_listView);
      messageView.setPushMessageListViewListener(this);
  		store = new PushMessageDao(getApplicationContext());
		messages = store.getByCom(comName);
  		for (int i1=0;i1<messages.size();i1++){
			messages.get(i1).setReadState("1");
			store.update(messages.get(i1));
		}
      // Clears any refresh or load state before the adapter is attached.
      messageView.stopRefresh();
      messageView.stopLoadMore();
      adapter = new MessageAdapter(this, messages);
      messageView.setAdapter(adapter);
      messageView.setPullLoadEnable(false);
      messageView.setSelection(0);
    }

	@Override
	public void onBackPressed() {
		finish();
	}
	
    @Override
    public void onClick(View v) {
		AppLogger.getInstance().log("HK_PushMessageListUI", "onClick");		
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which runs inside setupMessages.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupMessages();
		// setupTitleBar looks up views in the layout that setupMessages sets, so it has to follow
		// it.
		setupTitleBar();
        cancelNotification();
    }
    @Override
    protected void onDestroy() {
      super.onDestroy();
    }

    @Override
    protected void onResume() {
      super.onResume();
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
		AppLogger.getInstance().log("HK_PushMessageListUI", "onTouch");		
		// Returning false leaves the touch unconsumed, so the view still handles it.
		return false;
    }  
}
