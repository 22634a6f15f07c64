/*
 * Plays a recorded file as picture frames plus sound, with the file split into parts by four
 * background threads that share the path, the `playing` and `paused` flags and a read limit.
 * ProgressThread reads the header for the timestamps and the length. It then walks the time
 * markers in real time and moves `readLimit` forward. VideoDataThread and VoiceDataThread each
 * open their own handle and read only up to that limit, pulling out image frames and 38-byte voice
 * packets. AudioPlayThread decodes those packets into an AudioTrack. Screen updates reach the main
 * thread through `postMessage`, keyed by `arg1`, and a seek-bar drag sets per-thread seek
 * positions that each thread consumes and resets to -1.
 */
package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone.ansheng.dialog.MessageDialog;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketConnector;
import com.nativetools.apm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Holds the state shared by the UI thread and the four worker loops; the flags and positions are
 * plain fields read and written from several threads without locking, except `voiceBuffer`.
 */
public class UI_VideoPlay extends Activity {
	private ImageButton middlePlayButton; 	// 中间的播放按钮
	private ImageButton playButton; 		// 下方的播放按钮
	private TextView playTimeText; 		// 播放的时间
	private TextView totalTimeText;		// 总播放时间
	private ImageView coverImage;   // 封面
	private SeekBar seekBar;
	
	/**
	 * Replaced in `onCreate` by the intent extra, so the threads and the delete button use that
	 * value.
	 */
	private String videoPath = Environment.getExternalStorageDirectory().getPath()
			+ "/VIDEOPHONE/Bill/test.h264";
	/**
	 * Written by VideoDataThread after each decoded frame and shown by message code 1.
	 */
	private Bitmap currentFrame = null;
	/**
	 * Checked by every worker loop; while true each loop sleeps 10 ms per pass instead of reading.
	 */
	private boolean paused = false;
	/**
	 * Cleared by back, destroy or the end of any worker's loop, which stops all the other loops at
	 * their next check.
	 */
	private boolean playing = false;
	private MessageHandler messageHandler = new MessageHandler();
	
	/**
	 * Filled by VoiceDataThread and drained by AudioPlayThread, always under `bufferLock`;
	 * `videoBuffer` is touched only by VideoDataThread.
	 */
	public ByteArrayOutputStream voiceBuffer = new ByteArrayOutputStream();
	public ByteArrayOutputStream videoBuffer = new ByteArrayOutputStream();
	
	/**
	 * Thread subclasses used as Runnables: `togglePlayback` wraps each in a new Thread, so their
	 * fields keep their values between starts.
	 */
	private VideoDataThread videoDataThread = new VideoDataThread();
	private VoiceDataThread voiceDataThread = new VoiceDataThread();
	private AudioPlayThread audioPlayThread = new AudioPlayThread();
	public ProgressThread progressThread = new ProgressThread();
	
	private Object bufferLock = new Object();
	
	/**
	 * Byte offset set by ProgressThread; the data threads pause while their file pointer is past
	 * it, so reading stays roughly in step with the paced timestamps.
	 */
	private long readLimit = 0;   // 读取位置限制,保证两个线程中的一个不会读取太快
	
	/**
	 * -1 means no seek pending; each data thread seeks to its own value and resets it to -1.
	 */
	private long videoSeekPos = -1;// 视频快进位置
	private long voiceSeekPos = -1;// 语音快进位置
	
	/**
	 * Consumed by ProgressThread alone, which moves `readLimit` there.
	 */
	private long pendingSeekPos = -1;  // 等待快进的地址
	
	/**
	 * 0 until ProgressThread measures the file; while 0, VideoDataThread posts no progress.
	 */
	private long fileLength = 0;  	// 文件长度
	
	/**
	 * Set on seek and cleared by AudioPlayThread when it drops the rest of its current batch.
	 */
	private boolean seekRequested = false;
	
	/**
	 * Picks how message 1 shows a frame: as a background drawable, or as the image.
	 */
	private boolean useBitmapBackground = false;
	
