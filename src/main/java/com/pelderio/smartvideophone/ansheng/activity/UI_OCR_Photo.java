/*
 * Captures a photo of an identity or vehicle document, sends it to a server for text recognition
 * and hands the recognised fields back to the calling activity. The caller passes PHOTO_TYPE and
 * PHOTO_PATH, and the type picks both the title and the parser used for the reply. A shutter press
 * takes a picture only while SensorMonitor reports the device stable; otherwise a flashing warning
 * and a sound play. The captured frame is shown with OK, retake and cancel buttons, then
 * compressed to JPEG, Base64-encoded and posted on a worker thread. The worker's replies come back
 * through PhotoResultHandler into onOcrResult, which stores recognised values in PrefStore and, on
 * success, ends the activity with result code 101.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.dialog.MessageDialog;
import com.pelderio.smartvideophone.ansheng.model.LargeRecord;
import com.pelderio.smartvideophone.ansheng.model.SixFieldInfo;
import com.pelderio.smartvideophone.ansheng.net.ParamPostThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import lib.pelderio.smartvideophone.pkg.camera.CaptureListener;
import lib.pelderio.smartvideophone.pkg.camera.HK_FocusImageView;
import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView;
import lib.pelderio.smartvideophone.pkg.sensors.SensorMonitor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UI_OCR_Photo extends Activity {
	private TextView titleText;
	private TextView messageText;

	private ImageButton btnVideoPhoto;
	private ImageButton btnFlash;
	private ImageButton btnHome;
	private HK_SurfaceView surfaceView;//视频
    private HK_FocusImageView focusImageView;
	private ImageView photoImageView;

	private Button btnOk;
	private Button btnCancel;
	private Button btnRetake;

	private ImageView normalImageView;
	private ImageView failedImageView;

	/**
	 * Player for the failure tip sound. playPhotoSound creates it and stopPhotoSound releases it
	 * and sets it back to null, so at most one instance is held.
	 */
	private MediaPlayer mediaPlayer;
	
	/**
	 * Target size for each captured picture. applyPhotoResolution overwrites it from the
	 * Photopixel preference during initViews, so these starting values only hold until then.
	 */
	private int previewWidth = 1280;
	private int previewHeight = 720;
    /**
     * Document kind from the PHOTO_TYPE extra, also sent to the server as Ocrtype. "1" uses the ID
     * card parser and "2" to "4" use the vehicle licence parser. Any other value, including null,
     * gets no title and its replies are ignored.
     */
    private String photoType = "1";
    /**
     * Target file from the PHOTO_PATH extra. When it is empty or null, the JPEG is uploaded but
     * not written to storage.
     */
    private String photoPath = "";
    /**
     * Counts requests sent. It is incremented before each post, so it already reads 1 when the
     * first reply arrives.
     */
    private int iRetryCounts = 0;
    /**
     * Loading dialog shown while a request is in progress; null when none is showing.
     */
    private ProgressDialog progressDialog = null;
	
    /**
     * Receives the post thread's messages. arg1 identifies the request (sendOcrRequest passes
     * 102), arg2 carries the status code and obj carries the reply text.
     */
    class PhotoResultHandler extends Handler {
        public void handleMessage(Message msg) {
        	int type = msg.arg1;
        	int rs = msg.arg2;
         	
            switch (type) {
            
            case 102:
            	onOcrResult(rs, (String) msg.obj);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Must run after setContentView because it looks up views. It clears the OCR values stored by
     * earlier runs so the caller does not read a previous document's fields, then wires the
     * camera, buttons and overlays.
     */
    void initViews() {
       	PrefStore prf = new PrefStore(getApplicationContext());
       	prf.setString("PHOTO_OCR_CHEPAI_ID", "");
        prf.setString("PHOTO_OCR_CHEJIA_ID", "");
        prf.setString("PHOTO_OCR_FDJ_ID", "");
        prf.setString("PHOTO_OCR_NAME_VALUE", "");
        prf.setString("PHOTO_OCR_ID_VALUE", "");
        prf.setString("PHOTO_OCR_NAME_VALUE", "");

        titleText = (TextView)findViewById(R.id.txt_oct_title);
    	messageText = (TextView) findViewById(R.id.textview_photo_msg);
    	
    	normalImageView = (ImageView) findViewById(R.id.imageView_photo_normal);
    	failedImageView = (ImageView) findViewById(R.id.imageView_photo_failed);
		

		btnVideoPhoto = (ImageButton)findViewById(R.id.m_btn_VideoPhoto);
		btnHome = (ImageButton)findViewById(R.id.m_btn_home);
		btnFlash = (ImageButton)findViewById(R.id.imageButton_light);
		surfaceView = (HK_SurfaceView) findViewById(R.id.videoView);
		
		focusImageView = (HK_FocusImageView) findViewById(R.id.focusImageView);
        focusImageView.setIcons(R.drawable.focus_focusing,
                R.drawable.focus_focused,
                R.drawable.focus_focus_failed);
        surfaceView.setFocusImageView(focusImageView);
        
		// Captured pictures arrive in PreviewFrameCallback.onPictureTaken.
		surfaceView.setCaptureListener(new PreviewFrameCallback());

		surfaceView.useLargestPreviewSize();

		btnVideoPhoto.setOnClickListener(new PreviewToggleListener());
		btnFlash.setOnClickListener(new FlashToggleListener());
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UI_OCR_Photo.this.finish();
			}
		});
		
        photoImageView = (ImageView) findViewById(R.id.img_photo);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnRetake = (Button) findViewById(R.id.btn_retake);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	UI_OCR_Photo.this.finish();
            }
        });
        
        btnOk.setOnClickListener(new ConfirmPhotoListener());
        btnRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Hides the result overlay only. The camera view stays live for another shot, and
            	// nothing already uploaded or stored is undone.
            	photoImageView.setVisibility(View.INVISIBLE);
                btnOk.setVisibility(View.INVISIBLE);
                btnRetake.setVisibility(View.INVISIBLE);
                btnCancel.setVisibility(View.INVISIBLE);
            }
        });
        
        // Sets previewWidth and previewHeight before any capture can use them.
        applyPhotoResolution();
    }
    
    /**
     * Shutter button. It captures only when SensorMonitor reports the device stable; otherwise it
     * plays the warning animation and sound and takes no photo.
     */
    class PreviewToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			SensorMonitor cameraController = SensorMonitor.getInstance();
			if(cameraController.isStable()) {
				surfaceView.takePhoto();
			}
			else {
				showFailAnimation();
			}
		}
    }
 
    /**
     * Cycles the flash through AUTO, TORCH and OFF, then back to AUTO, swapping the button icon to
     * match. Any mode other than AUTO or TORCH moves to AUTO.
     */
    class FlashToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			HK_SurfaceView.FlashMode flashMode = surfaceView.getFlashMode();
			if( flashMode == HK_SurfaceView.FlashMode.AUTO) {
				surfaceView.setFlashMode(HK_SurfaceView.FlashMode.TORCH);
				btnFlash.setBackgroundResource(R.drawable.ibtn_flash_open);
			}
			else if( flashMode == HK_SurfaceView.FlashMode.TORCH) {
				surfaceView.setFlashMode(HK_SurfaceView.FlashMode.OFF);
				btnFlash.setBackgroundResource(R.drawable.ibtn_flash_close);
			}
			else {
				surfaceView.setFlashMode(HK_SurfaceView.FlashMode.AUTO);
				btnFlash.setBackgroundResource(R.drawable.ibtn_flash_auto);
			}
		}
    }
 
    /**
     * OK button. It returns result 101 with the type and path without waiting for a recognition
     * reply, and sets the stored flag for types 2 to 4 back to false.
     */
    class ConfirmPhotoListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
            intent.putExtra("PHOTO_TYPE", photoType);
            intent.putExtra("PHOTO_PATH", photoPath);
            
            // 101 is the same code the success paths in onOcrResult use.
            UI_OCR_Photo.this.setResult(101, intent);
            
            PrefStore prf = new PrefStore(getApplicationContext());
            if("2".equals(photoType)) {
            	prf.setBoolean("PHOTO_OCR_XSZ_ZM_FLAG", false);
            }
            else if("3".equals(photoType)) {
            	prf.setBoolean("PHOTO_OCR_SFZ_FM_FLAG", false);
            }
            else if("4".equals(photoType)) {
            	prf.setBoolean("PHOTO_OCR_XSZ_FM_FLAG", false);
            }
            
            UI_OCR_Photo.this.finish();
		}
    }
     

    
    //拍照回调函数
   	public class PreviewFrameCallback implements CaptureListener {
   	    /**
   	     * on preview frame callback.
   	     */
   	    @Override
   	    public void onPictureTaken(byte[] data, int length) {
   	    	// A null picture is ignored, and the overlay stays hidden.
   	    	if(data != null) {
				try {
					// Both steps take previewWidth and previewHeight as set by
					// applyPhotoResolution, for example 1280 by 720 when Photopixel is 0.
					Bitmap bitmap = BitmapUtils.decodeSampledBitmap(data, previewWidth, previewHeight);

					bitmap = BitmapUtils.zoomBitmap(bitmap, previewWidth, previewHeight);

					// View.setBackground exists only from API 16; older devices take the
					// setBackgroundDrawable path.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						photoImageView.setBackground(new BitmapDrawable(getResources(), bitmap));
					} else {
						photoImageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
					}
					photoImageView.setVisibility(View.VISIBLE);
					btnOk.setVisibility(View.VISIBLE);
					btnRetake.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					photoImageView.invalidate();
              
	                //发送数据到服务器
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.reset();
					// JPEG quality 70. The same bytes are both uploaded and written to photoPath.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);

					// The post runs on a new thread, so the file write below does not wait for the
					// reply.
					sendOcrRequest(baos.toByteArray());
	                
	                if( !TextUtils.isEmpty(photoPath)){
	                	StorageManager storageManager = StorageManager.getInstance();
	                	storageManager.writeFile(photoPath, baos.toByteArray(), baos.size());
	                }
				} catch (OutOfMemoryError e) {
					// An out-of-memory error while decoding or compressing is logged and the
					// capture dropped. UI steps that already ran stay as they are.
					System.gc();
					AppLogger.getInstance().log("m_camera", "OutOfMemoryError:"+e.toString());
				} catch (NullPointerException e) {
					AppLogger.getInstance().log("m_camera", "NullPointerException:"+e.toString());
				}
	        }
   	    }

		@Override
		public void onVideoFrame(byte[] data, int length) {
			
		}
   	}
    /**
     * Handles status codes from PhotoResultHandler. 1 opens a loading dialog, replacing any open
     * one; 2 dismisses it; 3 carries the reply JSON, which is parsed according to photoType.
     * Success (issuccess equal to "1") stores the fields, returns result 101 and finishes. Failure
     * shows a toast and keeps the activity open for another shot.
     */
    public void onOcrResult(int rs, String json) {
    	switch (rs) {
		case 1:
			if( progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Any earlier dialog is dismissed first, so only one is referenced at a time.
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
			break;
			
		case 2:
			if( progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			if( !TextUtils.isEmpty(json)){
				if("1".equals(photoType)){
					// Type 1 reads its success flag from value22.
					LargeRecord largeRecord = parseIdCard(json);

					if ("1".equals(largeRecord.getValue22())) {
						//识别成功

						Intent intent = new Intent();
						intent.putExtra("PHOTO_TYPE", photoType);
						intent.putExtra("PHOTO_PATH", photoPath);
						UI_OCR_Photo.this.setResult(101, intent);
						
						PrefStore prf = new PrefStore(getApplicationContext());
						// value23 holds the ID number only if parseIdCard got that far; otherwise
						// it still holds errorMessage.
						prf.setString("PHOTO_OCR_ID_VALUE", largeRecord.getValue23());
						prf.setString("PHOTO_OCR_NAME_VALUE", largeRecord.getValue8());
						
						UI_OCR_Photo.this.finish();
					} else {
						// Example: a failed reply to the third request finds iRetryCounts at 3 and
						// shows the fixed help message instead of the server's text.
						if (iRetryCounts >= 3) {
							showToast("您的证件未正确识别或登记，请致电400-555-0100咨询");
						}
						else {
							if (TextUtils.isEmpty(largeRecord.getValue23())) {
								showToast("提交失败");
							} else {
								// value23 holds errorMessage, or the ID number if the reply parsed
								// that far.
								showToast(largeRecord.getValue23());
							}
						}
					}

				}
				else if("2".equals(photoType)){
					// Types 2, 3 and 4 share the vehicle licence parser. value1 carries issuccess
					// and value2 carries errorMessage.
					SixFieldInfo info = parseVehicleLicense(json);
					if( "1".equals(info.getValue1())){
						//识别成功

						Intent intent = new Intent();
			            intent.putExtra("PHOTO_TYPE", photoType);
			            intent.putExtra("PHOTO_PATH", photoPath);
			            UI_OCR_Photo.this.setResult(101, intent);
			            
			            PrefStore prf = new PrefStore(getApplicationContext());
			            // value3, value5, value4 and value6 are the plate number, vehicle
			            // identification code, engine number and owner read by
			            // parseVehicleLicense.
			            prf.setString("PHOTO_OCR_CHEPAI_ID", info.getValue3());
			            prf.setString("PHOTO_OCR_CHEJIA_ID", info.getValue5());
			            prf.setString("PHOTO_OCR_FDJ_ID", info.getValue4());
			            prf.setString("PHOTO_OCR_NAME_VALUE", info.getValue6());
			            // Marks this side as recognised; ConfirmPhotoListener sets the same flag
			            // to false.
			            prf.setBoolean("PHOTO_OCR_XSZ_ZM_FLAG", true);

			            UI_OCR_Photo.this.finish();
					}
					else {
						if (iRetryCounts >= 3) {
							showToast("您的证件未正确识别或登记，请致电400-555-0100咨询");
						}
						else {
							if (TextUtils.isEmpty(info.getValue2())) {
								showToast("提交失败");
							} else {
								showToast(info.getValue2());
							}
						}
					}
			            
				}
				else if("3".equals(photoType)){
					// Type 3 stores only its success flag; the parsed fields are not kept.
					SixFieldInfo info = parseVehicleLicense(json);
					if( "1".equals(info.getValue1())){
						//识别成功

						Intent intent = new Intent();
			            intent.putExtra("PHOTO_TYPE", photoType);
			            intent.putExtra("PHOTO_PATH", photoPath);
			            UI_OCR_Photo.this.setResult(101, intent);
			            
			            PrefStore prf = new PrefStore(getApplicationContext());
			            prf.setBoolean("PHOTO_OCR_SFZ_FM_FLAG", true);
			            
			            UI_OCR_Photo.this.finish();
					}
					else {
						if (iRetryCounts >= 3) {
							showToast("您的证件未正确识别或登记，请致电400-555-0100咨询");
						}
						else {
							if (TextUtils.isEmpty(info.getValue2())) {
								showToast("提交失败");
							} else {
								showToast(info.getValue2());
							}
						}
					}
				}
				else if("4".equals(photoType)){
					// Type 4 likewise stores only its flag.
					SixFieldInfo info = parseVehicleLicense(json);
					if( "1".equals(info.getValue1())){
						//识别成功
						Intent intent = new Intent();
			            intent.putExtra("PHOTO_TYPE", photoType);
			            intent.putExtra("PHOTO_PATH", photoPath);
			            UI_OCR_Photo.this.setResult(101, intent);
			            
			            PrefStore prf = new PrefStore(getApplicationContext());
			            prf.setBoolean("PHOTO_OCR_XSZ_FM_FLAG", true);
			            
			            UI_OCR_Photo.this.finish();
					}
					else {
						if (iRetryCounts >= 3) {
							showToast("您的证件未正确识别或登记，请致电400-555-0100咨询");
						}
						else {
							if (TextUtils.isEmpty(info.getValue2())) {
								showToast("提交失败");
							} else {
								showToast(info.getValue2());
							}
						}
					}
				}
			}
			else {
				// An empty or null reply counts as a failed submission and does not consult the
				// retry count.
				showToast("提交失败");
			}
			break;
		default:
			break;
		}
    }
       	 
    public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_SHORT).show();
	}
    
    /**
     * Builds the endpoint from the stored web host and port. For host h and port 8080, "IP:PORT"
     * becomes "h:8080". The image is Base64-encoded without line breaks and sent together with the
     * document type as form fields.
     */
    public void sendOcrRequest(byte[] picByte) {

		ServerPrefs prf = PrefsProvider.getServerPrefs(getApplicationContext());
		String ipAddress = prf.getWebIp();
		int port = prf.getWebPort();
		String bcodedImage = Base64.encodeToString(picByte, Base64.NO_WRAP);
		
		String urlString = "http://IP:PORT/ExampleOcr/GetOcrInfo";
		// "IP:" and ":PORT" are replaced separately, keeping the colon between host and port, so
		// the template must keep exactly that form.
		urlString = urlString.replace("IP:", ipAddress+":");
		urlString = urlString.replace(":PORT", ":"+port);
		
		List<NameValuePair> lstNameValuePair = new ArrayList<NameValuePair>();
	   	lstNameValuePair.add(new BasicNameValuePair("Ocrtype", photoType));
	   	lstNameValuePair.add(new BasicNameValuePair("ImgaeParam", bcodedImage));

	   	// Counted before posting, so the reply handling sees the number of this attempt.
	   	iRetryCounts++;
	   	// A new Handler binds to the looper of the thread calling this method, so onOcrResult runs
	   	// on that thread. The value 102 comes back as arg1 and routes the message to onOcrResult.
	   	new Thread(new ParamPostThread(urlString, 102, new PhotoResultHandler(), lstNameValuePair)).start();

	}

	/**
	 * returnJson is itself a JSON string holding words_result, in which each field is an object
	 * with a words entry. getString returns nested objects as text, so each level is parsed again.
	 * A missing key throws JSONException, which is logged, and the record filled so far is
	 * returned, never null.
	 */
	public LargeRecord parseIdCard(String json) {
		LargeRecord ret = new LargeRecord();
		try {
			JSONObject jsonObject = new JSONObject(json);

			ret.setValue22(jsonObject.getString("issuccess"));
			ret.setValue23(jsonObject.getString("errorMessage"));
			
			String string = jsonObject.getString("returnJson");
			JSONObject jsonObject2 = new JSONObject(string);
			string = jsonObject2.getString("words_result");
			JSONObject jsonObject3 = new JSONObject(string);
			string = jsonObject3.getString("公民身份号码");
			JSONObject jsonObject4 = new JSONObject(string);
			string = jsonObject4.getString("words");

			// Replaces the errorMessage held in value23 with the ID number.
			ret.setValue23(string);

			string = jsonObject3.getString("姓名");
			JSONObject jsonObject5 = new JSONObject(string);
			string = jsonObject5.getString("words");

			ret.setValue8(string);
		} catch (JSONException exception) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", exception.toString());
		}
		return ret;
	}

	/**
	 * Uses the same nesting as parseIdCard. It fills value1 and value2 from issuccess and
	 * errorMessage, then value5, value3, value4 and value6 from four words_result fields. A
	 * missing field stops parsing there and leaves the later values unset, but value1 is already
	 * known.
	 */
	public SixFieldInfo parseVehicleLicense(String json) {
		SixFieldInfo ret = new SixFieldInfo();
		try {
			JSONObject jsonObject = new JSONObject(json);
			ret.setValue1(jsonObject.getString("issuccess"));
			ret.setValue2(jsonObject.getString("errorMessage"));
			
			String string = jsonObject.getString("returnJson");
			JSONObject jsonObject2 = new JSONObject(string);
			string = jsonObject2.getString("words_result");
			JSONObject jsonObject3 = new JSONObject(string);

			String driverName = jsonObject3.getString("车辆识别代号");
			JSONObject jsonObject5 = new JSONObject(driverName);
			string = jsonObject5.getString("words");
			ret.setValue5(string);

			String photoNo = jsonObject3.getString("号牌号码");
			JSONObject jsonObject6 = new JSONObject(photoNo);
			string = jsonObject6.getString("words");
			ret.setValue3(string);

			String driverIDNumber = jsonObject3.getString("发动机号码");
			JSONObject jsonObject7 = new JSONObject(driverIDNumber);
			string = jsonObject7.getString("words");
			ret.setValue4(string);

			String workUnit = jsonObject3.getString("所有人");
			JSONObject jsonObject8 = new JSONObject(workUnit);
			string = jsonObject8.getString("words");
			ret.setValue6(string);
		} catch (JSONException exception) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", exception.toString());
		}
		return ret;
	}

    /**
     * Called from onBackPressed, so leaving needs confirmation. Cancelling only closes the dialog.
     */
    public void showExitDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("是否确认退出？");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UI_OCR_Photo.this.finish();
            }
        });

        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

	/**
	 * Shows the warning overlay and cross-fades the two images. Each alpha animation lasts 1000 ms
	 * and repeats 5 times, so six runs take about 6 seconds before hideFailAnimation hides them.
	 * Clearing first restarts the effect if the shutter is pressed again mid-animation.
	 */
	public void showFailAnimation() {
		messageText.setVisibility(View.VISIBLE);
	    normalImageView.setVisibility(View.VISIBLE);
	    failedImageView.setVisibility(View.VISIBLE);
	    normalImageView.clearAnimation();
	    failedImageView.clearAnimation();
	    
	    Animation red2transparent = new AlphaAnimation(1f, 0f);
	    red2transparent.setDuration(1000);
	    red2transparent.setRepeatCount(5);
	    red2transparent.setRepeatMode(Animation.RESTART);

	    Animation trans2red = new AlphaAnimation(0f, 1f);
	    trans2red.setDuration(1000);
	    trans2red.setRepeatCount(5);
	    trans2red.setRepeatMode(Animation.RESTART);
	    
	    // Only the fade-in reports its end. Both animations have the same length and repeat count,
	    // so its end marks the end of both.
	    trans2red.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) {
	        	
	        }
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				UI_OCR_Photo.this.hideFailAnimation();
			}
		});
	    // The sound restarts on each call because playPhotoSound releases any current player
	    // first.
	    playPhotoSound();
	    normalImageView.startAnimation(red2transparent);
	    failedImageView.startAnimation(trans2red);
	}

	/**
	 * stop and release sit in separate try blocks, so a failed stop still releases the player, and
	 * the field is set to null either way.
	 */
	public void stopPhotoSound(){
		if (mediaPlayer != null) {
			try{
				AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia");
		        mediaPlayer.stop();
			}
			catch(IllegalStateException e) {
				AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia:"+e.toString());
			}
			catch(NullPointerException e) {
				AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia:"+e.toString());
			}
			
			try{
		        mediaPlayer.release();
			}
			catch(NullPointerException e) {
				AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia:"+e.toString());
			}
	        mediaPlayer = null;
		}
	}
	
	public void playPhotoSound() {
		stopPhotoSound();
		if (mediaPlayer == null) {
			AppLogger.getInstance().log("UI_Video", "mStartPhotoMudeia");
			// MediaPlayer.create returns null when it cannot prepare the resource. The
			// NullPointerException catch below covers that case and leaves the field null.
			mediaPlayer = MediaPlayer.create(this, R.raw.photo_failed_tip);
			try{
				mediaPlayer.start();
			}
			catch(IllegalStateException e) {
				AppLogger.getInstance().log("UI_Video", "mStartPhotoMudeia:"+e.toString());
			}
			catch(NullPointerException e) {
				AppLogger.getInstance().log("UI_Video", "mStartPhotoMudeia:"+e.toString());
			}
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so the overlay takes no layout space until the next failure.
	 */
	public void hideFailAnimation() {
		normalImageView.clearAnimation();
	    failedImageView.clearAnimation();
	    messageText.setVisibility(View.GONE);
	    normalImageView.setVisibility(View.GONE);
	    failedImageView.setVisibility(View.GONE);
	}
	
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ui_ocr_photo);
		
		// A missing extra yields null, which matches none of the title cases below.
		photoType = this.getIntent().getStringExtra("PHOTO_TYPE");
		photoPath = this.getIntent().getStringExtra("PHOTO_PATH");
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// initViews also loads the resolution preference.
		initViews();

		if("1".equals(photoType)){
			titleText.setText("请拍摄被保险人身份证正面");
		}
		else if("2".equals(photoType)){
			titleText.setText("请拍摄行驶证正本");
		}
		else if("3".equals(photoType)){
			titleText.setText("请拍摄被保险人身份证反面");
		}
		else if("4".equals(photoType)){
			titleText.setText("请拍摄行驶证副本");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops location updates on the shared LocationManager instance when this screen is
		// destroyed.
		LocationManager mLocationManager = LocationManager.getInstance(getApplicationContext());
		mLocationManager.stopLocation();

		AppLogger.getInstance().log("UI_TakePhoto", "onDestroy");
	}
	
	@Override
	protected void onPause() {

		// The sensor monitor runs only while the activity is in the foreground. It is stopped here
		// and restarted in onResume, and the shutter's stability check reads it.
		SensorMonitor.getInstance().stop();
	
		super.onPause();
	}
	
	@Override
	protected void onResume() {

		SensorMonitor.getInstance().start(getApplicationContext());
	
		super.onResume();
	}

	/**
	 * Maps the Photopixel preference to the capture size: 0 gives 1280x720, 1 gives 800x600, 2
	 * gives 640x480. An unset preference (read as 0) or an unknown value gives 1280x720.
	 */
	void applyPhotoResolution()
	{
		PrefStore prefStore = PrefStore.getInstance(getApplicationContext());
        int photoPixel = prefStore.getInt("Photopixel", 0);
        
        switch(photoPixel)
        {
        case 0:
        	previewWidth = 1280;
        	previewHeight = 720;
        	break;
        case 1:
        	previewWidth = 800;
        	previewHeight = 600;
        	break;
        case 2:
        	previewWidth = 640;
        	previewHeight = 480;
        	break;
        default:
        	previewWidth = 1280;
        	previewHeight = 720;
        	break;
        }
	}
}
