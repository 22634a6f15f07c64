/*
 * Maps the final onCodeA through onCodeK entry points one to one onto eleven named abstract
 * callbacks. type, cmd and msg pass through unchanged. Subclasses implement only the named
 * methods. Because the letter methods are final, the mapping cannot be changed below this class.
 */
package lib.pelderio.smartvideophone.pkg.events;

/**
 * 视频查勘界面的消息服务器事件，按消息类型分发到具名回调
 */
public abstract class VideoEventListener extends MessageHandler {
	public abstract void onReady(int type, int cmd, String msg);
	public abstract void onStartVideo(int type, int cmd, String msg);
	public abstract void onStartVoice(int type, int cmd, String msg);
	public abstract void onStopVideo(int type, int cmd, String msg);
	public abstract void onStopAudio(int type, int cmd, String msg);
	public abstract void onAudioReady(int type, int cmd, String msg);
	public abstract void onCommand(int type, int cmd, String msg);
	public abstract void onOnline(int type, int cmd, String msg);
	public abstract void onCaseFinished(int type, int cmd, String msg);
	/**
	 * Reached for two message types, so an implementation tells them apart by the type argument.
	 */
	public abstract void onDeviceCommand(int type, int cmd, String msg);
	/**
	 * Receives every type without its own callback, not only failures, so type shows which message
	 * arrived.
	 */
	public abstract void onError(int type, int cmd, String msg);

	// 9
	public final void onCodeA(int type, int cmd, String msg) { onReady(type, cmd, msg); }
	// 21
	public final void onCodeB(int type, int cmd, String msg) { onStartVideo(type, cmd, msg); }
	// 2
	public final void onCodeC(int type, int cmd, String msg) { onStartVoice(type, cmd, msg); }
	// 22
	public final void onCodeD(int type, int cmd, String msg) { onStopVideo(type, cmd, msg); }
	// 23
	public final void onCodeE(int type, int cmd, String msg) { onStopAudio(type, cmd, msg); }
	// 5
	public final void onCodeF(int type, int cmd, String msg) { onAudioReady(type, cmd, msg); }
	// 13
	public final void onCodeG(int type, int cmd, String msg) { onCommand(type, cmd, msg); }
	// 11
	public final void onCodeH(int type, int cmd, String msg) { onOnline(type, cmd, msg); }
	// 30
	public final void onCodeI(int type, int cmd, String msg) { onCaseFinished(type, cmd, msg); }
	// 26, 31
	public final void onCodeJ(int type, int cmd, String msg) { onDeviceCommand(type, cmd, msg); }
	// 其他类型
	public final void onCodeK(int type, int cmd, String msg) { onError(type, cmd, msg); }
}
