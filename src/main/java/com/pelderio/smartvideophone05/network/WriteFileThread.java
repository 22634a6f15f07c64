/*
 * Writes one byte array to a path, replacing any earlier content, and reports through state code
 * 10: 1 at start, 2 on success, 3 if writing fails, 4 if the file can't be created or opened, and
 * 5 last.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 写文件线程
 * 
 */
public class WriteFileThread extends Thread {

	private String path;
	private byte[] data;
	private byte stateCode = 10;
	private MessageSender notifier;
	private String tag = this.getClass().getSimpleName() + this.getId();

	public WriteFileThread(String path, byte[] data, Handler handler) {
		this.path = path;
		this.data = data;
		this.notifier = new MessageSender(handler);
	}

	public void run() {

		try {
			notifier.sendArgs(stateCode, 1);
			String localDir = path;
			AppLogger.getInstance().log(tag, "start store file");
			File file = new File(localDir);
			if (!file.exists()) {
				file.createNewFile();
				AppLogger.getInstance().log(tag, "create new file");
			}
			// Opening without append truncates an existing file, so afterwards the file holds only
			// data.
			FileOutputStream fos = new FileOutputStream(localDir);
			try {
				fos.write(data);
				fos.flush();
				fos.close();
				notifier.sendArgs(stateCode, 2);
				AppLogger.getInstance().log(tag, "write file success");
			} catch (IOException e) {
				e.printStackTrace();
				notifier.sendArgs(stateCode,
						3);
				AppLogger.getInstance().log(tag, "write file failed:" + e.toString());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			notifier.sendArgs(stateCode,
					4);
			AppLogger.getInstance().log(tag, "open file failed:" + e.toString());
		} catch (IOException e1) {
			e1.printStackTrace();
			notifier.sendArgs(stateCode,
					4);
			AppLogger.getInstance().log(tag, "open file failed:" + e1.toString());
		} catch (NullPointerException e) {
			e.printStackTrace();
			notifier.sendArgs(stateCode,
					4);
			AppLogger.getInstance().log(tag, "open file failed:" + e.toString());
		}
		// Sent after every handled outcome, including the failures above.
		notifier.sendArgs(stateCode, 5);

	}
}
