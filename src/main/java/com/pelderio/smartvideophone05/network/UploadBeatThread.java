/*
 * Runs beside a VideoUploadThread and reads headers from that uploader's current socket. Each pass
 * waits, reads up to 8 bytes, and on any bytes resets the uploader's sent-byte counter. A header
 * whose eighth byte is 0x06 carries a decimal length in bytes 1 to 4, followed by a decimal
 * timestamp. The gap between timestamps yields a speed, sent as 317/103. Clearing running through
 * setRunning(false) ends both loops.
 */
package com.pelderio.smartvideophone05.network;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class UploadBeatThread extends Thread{
	/**
	 * Set true by the starter before start() and cleared to stop; run() also clears it on exit.
	 */
	public boolean running = false;
	public VideoUploadThread uploader = null;
	public byte head[] = new byte[8];
	/**
	 * 0 means no beat seen yet, so the first beat yields no speed.
	 */
	private long lastBeatTime = 0;
	private float speed = 0.0f;
	private MessageSender messenger = null;
	
	public UploadBeatThread(VideoUploadThread upd, MessageSender m)
	{
		super();
		uploader = upd;
		messenger = m;
	}
	
	public void setRunning(boolean b)
	{
		running = b;
	}
	
	public boolean isRunning()
	{
		return running;
	}

	
	public void run()
	{
		DataInputStream in = null;
		int ret = 0;
		int Len = 0;
		long time = 0;
		int count = 0;
		AppLogger.getInstance().log("HK_UploadVideoBeatThread", "start");
		
		// Without an uploader there is no socket to read, so the thread stops at once.
		if( uploader == null )
		{
			AppLogger.getInstance().log("HK_UploadVideoBeatThread", "finish return");
			running = false;
			return;
		}
		
		while(running)
		{
			// Five 100 ms sleeps between reads; checking running each step lets a stop end the
			// wait early.
			while(running)
			{
				count++;
				if( count > 5 )
				{
					count = 0;
					break;
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
			try {
				// Fetched each pass because the uploader replaces its socket on reconnect; with
				// none open, the NullPointerException is caught below and the next pass retries.
				Socket s = uploader.getSocket();
				in =  new DataInputStream(s.getInputStream());
				
				ret = in.read( head );
				if( ret > 0 )
				{

					// Any bytes from the server clear bufferedSize, reopening appendVideoData
					// after it hit maxSize.
					uploader.resetSize();
					if( head[7] == 0x06 )
					{
						String sLen = new String(head,1,4);
						AppLogger.getInstance().log("HK_UploadVideoBeatThread", "data len : "+sLen);
						// Example: bytes 1 to 4 reading "0016" give Len 16, minus 3, so 13 bytes
						// are read as the timestamp.
						Len = Integer.valueOf(sLen);
						Len -= 3;
						byte data[] = new byte[Len];
						int n = 0;
						// One read may return fewer bytes than asked, so reading repeats until Len
						// bytes are in, the stream ends or running is cleared.
						while( n < Len )
						{
							if( !running )
							{
								break;
							}
							ret = in.read( data, n, Len - n);
							if( ret == -1 )
							{
								break;
							}
							n += ret;
						}
						// At end of stream the partial timestamp is dropped and the outer loop
						// resumes.
						if( ret == -1 )
						{
							continue;
						}
						
						String sTime = new String(data,0,Len);
						AppLogger.getInstance().log("HK_UploadVideoBeatThread", "beat time : "+sTime);
						// Non-numeric text throws NumberFormatException, caught below, leaving
						// lastBeatTime unchanged.
						time = Long.valueOf(sTime).longValue();
						if( lastBeatTime != 0 )
						{
							// Example: beats at 10000 then 14000 give 20000 / 4000 = 5.0.
							speed = 20000.0f/(time - lastBeatTime);
						}
						lastBeatTime = time;
						AppLogger.getInstance().log("HK_UploadVideoBeatThread", "speed : "+speed);
						messenger.sendArgsObject(317, 103, speed);
					}
				}
				
			} catch (IOException e) {
				// Every error is only logged; the loop goes on until running is cleared.
				AppLogger.getInstance().log("HK_UploadVideoBeatThread", "error:"+e.toString());
			}catch (NullPointerException e) {
				AppLogger.getInstance().log("HK_UploadVideoBeatThread", "error:"+e.toString());
			}catch (Exception e) {
				AppLogger.getInstance().log("HK_UploadVideoBeatThread", "error:"+e.toString());
			}
		}
		
		AppLogger.getInstance().log("HK_UploadVideoBeatThread", "finish");
		running = false;
	}
}