	/**
	 * Sets the title, makes the left button close the screen and turns the right button into a
	 * 70x40 dp delete button. The dip2px converter sizes the button, and a confirm dialog deletes
	 * the file at `videoPath` and then closes the screen.
	 */
	private void setupTitleBar() {
		((TextView) findViewById(R.id.txt)).setText("视频播放");
		((Button) findViewById(R.id.leftBtn)).setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				finish();
  			}
  		});	
		Button deleteBtn = ((Button) findViewById(R.id.rightBtn));
		deleteBtn.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams params = deleteBtn.getLayoutParams();
		params.width=SocketConnector.getInstance().dip2px(UI_VideoPlay.this, 70.0F);
		params.height=SocketConnector.getInstance().dip2px(UI_VideoPlay.this, 40.0F);
		deleteBtn.setLayoutParams(params);
		deleteBtn.setGravity(Gravity.CENTER);
		deleteBtn.setBackgroundResource(0);
		deleteBtn.setText("删除");
		deleteBtn.setTextColor(Color.BLACK);
		deleteBtn.setTextSize(18);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 删除当前视频
	            MessageDialog.Builder messageDialog = new MessageDialog.Builder(UI_VideoPlay.this);  
	            messageDialog.setMessage("确定要删除该影像吗？");  
	            messageDialog.setTitle("删除");  
	            messageDialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog,
	            			int which) {
						dialog.dismiss();
						// 删除需要播放的视频文件内容
						File file = new File(videoPath);
						// The screen finishes whether or not a file was there to delete.
						if (file.exists()) {
							file.delete();
						}
						finish();						
					}
				});
	            messageDialog.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog,
	            			int which) {
						dialog.dismiss();
					}
				});
	            messageDialog.create().show();  
			}
		});
	}
	
	/**
	 * Both the middle and lower play buttons route to the same toggle.
	 */
	public void initViews() {
		setupTitleBar();
		
		seekBar = (SeekBar)findViewById(R.id.seekBar1);	

		playButton = (ImageButton)findViewById(R.id.imageButton_play);
		
		middlePlayButton = (ImageButton)findViewById(R.id.imageButton_middle_play);
		playTimeText = (TextView)findViewById(R.id.txt_playtime);
		
		totalTimeText = (TextView)findViewById(R.id.txt_totaltime);

		coverImage = (ImageView)findViewById(R.id.showui_imageview);
		middlePlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击了播放按钮,开始播放或暂停
				togglePlayback();
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击了播放按钮,开始播放或暂停
				togglePlayback();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
	}
	
	/**
	 * The code travels in `arg1`, not `what`; the handler acts on codes 1, 2, 3, 4 and 18.
	 */
	public void postMessage(int what) {
		Message msg = new Message();
		msg.arg1 = what;
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * `extra` rides in `arg2`, e.g. a 0–100 percent for code 3 or elapsed seconds for code 18.
	 */
	public void postMessage(int what, int extra) {
		Message msg = new Message();
		msg.arg1 = what;
		msg.arg2 = extra;
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * The first press, while nothing plays, starts all four workers; later presses only flip
	 * `paused`. The middle button is hidden for good by the first press.
	 */
	public void togglePlayback() {
		middlePlayButton.setVisibility(View.INVISIBLE);
		if (playing == false) {
			playButton.setBackgroundResource(R.drawable.ibtn_video_pause);
			playing = true;
			paused = false;
			// 启动所有的线程
			new Thread(progressThread).start();
			new Thread(videoDataThread).start();
			new Thread(voiceDataThread).start();
			new Thread(audioPlayThread).start();
		}else{
			paused = !paused;
			if(paused==true){
				playButton.setBackgroundResource(R.drawable.ibtn_video_play);
			}else{
				playButton.setBackgroundResource(R.drawable.ibtn_video_pause);
			}
		}
	}

	/**
	 * Clearing `playing` lets the worker loops end before or after the activity closes.
	 */
	@Override
    public void onBackPressed() {
		playing = false;
        super.onBackPressed();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoplayui);
		initViews();
		// Read after `initViews`; the delete listener reads `videoPath` only when clicked, so it
		// sees this value.
		videoPath = this.getIntent().getStringExtra("JPG_path");
	}

	@Override
	protected void onDestroy() {
		playing = false;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Created at field setup on the main thread, so its messages run there and may touch views.
	 * `dispatchMessage` runs the default handling first, then switches on `arg1`.
	 */
	class MessageHandler extends Handler {
		
		
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			int what = msg.arg1;
			int extra = msg.arg2;
			switch (what) {
			case 1: // 设置显示内容
				// Both branches clear the other slot so only one copy of the frame is shown.
				if(useBitmapBackground)
				{
					coverImage.setImageBitmap(null);
					BitmapDrawable bbb = new BitmapDrawable(currentFrame);
					coverImage.setBackgroundDrawable(bbb);
				}else
				{
					coverImage.setBackgroundDrawable(null);
					coverImage.setImageBitmap(currentFrame);
				}
				
				break;
			case 2: // 初始化播放进度
				// Range 0–100 matches the percent computed by VideoDataThread and the end marker
				// 100.
				seekBar.setMax(100);
				seekBar.setOnSeekBarChangeListener(null); // 暂时屏蔽,防止编程导致自己的Seekbackchange事件被触发
				seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBarListener());
				break;
			case 3: // 更新播放进度
				// 100 is posted by ProgressThread at the end. It shows the total duration as the
				// play time and the play icon again.
				if(msg.arg2==100)
				{
					// Splits seconds into hours, minutes and seconds, e.g. 3725 gives "01:02:05 ".
					String formatedString = String.format("%02d:%02d:%02d ",totalSeconds / (60 * 60), (totalSeconds % (60 * 60)) / 60, (totalSeconds %  60) );
					
					playTimeText.setText(formatedString);
					
					playButton.setBackgroundResource(R.drawable.ibtn_video_play);
				}				
				seekBar.setOnSeekBarChangeListener(null); // 暂时屏蔽,防止编程导致自己的Seekbackchange事件被触发
				seekBar.setProgress(msg.arg2);
				seekBar.setOnSeekBarChangeListener(new SeekBarListener());
				break;		
				
			case 4: // 初始化播放总时间
				
				// Posted after ProgressThread reads `totalSeconds` from a full header.
				String formatedString = String.format("%02d:%02d:%02d ",totalSeconds / (60 * 60), (totalSeconds % (60 * 60)) / 60, (totalSeconds %  60) );
				totalTimeText.setText(formatedString);
				break;	
				
			case 18: // 更新当前时段
				// `extra` is seconds since the first timestamp; e.g. 95 shows "00:01:35 ".
				String formatedString3 = String.format("%02d:%02d:%02d ",extra / (60 * 60), (extra % (60 * 60)) / 60, (extra %  60) );
				playTimeText.setText(formatedString3);
				
				break;
			}
		}
	}
	
	/**
	 * 滑块监听
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			AppLogger.getInstance().log("mPosChanged","onStartTrackingTouch");			
		}

		/**
		 * Sets all three seek positions to the same offset plus the flag. ProgressThread,
		 * VideoDataThread and VoiceDataThread each consume their own, and AudioPlayThread drops
		 * its queued packets.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 停止滑动,读取滑块数值
			AppLogger.getInstance().log("mPosChanged","onStopTrackingTouch");
			
			// Maps 0-100 to a byte offset, e.g. 50 of a 20000-byte file gives 10000; progress 0
			// gives offset 0, the start of the file.
			long pos = seekBar.getProgress() * fileLength / 100;
			// ProgressThread moves `readLimit` to here so the data threads may read from the new
			// spot.
			pendingSeekPos = pos;
			AppLogger.getInstance().log("mPosChanged","onStopTrackingTouch  :"+pendingSeekPos+"   num:"+UI_VideoPlay.this.seekBar.getProgress() +" File Len:"+fileLength);
		
			// 标注视频和语音上一次的快进记录,线程读取后会清空
			videoSeekPos = pos;
			voiceSeekPos = pos;		
			// 标准快进标志,播放线程会根据这个标志来快速放过解码过程
			seekRequested = true;
		}
	}
	/**
	 * Reads the file in 10 KB chunks up to `readLimit` and keeps unused bytes in `videoBuffer`. It
	 * cuts out each span from a two-byte start marker to a two-byte end marker, decodes it to a
	 * Bitmap and posts it for display.
	 */
	class VideoDataThread extends Thread {
		private RandomAccessFile file = null;
		private final int chunkSize = 1024 * 10;
		private byte readBuffer[] = new byte[chunkSize]; // 文件读取缓存
		private int readCount = 0; // 上次读取到的字节
		private byte[] frame = null; // 缓存中的全部数据
		private int searchPos = 0;
		
		@Override
		public void run() {
			// Retries the open every 10 ms until the file exists or playback stops.
			while (playing) {
				try {
				    file = new RandomAccessFile(videoPath, "r");
				    break;
				} catch (FileNotFoundException e1) {
				    e1.printStackTrace();
				    try {
				    	Thread.sleep(10);
				    } catch (InterruptedException e) {
				    	e.printStackTrace();
				    }
				}
			}
			
			// 如果文件正常打开
			AppLogger.getInstance().log("mVideoDataUnPack","Start run");
			
		    while (playing) {
		    	try {
		    		if (paused) {
		    			try {
		    				Thread.sleep(10); 
		    			} catch (InterruptedException e) {
		    				e.printStackTrace();
		    			}
		    			continue;
		    		}
		    		// 视频快进起始读取点发生改变
		    		if (videoSeekPos >= 0) {
		    			// Drops partial frame bytes from the old position so they are not joined
		    			// with data from the new one.
		    			videoBuffer.reset();
		    			file.seek(videoSeekPos);
		    			videoSeekPos = -1;
		    			AppLogger.getInstance().log("mVideoDataUnPack","changed");
		    		}
		    		// E.g. pointer 20480 with `readLimit` 15000 waits; a read can still run up to
		    		// 10240 bytes past the limit.
		    		if (file.getFilePointer() > readLimit) {
		    			Thread.sleep(10);
		    			AppLogger.getInstance().log("mVideoDataUnPack","sleep");
		    			continue;
		    		}
					readCount = file.read(readBuffer);
		    		if (readCount <= 0) {
		    			Thread.sleep(10);
		    			continue;
		    		}
		    		// `frame` is a snapshot of all buffered bytes, leftover tail first, then the
		    		// new chunk.
		    		videoBuffer.write(readBuffer,0, readCount);
		    		frame = videoBuffer.toByteArray();
		    		int packLength = videoBuffer.size();
		    		// 更新数据位置
					long pos = file.getFilePointer();
					// E.g. position 5000 of 20000 bytes posts 25.
					if (fileLength != 0) {
						int num = (int) (pos * 100 / fileLength);
						postMessage(3, num);
					}
					// 取一帧
					// 搜索头
		    		int searchTail = 0;
		    		// Stops 5 bytes short so `n + 1` and `j + 1` stay in range. The inner loop
		    		// searches for the end marker from `n`, and the span `n`..`j+1` has length `j
		    		// - n + 2`; e.g. `n` 10 and `j` 509 decode 501 bytes.
		    		for (int n = 0; n < packLength - 5; n++) {
						if (frame[n] == -1 && frame[n + 1] == -40) { // 匹配图片头
							// Also leaves the frame search on pause or a new seek, so the next
							// pass handles them.
							for (int j = n; j < packLength - 5 && !paused && videoSeekPos < 0; j++) {
								if (frame[j] == -1 && frame[j + 1] == -39) {
									// 匹配数据尾
									if (j - n + 2 > 20) {
										try{
											
											Bitmap bb = BitmapFactory
													.decodeByteArray(frame,
															n, j - n + 2);
											
											// A null result means the bytes did not decode; the
											// last shown frame stays.
											currentFrame = bb;
											if (currentFrame != null) {
												postMessage(1);
											}
										}catch (OutOfMemoryError err)
										{
											// 内存不足时跳过该帧
										}
									}
									// The 2 ms pause after each frame end spaces out decode calls.
									Thread.sleep(2);
									AppLogger.getInstance().log("mVideoDataUnPack","Sleep time 1");
									// Keeps the index of the last end marker and resumes the outer
									// scan past it.
									searchTail = j;
									n = j;
									break;
								}
							}
							
							if (paused || videoSeekPos >= 0) {
								break;
							}
						}
		    		}
		    		
		    		// 丢弃已处理的数据,保留最后一帧之后的内容
		    		if (searchTail != 0) {
		    			// Keeps only bytes after the last end marker; e.g. `packLength` 10000 and
		    			// `searchTail` 6000 keep indexes 6002–9999, 3998 bytes. With no end marker
		    			// found, the whole buffer is kept and grows with the next chunk.
		    			AppLogger.getInstance().log("mVideoDataUnPack","not find **** - ");
		    			videoBuffer.reset();
		    			videoBuffer.write(frame, searchTail+2, packLength-searchTail-2);
											
		    			searchPos = 0;
		    		}
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

		    }
			// Ending here stops every other worker too.
			playing = false;
		}

	}

	/**
	 * 从数据流中剥出语音数据
	 */
	class VoiceDataThread extends Thread {
		private RandomAccessFile file = null;
		private final int chunkSize = 1024 * 10;
		private byte readBuffer[] = new byte[chunkSize]; // 文件读取缓存
		/**
		 * One voice packet; its size matches the 38-byte unit decoded by AudioPlayThread.
		 */
		private byte voiceData[] = new byte[38]; // 语音数据
		private int readCount = 0; // 上次读取到的字节
		private int searchPos = 0;

		@Override
		public void run() {
			// Same 10 ms open retry as the video reader.
			while (playing) {
				try {
				    file = new RandomAccessFile(videoPath, "r");
				    break;
				} catch (FileNotFoundException e1) {
				    e1.printStackTrace();
				    try {
				    	Thread.sleep(10);
				    } catch (InterruptedException e) {
				    	e.printStackTrace();
				    }
				}
			}
			// 如果文件正常打开
			AppLogger.getInstance().log("mVoiceDataUnPackThread","Start run");
		    while (playing) {
		    	try {
		    		if (paused) {
		    			Thread.sleep(10);
		    			continue;
		    		}
		    		// 快进处理
		    		if (voiceSeekPos >= 0) {
		    			// 同步ByteArrayOutputStream对象
		    			synchronized (bufferLock) {
		    				// Locked because AudioPlayThread may be copying or resetting the
		    				// buffer at the same moment.
		    				voiceBuffer.reset();
	    				}
		    			file.seek(voiceSeekPos);
		    			voiceSeekPos = -1;
		    			AppLogger.getInstance().log("mVoiceDataUnPackThread","Changed");
		    		}
		    		// Same `readLimit` throttle as the video reader.
		    		if (file.getFilePointer() > readLimit) {
		    			Thread.sleep(10);
		    			AppLogger.getInstance().log("mVoiceDataUnPackThread","wait");
		    			continue;
		    		}
		    		
					readCount = file.read(readBuffer);
					// 未读取到数据
		    		if (readCount <= 0)
		    		{
		    			Thread.sleep(10);
		    			continue;
		    		}
		    		
		    		// 刷读数据
		    		for (int i = 0; i <= readCount - 4; i++) {
		    			if (paused || voiceSeekPos >= 0) {
		    				break;
		    			}
		    			if (readBuffer[i] == 72 && readBuffer[i + 1] == 68) {
		    				if (readBuffer[i + 2] == 84 && readBuffer[i + 3] == 75) {
		    					// After the read, the pointer is the chunk start plus `readCount`,
		    					// so this lands just past the marker. E.g. chunk start 1000,
		    					// `readCount` 10240 and `i` 300 give 11240 − 10240 + 4 + 300 =
		    					// 1304, and the packet is read from there.
		    					file.seek(file.getFilePointer() - readCount + 4 + i);
		    					int r = file.read(voiceData);
		    					AppLogger.getInstance().log("mVoiceDataUnPackThread","read len :"+r);
		    					// A short read near the end of the file is dropped.
		    					if (r == 38) {
			    					// 将数据写入
			    					synchronized (bufferLock) {
										voiceBuffer.write(voiceData, 0, 38);
										AppLogger.getInstance().log("mVoiceDataUnPackThread","write data");
									}
				    				Thread.sleep(10);
		    					}
		    					// Stops at the first marker, so the next read starts right after
		    					// this packet; each pass yields at most one packet.
		    					break;
		    				}
		    			}
		    		}
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
		    }
		    playing = false;
		}
	}
	
	/**
	 * 语音播放线程
	 */
	public class AudioPlayThread extends Thread {
		protected AudioTrack at = null; // Java音频播放引擎
		protected int bufferSizeAudio; // 音频播放队列长度,之后也用作取到的语音数据长度
		protected byte[] voiceData; // 语音播放数据
		protected byte[] voiceData_enc; // 语音原始数据
		/**
		 * Decoder output for one packet; `decodlen` bytes of it are written to the track.
		 */
		protected byte[] voiceData_enc_dec=new byte[1024];
		protected int num = 38;

		/**
		 * 初始化Audio播放引擎
		 */
		public boolean initAudioTrack() {
			// Sets up an 8 kHz mono 16-bit stream using the platform's minimum buffer size. It
			// returns false on IllegalArgumentException, and `run` then does nothing.
			boolean flag = true;
			try {
				bufferSizeAudio = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeAudio, AudioTrack.MODE_STREAM);
				voiceData = new byte[bufferSizeAudio];
				// 启动播放引擎
				at.play();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				flag = false;
			}
			return flag;
		}

		/**
		 * Repeatedly takes every queued packet, decodes each 38-byte unit and writes the PCM to
		 * the track until `playing` clears. It then stops and releases the track.
		 */
		public void run() {
		    if (initAudioTrack()) {
		    	AppLogger.getInstance().log("AudioPlayThread","init");
				// 初始化播放引擎成功
				while (playing) {
				    if (paused) {
						// 如果选择暂停播放
						try {
						    Thread.sleep(10);
						} catch (InterruptedException e) {
						    e.printStackTrace();
						}
						continue;
				    }
				    
					// Copies and empties the buffer in one locked step, so the voice reader can
					// keep appending without losing or repeating packets.
					synchronized (bufferLock) {
						voiceData_enc = voiceBuffer.toByteArray();
						bufferSizeAudio=voiceBuffer.size();
						AppLogger.getInstance().log("AudioPlayThread","get data ");
						voiceBuffer.reset();
					}
					// Nothing queued: wait 1 ms and poll again.
					if(bufferSizeAudio<=0)
					{
						try {
							AppLogger.getInstance().log("AudioPlayThread","data -1");
							Thread.sleep(1);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
						continue;
					}
					// 按38字节一帧解码并播放
					for(int i=0;i<bufferSizeAudio/num;i++)
					{
						// The loop runs `bufferSizeAudio / 38` times, e.g. 200 bytes decode 5
						// packets and the trailing 10 bytes are lost with the reset buffer. A seek
						// drops the rest of the batch.
						if (seekRequested) { // 快进情况
							seekRequested = false;
							break;
						}
						
						int decodlen=0;
						// Decodes packet `i` starting at offset `i*num` into the output buffer
						// from index 0.
						decodlen=apm.getInstance().AnalyzeReverseApmDecode(voiceData_enc, i*num,num, voiceData_enc_dec, 0);
						at.write(voiceData_enc_dec, 0, decodlen);
						
						AppLogger.getInstance().log("AudioPlayThread","Play pos is  " + (i*num) + " decode len " + decodlen);
						
					}
				}
				
				AppLogger.getInstance().log("AudioPlayThread","finish");
				// Only reached after the track was set up; releasing frees the audio resources.
				at.stop();
				at.release();
				at = null;
			}
		}
	}

	/**
	 * Reads the 18-byte header for the first and last timestamps, then walks time markers through
	 * the file. It sleeps between markers by their timestamp gap, moves `readLimit` to each marker
	 * and posts the elapsed time. At the end of the file it posts progress 100 and stops playback.
	 */
	class ProgressThread extends Thread {
		private RandomAccessFile file = null;
		private final int chunkSize = 1024 * 100;  	// 输入输出缓存大小
		private byte readBuffer[] = new byte[chunkSize]; // 文件读取缓存
		private int readCount = 0; 					// 上次读取到的字节数
		private long lastPacketTime = 0; 			// 上一个包的时间
		private long packetTime = 0; 				// 当前数据包时间
		private byte[] timeData = new byte[4]; 		// 四字节时间数据
		private byte headerData[] = new byte[18]; 	// 帧头 
		private long nowMillis = 0;
		private long lastTickTime = 0; 				// 上次处理包的时间

		public void run() {
			// 循环读文件
			while (playing) {
				try {
					File ff = new File(videoPath);				
					file = new RandomAccessFile(videoPath, "r");
					fileLength = ff.length();
					try {
						file.seek(0);
						// Fewer than 18 header bytes: wait 100 ms and reopen.
						int nReadCnt = file.read(headerData);
						if(nReadCnt != 18)
						{
							Thread.sleep(100);
							continue;
						}
						// With both header markers, bytes 5–8 hold the last timestamp and bytes
						// 14–17 the first; the difference is in milliseconds. E.g. first 1000 and
						// last 61000 give 60 seconds.
						if (headerData[0] == 69 && headerData[1] == 116  && headerData[2] == 105
								&& headerData[3] == 109 && headerData[4] == 101
								&& headerData[9] == 83 && headerData[10] == 116 && headerData[11] == 105 && headerData[12] == 109)

						{
							System.arraycopy(headerData, 5, timeData, 0, 4);
							lastTimestamp = SocketConnector.getInstance().bytesToLong(timeData);
							
							System.arraycopy(headerData, 14, timeData, 0, 4);
							firstTimestamp = AppConfig.getInstance().bytesToLong(timeData);
							
							totalSeconds = (lastTimestamp - firstTimestamp )/1000; // 单位秒					

							AppLogger.getInstance().log("systime"," first time "+firstTimestamp);
							AppLogger.getInstance().log("systime"," end time "+lastTimestamp);
							AppLogger.getInstance().log("systime"," total time "+totalSeconds);
							file.seek(0);
							postMessage(4); // 结束时间
						}else if( headerData[9] == 83 && headerData[10] == 116 && headerData[11] == 105 && headerData[12] == 109)
						{
							System.arraycopy(headerData, 14, timeData, 0, 4);
							firstTimestamp = AppConfig.getInstance().bytesToLong(timeData);
						}
					} catch (IOException e) {
						e.printStackTrace();
						try {
						    Thread.sleep(10);
						} catch (InterruptedException e1) {
						    e1.printStackTrace();
						}
						continue;
					} catch (InterruptedException e)
					{
						e.printStackTrace();
						continue;
					}
					
					// Pacing starts from offset 0.
					readLimit = 0;
					break;
				} catch (FileNotFoundException e) {
					// 文件未找到
					e.printStackTrace();
					playing = false;
					return;
				}
			}

			// Resets the seek bar to 0 before the first marker.
			postMessage(2);
			while (playing) {
				if (paused) {
				   
					try {
					    Thread.sleep(10);
					} catch (InterruptedException e) {
					    e.printStackTrace();
					}
					// Clearing the tick time keeps time spent paused out of the next sleep
					// calculation.
					lastTickTime = 0;
					
					continue;
				}
				
				try {
					// 快进处理
					if (pendingSeekPos >= 0) {
						// Jumps the limit to the seek target and clears both time references, so
						// the first marker after a seek is taken as a new start without sleeping.
						readLimit = pendingSeekPos;
						file.seek(readLimit);
						pendingSeekPos = -1;
						lastPacketTime = 0;
						lastTickTime = 0;
						AppLogger.getInstance().log("systime"," changet pos: "+readLimit);

					}
					// Chunk start, needed to turn a buffer index back into a file offset.
					long oldFilePos = file.getFilePointer();
					
					// 读文件
					readCount = file.read(readBuffer);
					
					AppLogger.getInstance().log("systime","read len :"+readCount+"pos: " + oldFilePos);
					if (readCount != -1) {
						boolean isLoc = false;
						// Bound `readCount - 11` keeps the 5 marker bytes and the 4 time bytes
						// after them inside the chunk.
						for (int i = 0; i <= readCount-11; i++) {						
							if (pendingSeekPos >= 0) {
								break;
							}
							if (readBuffer[i] == 77 && readBuffer[i + 1] == 116)
							{
								if (readBuffer[i + 2] == 105&& readBuffer[i + 3] == 109
										&& readBuffer[i + 4] == 101) 
								{
									System.arraycopy(readBuffer, i + 5, timeData, 0, 4);
									packetTime = AppConfig.getInstance().bytesToLong(timeData);																
									// Seeks to the timestamp after the marker, so the next read
									// starts there; e.g. `oldFilePos` 40000 and `i` 120 give
									// 40125. The data threads may then read up to the same offset.
									file.seek(oldFilePos+i+5);
									readLimit =oldFilePos+i+5;				    				
									AppLogger.getInstance().log("systime"," current time: "+packetTime);
									isLoc = true;
									break;
									
								}								
							}
						}
						if(isLoc)
						{							
							// Sleeps for the gap between packet timestamps less two thirds of the
							// wall time since the last tick; e.g. a 40 ms gap with 30 ms elapsed
							// sleeps 40 − 20 = 20 ms.
							if (lastPacketTime != 0) {
								nowMillis = System.currentTimeMillis();
								long runtime = 0;
								if (lastTickTime != 0) 
								{
								    runtime = nowMillis - lastTickTime;
								    runtime = 2 * runtime / 3;
								    AppLogger.getInstance().log("systime", "runtime  :" + runtime);
								}
								long ff= 0;
								ff = packetTime - lastPacketTime - runtime;
								if(ff>0)
								{
									Thread.sleep(ff);
								}		
			
								lastTickTime = System.currentTimeMillis();
								// Elapsed seconds since the first timestamp, for message 18.
								postMessage(18, (int)((packetTime - firstTimestamp )/ 1000));		
								AppLogger.getInstance().log("systime", " current time: " + (packetTime - firstTimestamp )/ 1000);
								AppLogger.getInstance().log("playtime",String.format("current time: %d  first time :%d   lasttime: %d",(packetTime - firstTimestamp )/ 1000,firstTimestamp,packetTime));
							}
							lastPacketTime = packetTime;
							
						}
					} else {
						// 文件读完,结束播放
						break;
					}						
				} catch (IOException e1) {
					e1.printStackTrace();
					AppLogger.getInstance().log("systime","IOException");
				}catch (InterruptedException e) {
					e.printStackTrace();
					AppLogger.getInstance().log("systime","InterruptedException");
				}
			}
			// The 100 ms pause before the final message lets the other workers finish their
			// current pass; clearing `playing` then ends them.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
			postMessage(3, 100);
			playing=false;
			AppLogger.getInstance().log("systime","break");
		}
	}
	
	/**
	 * Filled from the header by ProgressThread and read on the main thread to format the times.
	 */
	private long totalSeconds = 0;
	private long firstTimestamp = 0;
	private long lastTimestamp = 0;
}
