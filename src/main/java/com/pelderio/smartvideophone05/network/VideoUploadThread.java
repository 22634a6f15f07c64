/*
 * Streams video bytes to a server over a socket that run() reopens until stopped. Producers call
 * appendVideoData, which adds bytes to a shared buffer under lock. run() connects to the host,
 * port and request set by configure(), then waits for an 8-byte header starting with 0x40 whose
 * PacketCodec checksum is 2. After that it drains the buffer to the socket every 80 ms. An
 * UploadBeatThread started from run() reads the same socket and resets the static bufferedSize,
 * which appendVideoData checks to refuse data.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class VideoUploadThread extends Thread {
	@SuppressWarnings("unused")
	private final int messageType = 317;
	/**
	 * Guarded by lock: producers append, run() copies and resets.
	 */
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public Object lock = new Object();
	/**
	 * Limit in bytes on bufferedSize; above it appendVideoData refuses data.
	 */
	public int maxSize = 200*1024;
	/**
	 * Static, so every instance shares one counter.
	 */
	public static  int bufferedSize = 0;
    protected DataInputStream input = null;
	private boolean running;
	private boolean finished;
	private String tag;
	private String host;
	private int port;
	private byte[] request;
	private Socket socket = null;
	private DataOutputStream output = null;
	private byte[] chunk = null;

	private byte head[] = new byte[8];
	private MessageSender messenger = null;
	private UploadBeatThread beatThread = null;
	
	/**
	 * Records that 226/3 was sent, so 226/4 goes out once when data is accepted again.
	 */
	public static boolean overflowing = false;
	/**
	 * Counts refused appends and wraps to 0 at 3.
	 */
	public static int dropCount = 0;
	
	
	/**
	 * Called by the beat thread whenever the server sends bytes.
	 */
	public void resetSize()
	{
		AppLogger.getInstance().log("mDeleteCount" , "Delete size:"+ bufferedSize);
		bufferedSize=0;
	}
	
	public VideoUploadThread()
	{
		super();
		running = false;
		finished = true;
		tag = getClass().getSimpleName() + ":" + getId();
		// Placeholder messenger until configure() supplies the real handler.
		messenger = new MessageSender(null);
	}
	
	public void configure( String host, int port, byte[] request, Handler handler)
	{
		this.host = host;
		this.port = port;
		this.request = request;
		messenger = new MessageSender(handler);
	}
	
	/**
	 * Returns true only when the bytes were queued. Data is refused while bufferedSize exceeds
	 * maxSize or the pending buffer holds 10000 bytes or more. The size is checked before writing,
	 * so 9999 pending bytes plus a 5000-byte chunk leaves 14999. Null data returns false after the
	 * overflow checks.
	 */
	public boolean appendVideoData( byte[] data )
	{
		boolean ret = false;
		
		if(bufferedSize> maxSize)
		{
			AppLogger.getInstance().log(tag, "VideoSize:"+bufferedSize);
			if( !overflowing )
			{
				messenger.sendArgs(226, 3);
				overflowing = true;
			}
			return ret;
		}else{
			// Leaving the bufferedSize limit sends 226/4 even if the buffer check below then
			// refuses the data.
			if(overflowing){
				messenger.sendArgs(226, 4);
				overflowing = false;
			}
		}
		
		if( data != null )
		{
			synchronized( lock )
			{
				if( buffer.size() < 10000 )
				{
					if(overflowing){
						messenger.sendArgs(226, 4);
						overflowing = false;
					}
					try {
						AppLogger.getInstance().log(tag,  "add video data");
						buffer.write(data);
						ret = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					dropCount++;
					if(dropCount >= 3) dropCount = 0;
					if(!overflowing){
						messenger.sendArgs(226, 3);
						overflowing = true;
					}
				}
			}
		}
		
		return ret;
	}
	
	public Socket getSocket()
	{
		return socket;
	}
	
	/**
	 * The beat object is created once; it is wrapped in a fresh Thread each time because a Thread
	 * can be started only once.
	 */
	public void startBeat()
	{
		if( beatThread == null )
		{
			beatThread = new UploadBeatThread( this, messenger);
		}
	
		if( !beatThread.isRunning() )
		{
			beatThread.setRunning(true);
			new Thread(beatThread).start();
		}
	}
	
	public void stopBeat()
	{
		// Requires startBeat() to have run first, since beatThread is null until then.
		beatThread.setRunning(false);
	}
	
	public void closeSocket()
	{
		// Clearing running makes run() leave its loops after the current step.
		running = false;
		if( socket != null )
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
	
	/**
	 * Shutting down both directions unblocks reads in run() and the beat thread; running stays
	 * true, so run() reconnects.
	 */
	public void forceClose()
	{
		bufferedSize = 0;
		if( socket != null )
		{
			try {
				socket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				socket.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void run()
	{  
		// finished stays false until the final 317/101 below.
		running = true;
		finished = false;
		
		startBeat();
		
		while( running )
		{
			SocketConnector.getInstance().closeSocket(socket);
			AppLogger.getInstance().log(tag, "start Connet ip:"+host+"-"+port);
			// 10000 ms to connect and 30000 ms per read; the read timeout becomes 25000 ms after
			// connecting.
			socket = SocketConnector.getInstance().connect(host, port, 10000, 30000);
			if( socket == null )
			{
				try {
					// 200 ms pause before retrying; failed connects repeat until running is
					// cleared.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AppLogger.getInstance().log(tag, "Connet ip:"+host+"-"+port+" failed");
				continue;
			}
			AppLogger.getInstance().log(tag, "socket info : " + socket.toString());
			
			synchronized (lock){
				// Data queued before this connection is discarded.
				buffer.reset();
			}
			try {
				AppLogger.getInstance().log(tag, "send data : " + SocketConnector.getInstance().formatBytes(request));
				
				socket.setSoTimeout(25*1000);
				output = new DataOutputStream(socket.getOutputStream());
				input = new DataInputStream(socket.getInputStream() );
			
				output.write(request);
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				AppLogger.getInstance().log(tag, "send data failed :"+e.toString());
				continue;
			}
			
			int ret = 0;
			int id = -1;
			// The sent-byte count starts at 0 for each connection.
			bufferedSize = 0;
			int count = 0;
			
			//start receive Head 8byte
			while(running)
			{
				if( count >= 8 )
				{
					break;
				}
				
				try {
					// Reads continue at offset count until all 8 header bytes are in, since one
					// read may return fewer.
					ret = input.read( head, count, 8 - count );
				} catch (IOException e) {
					e.printStackTrace();
					AppLogger.getInstance().log(tag, "Rec Head data error : "+id);
					ret = -1 ;
				}
				
				if( ret == -1 )
				{
					break;
				}
				
				count += ret;
			}
			
			// A short header or a first byte other than 0x40 only logs, and the outer loop
			// reconnects.
			if( count == 8 && head[0] == 0x40)
			{
				// Any checksum but 2 is reported as 317 with that value, and the thread ends
				// instead of reconnecting.
				if( PacketCodec.getInstance().getChecksum( head ) != 0x02 )
				{
					AppLogger.getInstance().log(tag, "Head State :"+head[7]);
					messenger.sendArgs(317, PacketCodec.getInstance().getChecksum( head ));
					running = false;
					break;
				}else{
					AppLogger.getInstance().log(tag, "start send video data");
					
					// 317/100 marks the start of streaming; 317/101 below marks its end.
					messenger.sendArgs(317, 100);
					while( running )
					{
						try {
							Thread.sleep(80);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						synchronized (lock) {
							if( buffer.size() > 0 )
							{
								// Copying under lock and sending outside it keeps producers
								// blocked only for the copy.
								chunk = buffer.toByteArray();
								buffer.reset();
							}else{
								continue;
							}
						}
						
						try {
							AppLogger.getInstance().log(tag, "start send video data");
							TimedFileRecorder.writeRecv(chunk, 0, chunk.length);
							output.write(chunk, 0, chunk.length);
							output.flush();
							// Example: once about 204800 bytes (200*1024) go out with no server
							// header, appendVideoData refuses data until the beat thread resets
							// the count.
							bufferedSize += chunk.length;
							AppLogger.getInstance().log(tag, "send video data Len: "+chunk.length);
							
						} catch (IOException e) {
							e.printStackTrace();
							
							AppLogger.getInstance().log(tag, "Send video data error");
							// A write error ends streaming, and the outer loop reconnects.
							break;
						}
					}
					
					messenger.sendArgs(317, 101);
					synchronized (lock)
					{
						// Leftover data for the dropped connection is discarded before the socket
						// closes.
						buffer.reset();
					}
					SocketConnector.getInstance().closeSocket(socket);
					count = 0;
					// Four 50 ms sleeps, about 200 ms, before reconnecting, cut short if running
					// is cleared.
					while(running)
					{
						count++;
						if( count > 4 )
						{
							count = 0;
							break;
						}
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} 
					}
					continue;
				}
			}else{
				AppLogger.getInstance().log(tag, "Rec Head data Break: error ID "+id+"   Head Type :"+head[0]);
			}
		}
		
		// Runs only once running is false or the server rejected the header; the beat thread is
		// stopped with the socket.
		SocketConnector.getInstance().closeSocket(socket);
		stopBeat();
		
		messenger.sendArgs(317, 101);
		finished = true;
		AppLogger.getInstance().log(tag, "finish");
	}
	
}
