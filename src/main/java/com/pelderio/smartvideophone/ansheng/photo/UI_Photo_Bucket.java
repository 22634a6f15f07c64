/*
 * Lists photo albums in a grid and opens the picture grid for the album that is tapped. onCreate
 * initialises BucketManager with the application context and loads the album list before the grid
 * is built, because the adapter is created from that list. A tap starts UI_ImageGrid with the
 * album's index and the IS_ONLINE flag unchanged, then finishes this screen.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

import java.util.List;

/**
 * 显示所有相册列表
 */
public class UI_Photo_Bucket extends Activity {

    private GridView gridView;
    private ImageBucketAdapter adapter;
    private BucketManager bucketManager;
    private List<ImageBucket> buckets;
    private boolean isOnline = false;

    private void initTitleBar() {
        TextView txt = (TextView) findViewById(R.id.txt);
        txt.setText("选择照片");
        Button leftBtn = (Button) findViewById(R.id.leftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button rightBtn = (Button) findViewById(R.id.rightBtn);
        rightBtn.setText(" 取消 ");
        // The right button is hidden, so only the back button acts in the title bar.
        rightBtn.setVisibility(View.GONE);
    }

    private void loadBuckets() {
        // The tapped position from this list is used by UI_ImageGrid to index getBuckets(false),
        // so the two lists need the same order for the right album to open.
        buckets = bucketManager.getBuckets(true);
    }

    private void initGrid() {
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new ImageBucketAdapter(this, buckets);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(UI_Photo_Bucket.this,
                        UI_ImageGrid.class);
                intent.putExtra("Position", position);
                // The online flag passes through so UI_ImageGrid picks the matching save folder.
                intent.putExtra("IS_ONLINE", isOnline);
                startActivity(intent);
                // Finishing here takes the album list off the back stack, so backing out of
                // UI_ImageGrid returns to whatever opened this screen.
                finish();
            }
        });
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        setContentView(R.layout.ui_photo_bucket);
        bucketManager = BucketManager.getInstance();
        // BucketManager gets the application context before loadBuckets queries it.
        bucketManager.init(getApplicationContext());
        isOnline = getIntent().getBooleanExtra("IS_ONLINE", false);
        // buckets must be loaded before initGrid hands the list to the adapter.
        loadBuckets();
        initGrid();
        initTitleBar();
    }
}
