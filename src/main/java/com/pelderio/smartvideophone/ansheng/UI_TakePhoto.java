/*
 * Shows a full-screen camera preview, takes a photo only while the sensor monitor reports the
 * device as steady, and writes a watermarked JPEG to the path passed in the EXTRA_OUTPUT intent
 * extra. onCreate must load settings and outputPath before initViews, because initViews reads the
 * GPS flag and the capture callback later uses both settings and outputPath. A finished shot shows
 * in a result overlay: OK adds the path to PhotoStore's shared lists, retake hides the overlay,
 * and cancel closes the screen. A tap while the device is unsteady plays a warning sound and a
 * blinking cue instead of capturing. Sensor monitoring runs from onResume to onPause, and location
 * updates run from initViews to onDestroy.
 */
package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone.ansheng.dialog.MessageDialog;
import com.pelderio.smartvideophone.ansheng.photo.PhotoStore;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import lib.pelderio.smartvideophone.pkg.camera.CaptureListener;
import lib.pelderio.smartvideophone.pkg.camera.HK_FocusImageView;
import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView;
import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView.FlashMode;
import lib.pelderio.smartvideophone.pkg.sensors.SensorMonitor;

/**
 * 拍照页面，元素：预览view、按钮（拍照，确定，返回）
 *
 */
public class UI_TakePhoto extends Activity {
    /**
     * 预览view
     */
    private HK_SurfaceView surfaceView;

    /**
     * 图片路径
     */
    private String outputPath;

    /**
     * 是否开启定位功能
     */
    private boolean gpsEnabled = true;

    /**
     * 照片的大小
     */
    private int photoWidth = 1280;
    /**
     * These defaults match case 0 of loadPhotoSize, which overwrites both values during initViews;
     * they set the decode and scale size of every captured shot.
     */
    private int photoHeight = 720;

    /**
     * Null until onCreate assigns it, which happens before initViews reads isGpsOpen. The capture
     * callback also reads the phone number for the watermark from it.
     */
    private AppPrefs settings = null;

