/*
 * Receives Android Handler messages and, for command 200 with protocol 1, turns a '#'-separated
 * string into a stored unread PushMessage. After saving, it reopens the message list screen if
 * that screen is on top, or posts a notification otherwise. In both cases it then broadcasts a tip
 * intent.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.pelderio.smartvideophone05.util.AppLogger;

public class PushMessageHandler extends Handler {

	private Context context = null;
	private String tag = this.getClass().getSimpleName();
	
	public PushMessageHandler(Context context) {

		this.context = context;
	}

	/**
	 * 发送Tip广播
	 */
	public void sendTipBroadcast() {
		try {
			// A null context throws NullPointerException here, and the catch discards it.
			Intent tipIntent = new Intent("COM_PELDERIO_PUSH_MESSAGE_TIP");
			context.sendBroadcast(tipIntent, null);
		} catch (NullPointerException e) {
		}
	}
	
	public void handlePushMessage(int protocol, Object data) {
		
		switch (protocol) {
			case 1: {
				
				
				if(data != null) {
					
					String msg = (String)data;
					// 格式: seque#com#msgtype#msgtag
					String[] msgs = msg.split("#");
										
					// Exactly four fields are needed, and split drops trailing empty strings, so
					// "7#A#t#" yields three parts and is ignored. A non-numeric first field makes
					// Integer.valueOf throw NumberFormatException.
					if(msgs.length==4){
						
						PushMessage pushMessage = new PushMessage();
						pushMessage.setSeque(Integer.valueOf(msgs[0]));
						pushMessage.setCom(msgs[1]);
						pushMessage.setMsgType(msgs[2]);
						pushMessage.setMsgTag(msgs[3]);
						pushMessage.setStatus("0");
						pushMessage.setDate(PushHelper.getInstance().currentTime());
						
						PushMessageDao dao = new PushMessageDao(context);
						dao.save(pushMessage);
						
						// The sender name goes in MSG_COM_NAME, and FLAG_ACTIVITY_NEW_TASK is
						// required to start an activity from a non-activity context.
						if(PushHelper.getInstance().isTopActivity(context, HK_PushMessageListUI.class.getName())){
							Intent intent = new Intent();
							intent.setClass(context, HK_PushMessageListUI.class);
							intent.putExtra("MSG_COM_NAME", pushMessage.getCom());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
							context.startActivity(intent);
						}else{
							//弹出消息提示
							PushHelper.getInstance().showNotification(context, pushMessage.getCom(),pushMessage.getMsgTag());
							AppLogger.getInstance().log(tag, "add msg");
						}
						
						//发送tip广播
						sendTipBroadcast();
					}	
				}
				
			} 
			break;
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		// arg1 carries the command code, arg2 the protocol and obj the payload; only command 200
		// is dispatched.
		int c = msg.arg1;
		int p = msg.arg2;
		Object d = msg.obj;
		
		AppLogger.getInstance().log(tag, c+"-"+p+" - "+d);
		
		switch (c) {
			
			//服务器数据
			case 200: {
				handlePushMessage(p, d);
			} 
			break;

		}
		super.handleMessage(msg);
	}
}
