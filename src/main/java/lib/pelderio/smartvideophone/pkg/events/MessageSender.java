/*
 * Packs type, cmd, para and paraMsg into arg1, arg2, what and obj of a new Message and posts it.
 * With the no-arg constructor the handler is null and sends are dropped.
 */
package lib.pelderio.smartvideophone.pkg.events;

import android.os.Handler;
import android.os.Message;

public class MessageSender {

	private Handler handler = null;
	
	public MessageSender(){}
	
	public MessageSender(Handler handler) {
		this.handler = handler;
	}
	
	public void send(int type, int cmd, int para, Object paraMsg){	
		if(handler != null) {
			Message message = new Message();
			message.arg1 = type;
			message.arg2 = cmd;
			message.what = para;
			message.obj = paraMsg;
			handler.sendMessage(message);
		}
	}

	public void sendMessage(int type, int cmd, int para, Object paraMsg) { send(type, cmd, para, paraMsg); }
}