    /**
     * 初始化UI，设置监听等
     */
    void initViews() {
        messageText = (TextView) findViewById(R.id.textview_photo_msg);
        normalImage = (ImageView) findViewById(R.id.imageView_photo_normal);
        failedImage = (ImageView) findViewById(R.id.imageView_photo_failed);

        takePhotoButton = (ImageButton) findViewById(R.id.m_btn_VideoPhoto);
        homeButton = (ImageButton) findViewById(R.id.m_btn_home);
        flashButton = (ImageButton) findViewById(R.id.imageButton_light);
        surfaceView = (HK_SurfaceView) findViewById(R.id.videoView);
        focusView = (HK_FocusImageView) findViewById(R.id.focusImageView);
        focusView.setIcons(R.drawable.focus_focusing,
                R.drawable.focus_focused,
                R.drawable.focus_focus_failed);

        // The preview drives the focus indicator, using the three icons set just above.
        surfaceView.setFocusImageView(focusView);

        // Each capture started by takePhoto comes back through this listener's onPictureTaken.
        surfaceView.setCaptureListener(new PictureCallback());
        surfaceView.useLargestPreviewSize();

        takePhotoButton.setOnClickListener(new TakePhotoClickListener());
        flashButton.setOnClickListener(new FlashClickListener());
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The GPS flag is read once here, so a change made elsewhere while this screen is open has
        // no effect on the watermark. startLocation is paired with stopLocation in onDestroy.
        gpsEnabled = settings.isGpsOpen();
        LocationManager.getInstance(getApplicationContext()).startLocation();

        photoImage = (ImageView) findViewById(R.id.img_photo);
        okButton = (Button) findViewById(R.id.btn_ok);
        retakeButton = (Button) findViewById(R.id.btn_retake);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okButton.setOnClickListener(new ConfirmClickListener());
        // Retake only hides the result overlay so the live preview shows again. The file at
        // outputPath stays and is overwritten by the next capture.
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoImage.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.INVISIBLE);
                retakeButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
            }
        });

        loadPhotoSize();
    }

    /**
     * 将图片大小置位
     */
    void loadPhotoSize() {
        PrefStore store = PrefStore.getInstance(getApplicationContext());

        // Maps the stored "Photopixel" index to a size: 0 gives 1280x720, 1 gives 800x600 and 2
        // gives 640x480. A missing key reads as 0, and any other value also falls back to
        // 1280x720, so a stored 2 yields 640x480.
        switch (store.getInt("Photopixel", 0)) {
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
    }

    /**
     * 拍照按钮
     */
    private ImageButton takePhotoButton;

    /**
     * 闪光灯按钮
     */
    private ImageButton flashButton;

    /**
     * 主页按钮(返回)
     */
    private ImageButton homeButton;

    /**
     * 对焦效果图
     */
    private HK_FocusImageView focusView;

    /**
     * 内部拍照回调接口
     */
    public class PictureCallback implements CaptureListener {
        /**
         * Preview frames are ignored; only full captures are handled.
         */
        @Override
        public void onVideoFrame(byte[] data, int location) {
        }

        @Override
        public void onPictureTaken(byte[] data, int location) {
            // 尝试异常处理
            try {
                // With null data nothing is written and the overlay stays hidden.
                if (data != null) {
                    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                    // The logo is forced to a 60x60 square whatever its aspect ratio.
                    Bitmap mark = Bitmap.createScaledBitmap(logo, 60, 60, true);
                    String location_value = LocationManager.getInstance(getApplicationContext())
                            .getLongitudeLatitude();
                    String location_address = LocationManager.getInstance(getApplicationContext())
                            .getAddress();

                    if (location_value != null && !"0,0".equals(location_value) && gpsEnabled) {
                    }
                    // When the address is empty, or GPS is turned off in settings, a fixed
                    // fallback text goes into the watermark instead, so no address is printed
                    // while GPS is off.
                    location_address = TextUtils.isEmpty(location_address) || !gpsEnabled ? "未获取到地理位置" : location_address;

                    // The JPEG bytes are decoded with the configured bounds and then passed
                    // through zoomBitmap with the same bounds. With the defaults both steps target
                    // 1280x720.
                    Bitmap decoded = BitmapUtils.decodeSampledBitmap(data, photoWidth, photoHeight);
                    Bitmap zoomed = BitmapUtils.zoomBitmap(decoded, photoWidth, photoHeight);
                    // 照片添加水印
                    Bitmap bitmap = BitmapUtils.addSignatureAndDate(zoomed, mark, location_address, settings.getPhoneNum());

                    // The intermediate bitmaps are recycled only after addSignatureAndDate has
                    // used them. From here on only the watermarked bitmap stays alive, as the
                    // preview background.
                    if (logo != null && !logo.isRecycled()) {
                        logo.recycle();
                    }

                    if (zoomed != null && !zoomed.isRecycled()) {
                        zoomed.recycle();
                    }

                    if (decoded != null && !decoded.isRecycled()) {
                        decoded.recycle();
                    }

                    if (mark != null && !mark.isRecycled()) {
                        mark.recycle();
                    }
                    // The image is compressed in memory at JPEG quality 80 and then written to the
                    // file in one go.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // 将数据压缩为80%,存入输出流
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    // 写入文件
                    FileOutputStream fs;
                    try {
                        // Overwrites the file at the path passed in as EXTRA_OUTPUT; a write
                        // failure is printed and the shot is dropped, so no preview or OK appears.
                        fs = new FileOutputStream(outputPath);
                        fs.write(baos.toByteArray());
                        fs.flush();
                        fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The bitmap is never shown on this failure path, so it is freed here.
                        bitmap.recycle();
                        return;
                    }
                    baos.reset();

                    // setBackground exists only from API 16 (Jelly Bean); older devices use the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        photoImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    else
                        photoImage.setBackground(new BitmapDrawable(getResources(), bitmap));//新API使用此代码
                    // Showing OK here is what allows outputPath to be registered; until a shot
                    // succeeds, the OK button stays hidden.
                    photoImage.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                    retakeButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    photoImage.invalidate();
                }
            } catch (OutOfMemoryError o) {
                // 回收全部无用的图片缓存
                System.gc();
                AppLogger.getInstance().log("m_camera", "OutOfMemoryError:" + o.toString());
            } catch (NullPointerException n) {
                AppLogger.getInstance().log("m_camera", "NullPointerException:" + n.toString());
            }
        }
    }

    /**
     * 拍照动作
     */
    class TakePhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The stability reading is live only between onResume and onPause, where the monitor
            // is started and stopped.
            if (SensorMonitor.getInstance().isStable())
                surfaceView.takePhoto();
            else
                showFailedFeedback();
        }
    }

    /**
     * 确认拍照
     */
    class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // The shared list holds at most 8 paths and skips duplicates. When it is full the path
            // is silently not added, but the screen still closes. A newly added path is also
            // marked as selected with the value 1.
            if (PhotoStore.photoPaths.size() < 8 &&
                    !PhotoStore.photoPaths.contains(outputPath)) {
                PhotoStore.photoPaths.add(outputPath);
                // 记住选择
                PhotoStore.selectedPaths.put(outputPath, 1);
            }

            finish();
        }
    }

    /**
     * 闪光灯控制
     */
    class FlashClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // The flash cycles AUTO to TORCH to OFF and back to AUTO, and any other mode goes to
            // AUTO. The button background is changed in step so it shows the mode just set.
            FlashMode mode = surfaceView.getFlashMode();

            if (mode == FlashMode.AUTO) {
                surfaceView.setFlashMode(FlashMode.TORCH);
                flashButton.setBackgroundResource(R.drawable.ibtn_flash_open);
            } else if (mode == FlashMode.TORCH) {
                surfaceView.setFlashMode(FlashMode.OFF);
                flashButton.setBackgroundResource(R.drawable.ibtn_flash_close);

            } else {
                surfaceView.setFlashMode(FlashMode.AUTO);
                flashButton.setBackgroundResource(R.drawable.ibtn_flash_auto);
            }
        }
    }

    /**
     * 拍照结果界面
     */
    private Button okButton;
    private Button retakeButton;
    private Button cancelButton;
    private ImageView photoImage;

    /**
     * 显示返回提示框
     */
    public void showExitDialog() {
        // Confirming the dialog dismisses it and closes the screen; cancelling only dismisses it.
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("是否确认退出？");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 禁止拍摄提示
     */
    private TextView messageText;
    private ImageView normalImage;
    private ImageView failedImage;

    /**
     * Cross-fades the two images: the normal one fades out while the failed one fades in. Each
     * animation runs 1 s and repeats 5 more times, about 6 s in all, and the end of the fade-in
     * hides the whole cue. The animations are cleared first so that a repeated tap restarts the
     * cue rather than stacking it.
     */
    public void showFailedFeedback() {
        messageText.setVisibility(View.VISIBLE);
        normalImage.setVisibility(View.VISIBLE);
        failedImage.setVisibility(View.VISIBLE);

        normalImage.clearAnimation();
        failedImage.clearAnimation();

        AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(1000);
        out.setRepeatCount(5);
        out.setRepeatMode(Animation.RESTART);

        AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(1000);
        in.setRepeatCount(5);
        in.setRepeatMode(Animation.RESTART);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hidePhotoFeedback();
            }
        });

        startPhotoSound();

        normalImage.startAnimation(out);
        failedImage.startAnimation(in);
    }

    private MediaPlayer photoSoundPlayer;

    /**
     * Stops and then releases the player, logging any exception instead of throwing it. The field
     * is set to null so the next start builds a fresh player.
     */
    public void stopPhotoSound() {
        if (photoSoundPlayer != null) {
            try {
                AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia");
                photoSoundPlayer.stop();
            } catch (IllegalStateException e) {
                AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia:" + e.toString());
            } catch (NullPointerException ene) {
                AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia:" + ene.toString());
            }

            try {
                photoSoundPlayer.release();
            } catch (NullPointerException enp) {
                AppLogger.getInstance().log("UI_Video", "mStopPhotoMedia:" + enp.toString());
            }

            photoSoundPlayer = null;
        }
    }

    public void startPhotoSound() {
        // Stopping first cuts off a clip that is still playing and frees its player before a new
        // one is created.
        stopPhotoSound();

        // stopPhotoSound always leaves the field null, so this branch runs on every call.
        if (photoSoundPlayer == null) {
            AppLogger.getInstance().log("UI_Video", "mStartPhotoMudeia");
            photoSoundPlayer = MediaPlayer.create(this, R.raw.photo_failed_tip);

            try {
                photoSoundPlayer.start();
            } catch (IllegalStateException e) {
                AppLogger.getInstance().log("UI_Video", "mStartPhotoMudeia:" + e.toString());
            } catch (NullPointerException ene) {
                AppLogger.getInstance().log("UI_Video", "mStartPhotoMudeia:" + ene.toString());
            }
        }
    }

    /**
     * 隐藏所有的拍照反馈
     */
    public void hidePhotoFeedback() {
        // Clearing the animations first keeps a running fade from holding the views visible after
        // they are set to GONE.
        normalImage.clearAnimation();
        failedImage.clearAnimation();

        messageText.setVisibility(View.GONE);
        normalImage.setVisibility(View.GONE);
        failedImage.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing the screen at once.
        showExitDialog();
    }

    /**
     * 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ui_takephoto);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        settings = PrefsProvider.getAppPrefs(getApplicationContext());

        // The capture callback writes to this path; it must be read before initViews installs that
        // callback.
        outputPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);

        initViews();
    }

    /**
     * 销毁Activity，清理资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the location updates started in initViews.
        LocationManager.getInstance(getApplicationContext()).stopLocation();
        AppLogger.getInstance().log("UI_TakePhoto", "onDestroy");
    }

    @Override
    protected void onPause() {
        // The sensor monitor is stopped before super.onPause and restarted in onResume, so
        // stability is tracked only while the screen is in the foreground.
        SensorMonitor.getInstance().stop();

        super.onPause();
    }

    /**
     * 启动Activity时进入该方法
     */
    @Override
    protected void onResume() {
        SensorMonitor.getInstance().start(getApplicationContext());

        super.onResume();
    }

}
