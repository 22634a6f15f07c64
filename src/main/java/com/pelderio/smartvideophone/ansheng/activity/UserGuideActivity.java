/*
 * Shows a static usage guide of eight images, each resized at creation to a square slightly
 * narrower than the screen. onCreate requests the no-title window, sets the layout, wires the back
 * button to finish, and then sizes the images.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

public class UserGuideActivity extends Activity {
    private ImageView guideImage02, guideImage03,
            guideImage04, guideImage05,
            guideImage06, guideImage07,
            guideImage08, guideImage09;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the framework rejects window feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_userguide);

        initTitleBar();
        initGuideImages();
    }

    private void initTitleBar() {
        Button leftBtn = (Button) findViewById(R.id.leftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.txt)).setText("使用指南");
    }

    /**
     * Each image gets a width and height of the screen width minus 20. For example, a
     * 1080-pixel-wide display gives 1060 by 1060. The cast to RelativeLayout.LayoutParams requires
     * each image to sit in a RelativeLayout; any other parent would throw ClassCastException.
     */
    public void initGuideImages() {
        guideImage02 = (ImageView) findViewById(R.id.img_guide_02);
        guideImage03 = (ImageView) findViewById(R.id.img_guide_03);
        guideImage04 = (ImageView) findViewById(R.id.img_guide_04);
        guideImage05 = (ImageView) findViewById(R.id.img_guide_05);
        guideImage06 = (ImageView) findViewById(R.id.img_guide_06);
        guideImage07 = (ImageView) findViewById(R.id.img_guide_07);
        guideImage08 = (ImageView) findViewById(R.id.img_guide_08);
        guideImage09 = (ImageView) findViewById(R.id.img_guide_09);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Display.getWidth returns pixels, so the 20 subtracted below is in pixels, not
        // density-independent units.
        int screenWidth = display.getWidth();

        LayoutParams layoutParams02 = (LayoutParams) guideImage02.getLayoutParams();
        layoutParams02.height = screenWidth - 20;
        layoutParams02.width = screenWidth - 20;
        // The changed params are set back on the view so that it is laid out again at the new
        // size.
        guideImage02.setLayoutParams(layoutParams02);

        LayoutParams layoutParams03 = (LayoutParams) guideImage03.getLayoutParams();
        layoutParams03.height = screenWidth - 20;
        layoutParams03.width = screenWidth - 20;
        guideImage03.setLayoutParams(layoutParams03);

        LayoutParams layoutParams04 = (LayoutParams) guideImage04.getLayoutParams();
        layoutParams04.height = screenWidth - 20;
        layoutParams04.width = screenWidth - 20;
        guideImage04.setLayoutParams(layoutParams04);

        LayoutParams layoutParams05 = (LayoutParams) guideImage05.getLayoutParams();
        layoutParams05.height = screenWidth - 20;
        layoutParams05.width = screenWidth - 20;
        guideImage05.setLayoutParams(layoutParams05);

        LayoutParams layoutParams06 = (LayoutParams) guideImage06.getLayoutParams();
        layoutParams06.height = screenWidth - 20;
        layoutParams06.width = screenWidth - 20;
        guideImage06.setLayoutParams(layoutParams06);

        LayoutParams layoutParams07 = (LayoutParams) guideImage07.getLayoutParams();
        layoutParams07.height = screenWidth - 20;
        layoutParams07.width = screenWidth - 20;
        guideImage07.setLayoutParams(layoutParams07);

        LayoutParams layoutParams08 = (LayoutParams) guideImage08.getLayoutParams();
        layoutParams08.height = screenWidth - 20;
        layoutParams08.width = screenWidth - 20;
        guideImage08.setLayoutParams(layoutParams08);

        LayoutParams layoutParams09 = (LayoutParams) guideImage09.getLayoutParams();
        layoutParams09.height = screenWidth - 20;
        layoutParams09.width = screenWidth - 20;
        guideImage09.setLayoutParams(layoutParams09);
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default behaviour, which finishes the activity.
        super.onBackPressed();
    }
}
