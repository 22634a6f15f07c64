/*
 * Settings screen that shows three on/off switches (video storing, photo storing and GPS) as icons
 * backed by AppPrefs, plus two rows that open the phone registration and video test screens.
 * onCreate loads the preferences before initItems, which reads them to set each icon once. Each
 * switch listener reads the stored flag, shows the opposite icon and writes the negated value
 * back, so icon and preference change together. The GPS flag written here is the one the photo
 * screen reads through isGpsOpen.
 */
package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;

/**
 * 设置页面，元素：标题、视频检测、视频开关、拍照开关、GPS开关、注册该终端设置
 *
 */
public class UI_UserSet extends Activity {

    private ViewGroup regButton;
    private ViewGroup supportButton;

    /**
     * 视频开关
     */
    private ImageView videoImage;
    /**
     * 拍照开关
     */
    private ImageView photoImage;
    /**
     * 是否开启GPS功能开关
     */
    private ImageView gpsImage;

    /**
     * Assigned in onCreate before initItems and the listeners use it; null before that.
     */
    private AppPrefs settings = null;

    /**
     * 标题设置
     */
    private void initTitleBar() {
        Button leftBtn = (Button) findViewById(R.id.leftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.txt);
        titleText.setText(getString(R.string.set_title));
    }

    /**
     * 获取设置项
     */
    private void initItems() {
        regButton = (ViewGroup) findViewById(R.id.btn_reg_set);
        supportButton = (ViewGroup) findViewById(R.id.btn_support_set);

        videoImage = (ImageView) findViewById(R.id.img_video_set);
        photoImage = (ImageView) findViewById(R.id.img_photo_set);
        gpsImage = (ImageView) findViewById(R.id.img_gps_set);

        // The registration row opens the phone setup screen, and the support row opens the video
        // test screen.
        regButton.setOnClickListener(new PhoneSetListener());
        supportButton.setOnClickListener(new VideoTestListener());
        photoImage.setOnClickListener(new PhotoToggleListener());
        videoImage.setOnClickListener(new VideoToggleListener());
        gpsImage.setOnClickListener(new GpsToggleListener());

        // The icons reflect the stored values only when the screen is created; onResume does not
        // refresh them, so a change made on another screen shows only after this one is recreated.
        if (settings.isGpsOpen()) {
            gpsImage.setImageResource(R.drawable.icon_on);
        } else {
            gpsImage.setImageResource(R.drawable.icon_off);
        }

        if (settings.isPhotoStore()) {
            photoImage.setImageResource(R.drawable.icon_on);
        } else {
            photoImage.setImageResource(R.drawable.icon_off);
        }

        if (settings.isVideoStore()) {
            videoImage.setImageResource(R.drawable.icon_on);
        } else {
            videoImage.setImageResource(R.drawable.icon_off);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ui_user_set);

        settings = PrefsProvider.getAppPrefs(getApplicationContext());

        initTitleBar();

        initItems();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the screen directly; every key, Back included, is still passed on to the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 注册终端
     */
    public class PhoneSetListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(UI_UserSet.this, PhoneSetActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 视频测试
     */
    public class VideoTestListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(UI_UserSet.this, UI_VideoTest.class);
            startActivity(intent);
        }
    }

    /**
     * 切换拍照开关
     */
    public class PhotoToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // 获取存储状态
            boolean onOff = settings.isPhotoStore();
            // The icon and the stored value both come from the same single read: the icon shows
            // the negated state, which is then saved. For example, a stored false shows the on
            // icon and saves true.
            if (!onOff) {
                photoImage.setImageResource(R.drawable.icon_on);
            } else {
                photoImage.setImageResource(R.drawable.icon_off);
            }

            // 存储修改后的状态
            settings.setPhotoStore(!onOff);
        }
    }

    /**
     * 切换视频开关
     */
    public class VideoToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Toggles video storing the same way the photo switch does: one read, the icon set to
            // the opposite, and the negated value saved.
            boolean onOff = settings.isVideoStore();

            if (!onOff) {
                videoImage.setImageResource(R.drawable.icon_on);
            } else {
                videoImage.setImageResource(R.drawable.icon_off);
            }

            settings.setVideoStore(!onOff);
        }
    }

    /**
     * 是否启用GPS
     */
    public class GpsToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Turning GPS off here makes the photo screen watermark its fallback text instead of
            // an address, from the next time that screen starts.
            boolean onOff = settings.isGpsOpen();
            if (!onOff) {
                gpsImage.setImageResource(R.drawable.icon_on);
            } else {
                gpsImage.setImageResource(R.drawable.icon_off);
            }

            settings.setGpsOpen(!onOff);
        }
    }
}
