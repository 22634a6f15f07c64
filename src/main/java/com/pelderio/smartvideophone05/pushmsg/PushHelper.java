/*
 * Builds and parses the binary packets of the push channel, opens the TCP socket they travel on,
 * and raises the user-facing signals for a new message. A packet is a 9-byte header (head, type,
 * 4-byte msg, encrypt flag, 2-byte content length) followed by the content, with multi-byte fields
 * in big-endian order. buildPacket writes the fields through intToBytes and shortToBytes. The
 * getPacket* readers take fields back out of a header-only packet using bytesToInt and
 * bytesToShort. The message handler uses the shared instance for timestamps, the foreground check
 * and notifications.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelderio.smartvideophone.astp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PushHelper {
	
	private static PushHelper instance = null;
	private String tag = this.getClass().getSimpleName();

	
	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot each
	 * construct their own.
	 */
	public static synchronized PushHelper getInstance() {
		if(instance == null) {
			instance = new PushHelper();
		}
		return instance;
	}
	
	/**
	 * Returns a connected socket with the read timeout applied, or null if connecting or setting
	 * the timeout throws IOException, so callers must check for null. Both timeouts are in
	 * milliseconds, and zero means wait indefinitely.
	 */
	public Socket connect(String address, int port, int connectTimeout, int readTimeout) {
		
		Socket socket = new Socket();
		InetSocketAddress endpoint = new InetSocketAddress(address, port);
		
		try {
			socket.connect(endpoint, connectTimeout);
			socket.setSoTimeout(readTimeout);
		} catch (IOException e) {
			e.printStackTrace();
			socket = null;
		}
		return socket;
	}
	
	/**
	 * byte[] 转 short（2字节）
	 * @param bytes 二位字节数组 最小为2
	 * @return short
	 */
	public short bytesToShort(byte[] bytes) {
		
		int bitCount = 8;

		// Masking turns each signed byte into 0..255 before combining; without it 0x80 would
		// sign-extend. Example: {0x01, 0x02} gives (0x01 << 8) | 0x02 = 258; {0xFF, 0x00} gives
		// 0xFF00, which as a short is -256.
		short s0 = (short) (bytes[0] & 0xff);
		short s1 = (short) (bytes[1] & 0xff);
		
		s0 <<= bitCount;
		
		short s = (short) (s0 | s1);
		return s;
	}
	
	public void showNotification(Context context, String com, String time) {
		
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		 
		
		Intent  notificationIntent = new Intent(context,HK_PushMessageComUI.class);    
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        // 指定触发事件发生时的Intent
        PendingIntent contentItent =  PendingIntent.getActivity(context,R.string.app_name, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);     
        
        // The app_name id serves as both the request code and the notification id, so each call
        // replaces the previous notification rather than adding another. FLAG_UPDATE_CURRENT
        // refreshes the existing PendingIntent. The title is com and the body is the third
        // argument. The vibration array alternates wait and vibrate times in milliseconds.
        manager.notify(R.string.app_name, new NotificationCompat.Builder(context)
	        .setSmallIcon(R.drawable.ic_launcher) 
	        .setTicker("公共信息平台")
	        .setWhen(System.currentTimeMillis())
	        .setContentTitle(com) 
	        .setContentText(time)
	        .setContentIntent(contentItent)  
	        .setAutoCancel(true)
	        .setDefaults(Notification.DEFAULT_SOUND)
			.setVibrate(new long[]{0 , 200 , 300 , 300 , 
					400 , 500 , 500 ,500})
			.build());   
        
	}
	
	/**
	 * Requests only the most recent task and compares its top activity's fully qualified class
	 * name; returns false when no task is reported.
	 */
	protected boolean isTopActivity(Context context,String className) {   
		boolean isTopActivity = false;  
        
		//获取Activity管理器  
		ActivityManager activityManager = (ActivityManager)   
		context.getSystemService(Context.ACTIVITY_SERVICE);  
		  
		//获取Activity栈  
		List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);   
		if (runningTaskInfos.size() > 0) {  
		//获取栈顶元素  
		ComponentName topActivity = runningTaskInfos.get(0).topActivity;  
		        
		System.out.println("---------------包名-----------"+topActivity.getClassName());  
		        
		        
		if (className.equals(topActivity.getClassName()))   
		{  
			isTopActivity = true;  
		}   
		}  
		return isTopActivity;  
	} 
	
	// HEAD+TYPE+MSG+ENCRYPT+DATALENGTH+CONTENT
	// 1 1 4 1 2 n
	/**
	 * 生成数据包
	 * @param head head
	 * @param type type
	 * @param msg msg
	 * @param encrypt encrypt
	 * @param content content
	 * @return byte[]
	 */
	public byte[] buildPacket(byte head, byte type, int msg, byte encrypt, String content) {
		
		// Example: buildMessage(5, null) produces the 9 bytes 02 01 00 00 00 05 00 00 00. The
		// catch covers an unsupported charset from getBytes.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		
		byteArrayOutputStream.write(head); 
		byteArrayOutputStream.write(type); 
		
		try {
			byteArrayOutputStream.write(intToBytes(msg));  
			byteArrayOutputStream.write(encrypt);  
			if(content != null && !"".equals(content)) {
				// The length is the GB2312 byte count, not the character count; null or empty
				// content writes a zero length and no body.
				byteArrayOutputStream.write(shortToBytes((short)content.getBytes("GB2312").length));   
				byteArrayOutputStream.write(content.getBytes("GB2312"));
			}else {
				byteArrayOutputStream.write(shortToBytes((short)0));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return byteArrayOutputStream.toByteArray();
	}
	
	/**
	 * Fills from the last index backwards, taking the low byte each round, so 0x01020304 becomes
	 * {1, 2, 3, 4}.
	 */
	public byte[] intToBytes(int i) {
		
		byte[] bytes = new byte[4]; 
		
		for (int j = 0; j < bytes.length; j++) { 
			bytes[bytes.length - j - 1] = Integer.valueOf(i & 0xFF).byteValue(); 
			i >>= 8; 
		} 
		
		return bytes; 
	}
	/**
	 * 生成数据包 带消息内容
	 * @param msg msg
	 * @param content content
	 * @return byte[]
	 */
	public byte[] buildMessage(int msg, String content) {
		return buildPacket((byte) 2, (byte) 1, msg, (byte) 0x00, content);
	}
	
	/**
	 * short转换成byte[]
	 * @param s s
	 * @return byte[]
	 */
	public byte[] shortToBytes(short s) {
		
		// Widening to int keeps the sign, so -1 yields {0xFF, 0xFF}; 300 gives {0x01, 0x2C}.
		byte[] bytes = new byte[2]; 
		
		int temp = s;
		for (int j = 0; j < bytes.length; j++) { 
			bytes[bytes.length - j - 1] = Integer.valueOf(temp & 0xFF).byteValue(); 
			temp >>= 8; 
		} 
		return bytes; 
	}
	
	/**
	 * byte[] 转 int（4字节）
	 * @param bytes 四位字节数组 最小为4
	 * @return int
	 */
	public int bytesToInt(byte[] bytes) {
		
		int bitCount = 8;

		// First byte is most significant: {0x00, 0x00, 0x01, 0x00} gives 256.
		int i0 = (bytes[0] & 0xff);
		int i1 = (bytes[1] & 0xff);
		int i2 = (bytes[2] & 0xff);
		int i3 = (bytes[3] & 0xff);
		
		i0 <<= bitCount * 3;
		i1 <<= bitCount * 2;
		i2 <<= bitCount;
		
		int i = (i0 | i1 | i2 | i3);
		return i;
	}
	
	public String currentTime(){
		// Building a formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
		// the pattern uses a 24-hour clock.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());  
		return simpleDateFormat.format(date);
	}
	
	/**
	 * 获取数据包的类型
	 * @param packet packet
	 * @return byte
	 */
	public byte getPacketType(byte[] packet) {
		
		// Only an exactly 9-byte, content-free packet is read; otherwise -1, which equals a real
		// type byte of 0xFF.
		byte result = -1;
		
		if(packet != null && packet.length == 9) {
			result = packet[1];
		}
		return result;
	}
	
	public int getPacketInt(byte[] packet) {
		
		int result = -1;
		byte[] buffer = new byte[4];
		
		if(packet != null && packet.length == 9) {
			// Bytes 2..5 hold msg; the -1 fallback cannot be told apart from a real value of -1.
			System.arraycopy(packet, 2, buffer, 0, 4);
			result = bytesToInt(buffer);
		}
		return result;
	}
	
	public short getPacketShort(byte[] packet) {
		
		short result = 0;
		byte[] buffer = new byte[2];
		
		if(packet != null && packet.length == 9) {
			// Bytes 7..8 hold the length field; the fallback here is 0, not -1.
			System.arraycopy(packet, 7, buffer, 0, 2);
			result = bytesToShort(buffer);
		}
		return result;
	}
}
