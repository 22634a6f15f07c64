/*
 * Runs the full-screen field session screen: it shows a camera preview, streams preview frames and
 * two-way voice to a forwarding server, takes watermarked photos and uploads them, and hosts a
 * group chat for the current case number. onCreate loads the server and session preferences, then
 * initViews wires the controls, starts the message-receive, heartbeat and status threads and
 * applies the camera settings, and initChat opens the chat database and list. Server events arrive
 * through CallbackHandler, which holds the activity weakly and routes them by message code to
 * methods such as startRealVideo, startVoice, handleCmd and handleCommand. Replies leave through
 * sendProtocol on the socket shared by SocketManager. onPause, onResume and onDestroy start and
 * stop the sensors, listeners and streams, and the static message list is shared with the chat
 * adapter.
 */
package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.chattest.ChatMessageAdapter;
import com.example.chattest.ChatService;
import com.example.chattest.PhotoGridAdapter;
import com.example.chattest.bean.ChatMessage;
import com.example.chattest.bean.GroupInfo;
import com.example.chattest.bean.GroupMember;
import com.example.chattest.bean.MessageBatch;
import com.example.chattest.codec.XmlCodec;
import com.example.chattest.db.ChatDatabase;
import com.example.chattest.recorder.AudioPlayer;
import com.example.chattest.util.ChatBinder;
import com.example.chattest.util.ChatInit;
import com.example.chattest.widget.ChatLayout;
import com.pelderio.smartvideophone.ansheng.adapter.CarTypeAdapter;
import com.pelderio.smartvideophone.ansheng.adapter.ImageAdapter2;
import com.pelderio.smartvideophone.ansheng.adapter.MenuAdapter;
import com.pelderio.smartvideophone.ansheng.model.StringTriple;
import com.pelderio.smartvideophone.ansheng.dialog.MessageDialog;
import com.pelderio.smartvideophone.ansheng.parser.AudioConfigParser;
import com.pelderio.smartvideophone.ansheng.net.HeartbeatThread;
import com.pelderio.smartvideophone.ansheng.net.MessageReceiveThread;
import com.pelderio.smartvideophone.ansheng.net.SocketMsgThread;
import com.pelderio.smartvideophone.ansheng.net.SocketSendThread;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.session.AudioSession;
import com.pelderio.smartvideophone05.session.ServerInfo;
import com.pelderio.smartvideophone05.packet.PacketData;
import com.pelderio.smartvideophone05.network.DownloadThread;
import com.pelderio.smartvideophone05.network.PhotoGpsThread;
import com.pelderio.smartvideophone05.network.ServerUploadThread;
import com.pelderio.smartvideophone05.network.TimedFileRecorder;
import com.pelderio.smartvideophone05.network.VideoUploadThread;
import com.pelderio.smartvideophone05.network.WriteFileThread;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.SocketConnector;
import com.pelderio.smartvideophone05.util.SocketManager;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lib.pelderio.smartvideophone.pkg.camera.CameraConfig;
import lib.pelderio.smartvideophone.pkg.camera.CaptureListener;
import lib.pelderio.smartvideophone.pkg.camera.HK_FocusImageView;
import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView;
import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView.FlashMode;
import lib.pelderio.smartvideophone.pkg.events.VideoEventListener;
import lib.pelderio.smartvideophone.pkg.sensors.SensorMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class UI_Video extends Activity {
	/**
	 * Sends one chat message off the UI thread: it wraps the message in a single-entry
	 * MessageBatch, encodes it with XmlCodec in mode 1 and hands the XML to ChatService.send under
	 * command byte 37. postMessage starts one of these threads for each outgoing text message.
	 */
	private class PostThread extends Thread {
		ChatMessage message;

		public PostThread(ChatMessage msg) {
			this.message = msg;
		}

		@Override
		public void run() {
			super.run();
			List<ChatMessage> list = new ArrayList<ChatMessage>();
			list.add(message);
			MessageBatch batch = new MessageBatch();
			batch.setMessages(list);
			String xml = XmlCodec.encode(batch, 1);
			AppLogger.getInstance().log("PostThread", "xml : " + xml);
			ChatService.send((byte) 37, xml);
		}
	}

	/**
	 * Preview stream size, filled in by applyCameraConfig from the "pixel" preference; both stay 0
	 * until that runs.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * videoState decides whether a local copy of the outgoing video is recorded, and photoState
	 * whether photos are saved locally and to the gallery; initViews overwrites both from the
	 * session preferences.
	 */
	private boolean videoState = false;
	private boolean photoState = true;

	private AlertDialog alertDialog = null;

	private String caseNumber = null;
	private String deviceNumber = null;
	private String photoPath;
	private ProgressBar progressBar = null;

	private TelephonyManager telephonyManager;

	private SignalListener phoneListener = new SignalListener();
	/**
	 * Signal level in dBm, or the Wi-Fi RSSI or CDMA dBm fallback; it starts at -120 until the
	 * first signal callback, and StatusThread reports whatever value it holds on each cycle.
	 */
	private int signalStrength = -120;

	private ImageView iconUp, iconDown, iconLeft, iconRight;
	private TextView photoMsgText;
	private ImageView photoNormalIcon, photoFailedIcon;

	private TextView infoText;

	private boolean onlineSent = false; // 上线信息是否已发送

	/**
	 * Goes into the photo upload header as its third star-separated field; nothing here changes it
	 * from 1.
	 */
	private int uploadType = 1;
	private String serverAddress = null;
	private int videoPort = 9105;
	private int jpegQuality = 30;
	/**
	 * Preview frame rate read from the "framenum" preference (default 5) and passed to the camera
	 * config.
	 */
	private int frameNum;
	private int photoWidth = 1280, photoHeight = 720;

	private ServerPrefs userInfo = null;
	private AppPrefs sessionInfo = null;
	private String deviceId;

	private List<String> photoPaths = new ArrayList<String>();
	private mPhotoGallery photoGallery;

	/**
	 * -1 means no chat group is stored for the case number; the chat panel is then hidden, and the
	 * chat button, showChatGroup and the group-info reply all try to set it again.
	 */
	private int groupId = -1;
	private RelativeLayout chatContainer;
	private Button chatButton;
	private View leftRecorderAnim;
	private View rightRecorderAnim;
	private ChatLayout chatView;
	private GridView photoGrid;
	private PhotoGridAdapter photoAdapter;

	private ActionReceiver actionReceiver;
	private IntentFilter actionFilter;

	/**
	 * Both the adapter and the list are static, so they outlive a single activity instance;
	 * pauseChat empties the list and refreshChat refills it from the database.
	 */
	private static ChatMessageAdapter chatAdapter;
	public static List<ChatMessage> messageList = new ArrayList<ChatMessage>();
	private ChatDatabase chatDatabase;

	/**
	 * Set by onCaseFinished; once true, exitPage leaves without asking the user to confirm.
	 */
	private boolean finishable = false;
	/**
	 * Volatile because PhotoUploadThread checks it in its reconnect loop on another thread;
	 * onDestroy sets it to end that loop.
	 */
	private volatile boolean destroyed = false;
	/**
	 * Size of the message list at the moment it was cleared in pauseChat, so the refresh after
	 * onResume can still tell whether new messages arrived while paused.
	 */
	private int pausedMessageCount = 0;
	/**
	 * Last device orientation, rounded by OrientationListener to 0, 90, 180 or 270.
	 */
	private int orientation = 270;
	private OrientationListener orientationListener;

	private HK_SurfaceView cameraView;
	private HK_FocusImageView focusView;
	/**
	 * Created during field initialisation with this activity; the handler only keeps a weak
	 * reference to it.
	 */
	private CallbackHandler handler = new CallbackHandler(this);
	/**
	 * Set to true by the on-screen photo button and to false after a remote photo command starts a
	 * capture; CameraCallback drops a picture taken while the sensor is unstable only when this is
	 * false.
	 */
	private boolean cameraReady = true;

	private TextView noPermissionText;
	private ImageButton videoPhotoButton, lightButton, animButton;
	private Button carButton;
	private BounceListView carListView;
	private ImageButton fileButton;
	private ImageButton homeButton;

	private ImageView guideImage;

	private PopupWindow signPopup;
	/**
	 * Car type code of the chosen car, sent in the photo upload header; defaults to "1" and
	 * changes when the user picks an entry in the car popup.
	 */
	private String selectedCarType = "1";
	private List<StringTriple> carList = new ArrayList<StringTriple>();

	/**
	 * The consent dialog shown by askVideoConsent, kept so that a second request can dismiss the
	 * first.
	 */
	private MessageDialog carDialog = null;

	private boolean gpsState = true;

	/**
	 * Stops every outgoing stream: preview frames stop reaching onVideoFrame, the voice session
	 * ends, the static flag lets the timed recorder stop, and the video socket is closed.
	 */
	private void stopAllStreams() {
		cameraView.disablePreviewCallback();
		AudioSession.getInstance().stop();
		TimedFileRecorder.enabled = false;
		videoSender.closeSocket();
	}

	/**
	 * Sets up the group chat. The receiver registered here must be unregistered in releaseChat.
	 * The database has to be opened before getGroupId, which queries it, and the case number falls
	 * back to the session value when none has been set yet.
	 */
	private void initChat() {

		ChatInit.init();
		actionFilter = new IntentFilter();
		actionFilter.addAction("COM_PELDERIO_CREATE_GROUP");
		actionFilter.addAction("COM_PELDERIO_DELETE_GROUP");
		actionFilter.addAction("COM_PELDERIO_FORWARD");

		actionReceiver = new ActionReceiver();
		registerReceiver(actionReceiver, actionFilter);

		initChatDatabase();

		if (caseNumber==null) {
			caseNumber=sessionInfo.getCaseNum();
		}

		groupId = getGroupId(caseNumber);

		chatContainer = (RelativeLayout) findViewById(R.id.relativeLayout_chat);
		chatButton = (Button) findViewById(R.id.chatgroup_btn_right_bar);
		chatButton.setOnClickListener(new ChatToggleClickListener());

		// Without a group the panel starts hidden, but the chat button stays visible so the user
		// can trigger another lookup from ChatToggleClickListener.
		if (groupId == -1) {
			chatContainer.setVisibility(View.GONE);
		}

		chatButton.setVisibility(View.VISIBLE);

		chatView = (ChatLayout) findViewById(R.id.custom_chat);
		ChatBinder binder = ChatBinder.getInstance();
		binder.bindHeader(chatView, "查勘员：" + deviceId, R.drawable.icon_phone, new EmptyClickListener());
		findViewById(R.id.layout_header).setVisibility(View.GONE);

		// The adapter is built on the static messageList itself, so every add or clear on that
		// list followed by notifyDataSetChanged shows up in the chat view.
		chatAdapter = new ChatMessageAdapter(this, messageList);
		binder.bindAdapter(chatView, chatAdapter);
		binder.bindInput(chatView, new ChatBinder.InputListener() {
			@Override
			public void onSend() {
				// Texts longer than 200 characters are refused with a toast, and the input field
				// keeps its text so the user can shorten it.
				if (chatView.getText().length() > 200) {
					showToast("输入的字符长度超过200");
				} else {
					sendTextMessage(chatView.getText());
					chatView.scrollToPosition(messageList.size());
					chatView.setText("");
				}
			}

			@Override
			public void onAudioRecorded(float duration, String path) {
				File file = new File(path);
				// A recording is refused while a voice call is running, and a file shorter than 50
				// bytes is treated as a failed recording. Otherwise the file is uploaded without
				// image processing and stored as an audio message with side 1, the same side the
				// other outgoing messages in this class use.
				if (AudioSession.getInstance().isRunning()) {
					showToast("正在语音通话中，暂时无法使用录音功能");
				} else {
					if (file.length() < 50) {
						showToast("文件录制失败，请重新录制");
					} else {
						sendPhotoFile(path, false);

						ChatMessage message = new ChatMessage();
						message.setType("audio");
						message.setChannel("group");
						message.setGroupId(groupId);
						message.setTargetId(null);
						message.setContent(path);
						message.setTitle("");
						message.setPath(path);
						message.setSide(1);
						message.setDuration(duration);
						chatDatabase.insertMessage(message);

						messageList.add(message);
						chatAdapter.notifyDataSetChanged();
						chatView.scrollToPosition(messageList.size());
					}
				}
			}

			@Override
			public void onPhotoToggle() {
				togglePhotoGrid();
			}
		});

		photoGrid = (GridView) findViewById(R.id.gridView_chat_photo);
		photoAdapter = new PhotoGridAdapter(this, photoPaths);
		photoGrid.setAdapter(photoAdapter);
		photoGrid.setOnItemClickListener(new PhotoItemClickListener());

		chatView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parents, View v, int position, long id) {
				ChatMessage message = messageList.get(position);

				// The side of an audio message picks which animation view and drawables are used.
				// Any view still animating from an earlier tap is reset to its idle drawable
				// first, so only one message shows the playing animation, and the completion
				// callback resets the view when playback ends.
				if (message.getType().equals("audio") && message.getSide() == 1) {
					if (leftRecorderAnim != null) {
						leftRecorderAnim.setBackgroundResource(R.drawable.adj);
						leftRecorderAnim = null;
					}
					leftRecorderAnim = v.findViewById(R.id.id_recorder_anim);
					leftRecorderAnim.setBackgroundResource(R.drawable.play_anim);
					AnimationDrawable recorderAnim = (AnimationDrawable) leftRecorderAnim.getBackground();
					recorderAnim.start();
					AudioPlayer.play(message.getPath(), new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							leftRecorderAnim.setBackgroundResource(R.drawable.adj);
						}
					});

				} else if (message.getType().equals("audio") && message.getSide() == 0) {
					if (rightRecorderAnim != null) {
						rightRecorderAnim.setBackgroundResource(R.drawable.adj_left);
						rightRecorderAnim = null;
					}
					rightRecorderAnim = v.findViewById(R.id.id_recorder_anim_left);
					rightRecorderAnim.setBackgroundResource(R.drawable.play_anim_left);
					AnimationDrawable recorderAnim = (AnimationDrawable) rightRecorderAnim.getBackground();
					recorderAnim.start();
					AudioPlayer.play(message.getPath(), new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							rightRecorderAnim.setBackgroundResource(R.drawable.adj_left);
						}
					});
				}

				// Picture messages open in a cancelable dialog. The image is decoded from its
				// stored path, and the dialog window is then resized to 80 percent of the display;
				// for a 1080 by 1920 display that gives 864 by 1536. Nothing opens if the path is
				// empty or decoding returns null.
				if (message.getType().equals("pic")) {
					String fileName = message.getPath();
					if (!TextUtils.isEmpty(fileName)) {
						Display display = getWindowManager().getDefaultDisplay();
						Options op = new android.graphics.BitmapFactory.Options();
						Bitmap bmp = BitmapFactory.decodeFile(fileName, op);
						if (bmp != null) {
							FitImageView imageView = new FitImageView(UI_Video.this, bmp.getWidth(), bmp.getHeight(), display.getWidth(),
									display.getHeight());

							imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
									Gallery.LayoutParams.FILL_PARENT));
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageView.setImageBitmap(bmp);
							AlertDialog dialog = new AlertDialog.Builder(UI_Video.this).create();
							dialog.setCancelable(true);
							dialog.setCanceledOnTouchOutside(true);
							dialog.setView(imageView);
							dialog.show();

							android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
							p.height = (int) (display.getHeight() * 0.8);
							p.width = (int) (display.getWidth() * 0.8);
							dialog.getWindow().setAttributes(p);
						}
					}
				}
			}
		});

	}

	/**
	 * The one uploader for live video. Its running and finished flags decide what startRealVideo
	 * does, and onVideoFrame appends every framed preview frame to it.
	 */
	public VideoUploadThread videoSender = new VideoUploadThread();

	/**
	 * Builds the XML login message from the device id and sends it on a new SocketMsgThread to the
	 * message server address from the preferences; handleVoiceMsg calls it when the case status
	 * reply is "1".
	 */
	public void sendLoginInfo() {
		String ip = userInfo.getMsgIp();
		int port = userInfo.getMsgPort();
		byte[] infoBytes = SocketManager.getInstance().buildXmlMessage(deviceId);
		new Thread(new SocketMsgThread(handler, ip, port, infoBytes)).start();
	}

	/**
	 * arg2 3 shows the network progress bar and 4 hides it; the null checks cover messages that
	 * arrive before initViews has looked the bar up.
	 */
	public void setProgressVisible(int id) {
		switch (id) {
		case 3:
			if (progressBar == null) {
				break;
			}
			progressBar.setVisibility(View.VISIBLE);
			break;
		case 4:
			if (progressBar == null) {
				break;
			}
			progressBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Lets background threads reach the UI thread: the id and data go into arg1 and arg2, and
	 * CallbackHandler dispatches on arg1. PhotoUploadThread uses it with (8, 29) or (8, 30) to
	 * trigger showStorageError.
	 */
	public void sendMessage(int id, int data) {
		Message msg = new Message();
		msg.arg1 = id;
		msg.arg2 = data;
		handler.sendMessage(msg);
	}

	/**
	 * Saves an incoming photo when photo storage is on. Codes 3 and 4 behave the same: obj is a
	 * PacketData whose payload is written to a .png file and whose receiver is set to that path.
	 * Code 5 writes a raw byte array to a .jpg. Names are the case number, a dash and a 14-digit
	 * yyyyMMddHHmmss stamp, so case C7 gets "C7-" plus the stamp, and the write runs on a
	 * WriteFileThread.
	 */
	public void uploadPhoto(int id, Object obj) {
		switch (id) {
		case 3:
			if (photoState) {
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				Date date = new Date();
				String name = caseNumber + "-" + df.format(date) + ".png";
				String path = StorageManager.getInstance().getPicPath(name);
				AppLogger.getInstance().log("mParaUploadPhoto", "store path:" + path);

				PacketData packet = (PacketData) obj;
				byte[] data = packet.getPayload();
				packet.setReceiver(path);

				new Thread(new WriteFileThread(path, data, handler)).start();
			}
			break;

		case 4:
			if (photoState) {
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				Date date = new Date();
				String name = caseNumber + "-" + df.format(date) + ".png";
				String path = StorageManager.getInstance().getPicPath(name);
				AppLogger.getInstance().log("mParaUploadPhoto", "store path:" + path);

				PacketData packet = (PacketData) obj;
				byte[] data = packet.getPayload();
				packet.setReceiver(path);

				new Thread(new WriteFileThread(path, data, handler)).start();
			}
			break;
		case 5:
			if (photoState) {
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				Date date = new Date();
				String name = caseNumber + "-" + df.format(date) + ".jpg";
				String path = StorageManager.getInstance().getPicPath(name);
				AppLogger.getInstance().log("mParaUploadPhoto", "store path:" + path);

				byte[] data = (byte[]) obj;
				new Thread(new WriteFileThread(path, data, handler)).start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles a finished media download: obj has the form id#path#size. The stored file path is
	 * recorded for that message, and for .wav files the duration is the third field divided by
	 * 16000; for example "12#a.wav#32000" gives 2.0 seconds, while other files get 0. The chat is
	 * then reloaded so the message shows its media.
	 */
	private void handleDownloadResult(int id, Object obj) {
		switch (id) {
		case 7: {
			AppLogger.getInstance().log("mParaDownload", (String) obj);
			String[] parts = ((String) obj).split("#");
			chatDatabase.updateMediaFile(parts[0], parts[1],
					parts[1].endsWith(".wav") ? Float.valueOf(parts[2]).floatValue() / 16000.0F : 0.0F);
			refreshChat();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Reached with code 98, the id that requestCaseStatus gives its web request. Only a reply of
	 * exactly "1" sends the login information.
	 */
	public void handleVoiceMsg(String obj) {
		String result = obj;
		if ("1".equals(result)) {
			sendLoginInfo();
		}
	}

	/**
	 * Returns whether the camera accepted the preview size; handleCmd calls it for its side effect
	 * and ignores the result.
	 */
	public boolean isSizeSupported(int width, int height) {
		return cameraView.setPreviewSize(width, height);
	}

	public void dispatchDeviceEvent(int type, String mess) {
		ChatService.getInstance().dispatch(this, type, mess);
	}

	/**
	 * Wires the on-screen controls and starts the background work. The static running flag makes
	 * sure only one message-receive thread and one heartbeat thread are started, even if the
	 * activity is created again. StatusThread starts only after gpsState has been read from the
	 * preferences, because its loop runs only while that flag is true. cameraView must be assigned
	 * before applyCameraConfig reads its config.
	 */
	void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar_net);
		iconUp = (ImageView) findViewById(R.id.imageView_icon_up);
		iconDown = (ImageView) findViewById(R.id.imageView_icon_down);
		iconLeft = (ImageView) findViewById(R.id.imageView_icon_left);
		iconRight = (ImageView) findViewById(R.id.imageView_icon_right);

		photoMsgText = (TextView) findViewById(R.id.textview_photo_msg);
		photoNormalIcon = (ImageView) findViewById(R.id.imageView_photo_normal);
		photoFailedIcon = (ImageView) findViewById(R.id.imageView_photo_failed);
		infoText = (TextView) findViewById(R.id.txt_info);

		videoPhotoButton = (ImageButton) findViewById(R.id.m_btn_VideoPhoto);
		lightButton = (ImageButton) findViewById(R.id.imageButton_light);
		fileButton = (ImageButton) findViewById(R.id.m_btn_file);
		homeButton = (ImageButton) findViewById(R.id.m_btn_home);
		carButton = (Button) findViewById(R.id.m_btn_car);
		guideImage = (ImageView) findViewById(R.id.m_image_guide);
		animButton = (ImageButton) findViewById(R.id.m_btn_anim);
		carListView = (BounceListView) findViewById(R.id.listView);
		carListView.setAdapter(new MenuAdapter(this));
		carListView.setDivider(null);
		carListView.setOnItemClickListener(new GuideItemClickListener());
		carListView.setSelection(0);
		videoPhotoButton.setOnClickListener(new VideoPhotoClickListener());
		lightButton.setOnClickListener(new FlashClickListener());
		fileButton.setOnClickListener(new FileClickListener());
		homeButton.setOnClickListener(new HomeClickListener());
		animButton.setOnClickListener(new AnimClickListener());
		carButton.setOnClickListener(new CarListClickListener());
		photoGallery = (mPhotoGallery) findViewById(R.id.gallery);
		photoGallery.setVerticalFadingEdgeEnabled(false);
		photoGallery.setHorizontalFadingEdgeEnabled(false);

		noPermissionText = (TextView) findViewById(R.id.textView_no_permission);

		// In photo mode, started with the IS_PHOTO extra set to "photo", the information text is
		// cleared.
		boolean isPhoto = "photo".equals(getIntent().getStringExtra("IS_PHOTO"));
		if (isPhoto) {
			infoText.setText("");
		}

		String msgIp = userInfo.getMsgIp();
		int msgPort = userInfo.getMsgPort();

		if (!MessageReceiveThread.running) {
			MessageReceiveThread.running = true;
			new Thread(new MessageReceiveThread(handler, msgIp, msgPort, deviceId)).start();

			// 发送心跳
			new Thread(new HeartbeatThread(deviceId)).start();
		}
		gpsState = sessionInfo.isGpsOpen(); // 判断是否可以获取GPS
		videoState = sessionInfo.isVideoStore(); // 判断视频是否可以保存
		photoState = sessionInfo.isPhotoStore(); // 判断照片是否可以保存
		AppLogger.getInstance().log("VideoUI", "GPS state:" + gpsState + "   VIDEO state:" + videoState + "PHOTO state:" + photoState);

		new Thread(new StatusThread()).start();
		LocationManager.getInstance(getApplicationContext()).startLocation();
		cameraView = (HK_SurfaceView) findViewById(R.id.videoView);
		focusView = (HK_FocusImageView) findViewById(R.id.focusImageView);
		focusView.setIcons(R.drawable.focus_focusing, R.drawable.focus_focused, R.drawable.focus_focus_failed);
		cameraView.setFocusImageView(focusView);
		cameraView.setCaptureListener(new CameraCallback());

		applyCameraConfig();
	}

	/**
	 * Handles the resume reply (code 99) by looking for status-200 tags in the raw text. The audio
	 * part is parsed and turned into "server#address#token#name", and startVoice reads fields 1
	 * and 2 as ports, so "h#9001#9002#d" uploads on 9001 and downloads on 9002. Parse failures are
	 * printed and otherwise ignored, and a reply with neither tag does nothing.
	 */
	public void handleResumeMessage(String result) {
		if (result != null) {
			AppLogger.getInstance().log("mResumePhone", result);
			if (result.contains("<VideoStatus>200</VideoStatus>")) {
				startRealVideo();
				AppLogger.getInstance().log("mResumePhone", "mStartRealVideo");
			}
			if (result.contains("<AudioStatus>200</AudioStatus>")) {
				try {
					AudioConfigParser parser = new AudioConfigParser();
					ServerInfo info = parser.parse(result);

					String sAddress = info.getAddress();
					String aToken = info.getToken();
					String sName = info.getName();

					startVoice(serverAddress + "#" + sAddress + "#" + aToken + "#" + sName);
					AppLogger.getInstance().log("mResumePhone", "mStartRealAudio");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Turns the stored preference codes into camera and photo settings. pixel 0, 1 and 2 give
	 * 640x480, 320x240 and 176x144; Photopixel 0, 1 and 2 give 1280x720, 800x600 and 640x480;
	 * quality 0, 1 and 2 give 85, 70 and 60. With the defaults (pixel 1, quality 2, Photopixel 0)
	 * the preview is 320x240 at quality 60 and photos are 1280x720. Unknown codes fall back to the
	 * smallest preview, the largest photo and quality 60. The forwarding address and video port
	 * are also read here for startRealVideo.
	 */
	void applyCameraConfig() {
		// 获取视频设置
		frameNum = PrefStore.getInstance(getApplicationContext()).getInt("framenum", 5);
		int pixel = PrefStore.getInstance(getApplicationContext()).getInt("pixel", 1);
		int quality = PrefStore.getInstance(getApplicationContext()).getInt("quality", 2);
		int picpixel = PrefStore.getInstance(getApplicationContext()).getInt("Photopixel", 0);

		serverAddress = userInfo.getForwardIp();
		videoPort = userInfo.getForwardVideoUpPort();
		switch (pixel) {
		case 0:
			videoWidth = 640;
			videoHeight = 480;
			break;
		case 1:
			videoWidth = 320;
			videoHeight = 240;
			break;
		case 2:
			videoWidth = 176;
			videoHeight = 144;
			break;
		default:
			videoWidth = 176;
			videoHeight = 144;
			break;
		}

		switch (picpixel) {
		case 0:
			photoWidth = 1280;
			photoHeight = 720;
			break;
		case 1:
			photoWidth = 800;
			photoHeight = 600;
			break;
		case 2:
			photoWidth = 640;
			photoHeight = 480;
			break;
		default:
			photoWidth = 1280;
			photoHeight = 720;
			break;
		}

		switch (quality) {
		case 0:
			jpegQuality = 85;
			break;
		case 1:
			jpegQuality = 70;
			break;
		case 2:
			jpegQuality = 60;
			break;
		default:
			jpegQuality = 60;
			break;
		}

		CameraConfig config = cameraView.getCameraConfig();
		config.setFrameRate(frameNum);
		config.setThresholdB(jpegQuality);
		config.setHeight(videoHeight);
		config.setWidth(videoWidth);

		cameraView.setCameraConfig(config);
	}

	/**
	 * Reports the stop with command 22 before closing the video socket and stopping the preview
	 * callback; the stop id is not used.
	 */
	public void onVideoStop(String stopid) {
		AppLogger.getInstance().log("Video", "Stop");
		sendProtocol(false, (byte) 22, "200", "");
		videoSender.closeSocket();
		cameraView.disablePreviewCallback();
	}

	/**
	 * Has three outcomes. An idle uploader (not running and finished) is set up with a query
	 * packet, started on a new thread, fed by the preview callback and followed by local
	 * recording, and 200 is reported. A running, unfinished uploader is left alone and 200 is
	 * reported again. Any other flag combination reports 201 under command 21.
	 */
	public void startRealVideo() {
		if (!videoSender.isRunning() && videoSender.isFinished()) {

			byte[] packet = PacketCodec.getInstance().buildQueryPacket(deviceId + "#" + deviceId + "#");

			videoSender.configure(serverAddress, videoPort, packet, handler);
			new Thread(videoSender).start();

			cameraView.enablePreviewCallback();
			sendProtocol(false, (byte) 21, "200", "");
			AppLogger.getInstance().log("mStartRealVideo", "Start");
			startVideoRecording();
		} else if (videoSender.isRunning() && !videoSender.isFinished()) {
			AppLogger.getInstance().log("mStartRealVideo", "Start RealVideo Existed");
			sendProtocol(false, (byte) 21, "200", "");
		} else {
			AppLogger.getInstance().log("mStartRealVideo", "Start RealVideo failed ");
			sendProtocol(false, (byte) 21, "201", "");
		}
	}

	/**
	 * Voice session settings set by startVoice; voiceDevice also goes into the photo upload
	 * header, and it starts as "0" until a voice session is set up.
	 */
	private String voiceServer = null;
	private String voiceDevice = "0";
	private int uploadPort = 0;
	private int downloadPort = 0;

	/**
	 * Expects exactly four '#'-separated fields and ignores the first, taking the server from the
	 * forwarding preference instead. For "x#9001#9002#dev" the upload port is 9001, the download
	 * port 9002 and the device "dev". Both ports must be positive, and a non-numeric port throws
	 * NumberFormatException to the caller. Once the ports are valid it returns true whatever
	 * startThreads returns; 200 is reported only for return code 1. Anything else reports 201 with
	 * the device.
	 */
	public boolean startVoice(String voiceData) {
		String[] voice = voiceData.split("#");
		if (voice.length == 4) {
			voiceServer = userInfo.getForwardIp();
			uploadPort = Integer.parseInt(voice[1]);
			downloadPort = Integer.parseInt(voice[2]);
			voiceDevice = voice[3];
			AppLogger.getInstance().log("mStartVoiceFun", "m_VoiceServer:" + voiceServer);
			AppLogger.getInstance().log("mStartVoiceFun", "m_UploadPort:" + uploadPort);
			AppLogger.getInstance().log("mStartVoiceFun", "m_DownloadPort:" + downloadPort);
			AppLogger.getInstance().log("mStartVoiceFun", "m_VoiceDev:" + voiceDevice);

			if (downloadPort > 0 && uploadPort > 0) {
				String packetHead = deviceId + "#" + deviceId + "#";
				byte[] audioSendPacket = PacketCodec.getInstance().buildAckPacket(packetHead);
				byte[] audioRecvPacket = buildPacket((byte) 2, voiceDevice);

				int code = AudioSession.getInstance().startThreads(voiceServer, uploadPort, audioSendPacket, voiceServer, downloadPort,
						audioRecvPacket, handler, voiceDevice);
				if (code == 1) {
					sendProtocol(false, (byte) 2, "200#" + voiceDevice, "");
					showVoiceStatus(2);
				}
				return true;
			}
		}
		sendProtocol(false, (byte) 2, "201#" + voiceDevice, "");
		return false;
	}

	/**
	 * Only onSignalStrengthsChanged does any work; the other overrides just pass through to the
	 * superclass.
	 */
	class SignalListener extends PhoneStateListener {

		@Override
		public void onCallForwardingIndicatorChanged(boolean cfi) {
			super.onCallForwardingIndicatorChanged(cfi);
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
		}

		@Override
		public void onDataActivity(int direction) {
			super.onDataActivity(direction);
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			super.onDataConnectionStateChanged(state);
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
		}

		@Override
		public void onMessageWaitingIndicatorChanged(boolean mwi) {
			super.onMessageWaitingIndicatorChanged(mwi);
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
		}

		@Override
		public void onSignalStrengthChanged(int asu) {
			super.onSignalStrengthChanged(asu);
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength strength) {
			super.onSignalStrengthsChanged(strength);
			// GSM strength is in ASU and converts as dBm = 2 * asu - 113, so ASU 20 gives -73. An
			// ASU of 99 means unknown, so the Wi-Fi RSSI is used if Wi-Fi is enabled, otherwise
			// the CDMA dBm. Non-GSM networks take the same fallback.
			int asu = strength.getGsmSignalStrength();
			signalStrength = asu * 2 - 113;
			if (strength.isGsm()) {
				if (strength.getGsmSignalStrength() != 99) {
					signalStrength = strength.getGsmSignalStrength() * 2 - 113;
					// 获取gsm信号强度
					AppLogger.getInstance().log("Info", "GSM :" + signalStrength);
				} else {
					// 获取wifi信号强度
					WifiManager mWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo mInfo = mWifi.getConnectionInfo();
					if (mWifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						signalStrength = mInfo.getRssi();
					} else {
						signalStrength = strength.getCdmaDbm();
					}
					AppLogger.getInstance().log("Info", "GSM1 :" + signalStrength);
				}
			} else {
				// 获取wifi信号强度
				WifiManager mWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo mInfo = mWifi.getConnectionInfo();
				if (mWifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					signalStrength = mInfo.getRssi();
				} else {
					// 获取cdma信号强度
					signalStrength = strength.getCdmaDbm();
				}
				AppLogger.getInstance().log("Info", "Cdma :" + signalStrength);
			}

			// The signal report (command 26, "dev#signal#value") is sent only when a web device
			// number is stored; an empty one skips it.
			deviceNumber = sessionInfo.getWebDev();
			AppLogger.getInstance().log("shebei", deviceNumber + "#signal#" + signalStrength);
			if (!deviceNumber.equals("")) {
				AppLogger.getInstance().log("shebei", "senddata:" + deviceNumber + "#signal#" + signalStrength);
				sendProtocol(false, (byte) 26, deviceNumber + "#signal#" + signalStrength, "");
			}

		}

	}

	/**
	 * Reports position and signal while gpsState is true. The first usable position, not null and
	 * not "0,0", is sent once, and sendFlag is set only if the send actually started. The signal
	 * goes out on every cycle. The wait of 30 steps of 800 ms is 24 seconds per cycle, and
	 * gpsState is checked at each step, so exitPage or onDestroy end the thread within about 0.8
	 * seconds.
	 */
	class StatusThread extends Thread {
		private boolean sendFlag = false;

		@Override
		public void run() {

			while (gpsState) {
				String gps = LocationManager.getInstance(getApplicationContext()).getLongitudeLatitude();
				if (gps != null) {
					if (!"0,0".equals(gps)) {
						if (!sendFlag) {
							if (sendProtocol(false, (byte) 5, gps, "")) {
								sendFlag = true;
							}
						}
					}
				}
				deviceNumber = sessionInfo.getWebDev();
				AppLogger.getInstance().log("shebei", deviceNumber + "#signal#" + signalStrength);
				if (!deviceNumber.equals("")) {
					AppLogger.getInstance().log("shebei", "senddata:" + deviceNumber + "#signal#" + signalStrength);
					sendProtocol(false, (byte) 26, deviceNumber + "#signal#" + signalStrength, "");
				}
				int i = 0;
				while (gpsState && ++i <= 30) {
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Returns true as soon as a SocketSendThread has been started, not when the bytes have been
	 * delivered. It returns false when there is no shared socket or the content is null, and only
	 * then, if isProgressShown is true, shows errorMsg as a toast.
	 */
	public boolean sendProtocol(Boolean isProgressShown, byte commod, String content, String errorMsg) {
		boolean sent = true;
		Socket socket = SocketManager.getSocket();
		if (socket == null || content == null) {
			sent = false;
			if (isProgressShown) {
				showToast(errorMsg);
			}
			AppLogger.getInstance().log("mSendData", "socket is null : " + commod + ":" + content);
		} else {
			new Thread(new SocketSendThread(socket, commod, content)).start();
		}
		return sent;
	}

    /**
     * Returns true only if the camera accepted the torch or off mode; the light icon changes only
     * on success, so a failed request leaves it as it was.
     */
    public boolean setFlash(boolean isFlash) {
        if (isFlash) {
            AppLogger.getInstance().log("m_camera", "mSetLightFlashMode : flash on");
            if (cameraView.setFlashMode(FlashMode.TORCH)) {
                lightButton.setBackgroundResource(R.drawable.ibtn_flash_open);
                return true;
            }

        } else {
            AppLogger.getInstance().log("m_camera", "mSetLightFlashMode : flash off");
            if (cameraView.setFlashMode(FlashMode.OFF)) {
                lightButton.setBackgroundResource(R.drawable.ibtn_flash_close);
                return true;
            }
        }
        return false;
    }

	/**
	 * Frames a command: byte 64, the command, 1, 0, the payload length as two little-endian bytes,
	 * then the payload encoded in GB2312. "ab" with command 2 gives 64, 2, 1, 0, 2, 0, 'a', 'b';
	 * an empty string gives only the 6-byte header. The length is cast to short, so payloads must
	 * stay under 32768 bytes, and an unsupported charset returns null.
	 */
	public byte[] buildPacket(byte command, String data) {
		byte[] bytes = null;
		if (!data.equals("")) {
			try {
				bytes = null;
				byte[] datByte = data.getBytes("GB2312");
				int datLen = datByte.length;
				bytes = new byte[datLen + 6];

				bytes[0] = 64;
				bytes[1] = command;
				bytes[2] = 1;
				bytes[3] = 0x00;
				byte[] lenByte = shortToBytes((short) (datLen));
				bytes[4] = lenByte[0];
				bytes[5] = lenByte[1];

				for (int i = 0; i < datLen; i++) {
					bytes[i + 6] = datByte[i];
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		} else {
			bytes = new byte[6];

			bytes[0] = 64;
			bytes[1] = command;
			bytes[2] = 1;
			bytes[3] = 0x00;
			byte[] lenByte = shortToBytes((short) (0));
			bytes[4] = lenByte[0];
			bytes[5] = lenByte[1];
		}
		return bytes;
	}

	/**
	 * Little-endian: index 0 holds the low byte and index 1 the high byte, so 300 (0x012C) becomes
	 * 44, 1.
	 */
	public static byte[] shortToBytes(short x) {
		byte[] dat = new byte[2];
		for (int i = 0; i < dat.length; i++) {
			dat[i] = (byte) (0x00ff & (x >> (i * 8)));
		}
		return dat;
	}

	class HomeClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			exitPage();
		}
	}

	/**
	 * Runs on every onResume. The URL comes from a string resource filled with the web address,
	 * port, case number and phone number, and the reply returns with id 98, which handleVoiceMsg
	 * handles.
	 */
	public void requestCaseStatus() {
		String basePath = getString(R.string.url_case_status, userInfo.getWebIp(), Integer.valueOf(userInfo.getWebPort()),
				sessionInfo.getCaseNum(), sessionInfo.getPhoneNum());
		AppLogger.getInstance().log("mStartCaseStatus", basePath);
		new Thread(new WebGetThread(basePath, 98, handler)).start();
	}

	/**
	 * Codes 29 (no storage path) and 30 (write failure) come from PhotoUploadThread through
	 * sendMessage; other codes are ignored.
	 */
	public void showStorageError(int arg2) {
		switch (arg2) {
		case 29:
			showToast("SD卡不存在，文件存储失败!");
			break;
		case 30:
			showToast("高清文件读写失败");
			break;
		default:
			break;
		}
	}

	/**
	 * Code 102 clears the recorder's static flag so the timed recorder can stop;
	 * startVideoRecording will then start a new one when asked.
	 */
	public void handleVideoMsg(int arg1, Object obj) {
		switch (arg1) {
		case 102:
			TimedFileRecorder.enabled = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Handles device commands of the form sender#action[#caseNumber]; strings that are empty or
	 * have no '#' are ignored. "startvideoup" closes the uploader by force, restarts it and
	 * answers "sender#startvideouprun" under the same type. "startaudioup" resets the audio
	 * session and answers the same way. "askvideo" stores the case number, then answers ok at once
	 * if video is already running or asks the user otherwise. Missing fields, as in "D1#askvideo",
	 * are caught and logged.
	 */
	public void handleCommand(int type, String cmd) {
		if (TextUtils.isEmpty(cmd) || !cmd.contains("#")) {
			return;
		}
		String[] tags = cmd.split("#");
		try {
			if ("startvideoup".equals(tags[1])) {
				videoSender.forceClose();
				startRealVideo();
				byte[] frame = SocketManager.getInstance().buildFrame((byte) type, tags[0] + "#startvideouprun");
				SocketManager.getInstance().sendBytes(frame);
				AppLogger.getInstance().log("mParaTranferMsgByDev", "startvideoup");
			} else if ("startaudioup".equals(tags[1])) {
				AudioSession.getInstance().reset();
				byte[] frame = SocketManager.getInstance().buildFrame((byte) type, tags[0] + "#startaudiouprun");
				SocketManager.getInstance().sendBytes(frame);
				AppLogger.getInstance().log("mParaTranferMsgByDev", "startaudioup");
			} else if ("askvideo".equals(tags[1])) {
				if (videoSender.isRunning()) {
					sessionInfo.setCaseNum(tags[2]);
					sendProtocol(false, (byte) 26, tags[0]+"#askvideo#ok", "");
				}else {
					sessionInfo.setCaseNum(tags[2]);
					askVideoConsent(tags[0]);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			AppLogger.getInstance().log("mParaTranferMsgByDev", cmd + e.toString());
		}
	}

	/**
	 * Static and holding only a weak reference, so messages still queued after the activity is
	 * gone neither keep it alive nor act on it: every entry point checks for null first.
	 * handleMessage dispatches on arg1; the other callbacks carry typed server events.
	 */
	public static class CallbackHandler extends VideoEventListener {
		WeakReference<Activity> ref;

		public CallbackHandler(Activity activity) {
			this.ref = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UI_Video onlineInfo = (UI_Video) this.ref.get();
			if (onlineInfo != null) {
				switch (msg.arg1) {
				case 8:
					onlineInfo.showStorageError(msg.arg2);
					break;
				case 23:
					onlineInfo.handleDownloadResult(msg.arg2, msg.obj);
					break;
				case 98:
					onlineInfo.handleVoiceMsg((String) msg.obj);
					break;
				case 99:
					onlineInfo.handleResumeMessage((String) msg.obj);
					break;
				case 125:
					onlineInfo.uploadPhoto(msg.arg2, msg.obj);
					break;
				case 226:
					onlineInfo.setProgressVisible(msg.arg2);
					break;
				case 227:
					onlineInfo.showVoiceStatus(msg.arg2);
					break;
				case 317:
					onlineInfo.handleVideoMsg(msg.arg2, msg.obj);
					break;
				// Reply to requestGroupInfo. The group and its members are saved, and groupId
				// updated, only when succeed is "true" and the group number is not 0; the panel
				// itself is shown later by the chat button or a create-group broadcast.
				case 360: {
					String data = (String) msg.obj;
					if (data != null && !data.isEmpty()) {
						GroupInfo info = onlineInfo.parseGroupInfo(data);
						if ("true".equals(info.getSucceed())) {
							ChatDatabase dao = ChatDatabase.getInstance(onlineInfo.getApplicationContext());
							if (info.getGroupNum() != 0) {
								onlineInfo.groupId = info.getGroupNum();
								dao.saveGroup(info);
								dao.saveMembers(info);
							}
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}

		/**
		 * The phone-online notice is sent at most once per activity, and onlineSent is set only if
		 * the send thread started, so a missing socket lets a later call try again. The status
		 * write swallows every exception, including a NullPointerException while chatDatabase is
		 * unset: the receive thread starts in initViews, before initChat assigns it.
		 */
		@Override
		public void onOnline(int type, int arg2, String string) {
			UI_Video onlineInfo = (UI_Video) this.ref.get();
			if (onlineInfo != null) {
				onlineInfo.deviceNumber = onlineInfo.sessionInfo.getWebDev();
				if (!onlineInfo.onlineSent && onlineInfo.sendProtocol(false, (byte) 26, onlineInfo.deviceNumber + "#phoneonline#" + onlineInfo.deviceId, "")) {
					onlineInfo.onlineSent = true;
				}
				try {
					onlineInfo.chatDatabase.setStatus("0");
				} catch (NullPointerException e) {
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Type 501 errors are shown directly as a toast; every other type goes to the chat
		 * service's dispatcher.
		 */
		@Override
		public void onError(int type, int arg2, String string) {
			UI_Video obj = (UI_Video) this.ref.get();
			if (obj != null) {
				if (type == 501) {
					obj.showToast(string);
				} else {
					obj.dispatchDeviceEvent(type, string);
				}
			}
		}

		@Override
		public void onCommand(int type, int arg2, String string) {
			UI_Video obj = (UI_Video) this.ref.get();
			if (obj != null) {
				// Text commands from the message channel go to handleCmd; device-to-device
				// commands come through onDeviceCommand and go to handleCommand.
				obj.handleCmd(string);

			}
		}

		@Override
		public void onDeviceCommand(int type, int arg2, String string) {
			UI_Video obj = (UI_Video) this.ref.get();
			if (obj != null) {
				obj.handleCommand(type, string);

			}
		}

		@Override
		public void onReady(int type, int arg2, String string) {

		}

		@Override
		public void onStartVideo(int type, int arg2, String string) {
			UI_Video obj = (UI_Video) this.ref.get();
			if (obj != null) {
				obj.startRealVideo();

			}
		}

		@Override
		public void onStopVideo(int type, int arg2, String string) {
			UI_Video obj = (UI_Video) this.ref.get();
			if (obj != null) {
				// Clears the recorder flag before onVideoStop closes the uploader, so local
				// recording stops together with the stream.
				TimedFileRecorder.enabled = false;
				obj.onVideoStop(string);

			}
		}

		@Override
		public void onAudioReady(int type, int arg2, String string) {

		}

		@Override
		public void onStartVoice(int type, int arg2, String string) {
			UI_Video obj = (UI_Video) this.ref.get();
			if (obj != null) {
				obj.startVoice(string);

			}
		}

		@Override
		public void onStopAudio(int type, int arg2, String string) {
			UI_Video obj = (UI_Video) this.ref.get();
			if (obj != null) {
				// Stops the voice session and acknowledges with command 23 and "200#" followed by
				// the received string.
				AudioSession.getInstance().stop();
				obj.sendProtocol(false, (byte) 23, "200#" + string, "");

			}
		}

		@Override
		public void onCaseFinished(int type, int arg2, String string) {
			UI_Video obj = (UI_Video) this.ref.get();
			if (obj != null) {
				// Shows a toast asking the user to leave and sets finishable, so that exitPage
				// leaves without a confirmation dialog.
				obj.showToast("您的案件已经查勘完成，请退出视频界面");
				obj.finishable = true;
			}
		}
	}

	/**
	 * Starts the local video file only when video storage is on. If no storage path is available,
	 * video storage is switched off for the rest of the activity. The static enabled flag keeps a
	 * second recorder from starting while one is running. The file name is the case number, a dash
	 * and a yyyyMMddHHmmss stamp.
	 */
	public void startVideoRecording() {
		if (videoState) {
			if (caseNumber==null) {
				caseNumber = sessionInfo.getCaseNum();
			}
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();
			String name = caseNumber + "-" + df.format(date);

			String path = StorageManager.getInstance().getVideoPath(name);
			if (path == null) {
				videoState = false;
				showToast("视频存储失败，无SD卡");
			} else if (!TimedFileRecorder.enabled) {
				TimedFileRecorder.enabled = true;
				new Thread(new TimedFileRecorder(path, null)).start();
			}
		}

	}

	/**
	 * A lookup is retried first when no group is known, and a toast ends the click if there still
	 * is none. Opening the panel hides the guide, light and car-list controls, and closing it
	 * shows them again. The button then goes back to its normal drawable, clearing the alert
	 * drawable set by refreshChat.
	 */
	public class ChatToggleClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (groupId == -1) {
				if (caseNumber==null) {
					caseNumber=sessionInfo.getCaseNum();
				}
				groupId = getGroupId(caseNumber);
				if (groupId == -1) {
					showToast("暂无信息");
					return;
				}
			}

			if (chatContainer.getVisibility() == View.VISIBLE) {
				chatContainer.setVisibility(View.GONE);
				animButton.setVisibility(View.VISIBLE);
				lightButton.setVisibility(View.VISIBLE);
				carListView.setVisibility(View.VISIBLE);
			} else if (chatContainer.getVisibility() != View.VISIBLE) {
				animButton.setVisibility(View.INVISIBLE);
				lightButton.setVisibility(View.INVISIBLE);
				carListView.setVisibility(View.INVISIBLE);
				guideImage.setVisibility(View.INVISIBLE);
				chatContainer.setVisibility(View.VISIBLE);
			}
			chatButton.setBackgroundResource(R.drawable.public_info_normal);
		}
	}

	public class EmptyClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * Sending a picture hides the grid, uploads the file with image processing and the handler for
	 * progress, and then stores and shows it as an outgoing "pic" message.
	 */
	public class PhotoItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			parent.setVisibility(View.GONE);
			sendPhotoFile(photoPaths.get(position), true);

			ChatMessage message = new ChatMessage();
			message.setType("pic");
			message.setChannel("group");
			message.setGroupId(groupId);
			message.setTargetId(null);
			message.setContent(photoPaths.get(position));
			message.setTitle("");
			message.setPath(photoPaths.get(position));
			message.setSide(1);
			chatDatabase.insertMessage(message);

			messageList.add(message);
			chatAdapter.notifyDataSetChanged();
			chatView.scrollToPosition(messageList.size());
		}
	}

	class FileClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Tapping again hides a visible gallery; otherwise the photos are listed on a
			// background task and the gallery opens when the task finishes.
			if (photoGallery.getVisibility() == View.VISIBLE) {
				photoGallery.setVisibility(View.INVISIBLE);
			} else {
				LoadPhotosTask task = new LoadPhotosTask();
				task.execute(new Void[0]);
			}
		}
	}

	/**
	 * Parses text commands from the server; the order of the checks matters. CMPS001$ is matched
	 * anywhere in the string, and the two light commands only as exact strings. For a message
	 * command the five-character prefix and the trailing "1$" are cut away, so "CMM00Hello1$"
	 * shows "Hello".
	 */
	public void handleCmd(String cmd) {
		if (cmd != null) {
			AppLogger.getInstance().log("mParaSelfPara", "CMD:" + cmd);

			if (cmd.contains("CMPS001$")) {
				checkCameraStatus();
				AppLogger.getInstance().log("mParaSelfPara", "CMD:开启拍照");
			} else if ("CMVL001$".equals(cmd)) {
				turnLightOn();
				AppLogger.getInstance().log("mParaSelfPara", "CMD:开启照明");
			} else if ("CMVL101$".equals(cmd)) {
				turnLightOff();
				AppLogger.getInstance().log("mParaSelfPara", "CMD:关闭照明");
			} else if (cmd.startsWith("CMM00") && cmd.endsWith("1$")) {
				String msg = cmd.substring(5, cmd.length() - 2);
				infoText.setText(msg);
				AppLogger.getInstance().log("mParaSelfPara", "CMD:显示消息-" + cmd);
			} else if (cmd.startsWith("CMOS001$")) {

			} else if (cmd.startsWith("CMVS001$")) {
				startVideoUpload();
				AppLogger.getInstance().log("mParaSelfPara", "CMD:启动视频上传");
			} else if (cmd.startsWith("CMVS101$")) {
				stopVideoUpload();
				AppLogger.getInstance().log("mParaSelfPara", "CMD:停止视频上传");
			} else if (cmd.startsWith("CMTS001$")) {
				startAudioUpload();
				AppLogger.getInstance().log("mParaSelfPara", "CMD:启动音频上传");
			} else if (cmd.startsWith("CMTS101$")) {
				stopAudioUpload();
				AppLogger.getInstance().log("mParaSelfPara", "CMD:停止音频上传");
			} else if (cmd.startsWith("CMCASENO")) {

			} else if (cmd.contains("controlL")) {
				// The four control checks match anywhere in the string, and the first match wins
				// in the order left, right, up, down.
				showArrow("l");
				AppLogger.getInstance().log("mParaSelfPara", "CMD:左边移动");
			} else if (cmd.contains("controlR")) {
				showArrow("r");
				AppLogger.getInstance().log("mParaSelfPara", "CMD:左边移动");
			} else if (cmd.contains("controlU")) {
				showArrow("u");
				AppLogger.getInstance().log("mParaSelfPara", "CMD:左边移动");
			} else if (cmd.contains("controlD")) {
				showArrow("d");
				AppLogger.getInstance().log("mParaSelfPara", "CMD:左边移动");
			} else if (cmd.contains("CMVFBL")) {
				AppLogger.getInstance().log("mParaSelfPara", "CMD:设置质量和分辨率");
				// Everything from CMVFBL on is taken, and a '#' is inserted after the tag before
				// splitting, so "xCMVFBL2#3" gives quality "2" and rate "3", which selects
				// 320x240. The second value is only logged, an unknown quality code changes
				// nothing, and too few fields are caught and logged.
				int i = cmd.indexOf("CMVFBL");
				String quality = cmd.substring(i);

				try {
					quality = quality.replace("CMVFBL", "CMVFBL#");
					String ql[] = quality.split("#");
					String vq = ql[1];
					String br = ql[2];

					AppLogger.getInstance().log("mParaSelfPara", "质量和分辨率:" + vq + "--" + br);

					if ("1".equals(vq)) {
						isSizeSupported(640, 480);
						AppLogger.getInstance().log("mParaSelfPara", "640,480");
					} else if ("2".equals(vq)) {
						isSizeSupported(320, 240);
						AppLogger.getInstance().log("mParaSelfPara", "320, 240");
					} else if ("3".equals(vq)) {
						isSizeSupported(176, 144);
						AppLogger.getInstance().log("mParaSelfPara", "176,144");
					}

				} catch (IndexOutOfBoundsException e) {
					AppLogger.getInstance().log("quality", "IndexOutOfBoundsException:" + e.toString());
				} catch (NumberFormatException e) {
					AppLogger.getInstance().log("quality", "NumberFormatException:" + e.toString());
				}

			}
		}
	}

	public class CarListClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			showCarList();
		}
	}

	/**
	 * A manual photo is taken even when the sensor is unstable; the failure hint is only a
	 * warning. cameraReady is set to true so that CameraCallback keeps the picture.
	 */
	class VideoPhotoClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(!SensorMonitor.getInstance().isStable()){
				showPhotoFailed();
			}
			cameraReady = true;
			isCameraReady();
		}
	}

	public class AnimClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			guideImage.setVisibility(View.INVISIBLE);
			if(carListView.getVisibility() == View.VISIBLE){
				carListView.setVisibility(View.INVISIBLE);
			}else{
				carListView.setVisibility(View.VISIBLE);
			}
			
		}
	}

	/**
	 * Starts a capture and returns whether takePhoto accepted it.
	 */
	protected boolean isCameraReady() {
		return cameraView.takePhoto();
	}

	class FlashClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
            // Cycles AUTO to TORCH to OFF and back to AUTO, and any other mode goes to AUTO. The
            // icon changes even if setFlashMode reports failure.
            FlashMode mode = cameraView.getFlashMode();
            if (mode == FlashMode.AUTO) {
                cameraView.setFlashMode(FlashMode.TORCH);
                lightButton.setBackgroundResource(R.drawable.ibtn_flash_open);
            } else if (mode == FlashMode.TORCH) {
                cameraView.setFlashMode(FlashMode.OFF);
                lightButton.setBackgroundResource(R.drawable.ibtn_flash_close);
            } else {
                cameraView.setFlashMode(FlashMode.AUTO);
                lightButton.setBackgroundResource(R.drawable.ibtn_flash_auto);
            }
		}
	}

	/**
	 * Receives the camera's output: whole pictures for the photo pipeline and preview frames for
	 * the live video uploader.
	 */
	public class CameraCallback implements CaptureListener {
        private ByteArrayOutputStream baos = new ByteArrayOutputStream();

		@Override
		public void onPictureTaken(byte[] data, int length) {

			if (data != null) {
                try {
                    // 判断当前网络是否已准备就绪
                    if (!SensorMonitor.getInstance().isStable()) {
                        showPhotoFailed();
                        if (!cameraReady) {
                            return;
                        }
                    }

                    Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                    Bitmap logoBitmap60 = Bitmap.createScaledBitmap(logoBitmap, 60, 60, true);

                    // 向服务器发送经纬度信息
                    String locations = LocationManager.getInstance(getApplicationContext()).getLongitudeLatitude();
                    // A usable position, not empty and not "0,0", is split at the comma, and both
                    // parts are sent with the case number on a PhotoGpsThread to the common web
                    // address.
                    if (!TextUtils.isEmpty(locations) && !"0,0".equals(locations)) {
                        String[] gps = locations.split(",");
                        String ip = userInfo.getWebIp();
                        int port = userInfo.getWebPort();
                        String basePath = getString(R.string.url_common, ip, Integer.valueOf(port));
                        AppLogger.getInstance().log("m_camera", "url:" + basePath);
                        new Thread(new PhotoGpsThread(basePath, caseNumber, gps[0], gps[1])).start();
                    }

                    // 获得地址信息
                    String address = LocationManager.getInstance(getApplicationContext()).getAddress();
                    // A fixed placeholder replaces the address when none is available or GPS
                    // reporting is off.
                    if (TextUtils.isEmpty(address) || !gpsState) {
                        address = "未获取到地理位置";
                    }
                    // The picture is decoded at the configured photo size, scaled to it and
                    // stamped with the 60x60 logo, the address and the device id. The intermediate
                    // bitmaps are then recycled to free memory before the final one is compressed.
                    Bitmap sampledBitmap = BitmapUtils.decodeSampledBitmap(data, photoWidth, photoHeight);

                    Bitmap zoomedBitmap = BitmapUtils.zoomBitmap(sampledBitmap, photoWidth, photoHeight);

                    Bitmap finalBitmap = BitmapUtils.addSignatureAndDate(zoomedBitmap, logoBitmap60, address, deviceId);
                    if (logoBitmap != null && !logoBitmap.isRecycled()) {
                        logoBitmap.recycle();
                    }
                    if (zoomedBitmap != null && !zoomedBitmap.isRecycled()) {
                        zoomedBitmap.recycle();
                    }
                    if (sampledBitmap != null && !sampledBitmap.isRecycled()) {
                        sampledBitmap.recycle();
                    }
                    if (logoBitmap60 != null && !logoBitmap60.isRecycled()) {
                        logoBitmap60.recycle();
                    }

                    // The final bitmap is always compressed at JPEG quality 80, whatever
                    // jpegQuality is, and the bytes go to a new PhotoUploadThread for saving and
                    // sending.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    finalBitmap.compress(CompressFormat.JPEG, 80, stream);

                    new Thread(new PhotoUploadThread(stream.toByteArray())).start();

                    showToast("拍照成功");

                    System.gc();

                } catch (OutOfMemoryError e) {
                    showToast("拍照失败");
                    System.gc();
                    AppLogger.getInstance().log("m_camera", "OutOfMemoryError:" + e.toString());
                } catch (NullPointerException e) {
                    showToast("拍照失败");
                    System.gc();
                    AppLogger.getInstance().log("m_camera", "NullPointerException:" + e.toString());
                }
			} else {
				System.gc();
				showToast("拍照失败");
			}
		}

        /**
         * Each frame is sent as the 5 ASCII bytes "Mtime", the current time in milliseconds cut
         * down to 4 bytes, and then the frame. A 1000-byte frame becomes 1009 bytes. The reused
         * buffer is cleared before and after, so frames never carry over into each other.
         */
        @Override
        public void onVideoFrame(byte[] frame, int length) {
            try {
                // 发送的一段字符信息，服务器用来判断是否为数据
                baos.reset();
                baos.write("Mtime".getBytes());
                baos.write(SocketConnector.getInstance().toBytes((int) System.currentTimeMillis()));
                baos.write(frame, 0, length);
                videoSender.appendVideoData(baos.toByteArray());
                AppLogger.getInstance().log("videodata", length + ":");
                baos.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Rows 0 to 13 show guide pictures 1 to 14. Any other row still makes the guide image visible
	 * but leaves its previous picture.
	 */
	public class GuideItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			guideImage.setVisibility(View.VISIBLE);
			switch (position) {
			case 0:
				guideImage.setImageResource(R.drawable.icon_l1);
				break;
			case 1:
				guideImage.setImageResource(R.drawable.icon_l2);
				break;
			case 2:
				guideImage.setImageResource(R.drawable.icon_l3);
				break;
			case 3:
				guideImage.setImageResource(R.drawable.icon_l4);
				break;
			case 4:
				guideImage.setImageResource(R.drawable.icon_l5);
				break;
			case 5:
				guideImage.setImageResource(R.drawable.icon_l6);
				break;
			case 6:
				guideImage.setImageResource(R.drawable.icon_l7);
				break;
			case 7:
				guideImage.setImageResource(R.drawable.icon_l8);
				break;
			case 8:
				guideImage.setImageResource(R.drawable.icon_l9);
				break;
			case 9:
				guideImage.setImageResource(R.drawable.icon_l10);
				break;
			case 10:
				guideImage.setImageResource(R.drawable.icon_l11);
				break;
			case 11:
				guideImage.setImageResource(R.drawable.icon_l12);
				break;
			case 12:
				guideImage.setImageResource(R.drawable.icon_l13);
				break;
			case 13:
				guideImage.setImageResource(R.drawable.icon_l14);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Runs for the remote photo command. It answers under command 13 with OK if the sensor is
	 * stable and takePhoto accepted the request, and NG otherwise. After a successful request
	 * cameraReady is cleared, so CameraCallback drops the picture if the sensor is unstable when
	 * it arrives.
	 */
	public void checkCameraStatus() {

		// 判断当前网络是否已准备就绪
		if (SensorMonitor.getInstance().isStable()) {
			if (cameraView.takePhoto()) {
				cameraReady = false;
				sendProtocol(false, (byte) 13, "MCPS0OK1$", "");
			} else {
				sendProtocol(false, (byte) 13, "MCPS0NG1$", "");
			}
		} else {
			showPhotoFailed();
			sendProtocol(false, (byte) 13, "MCPS0NG1$", "");
		}
	}

    /**
     * Saves one finished photo locally and uploads it. It reconnects every 500 ms until connected
     * or until the activity is destroyed. It then sends a text header and waits for an 8-byte
     * reply whose last byte is 2 before sending the JPEG bytes, and finally reads a second reply.
     * An I/O error during the exchange starts the whole exchange again, a refused header ends the
     * thread, and each thread uploads one photo.
     */
    class PhotoUploadThread extends Thread {
        private Socket socket = null;
        private InetSocketAddress iSocket = null;
        private DataOutputStream out = null;
        private DataInputStream din = null;

        private byte[] headBuffer = new byte[8];
        private byte[] data = null;

        public PhotoUploadThread(byte[] param) {
            data = param;
        }

        /**
         * Shuts down and closes the socket, then clears the socket and address fields and the
         * output stream so the next connect attempt starts fresh. Errors while closing are
         * ignored.
         */
        public void closeSocket() {
            if (socket != null) {
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                } catch (Exception e) {
                }
                socket = null;
                iSocket = null;
                out = null;
            }
        }

        @Override
        public void run() {
            int len;

            if (data != null) {

                // With photo storage on, the picture is also added to the system gallery. It is
                // then written to a case-named .jpg file, and photoPath is updated so that
                // LoadPhotosTask can preselect the newest photo. A missing path reports code 29
                // and a write failure code 30.
                if (photoState) { // 判断照片是否存储到相册
                    try {
                        Bitmap c = BitmapFactory.decodeByteArray(data, 0, data.length);
                        MediaStore.Images.Media.insertImage(getContentResolver(), c, null, null);
                    } catch (Exception e) {
                        AppLogger.getInstance().log("Photo", "store in photo album failed : " + e.toString());
                    } catch (OutOfMemoryError e) {
                        AppLogger.getInstance().log("Photo", "store in photo album failed : " + e.toString());
                    }
                    if (caseNumber ==null) {
                        caseNumber = sessionInfo.getCaseNum();
                    }

                    // 保存文件
                    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();
                    String fileName = caseNumber + "-" + df.format(date) + ".jpg";
                    photoPath = StorageManager.getInstance().getPicPath(fileName);
                    if (photoPath == null) {
                        UI_Video.this.sendMessage(8, 29);
                    } else {
                        try {
                            FileOutputStream fout = new FileOutputStream(photoPath);
                            try {
                                fout.write(data);
                                fout.flush();
                                fout.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                UI_Video.this.sendMessage(8, 30);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            UI_Video.this.sendMessage(8, 30);
                        }
                    }
                }

                while (!destroyed) {
                    try {
                        String ip = userInfo.getForwardIp();
                        int port = userInfo.getForwardPhotoUpPort();

                        socket = new Socket();
                        iSocket = new InetSocketAddress(ip, port);
                        AppLogger.getInstance().log("Photo", ip + ":" + port);
                        // The connect waits up to 8 seconds and reads up to 3 minutes; a failed
                        // connect sleeps 500 ms and tries again.
                        socket.connect(iSocket, 8000);
                        socket.setSoTimeout(3 * 60 * 1000);
                    } catch (IOException e) {
                        closeSocket();
                        e.printStackTrace();
                        AppLogger.getInstance().log("Photo", "Server is null");
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        continue;
                    }

                    try {
                        out = new DataOutputStream(socket.getOutputStream());
                        din = new DataInputStream(socket.getInputStream());

                        // Header fields: device id twice, voice device, photo size in bytes, then
                        // 10 and the star-separated case number, upload type and car type. For
                        // device P, voice device 0, 5000 bytes, case C7, upload type 1 and car
                        // type 1 this is "P#P#0#5000#10*C7*1*1*#".
                        String dataString = deviceId + "#" + deviceId + "#" + voiceDevice + "#" + data.length + "#10*" + caseNumber + "*"
                                + uploadType + "*" + selectedCarType + "*#";

                        AppLogger.getInstance().log("Photo", "send data :" + dataString);

                        out.write(PacketCodec.getInstance().buildTextPacket((byte) 0x6C, (byte) 0x07, (byte) 1, dataString));
                        out.flush();

                        // A short read, or a last header byte other than 2, counts as a refusal:
                        // the socket is closed and the thread ends without retrying.
                        len = din.read(headBuffer);
                        if (len == 8 && headBuffer[7] == 2) {
                            out.write(data);
                            out.flush();
                            AppLogger.getInstance().log("Photo", "send :end" + data.length);
                        } else {
                            closeSocket();
                            AppLogger.getInstance().log("Photo", "num =" + len + " Head[7] = " + headBuffer[7]);
                            return;
                        }

                        // A bad final reply only closes the socket; the upload is not repeated,
                        // and since the socket is then null the normal close below is skipped.
                        len = din.read(headBuffer);
                        if (len != -1 && headBuffer[7] == 0x07) {
                        } else {
                            closeSocket();
                            AppLogger.getInstance().log("Photo", "num =" + len + " Head[7] = " + headBuffer[7]);
                        }
                    } catch (IOException e) {
                        closeSocket();
                        e.printStackTrace();
                        AppLogger.getInstance().log("Photo", "IO Error");
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        continue;
                    }

                    // Normal end: the connection is closed, then a 500 ms pause, and the loop
                    // exits after this single upload.
                    if (socket != null) {
                        try {
                            socket.shutdownInput();
                            socket.shutdownOutput();
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        socket = null;
                        iSocket = null;
                        out = null;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    }

    private MediaPlayer photoPlayer;

    /**
     * Lists the .jpg files under "Pic" in the background and keeps those whose file name starts
     * with the case number. startsWith throws on a null prefix; that exception is caught, so a
     * null case number leaves the list empty.
     */
    private class LoadPhotosTask extends AsyncTask {
        protected List<String> loadPhotos(Void... params) {

            // 获取图片
            List<String> lstImageItems = StorageManager.getInstance().listFilesWithSuffix("Pic", ".jpg");
            List<String> sst = new ArrayList<String>();

            for(int i = 0;i<lstImageItems.size();i++) {
                File f = new File (lstImageItems.get(i));
                String name = f.getName();
                AppLogger.getInstance().log("name", name);
                try {
                    if (name.startsWith(caseNumber)) {
                        sst.add(lstImageItems.get(i));
                    }
                } catch (NullPointerException e) {
                }
            }
            return sst;
        }

        /**
         * The photo whose path matches the last saved photoPath is selected, otherwise the first.
         * The gallery is made visible before its position and size are read and passed to the
         * adapter. An empty list leaves the gallery hidden.
         */
        protected void showPhotos(List<String> param) {
            int photoIndex = 0;

            if (param.size() > 0) {
                for (int i = 0; i < param.size(); i++) {
                    if (param.get(i).equals(photoPath)) {
                        photoIndex = i;
                        break;
                    }
                }

                int[] galleryLoc = new int[2];

                photoGallery.setVisibility(View.VISIBLE);
                photoGallery.getLocationInWindow(galleryLoc);

                photoGallery.setLeftBound(galleryLoc[0]);
                photoGallery.setViewSize(photoGallery.getWidth(), photoGallery.getHeight());
                photoGallery.setAdapter(new ImageAdapter2(UI_Video.this, param, photoGallery.getWidth(), photoGallery.getHeight()));

                // LAYOUT ANIMATION
                Animation anim = AnimationUtils.loadAnimation(UI_Video.this, R.anim.zoom_enter);

                photoGallery.setAnimation(anim);

                photoGallery.setSelection(photoIndex);

                super.onPostExecute(param);

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPhotos((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPhotos((List<String>) result);

        }
    }

	/**
	 * A create-group broadcast looks the group up again and opens the panel if one exists; a
	 * forward broadcast reloads the messages; a delete broadcast is only logged.
	 */
	class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			intent.getSerializableExtra("obj");

			if (action.equals("COM_PELDERIO_CREATE_GROUP")) {


				showChatGroup();

				AppLogger.getInstance().log("UpdateBroadcastReceiver", "COM_PELDERIO_CREATE_GROUP");
			} else if (action.equals("COM_PELDERIO_DELETE_GROUP")) {
				AppLogger.getInstance().log("UpdateBroadcastReceiver", "COM_PELDERIO_DELETE_GROUP");
			} else if (action.equals("COM_PELDERIO_FORWARD")) {
				refreshChat();
			}
		}
	}

	/**
	 * Shows the given text in the custom toast layout, centred on screen, for the long duration.
	 */
	public void showToast(String toast) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toastui, null);
		TextView text = (TextView) layout.findViewById(R.id.textView_toast);
		text.setText(toast);
		Toast showToast = new Toast(getApplicationContext());

		showToast.setDuration(Toast.LENGTH_LONG);
		showToast.setView(layout);
		showToast.setGravity(Gravity.CENTER, 0, 0);

		showToast.show();
	}

	/**
	 * Only one alert is shown at a time: a request made while one is showing is dropped, and the
	 * OK button clears the field so the next alert can appear.
	 */
	public void showAlert(String title, String message) {
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				return;
			}
			alertDialog = null;
		}
		alertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_info_details).setTitle(title)
				.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						alertDialog = null;
					}
				}).create();
		alertDialog.show();
	}

	private class OrientationListener extends OrientationEventListener {
		public OrientationListener(Context context, int rate) {
			super(context, rate);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation == ORIENTATION_UNKNOWN) {
				return;
			}
			// Rounds to the nearest multiple of 90 degrees: 44 gives (89/90)*90 = 0, 46 gives 90,
			// and 350 gives 360, which the modulo turns into 0.
			int newOrientation = ((orientation + 45) / 90 * 90) % 360;
			if (UI_Video.this.orientation != newOrientation) {
				UI_Video.this.orientation = newOrientation;
				AppLogger.getInstance().log("orientation", "orientation:" + newOrientation);
			}
		}
	}

	/**
	 * Builds each label from the car kind and its number, four spaces apart, in the same order as
	 * carList, so a popup row index is also an index into carList.
	 */
	public void showCarList() {
		List<String> list = new ArrayList<String>();
		for (int i = 0;i<carList.size();i++) {
			list.add(carList.get(i).getValue3()+"    "+carList.get(i).getValue2());
		}
		showCarPopup(list);
	}
	/**
	 * Reads stored car entries of the form type@number separated by '#', for example "1@A#2@B".
	 * Type 1 adds an entry and also puts that car on the button; type 2 only adds an entry, and
	 * other types are skipped. Malformed entries stop the parsing with a log line, leaving the
	 * entries read so far.
	 */
	public void initCarInfo() {
		carButton.setText("");
		String info = new PrefStore(getApplicationContext()).getString("USER_CAR_INFO", "");
		AppLogger.getInstance().log("USER_CAR_INFO", info);
		if (!TextUtils.isEmpty(info)) {
			carList.clear();
			try {
				String[] cars = info.split("#");
				for (int i = 0; i < cars.length; i++) {
					StringTriple elem = new StringTriple();
					String[] car = cars[i].split("@");

					if (car[0].equals("1")) {
						elem.setValue1("1");
						elem.setValue2(car[1]);
						elem.setValue3("标的车");
						carList.add(elem);
						carButton.setText("标的车\n" + car[1]);
					} else if (car[0].equals("2")) {
						elem.setValue1("2");
						elem.setValue2(car[1]);
						elem.setValue3("三者车");
						carList.add(elem);
					}
				}
			} catch (IndexOutOfBoundsException e) {
				AppLogger.getInstance().log("InitCar", e.toString());
			} catch (NullPointerException e) {
				AppLogger.getInstance().log("InitCar", e.toString());
			}
		}
	}
	@Override
	public void onBackPressed() {
		exitPage();
	}

	/**
	 * Shutdown order: send the offline notice under command 26 while the socket still exists, stop
	 * the receive thread and the status loop, close the video stream and preview, send command 9
	 * with the device id, then finish. Unless the case is finished, the user must confirm first.
	 */
	public void exitPage() {
		if (finishable) {
			deviceNumber = sessionInfo.getWebDev();
			sendProtocol(false, (byte) 26, deviceNumber + "#phoneoffline#" + deviceId, "");
			MessageReceiveThread.running = false;
			gpsState = false;
			videoSender.closeSocket();
			cameraView.disablePreviewCallback();
			sendProtocol(false, (byte) 9, deviceId, "");
			finish();
		} else {
			MessageDialog.Builder builder = new MessageDialog.Builder(UI_Video.this);
			builder.setMessage("当前正在理赔，是否确认退出？");
			builder.setTitle("警告");
			builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deviceNumber = sessionInfo.getWebDev();
					sendProtocol(false, (byte) 26, deviceNumber + "#phoneoffline#" + deviceId, "");
					MessageReceiveThread.running = false;
					gpsState = false;
					videoSender.closeSocket();
					cameraView.disablePreviewCallback();
					sendProtocol(false, (byte) 9, deviceId, "");
					finish();
				}

			});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			MessageDialog dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * Flashes one direction arrow: the fade runs for 1 second and repeats 4 times, about 5 seconds
	 * in all, and then all four arrows are hidden. Older arrow animations are cleared first, and
	 * an unknown direction only clears them.
	 */
	public void showArrow(String param) {
		iconDown.clearAnimation();
		iconLeft.clearAnimation();
		iconRight.clearAnimation();
		iconUp.clearAnimation();

		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setDuration(1000);
		anim.setRepeatCount(4);
		anim.setRepeatMode(AlphaAnimation.RESTART);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				iconDown.setVisibility(View.INVISIBLE);
				iconUp.setVisibility(View.INVISIBLE);
				iconLeft.setVisibility(View.INVISIBLE);
				iconRight.setVisibility(View.INVISIBLE);
			}
		});
		if ("r".equals(param)) {
			iconRight.setVisibility(View.VISIBLE);
			iconRight.startAnimation(anim);
		} else if ("l".equals(param)) {
			iconLeft.setVisibility(View.VISIBLE);
			iconLeft.startAnimation(anim);
		} else if ("u".equals(param)) {
			iconUp.setVisibility(View.VISIBLE);
			iconUp.startAnimation(anim);
		} else if ("d".equals(param)) {
			iconDown.setVisibility(View.VISIBLE);
			iconDown.startAnimation(anim);
		}
	}

    /**
     * The title feature is requested before setContentView, as Android requires. The preferences
     * are loaded before initViews because it reads the addresses and flags. initChat follows
     * initViews, and initCarInfo needs the car button that initViews looked up. The group info is
     * requested only outside photo mode, where the chat button is hidden.
     */
    @Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoui);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		userInfo = PrefsProvider.getServerPrefs(getApplicationContext());
		sessionInfo = PrefsProvider.getAppPrefs(getApplicationContext());
		deviceId = sessionInfo.getPhoneNum();
		caseNumber=sessionInfo.getCaseNum();

		orientationListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL);
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		} else {
			AppLogger.getInstance().log("Orientation", "Can't Detect Orientation");
		}

		initViews();// 获取按钮布局
		initChat();

		boolean isPhoto = "photo".equals(getIntent().getStringExtra("IS_PHOTO"));
		if (isPhoto) {
			chatButton.setVisibility(View.INVISIBLE);
		} else {

			requestGroupInfo();
		}
		initCarInfo();

	}

	/**
	 * Stops the background loops through their flags, clears the shared socket so later
	 * sendProtocol calls fail quietly, ends the photo upload retry loop through destroyed, stops
	 * the streams and unregisters the chat receiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeMessages(0);
		}
		SocketMsgThread.running = false;
		cameraView.disablePreviewCallback();
		MessageReceiveThread.running = false;
		SocketManager.setSocket((Socket) null);
		gpsState = false;
		destroyed = true;
		LocationManager.getInstance(getApplicationContext()).stopLocation();
		((mSingleApp) getApplication()).setCurrentActivity(null);
		stopAllStreams();
		AppLogger.getInstance().log("VideoUI", "Landscape onDestroy");
		releaseChat();
		try {
			orientationListener.disable();
		} catch (NullPointerException e) {
		}
	}

	@Override
	protected void onPause() {
		SensorMonitor.getInstance().stop();
		// telephonyManager is assigned in onResume, which always runs before onPause, and
		// LISTEN_NONE removes the signal listener added there.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onPause();
		pauseChat();
	}

	@Override
	protected void onResume() {
		// Restarts the sensor monitor and the signal listener, asks for the case status again, and
		// reloads the chat so that messages received while paused are noticed.
		SensorMonitor.getInstance().start(getApplicationContext());
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		requestCaseStatus();
		super.onResume();
		resumeChat();
	}

	/**
	 * Pauses playback and empties the shared list, remembering its size for the arrival check in
	 * refreshChat.
	 */
	private void pauseChat() {
		AudioPlayer.pause();
		if (messageList != null) {
			pausedMessageCount = messageList.size();
			messageList.clear();
		}
		
	}

	private void resumeChat() {
		AudioPlayer.resume();
		refreshChat();
	}

	private void releaseChat() {

		AudioPlayer.release();
		unregisterReceiver(actionReceiver);
	}

	private void showChatGroup() {
		if (caseNumber==null) {
			caseNumber=sessionInfo.getCaseNum();
		}

		groupId = getGroupId(caseNumber);
		if (groupId != -1) {
			chatContainer.setVisibility(View.VISIBLE);
			refreshChat();
		}
	}

	/**
	 * Reloads the chat from the database. The list counts as grown if it is larger than both the
	 * current list and the size saved at pause: after a pause with 5 messages, 6 stored messages
	 * give 6 > max(0, 5), so the button shows the alert and a notification tone plays. Non-text
	 * messages that have no local path yet are requested from the server first.
	 */
	private void refreshChat() {
		List<ChatMessage> list = chatDatabase.getMessages(String.valueOf(groupId));
		if (list != null) {
			boolean arrived = list.size() > Math.max(messageList.size(), pausedMessageCount);
			pausedMessageCount = 0;
			for (ChatMessage msg : list) {

				if (!"text".equalsIgnoreCase(msg.getType())) {
					if (TextUtils.isEmpty(msg.getPath())) {
						sendMediaMessage(msg);
					}
				}
			}
			messageList.clear();
			messageList.addAll(list);
			chatAdapter.notifyDataSetChanged();
			chatView.scrollToPosition(messageList.size());
			if (arrived) {
				if (chatContainer.getVisibility() != View.VISIBLE) {
					chatButton.setVisibility(View.VISIBLE);
					chatButton.setBackgroundResource(R.drawable.public_info_alert_normal);
				}
				playRingtone();
			}
		}
	}

	/**
	 * Opening the grid reloads every stored picture path first; closing only hides it.
	 */
	private void togglePhotoGrid() {
		boolean visible = photoGrid.getVisibility() == View.VISIBLE;
		if (!visible) {
			List<String> list = StorageManager.getInstance().listPicFiles();
			photoPaths.clear();
			photoPaths.addAll(list);
			photoAdapter.notifyDataSetChanged();
		}
		photoGrid.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	// requests the media file of a received message from the server
	private void sendMediaMessage(ChatMessage msg) {
		// The local file is named with the current milliseconds, an underscore and the message id,
		// with .jpg for pictures and .wav otherwise. The request frame is type 3 with
		// "phone:title", and a DownloadThread fetches the file into the group's chat folder;
		// nothing is requested when no path is available.
		String type = msg.getType();
		boolean isPicture = (type.equalsIgnoreCase("pic"));
		String baseName = System.currentTimeMillis() + "_" + msg.getId() + (isPicture ? ".jpg" : ".wav");
		String path = StorageManager.getInstance().getChatFilePath(baseName, String.valueOf(groupId));
		if (path != null) {
			String dataString = sessionInfo.getPhoneNum() + ":" + msg.getTitle();
			byte[] packet = SocketManager.getInstance().buildFrame((byte) 3, dataString);

			DownloadThread t = new DownloadThread();
			t.configure(userInfo.getForwardIp(), userInfo.getForwardPhotoDownPort(), packet, handler, path, msg.getId());
			t.start();
		}
	}

	/**
	 * Uploads a chat file with the header phone#phone#groupId#fileLength#; the handler is passed
	 * only for processed images. Any exception is swallowed, so a failed read or upload gives no
	 * feedback.
	 */
	private void sendPhotoFile(String path, boolean processImage) {
		try {
			String phoneNum = sessionInfo.getPhoneNum();
			String photoIP = userInfo.getForwardIp();
			int photoUpPort = userInfo.getForwardPhotoUpPort();
			File file = new File(path);
			byte[] body = ChatInit.readFileBytes(path);
			String packetHead = phoneNum + "#" + phoneNum + "#" + this.groupId + "#" + file.length() + "#";

			byte[] sendPacket = PacketCodec.getInstance().buildSelectedPacket(packetHead, processImage);
			new Thread(new ServerUploadThread(photoIP, photoUpPort, body, sendPacket, (processImage ? this.handler : null))).start();
		} catch (Exception e) {
		}
	}

	private void postMessage(ChatMessage message) {
		new PostThread(message).start();
	}

	/**
	 * Braces, brackets and angle brackets are replaced by numeric character references before
	 * sending, so "<a>" becomes "&#60;a&#62;". The message is posted to the server before it is
	 * stored and listed locally, and empty text is ignored.
	 */
	private void sendTextMessage(String text) {
		if (!"".equals(text)) {
			String escaped = text.replaceAll("\\{", "&#123;").replaceAll("\\}", "&#125;").replaceAll("\\[", "&#91;")
					.replaceAll("\\]", "&#93;").replaceAll("<", "&#60;").replaceAll(">", "&#62;");
			ChatMessage message = new ChatMessage();
			message.setType("text");
			message.setChannel("group");
			message.setGroupId(groupId);
			message.setTargetId(String.valueOf(groupId));
			message.setContent(escaped);
			message.setTitle("");
			message.setPath(null);
			message.setSide(1);
			postMessage(message);
			chatDatabase.insertMessage(message);
			messageList.add(message);
			chatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Gets the shared database helper and opens it for writing once up front.
	 */
	private void initChatDatabase() {
		chatDatabase = ChatDatabase.getInstance(this);
		chatDatabase.getWritableDatabase();
	}

	/**
	 * Returns -1 for a null name, otherwise whatever the database finds for that case number.
	 */
	private int getGroupId(String groupName) {
		int groupId = -1;
		if (groupName != null) {
			groupId = chatDatabase.findGroupId(groupName);
			AppLogger.getInstance().log("chatCreate", "groupId : " + groupId);
		}
		return groupId;
	}

	/**
	 * Reads a group reply such as {"group_num":"12","succeed":"true","logic_name":"a,b"}, which
	 * gives group 12 with members a and b. Missing keys leave their fields unset, and invalid JSON
	 * returns whatever was filled in before the error.
	 */
	public GroupInfo parseGroupInfo(String msg) {
		GroupInfo info = new GroupInfo();
		try {
			JSONObject jObject = new JSONObject(msg);
			if (jObject.has("group_num")) {
				info.setGroupNum(Integer.valueOf(jObject.getString("group_num")));
			}
			if (jObject.has("group_name")) {
				info.setGroupName(jObject.getString("group_name"));
			}
			if (jObject.has("succeed")) {
				info.setSucceed(jObject.getString("succeed"));
			}

			if (jObject.has("logic_name")) {
				String names = jObject.getString("logic_name");
				if (names != null && !names.isEmpty()) {
					List<GroupMember> members = new ArrayList<GroupMember>();
					String[] members1 = names.split(",");
					for (int i = 0; i < members1.length; i++) {
						GroupMember member = new GroupMember();
						member.setName(members1[i]);
						members.add(member);
					}
					info.setMembers(members);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	public void requestGroupInfo() {
		ServerPrefs prefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String url0 = prefs.getWebIp();

		int port = prefs.getWebPort();
		String url1 = "http://IP:PORT/AxatpServer/GetGroupInfo?casenumber=";
		url1 = url1.replace("IP:", url0 + ":");
		url1 = url1.replace(":PORT", ":" + port);

		url1 = url1 + caseNumber;
		new Thread(new WebGetThread(url1, 360, handler)).start();
	}


	/**
	 * Replaces any open popup with a new 300-pixel-wide one placed left of the car button (its
	 * width plus 5 pixels) and 100 pixels above it. Picking a row shows that label on the button
	 * and takes the car type from the carList entry at the same index.
	 */
	public void showCarPopup(final List<String> carList) {
		if (signPopup != null && signPopup.isShowing()) {
			signPopup.dismiss();
			signPopup = null;
		}
		
			LayoutInflater layoutInflater = getLayoutInflater();
			View view = layoutInflater.inflate(R.layout.item_sign_status_popupwindow, null);
			signPopup = new PopupWindow(view, 300, ViewGroup.LayoutParams.WRAP_CONTENT);
			signPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
			signPopup.setFocusable(true);
			signPopup.setOutsideTouchable(true);
			signPopup.update();
			int[] location =new int[2];
			carButton.getLocationOnScreen(location);
			signPopup.showAtLocation(carButton, Gravity.NO_GRAVITY, location[0] -signPopup.getWidth()-5, location[1]-100);
			ListView lv = (ListView) view.findViewById(R.id.listview_msg);
			lv.setAdapter(new CarTypeAdapter(this, carList));
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					carButton.setText(carList.get(position));
					StringTriple elem = UI_Video.this.carList.get(position);
					selectedCarType = elem.getValue1();
					signPopup.dismiss();
				}
			});
	}
	
	
	/**
	 * Code 1 reports that voice could not start, in both an alert and the status text; code 2
	 * clears the information text and confirms that voice started.
	 */
	private void showVoiceStatus(int param) {
		switch (param) {
		case 1:
			showAlert("提示", "语音对讲启动失败，请开启麦克风权限或重启手机");
			noPermissionText.setText("语音对讲启动失败，请开启麦克风权限或重启手机");
			break;
		case 2:
			infoText.setText("");
			showToast("语音已启动");
			break;
		default:
			break;
		}
	}

	/**
	 * Only one consent dialog exists at a time. The positive button carries the refuse label and
	 * answers "number#askvideo#cancel"; the negative one carries the agree label and answers ok,
	 * both under command 26.
	 */
	public void askVideoConsent(final String number) {
		 if (carDialog!=null) {
			 carDialog.dismiss();
			 carDialog=null;
		}
		MessageDialog.Builder builder = new MessageDialog.Builder(UI_Video.this);
		builder.setMessage("客服人员请求视频查看现场情况，是否同意？");
		builder.setTitle("提示");
		builder.setPositiveButton("拒绝", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				carDialog.dismiss();
				carDialog=null;
				sendProtocol(false, (byte) 26, number+"#askvideo#cancel", "");
				
			}
		});
		builder.setNegativeButton("同意", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				carDialog.dismiss();
				carDialog=null;
				sendProtocol(false, (byte) 26, number+"#askvideo#ok", "");
			}
		});
		carDialog = builder.create();
		carDialog.show();
	}

	/**
	 * Cross-fades the normal and failed icons six times, one second each, plays the warning sound,
	 * and hides everything when the fade-in animation ends.
	 */
	public void showPhotoFailed() {
		photoMsgText.setVisibility(View.VISIBLE);
		photoNormalIcon.setVisibility(View.VISIBLE);
		photoFailedIcon.setVisibility(View.VISIBLE);
		photoNormalIcon.clearAnimation();
		photoFailedIcon.clearAnimation();
		
		AlphaAnimation a1 = new AlphaAnimation(1,0);
		a1.setDuration(1000);
		a1.setRepeatCount(5);
		a1.setRepeatMode(AlphaAnimation.RESTART);
		
		AlphaAnimation a2 = new AlphaAnimation(0,1);
		a2.setDuration(1000);
		a2.setRepeatCount(5);
		a2.setRepeatMode(AlphaAnimation.RESTART);
		a2.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				hidePhotoFeedback();
			}
		});
		
		playPhotoSound();
		photoNormalIcon.startAnimation(a1);
		photoFailedIcon.startAnimation(a2);
	}

	/**
	 * Stops and releases the warning player. State and null errors are logged, and the field is
	 * cleared so the next play creates a new player.
	 */
	public void stopPhotoSound() {
        if (photoPlayer != null) {
            try {
                AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia");
                photoPlayer.stop();
            } catch (IllegalStateException e) {
                AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia:" + e.toString());
            } catch (NullPointerException e) {
                AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia:" + e.toString());
            }
            try {
                photoPlayer.release();
            } catch (NullPointerException e) {
                AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia:" + e.toString());
            }
            photoPlayer = null;
        }
	}

	/**
	 * Any earlier sound is stopped first, so the warnings never overlap. MediaPlayer.create
	 * returns null when the resource cannot be prepared, which the caught NullPointerException
	 * covers.
	 */
	public void playPhotoSound() {
		stopPhotoSound();
        if (photoPlayer == null) {
            AppLogger.getInstance().log("UI_Video", "mStartPhotoMudeia");
            photoPlayer = MediaPlayer.create(this, R.raw.photo_failed_tip);
            try {
                photoPlayer.start();
            } catch (IllegalStateException e) {
                AppLogger.getInstance().log("UI_Video", "mStartPhotoMudeia:" + e.toString());
            } catch (NullPointerException e) {
                AppLogger.getInstance().log("UI_Video", "mStartPhotoMudeia:" + e.toString());
            }
        }
	}

	public void hidePhotoFeedback() {
		photoNormalIcon.clearAnimation();
		photoFailedIcon.clearAnimation();
		photoMsgText.setVisibility(View.GONE);
		photoNormalIcon.setVisibility(View.GONE);
		photoFailedIcon.setVisibility(View.GONE);
	}
	/**
	 * Plays the default notification tone once; refreshChat calls it when new messages arrive.
	 */
	public void playRingtone() {
		// 通知铃声
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
		ringtone.play();
	}
	/**
	 * The audio upload commands are only acknowledged here, under command 13, with OK codes.
	 */
	public void startAudioUpload() {
		sendProtocol(false, (byte) 13, "MCTS0OK1$", "");
	}

	public void stopAudioUpload() {
		sendProtocol(false, (byte) 13, "MCTS1OK1$", "");
	}

	public void startVideoUpload() {
		// Enabling the preview callback is what feeds frames to onVideoFrame and on to
		// videoSender; stopVideoUpload disables it after acknowledging.
		cameraView.enablePreviewCallback();
		sendProtocol(false, (byte) 13, "MCVS0OK1$", "");
		AppLogger.getInstance().log("mParaParSe", "启动视频");
	}

	public void stopVideoUpload() {
		sendProtocol(false, (byte) 13, "MCVS1OK1$", "");
		AppLogger.getInstance().log("mParaParSe", "关闭视频");
		cameraView.disablePreviewCallback();
	}

	/**
	 * Acknowledges under command 13 with OK or NG, depending on whether the camera accepted the
	 * torch mode; turnLightOff does the same for the off mode.
	 */
	public void turnLightOn() {
		if (setFlash(true)) {
			sendProtocol(false, (byte) 13, "MCVL0OK1$", "");
		} else {
			sendProtocol(false, (byte) 13, "MCVL0NG1$", "");
		}
	}

	public void turnLightOff() {
		if (setFlash(false)) {
			sendProtocol(false, (byte) 13, "MCVL1OK1$", "");
		} else {
			sendProtocol(false, (byte) 13, "MCVL1NG1$", "");
		}
	}

}
