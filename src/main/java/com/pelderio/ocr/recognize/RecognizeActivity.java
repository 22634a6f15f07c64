/*
 * Camera screen that drives recognition. It reads the recognition type, device id and server
 * address from the starting intent, opens the camera once a preview surface exists, and hands off
 * to a RecognizeHandler that requests frames and receives server results. Camera setup follows the
 * surface lifecycle: onResume creates a fresh CameraManager and either initialises at once if the
 * surface survived or waits for surfaceCreated, while onPause stops the handler and closes the
 * driver. A gallery image is remembered and decoded when the next RecognizeHandler is created.
 */
package com.pelderio.ocr.recognize;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pelderio.ocr.widgets.ScanView;
import com.pelderio.smartvideophone.astp.R;
import com.scanner.client.android.camera.core.CameraManager;

import java.io.IOException;

public class RecognizeActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = RecognizeActivity.class.getSimpleName();
    private CameraManager cameraManager;
    /**
     * True while the preview surface exists; it decides whether onResume opens the camera itself
     * or waits for surfaceCreated.
     */
    private boolean hasSurface;
    private RecognizeHandler captureHandler;
    private SurfaceView surfaceView;
    private Uri imageUri = null;
    /**
     * Set when a gallery image arrives. The picker pauses this activity, so onPause drops the old
     * handler, and the handler built on resume consumes this flag and clears it.
     */
    private boolean imagePicked = false;

    //识别类型
    private int ocrType = 0;
    //设备号
    private String deviceId = null;
    //服务器ip地址
    private String ocrIp = null;
    //服务器端口
    private int ocrPort = 0;
    //扫描区域
    private ScanView scanView;

    private void initCamera2(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "initCamera");
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A late surface callback must not reopen a driver that is already open.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
        } else {
            try {
                cameraManager.openDriver(surfaceHolder);
                setPhotoSize(cameraManager.getPreviewSize());
                // Creating the handler starts the preview, which can also throw a
                // RuntimeException.
                if (captureHandler == null) {
                    // At most one handler exists per camera session; onPause nulls it so that the
                    // next initCamera2 builds a fresh one.
                    captureHandler = new RecognizeHandler(this, cameraManager);
                    if (imagePicked) {
                        captureHandler.decodeUri(imageUri);
                        imagePicked = false;
                    }
                }
            } catch (IOException ioe) {
                Log.w(TAG, ioe);
            } catch (RuntimeException e) {
                Log.w(TAG, "Unexpected error initializing camera", e);
            }
        }
    }

    /**
     * Null before the camera is initialised and after onPause.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * Passes the preview frame size and the recognition type to the scan view and redraws it.
     */
    public void setPhotoSize(Point point) {
        if (point != null) {
            scanView.setPhotoWidth(point.x);
            scanView.setPhotoHeight(point.y);
            scanView.setScanType(ocrType);
            scanView.invalidate();
        }
    }

    public String getOcrDeviceId() {
        return deviceId;
    }

    public String getOcrIp() {
        return ocrIp;
    }

    public int getOcrPort() {
        return ocrPort;
    }

    public int getOcrType() {
        return ocrType;
    }

    public ScanView getScanView() {
        return scanView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With ||, any OK result qualifies, and request 200 qualifies even when not OK; a result
        // without data is then skipped by the next check.
        if (requestCode == 200 || resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                String path = data.getData().toString();
                // Accepts content URIs containing "images", or paths ending in png or jpg in
                // all-lower or all-upper case; a file path ending in .jpeg or .Jpg is rejected
                // with a toast.
                if ((path.startsWith("content") && path.contains("images"))
                        || path.endsWith("png") || path.endsWith("PNG")
                        || path.endsWith("jpg") || path.endsWith("JPG")) {
                    Log.i(TAG, "local file : " + data.getData());
                    imageUri = data.getData();
                    imagePicked = true;
                } else {
                    Toast.makeText(this, "选择的文件类型不正确", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out reports RESULT_OK with no data, which differs from the scan-result code set
        // by RecognizeHandler.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identify);
        Intent intent = getIntent();
        // Missing extras default to type 0 and port 0.
        ocrType = intent.getIntExtra("OCR_Type", 0);
        deviceId = intent.getStringExtra("Device_Id");
        ocrIp = intent.getStringExtra("OCR_IP");
        ocrPort = intent.getIntExtra("OCR_Port", 0);
        // finish does not end onCreate, so the views below are still set up when the port is
        // missing.
        if (ocrPort == 0) {
            Toast.makeText(this, "server config error", Toast.LENGTH_SHORT).show();
            this.finish();
        }

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        scanView = (ScanView) findViewById(R.id.scan_view);
        findViewById(R.id.imageView_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 200 is matched in onActivityResult.
                startActivityForResult(intent, 200);
            }
        });
        hasSurface = false;
        ((ImageButton) findViewById(R.id.m_btn_home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (captureHandler != null) {
            // Quitting first cancels the frame-request loop, stops the preview and ends the decode
            // thread, all while the camera is still open.
            captureHandler.quit();
            captureHandler = null;
        }
        cameraManager.closeDriver();
        // If the surface is gone, the callback is removed here, and onResume adds it again.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new manager on each resume means the driver closed in onPause is not reused.
        cameraManager = new CameraManager();
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera2(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the cameraManager.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        // Guards against initialising twice if the callback arrives while a surface is already
        // recorded.
        if (!hasSurface) {
            hasSurface = true;
            initCamera2(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // Makes the next onResume wait for surfaceCreated again.
        hasSurface = false;
    }
}
