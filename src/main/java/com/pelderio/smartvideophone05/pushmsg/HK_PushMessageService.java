/*
 * Keeps a PushClient connected to the push server named in the server preferences. onCreate loads
 * the preferences and calls startPush, which resumes from the sequence number of the last stored
 * message. onDestroy stops the client, and each start command resends the current client id to a
 * running client.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

public class HK_PushMessageService  extends Service{
	private String className = this.getClass().getSimpleName();
	/**
	 * Static, so one running client is shared by every instance of this service in the process.
	 */
	private static PushClient pushClient = null;
	private ServerPrefs serverPrefs = null;
	private AppPrefs appPrefs = null;
	
	public void startPush(){
		PushMessage msg = new PushMessageDao(getApplicationContext()).getLast();
		int lastId = 0;
		// An id of -1 means no message is stored, and the client then starts from 0.
		if (msg.getId() != -1){
			lastId = msg.getSeque();
		}
		
		String pushIp = serverPrefs.getPushIp();
		int pushPort = serverPrefs.getPushPort();
		String clientId = appPrefs.getClientId();
		
		pushClient = new PushClient(pushIp, pushPort, clientId, new PushMessageHandler(getApplicationContext()), lastId);
		
		// The client runs on its own thread because it blocks on the network; stopPush ends it
		// through shutdown().
		new Thread(pushClient).start();
	}

	public void stopPush(){
		if (pushClient != null){
			pushClient.shutdown();
			pushClient = null;
		}		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}

	@Override
	public void onCreate() {
		serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		// Both preference objects have to be set before startPush, which reads them.
		appPrefs = PrefsProvider.getAppPrefs(getApplicationContext());
		startPush();
	}

	@Override
	public void onDestroy() {
		stopPush();

	}

	@Override
	public int onStartCommand(Intent i, int f, int s) {
		String clientId = appPrefs.getClientId();
		if (pushClient != null){
			try{
			// A NullPointerException from setMessage is dropped, so the start command still
			// completes.
			pushClient.setMessage(clientId);
			}catch(java.lang.NullPointerException e){
				
			}
		}

		return super.onStartCommand(i, f, s);
	}
}
