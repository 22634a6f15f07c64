/*
 * Handler that unpacks posted messages and routes them by a numeric code to eleven abstract
 * callbacks. handleMessage acts only when arg1 is 11, and then calls dispatch with arg2 as the
 * code, what as the command and obj as the string. MessageSender puts its cmd into arg2 and its
 * para into what, so those arrive here as dispatch's type and cmd.
 */
package lib.pelderio.smartvideophone.pkg.events;

import android.os.Handler;
import android.os.Message;

import com.pelderio.smartvideophone05.util.AppLogger;

public abstract class MessageHandler extends Handler {
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		int type = msg.arg1;
		Object obj;
		switch(type){
			case 11: 
				obj = msg.obj;
				// obj must be a String or null, otherwise the cast throws ClassCastException.
				dispatch(msg.arg2, msg.what, (String) obj);
			break;
			
			default: 
				// do nothing
				break;
		}
	}
	
	public void dispatch(int type, int cmd, String msg) {
		/* type = handler消息的类型
		   cmd = 用于区分逻辑的命令字
		   msg = 字符串数据  
		 */
		switch(type) {
			// These codes are accepted and dropped without any callback.
			case 1:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 24:
			case 25:
			case 27:
			case 28:
			case 29:
			break;
			case 2: onCodeC(type, cmd, msg);
			break;
			case 5: onCodeF(type, cmd, msg);
			break;
			case 9: onCodeA(type, cmd, msg);
			break;
			case 11: onCodeH(type, cmd, msg);
			break;
			case 13: onCodeG(type, cmd, msg);
			break;
			case 21: onCodeB(type, cmd, msg);
			break;
			case 22: onCodeD(type, cmd, msg);
			break;
			case 23: onCodeE(type, cmd, msg);
			break;
			// Codes 26 and 31 both go to onCodeJ.
			case 26: onCodeJ(type, cmd, msg);
			break;
			case 30: onCodeI(type, cmd, msg);
			break;
			case 31: onCodeJ(type, cmd, msg);
			break;
			default: 
				// Any unlisted code, such as 3 or 12, reaches onCodeK and is also logged.
				onCodeK(type, cmd, msg);
				AppLogger.getInstance().log("mParaMsg","dufalut TYPE:"+type+ "--default---" +msg);
			break;
		}
	}
	
	public abstract void onCodeA(int type, int cmd, String msg);
	public abstract void onCodeB(int type, int cmd, String msg);
	public abstract void onCodeC(int type, int cmd, String msg);
	public abstract void onCodeD(int type, int cmd, String msg);
	public abstract void onCodeE(int type, int cmd, String msg);
	public abstract void onCodeF(int type, int cmd, String msg);
	public abstract void onCodeG(int type, int cmd, String msg);
	public abstract void onCodeH(int type, int cmd, String msg);
	public abstract void onCodeI(int type, int cmd, String msg);
	public abstract void onCodeJ(int type, int cmd, String msg);
	public abstract void onCodeK(int type, int cmd, String msg);

}
