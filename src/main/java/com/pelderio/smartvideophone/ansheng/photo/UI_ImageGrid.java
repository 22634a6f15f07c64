/*
 * Shows one album's pictures in a grid for selection and, on confirm, turns each chosen picture
 * into a watermarked JPEG. onCreate picks the album by the Position extra from BucketManager and
 * starts location updates so an address can go into the watermark. The confirm button reads
 * deviceId and the case prefix from preferences, shows a progress dialog and runs PhotoSaveTask.
 * Its background step is compressPhotos, and its completion closes the dialog and the activity.
 * Results go into PhotoStore's shared collections instead of being returned, with a cap of eight
 * stored photos.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 显示所选相册中的图片
 */
public class UI_ImageGrid extends Activity {


    private GridView gridView;
    private ImageGridAdapter adapter;
    private List<ImageItem> photos;
    private String photoCase;

    /**
     * Picks the online report folder over the temporary folder for saved files; taken from the
     * IS_ONLINE extra.
     */
    private boolean isOnline = false;
    private String deviceId = "";

    /**
     * Target size used to decode and zoom each picture before the watermark step.
     */
    private int targetWidth = 1280;
    private int targetHeight = 720;

    private void initTitleBar() {
        TextView txt = (TextView) findViewById(R.id.txt);
        txt.setText("选择照片");
        Button leftBtn = (Button) findViewById(R.id.leftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button rightBtn = (Button) findViewById(R.id.rightBtn);
        rightBtn.setBackgroundColor(0);
        rightBtn.setText(" 确认 ");
        rightBtn.setVisibility(View.VISIBLE);
        //加水印并压缩图片
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPrefs appPrefs = PrefsProvider
                        .getAppPrefs(getApplicationContext());
                // deviceId and photoCase are read at click time, before the task starts, so
                // compressPhotos uses the current preference values.
                deviceId = appPrefs
                        .getPhoneNum();//获取设备号

                PrefStore prefStore = new PrefStore(getApplicationContext());
                photoCase = prefStore.getString("PHOTO_CASE", "");

                // An earlier progress dialog is dismissed before a new one is shown, so repeated
                // taps do not stack dialogs.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
                progressDialog = ProgressDialog.show(UI_ImageGrid.this, "图片", "正在处理数据");
                new PhotoSaveTask().execute();
            }

        });
    }

    private void initGrid() {
        gridView = (GridView) findViewById(R.id.gridview);
        // 去除选中时的背景色
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter keeps the chosen pictures in selectedMap, which compressPhotos reads when
        // the task runs.
        adapter = new ImageGridAdapter(this, photos);
        gridView.setAdapter(adapter);
        adapter.setOnItemSelectListener(new ImageGridAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect(int takeBack) {
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping an item only refreshes the grid; the selection itself lives in the
                // adapter.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //启动位置定位服务
        LocationManager.getInstance(getApplicationContext()).startLocation();
        setContentView(R.layout.ui_image_grid);
        // Position indexes the list returned by getBuckets(false), and an index out of range
        // throws.
        int position = getIntent().getIntExtra("Position", 0);
        photos = BucketManager.getInstance().getBuckets(false).get(position).imageList;
        isOnline = getIntent().getBooleanExtra("IS_ONLINE", false);
        initTitleBar();
        initGrid();
    }


    /**
     * Shared by the click handler and handleResult; each dismisses it and sets it to null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Runs compressPhotos off the main thread and closes the screen when done; the result list is
     * always null.
     */
    private class PhotoSaveTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... voids) {
            return compressPhotos();
        }

        @Override
        protected void onPostExecute(List<String> photos) {
            handleResult(photos);
            super.onPostExecute(photos);
        }
    }


    //加上时间
    protected List<String> compressPhotos(Void... voids) {
        //添加Logo
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        //拉伸
        Bitmap logo_small = Bitmap.createScaledBitmap(logo, 60, 60, true);
        //添加位置文本
        String rawLocation = "未获取到地理位置";
        // The address is whatever LocationManager holds when the task runs; an empty one keeps the
        // fallback text.
        String location = LocationManager.getInstance(getApplicationContext()).getAddress();
        if (!TextUtils.isEmpty(location)) {
            rawLocation = location;
        }

        // The values of selectedMap are the source file paths, taken in the map's iteration order.
        List<String> selected = new ArrayList<String>();
        for (Object obj : adapter.selectedMap.values()) {
            selected.add((String) obj);
        }
        // The full-size logo is freed once the 60x60 copy exists; logo_small is freed after the
        // loop.
        logo.recycle();
        for (int i = 0; i < selected.size(); i++) {
            // The cap counts photos already stored. Example: with 6 stored and 4 selected, only
            // the first 2 that pass the checks below are saved.
            if (PhotoStore.photoPaths.size() >= 8) {
                break;
            }
            // An album picture whose copy is still in the list is skipped.
            if (PhotoStore.photoPaths.contains(PhotoStore.copiedPaths.get(selected.get(i)))) {
                //如果之前已复制过，就不再处理
                continue;
            }

            System.gc();
            // The whole file is read into memory and decoded from bytes; its last-modified time
            // becomes the date text for the watermark.
            byte[] data = StorageManager.getInstance().readFileBytes(
                    selected.get(i));


            File file = new File(selected.get(i));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            String date = dateFormat.format(file.lastModified());


            // A picture that fails to decode is skipped without touching PhotoStore.
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(data, targetWidth, targetHeight);
            if (bitmap == null) {
                continue;
            }
            // Zooms to the 1280x720 target, then passes the result with the logo, location,
            // deviceId and date to addSignatureAndTwoTexts.
            Bitmap zoomed = BitmapUtils.zoomBitmap(bitmap, targetWidth, targetHeight);
            Bitmap src = BitmapUtils.addSignatureAndTwoTexts(zoomed, logo_small, rawLocation, deviceId, date);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encoded to JPEG at quality 80 before the three bitmaps are recycled, because only
            // the bytes in out are needed afterwards; each is checked first so none is recycled
            // twice.
            src.compress(CompressFormat.JPEG, 80, out);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (src != null && !src.isRecycled()) {
                src.recycle();
            }
            if (zoomed != null && !zoomed.isRecycled()) {
                zoomed.recycle();
            }


            try {
                //添加当前时间到后缀
                String ts = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                // The name is the photoCase prefix, a dash and the current time to the
                // millisecond, then .jpg.
                String fileName = photoCase + "-" + ts + ".jpg";
                String path = "";
                if (isOnline) {
                    path = StorageManager.getInstance()
                            .getOnlineReportPath(fileName);
                } else {
                    path = StorageManager.getInstance().getTmpPath(fileName);
                }
                FileOutputStream fos = new FileOutputStream(path);
                fos.write(out.toByteArray());
                fos.flush();
                fos.close();
                // Paths are recorded only after a successful write: added to photoPaths, marked 0
                // in selectedPaths, and mapped from the source path in copiedPaths, which the skip
                // check above reads.
                PhotoStore.photoPaths.add(path);
                PhotoStore.selectedPaths.put(path, 0);
                PhotoStore.copiedPaths.put(selected.get(i), path);
            } catch (IOException e) {
                // A failed write leaves PhotoStore unchanged for that picture, and the loop goes
                // on.
                e.printStackTrace();
            }
        }

        logo_small.recycle();
        // Always null; callers learn the outcome from PhotoStore.
        return null;
    }

    /**
     * Runs on the main thread after the task and ends the activity however many photos were saved.
     */
    protected void handleResult(List<String> result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        finish();
    }
}
