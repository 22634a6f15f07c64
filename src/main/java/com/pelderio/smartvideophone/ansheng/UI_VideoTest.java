/*
 * Checks camera hardware from a screen with a preview surface and one button. The surface
 * callbacks open the camera when it is created, start the preview and a focus attempt when it
 * changes, and release the camera when it is destroyed. A click applies frame rate, JPEG format
 * and quality, torch on then off, preview size and picture size, then autofocus. It shows a toast
 * at the first failing step, or a success toast at the end. The camera sits in a static field that
 * onError and surfaceDestroyed release and set to null, and loadSettings fills the size and rate
 * fields from preferences before the views are wired.
 */
package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PrefStore;

import java.util.List;

public class UI_VideoTest extends Activity implements
		SurfaceHolder.Callback, Camera.ErrorCallback {
	private ImageButton photoButton;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	/**
	 * Static, so it outlives an activity instance; surfaceCreated opens a camera only when this is
	 * null.
	 */
	public static Camera camera = null;

	private int frameCount;
	private int frameRate;
	private int previewWidth = 0;
	private int previewHeight = 0;
	private int pictureWidth = 640;
	private int pictureHeight = 480;
	
	/**
	 * True between startPreview and stopPreview; surfaceChanged reads it to decide whether to stop
	 * the preview before reattaching the display.
	 */
	private Boolean previewRunning = false;

	void initViews() {
		// Settings are loaded first so the preview and picture fields hold preference values
		// before any click.
		loadSettings();
		photoButton = (ImageButton) findViewById(R.id.m_btn_VideoPhoto);
		surfaceView = (SurfaceView) findViewById(R.id.videoView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		photoButton.setOnClickListener(new VideoTestClickListener());
	}

	public void showToast(String text) {
		View toastRoot = getLayoutInflater().inflate(R.layout.toastui, null);
		TextView account = (TextView) toastRoot.findViewById(R.id.textView_toast);
		account.setText(text);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastRoot);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public boolean setPreviewSize(int PreW, int PreH) {
		boolean ret = false;

		try {
			if (camera == null) {
				return false;
			}

			Camera.Parameters parameters = camera.getParameters();
			int setWidth = 0;
			int setHeight = 0;
			Camera.Size psize = parameters.getPreviewSize();

			// An already matching size returns at once without restarting the preview.
			if (psize.width == PreW && psize.height == PreH) {
				return true;
			}

			int index = 0;
			Boolean isSupport = false;
			List<Camera.Size> lsize = parameters.getSupportedPreviewSizes();
			// The search stops at an exact match; otherwise setWidth/setHeight end up as the last
			// size whose width is in 176..640, although only an exact match uses them.
			for (index = 0; index < lsize.size(); index++) {
				if (lsize.get(index).width == PreW
						&& lsize.get(index).height == PreH) {
					isSupport = true;
					setWidth = lsize.get(index).width;
					setHeight = lsize.get(index).height;
					break;
				}

				// remember the last supported size in the usable range as a fallback
				if (lsize.get(index).width <= 640
						&& lsize.get(index).width >= 176) {
					setWidth = lsize.get(index).width;
					setHeight = lsize.get(index).height;
				}

			}

			if (isSupport == true && setWidth != 0) {
				previewRunning = false;

				camera.setPreviewCallback(null);
				camera.stopPreview();

				parameters.setPreviewSize(setWidth, setHeight);
				previewWidth = setWidth;
				previewHeight = setHeight;

				camera.setParameters(parameters);
				camera.startPreview();

				previewRunning = true;

			} else {
				previewRunning = false;

				camera.setPreviewCallback(null);
				camera.stopPreview();

				// With no exact match, the middle entry of the supported list is used; for
				// example, 5 sizes gives index 2, and an empty list makes get(0) throw, which is
				// caught below and returns false.
				previewWidth = lsize.get(lsize.size() / 2).width;
				previewHeight = lsize.get(lsize.size() / 2).height;

				parameters.setPreviewSize(previewWidth, previewHeight);

				camera.setParameters(parameters);
				camera.startPreview();

				previewRunning = true;

			}

			ret = true;

		} catch (IndexOutOfBoundsException e) {
			ret = false;
		}

		return ret;
	}

	class VideoTestClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// Each setting has its own get/set, so one rejected parameter is reported alone; a
				// null camera throws NullPointerException, which this catch turns into the first
				// toast.
				Camera.Parameters parameters = camera.getParameters();
				parameters.setPreviewFrameRate(frameRate);
				camera.setParameters(parameters);
			} catch (RuntimeException e) {
				showToast("帧率设置失败-" + frameRate);
				return;
			}
			
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setPictureFormat(PixelFormat.JPEG);
				camera.setParameters(parameters);
			} catch (RuntimeException e) {
				showToast("照片格式设置失败-JPEG");
				return;
			}
			
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setJpegQuality(100);
				camera.setParameters(parameters);
				
			} catch (RuntimeException e) {
				showToast("照片质量设置失败-80");
				return;
			}
			
			try {
				Camera.Parameters parameters = camera.getParameters();
				// Torch on then off checks the flash; a failure here only shows a toast and the
				// test goes on.
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
				
				parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
			} catch (RuntimeException e) {
				showToast("闪光灯设置失败");
			}
			
			// The preview fields may already hold a fallback size chosen by an earlier call.
			if(!setPreviewSize(previewWidth, previewHeight))
			{
				showToast("视频分辨率设置失败");
				return;
			}
				
			if(!setPictureSize())
			{
				showToast("照片分辨率设置失败");
				return;
			}
			
			// No callback is passed, so the success toast does not wait for a focus result.
			camera.autoFocus(null);
			
			showToast("测试结束，硬件正常！");
			return;
		}
	}


	/**
	 * Chooses 640x480 if supported, otherwise the last size with width in 480..1280; for example,
	 * [1600x1200, 1280x960, 800x600, 320x240] gives 800x600. The size loaded from preferences is
	 * overwritten on a match and is not applied when nothing matches.
	 */
	public boolean setPictureSize() {
		boolean bret = false;

		if (camera == null) {
			AppLogger.getInstance().log("m_camera", "mSetPhotoPixel : false");
			return false;
		}

		{

			Camera.Parameters parameters = null;

			parameters = camera.getParameters();
			List<Camera.Size> lsize = parameters.getSupportedPictureSizes();
			int index = 0;
			Boolean isSupport = false;

			for (index = 0; index < lsize.size(); index++) {
				if (lsize.get(index).width == 640
						&& lsize.get(index).height == 480) {
					pictureWidth = 640;
					pictureHeight = 480;
					AppLogger.getInstance().log(
							"m_camera",
							"mSetPhotoPixel : Support "
									+ lsize.get(index).width + "-"
									+ lsize.get(index).height);
					isSupport = true;
					break;
				}

				if (lsize.get(index).width <= 1280
						&& lsize.get(index).width >= 480) {
					pictureWidth = lsize.get(index).width;
					pictureHeight = lsize.get(index).height;
					AppLogger.getInstance().log(
							"m_camera",
							"mSetPhotoPixel : Support "
									+ lsize.get(index).width + "-"
									+ lsize.get(index).height);
					isSupport = true;
				}
			}

			if (isSupport == true) {
				AppLogger.getInstance().log("m_camera",
						"mSetPhotoPixel : Support set");

				previewRunning = false;

				parameters.setPictureSize(pictureWidth, pictureHeight);
				camera.stopPreview();
				camera.setParameters(parameters);
				camera.startPreview();
				camera.startPreview();

				previewRunning = true;

				bret = true;

			} else {
				bret = false;
			}

			return bret;

		}

	}

	void loadSettings() {

		frameCount = PrefStore.getInstance(getApplicationContext()).getInt(
				"framenum", 5);
		frameRate = PrefStore.getInstance(getApplicationContext()).getInt(
				"hframenum", 20);
		int videoPixel = PrefStore.getInstance(getApplicationContext()).getInt(
				"pixel", 1);
		PrefStore.getInstance(getApplicationContext())
				.getInt("quality", 2);
		int photoPixel = PrefStore.getInstance(getApplicationContext()).getInt(
				"Photopixel", 2);
		
		// The index chooses a preview size, 0 for 640x480, 1 for 320x240 and 2 for 176x144, and
		// any other value also gives 176x144.
		switch (videoPixel) {
		case 0:
			previewWidth = 640;
			previewHeight = 480;
			break;
		case 1:
			previewWidth = 320;
			previewHeight = 240;
			break;
		case 2:
			previewWidth = 176;
			previewHeight = 144;
			break;
		default:
			previewWidth = 176;
			previewHeight = 144;
			break;
		}

		// The index chooses a picture size, 0 for 1024x768, 1 for 800x600 and 2 for 640x480, and
		// any other value also gives 640x480.
		switch (photoPixel) {
		case 0:
			pictureWidth = 1024;
			pictureHeight = 768;
			break;
		case 1:
			pictureWidth = 800;
			pictureHeight = 600;
			break;
		case 2:
			pictureWidth = 640;
			pictureHeight = 480;
			break;
		default:
			pictureWidth = 640;
			pictureHeight = 480;
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.videotestui);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		initViews();

	}

	@Override
	public void onError(int error, Camera camera) {
		previewRunning = false;
		
		// Works on the static field rather than the camera argument, then sets it to null so a
		// later surfaceCreated can reopen it.
		UI_VideoTest.camera.stopPreview();
		UI_VideoTest.camera.setPreviewCallback(null);
		UI_VideoTest.camera.release();
		UI_VideoTest.camera = null;

		showToast("摄像头错误：ID-" + error);

		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		String tm = "surfaceChanged";

		AppLogger.getInstance().log("m_camera", tm);
		
		Camera.Parameters parameters ;
		String focusMode = "";
		
		// When opening failed the camera is null, so this callback does nothing.
		if (camera != null) {
			if(previewRunning)
				camera.stopPreview();

			parameters = camera.getParameters();
			focusMode = parameters.getFocusMode();
			tm = "surfaceChanged----start autofocus:" + focusMode;
			AppLogger.getInstance().log("m_camera", tm);

			try {
				// An exception here is ignored and startPreview still runs.
				camera.setPreviewDisplay(holder);
			} catch (Exception e) {
			}

			camera.setErrorCallback(this);
			
			camera.startPreview();
			
			// In auto or macro focus mode a focus pass is started and then cancelled straight
			// away.
			if("auto".equals(focusMode) || "macro".equals(focusMode) )
			{
				tm = "surfaceChanged----start autofocus";
				AppLogger.getInstance().log("m_camera", tm);
				camera.autoFocus(null);
				
				tm = "surfaceChanged----cancel autofocus";
				AppLogger.getInstance().log("m_camera", tm);
				camera.cancelAutoFocus();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		String tm = "surfaceCreated";
		// A camera that is still open is reused rather than opened a second time.
		if(camera==null)
		{
			AppLogger.getInstance().log("m_camera", tm);
			try
			{
				camera = Camera.open();
			}
			catch(RuntimeException e)
			{
				camera = null;
				showToast("摄像头开启失败，请确认摄像头权限是否被安全软件或系统禁用");
				tm = "surfaceCreated open Error";
				AppLogger.getInstance().log("m_camera", tm);
			}
			
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		if(camera!=null)
		{
			// Preview stops and the callback is cleared before release; setting the field to null
			// lets the next surfaceCreated reopen the camera.
			camera.stopPreview();
			camera.setPreviewCallback(null);
			previewRunning = false;
			camera.release();
			camera = null;
			
			String tm = "surfaceDestroyed";
			AppLogger.getInstance().log("m_camera", tm);
			
		}

	}

}
