/*
 * Opens the default camera when its surface is created, configures and starts the preview whenever
 * the surface changes, and releases the camera when the surface is destroyed. A single tap aims
 * autofocus at the touched spot and drives the focus animation, while a two-finger spread or pinch
 * steps the zoom level. Preview frames pass a time throttle, are compressed to JPEG and handed to
 * the capture listener. takePhoto either focuses and then shoots or shoots at once, and the
 * picture callback restarts the preview. The static camera and the flags previewStarted,
 * takingPhoto and pendingPicture are shared by the listeners, callbacks and public setters, so
 * each step checks them before touching the camera.
 */
package lib.pelderio.smartvideophone.pkg.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.pelderio.smartvideophone05.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The whole class is built on the deprecated android.hardware.Camera API, so its deprecation
 * warnings are suppressed here.
 */
@SuppressWarnings("deprecation")
public class HK_SurfaceView extends SurfaceView implements
        Camera.ErrorCallback, SurfaceHolder.Callback {

    // ================ 内部类 ================

    public enum FlashMode {
        /**
         * setFlashMode maps each value to the matching Camera.Parameters flash constant, and OFF
         * is handled by that switch's default branch.
         */
        ON, OFF, AUTO, TORCH
    }

    /**
     * Tells taps from two-finger gestures. mode becomes 1 when a second finger lands and stays 1
     * until the next ACTION_DOWN, so lifting the fingers after a pinch does not trigger a focus.
     */
    private final class FocusTouchListener implements View.OnTouchListener {
        /**
         * Finger spacing in pixels at the last applied zoom step. It is updated only when a step
         * is applied, so slow movements add up until they reach 10 px.
         */
        private float oldDistance;
        // 0: 单指点击对焦, 1: 双指缩放
        private int mode = 0;

        @Override
        public boolean onTouch(View view, MotionEvent motionevent) {
            // The mask strips the pointer index bits, so a second or later finger going down
            // matches ACTION_POINTER_DOWN.
            switch (motionevent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mode = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDistance = getFingerSpacing(motionevent);
                    mode = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == 1 && motionevent.getPointerCount() >= 2) {
                        float f1 = getFingerSpacing(motionevent);
                        // One zoom step per 10 px of spacing change, truncated toward zero. A
                        // change from 200 to 235 px gives 3 and zooms in by 3. A change from 200
                        // to 209 px gives 0, so nothing happens and oldDistance stays 200.
                        int i1 = (int) ((f1 - oldDistance) / 10F);
                        if (i1 >= 1 || i1 <= -1) {
                            zoomBy(i1);
                            oldDistance = f1;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Only a gesture that never had a second finger counts as a tap. The point is
                    // in view pixels, and focusAt maps it into camera coordinates.
                    if (mode != 1) {
                        Point point = new Point((int) motionevent.getX(),
                                (int) motionevent.getY());
                        // focusCallback only updates the focus animation; it never takes a
                        // picture.
                        focusAt(point, focusCallback);
                        if (focusImage != null) {
                            focusImage.startFocus(point);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the MOVE and UP events of the same gesture coming to
            // this listener.
            return true; // 已处理触摸事件
        }

        private float getFingerSpacing(MotionEvent motionevent) {
            // Only pointers 0 and 1 are measured, so a third finger does not change the spacing.
            float f1 = motionevent.getX(1) - motionevent.getX(0);
            float f2 = motionevent.getY(1) - motionevent.getY(0);
            float result = (float) Math.sqrt(f1 * f1 + f2 * f2);
            return result;
        }
    }

    /**
     * Turns each admitted preview frame into JPEG bytes for the capture listener. One output
     * buffer is reused across frames.
     */
    private class PreviewFrameCallback implements Camera.PreviewCallback {

        /**
         * Reset before each compression, so its size is always that of the current frame only.
         */
        private ByteArrayOutputStream jpgBuffer = new ByteArrayOutputStream();
        private YuvImage yuv;

        PreviewFrameCallback() {
        }

        @Override
        public void onPreviewFrame(byte yuvFrame[], Camera camera1) {
            // The static flag is checked first, so disablePreviewCallback stops delivery without
            // unregistering this callback from the camera.
            if (HK_SurfaceView.previewCallbackEnabled && yuvFrame != null) {
                // shouldProcessFrame moves lastFrameTime forward whenever it returns true, so a
                // frame dropped by skipNextFrame still uses up that interval slot.
                if (shouldProcessFrame()) {
                    // setPreviewSize sets this flag, so the first admitted frame after a size
                    // change is dropped.
                    if (skipNextFrame) {
                        skipNextFrame = false;
                        return;
                    }
                    try {
                        Camera.Parameters parameters = null;
                        // The preview size is read from the camera on every frame rather than
                        // cached, so frames keep matching the size after setPreviewSize.
                        parameters = camera1.getParameters();
                        Camera.Size previewSize = parameters.getPreviewSize();
                        yuv = new YuvImage(yuvFrame, 17,
                                previewSize.width, previewSize.height, null);
                        jpgBuffer.reset();
                        // Compresses the whole frame. getThresholdB of the current config is the
                        // JPEG quality given to compressToJpeg.
                        yuv.compressToJpeg(new Rect(0, 0,
                                        previewSize.width, previewSize.height),
                                cameraConfig.getThresholdB(), jpgBuffer);
                        AppLogger.getInstance().log("HK_PreviewCallback",
                                "" + jpgBuffer.size());
                        if (captureListener != null) {
                            // toByteArray returns a copy, so the listener may keep the array while
                            // the buffer is reset for the next frame.
                            captureListener.onVideoFrame(jpgBuffer.toByteArray(),
                                    jpgBuffer.size());
                        }
                    } catch (NullPointerException e) {
                        AppLogger.getInstance().log(tag, e.toString());
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        AppLogger.getInstance().log(tag, e.toString());
                        e.printStackTrace();
                    } catch (Exception e) {
                        AppLogger.getInstance().log(tag, e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sorts sizes by width ascending, then by height ascending for equal widths. For example,
     * 1920x1080, 1280x960 and 1280x720 sort to 1280x720, 1280x960, 1920x1080, so the last element
     * is the widest size.
     */
    private class SizeComparator implements Comparator {

        @Override
        public int compare(Object obj, Object obj1) {
            return compareSizes((Camera.Size) obj, (Camera.Size) obj1);
        }

        public int compareSizes(Camera.Size s1, Camera.Size s2) {
            if (s1.width == s2.width && s1.height == s2.height)
                return 0;
            if (s1.width == s2.width && s1.height > s2.height)
                return 1;
            if (s1.width == s2.width && s1.height < s2.height)
                return -1;
            // Reached only when the widths differ, so width alone decides the order.
            return s1.width <= s2.width ? -1 : 1;
        }

        SizeComparator() {
        }
    }

    /**
     * Receives the JPEG from takePicture, passes it to the listener, then restarts the preview.
     * The preview stops once a picture is taken, and doTakePhoto removed the preview callback
     * before shooting.
     */
    private class PictureTakenCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte data[], Camera camera) {

            // Cleared first so that a late autofocus callback cannot start a second capture.
            pendingPicture = false;

            if (data != null) {
                if (captureListener != null) {
                    try {
                        captureListener.onPictureTaken(data, data.length);
                    } catch (NullPointerException e) {
                        AppLogger.getInstance().log(tag, e.toString());
                    } catch (Exception e) {
                        AppLogger.getInstance().log(tag, e.toString());
                    }
                }
            }

            // Preview is restarted even when data is null, so a failed capture still leaves the
            // camera previewing.
            if (HK_SurfaceView.camera != null) {
                try {
                    HK_SurfaceView.camera.stopPreview(); // 停止预览
                    HK_SurfaceView.camera.startPreview(); // 继续预览
                    // Restores the frame callback that doTakePhoto set to null before the capture.
                    HK_SurfaceView.camera.setPreviewCallback(previewCallback); // 设置预览回调
                } catch (NullPointerException e) {
                    AppLogger.getInstance().log(tag, e.toString());
                }
            }

            // 拍照结束
            takingPhoto = false;
        }

        PictureTakenCallback() {
        }
    }

    /**
     * Used when the focus mode is auto or macro. doTakePhoto sets pendingPicture and starts
     * autoFocus with this callback. When focusing ends, the picture is taken whether or not focus
     * succeeded.
     */
    private class FocusThenShootCallback implements Camera.AutoFocusCallback {

        private String logTag;

        @Override
        public void onAutoFocus(boolean focused, Camera camera1) {
            // 对焦完成后拍照
            if (camera != null && pendingPicture) {
                // Cleared before takePicture so that repeated focus callbacks start only one
                // capture.
                pendingPicture = false;

                try {
                    // Only the JPEG callback is given. A new PictureTakenCallback is made for each
                    // capture.
                    camera.takePicture(null, null, null,
                            new PictureTakenCallback());
                } catch (NullPointerException e) {
                    AppLogger.getInstance().log(tag, e.toString());
                } catch (Exception e) {
                    AppLogger.getInstance().log(tag, e.toString());
                }

            } else {
                // There is no camera or no pending request, so takingPhoto is released and the
                // next takePhoto call can start a capture.
                takingPhoto = false;
                AppLogger.getInstance().log(logTag, "false");
            }

        }

        FocusThenShootCallback() {
            logTag = getClass().getSimpleName();
        }
    }

    // ================ 单例实例与核心变量 ================
    public static Camera camera = null;
    /**
     * Static like camera, so enabling or disabling it affects every instance.
     */
    private static boolean previewCallbackEnabled = false;
    /**
     * Optional focus animation view. Every use checks it for null.
     */
    private HK_FocusImageView focusImage;
    /**
     * Last requested flash mode. setFlashMode stores it before the camera accepts it.
     */
    private FlashMode flashMode = FlashMode.AUTO;
    /**
     * The one frame callback instance. It is registered again after configuring, resizing, taking
     * a photo and enabling.
     */
    private PreviewFrameCallback previewCallback = new PreviewFrameCallback();
    private String tag = getClass().getSimpleName();
    /**
     * Tracks whether the preview is running, so preview is stopped only when running and started
     * again when it was off.
     */
    public boolean previewStarted = false;
    /**
     * Set by doTakePhoto. Cleared by the picture callback, by the focus-then-shoot fallback, or by
     * the 8 s timeout. While set, it blocks tap focus and size changes.
     */
    public boolean takingPhoto = false;
    /**
     * Set just before a focus-then-shoot autoFocus; the autofocus callback takes the picture only
     * while it is set.
     */
    public boolean pendingPicture = false;
    private Context context = null;
    /**
     * Toast text shown when Camera.open fails in surfaceCreated.
     */
    private String cameraErrorMessage = "\u6444\u50cf\u5934\u5f00\u542f\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u6444\u50cf\u5934\u6743\u9650\u662f\u5426\u88ab\u5b89\u5168\u8f6f\u4ef6\u6216\u7cfb\u7edf\u7981\u7528";
    /**
     * Defaults until setCameraConfig is called. Supplies both JPEG qualities, the wanted preview
     * size and the frame interval.
     */
    private CameraConfig cameraConfig = new CameraConfig();
    private List<Camera.Size> previewSizes = new ArrayList<Camera.Size>();
    private List<Camera.Size> pictureSizes = new ArrayList<Camera.Size>();
    private CaptureListener captureListener = null;
    private FocusThenShootCallback autoFocusCallback = new FocusThenShootCallback();
    private PictureTakenCallback pictureCallback = new PictureTakenCallback();
    /**
     * Set by useLargestPreviewSize and cleared only when it succeeds. If it could not apply the
     * size yet, configureAndStartPreview picks the largest preview size instead of the configured
     * one.
     */
    private boolean sizeRequested = false;
    private boolean skipNextFrame = false;
    /**
     * Last tapped point in view pixels, recorded even when focusing is skipped. doTakePhoto aims
     * the focus there before shooting.
     */
    private Point focusPoint = null;
    /**
     * Time in milliseconds of the last frame admitted by shouldProcessFrame.
     */
    private long lastFrameTime = 0;
    private boolean surfaceReady = false;

    /**
     * Result of a tap-to-focus pass. It only drives the success or failure animation.
     */
    private final Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean focused, Camera camera1) {
            if (focusImage != null) {
                try {
                    if (focused) {
                        focusImage.onFocusSuccess();
                    } else {
                        focusImage.onFocusFailed();
                    }
                } catch (NullPointerException e) {
                    AppLogger.getInstance().log(tag, e.toString());
                }
            }
        }
    };

    /**
     * Each constructor stores the context, which is needed for orientation checks and toasts, and
     * registers the surface and touch callbacks.
     */
    public HK_SurfaceView(Context context1) {
        super(context1);
        context = context1;
        setupSurface();
    }

    public HK_SurfaceView(Context context1, AttributeSet attributeset) {
        super(context1, attributeset);
        context = context1;
        setupSurface();
    }

    public HK_SurfaceView(Context context1, AttributeSet attributeset, int i1) {
        super(context1, attributeset, i1);
        context = context1;
        setupSurface();
    }

    // ================ 内部工具方法 ================

    /**
     * Maps view pixels to the camera area range -1000..1000, unclamped. Example in landscape:
     * width 1080, x = 540 gives left = 440*2000/1080-1000 = -186 and right = 640*2000/1080-1000 =
     * 185. In portrait the preview is rotated 90 degrees, so the view's y axis becomes the camera's
     * x axis and the view's x axis the camera's reversed y axis.
     */
    private Rect toCameraArea(Rect focusArea) {
        // Portrait branch. For a tap at (540, 960) in a 1080x1920 view, the box 440..640 by
        // 860..1060 maps to left 895-1000=-105, top 1000-1185=-185, right 1104-1000=104, bottom
        // 1000-814=186.
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return new Rect(focusArea.top * 2000 / getHeight() - 1000, 1000 - focusArea.right * 2000 / getWidth(),
                    focusArea.bottom * 2000 / getHeight() - 1000, 1000 - focusArea.left * 2000 / getWidth());
        }
        return new Rect(focusArea.left * 2000 / getWidth() - 1000, focusArea.top * 2000 / getHeight() - 1000,
                focusArea.right * 2000 / getWidth() - 1000, focusArea.bottom * 2000 / getHeight() - 1000);
    }

    /**
     * Records the tap, makes sure the preview is running, and cancels any running focus. Where the
     * device supports it, it sets a 200x200 px focus area around the tap, then starts autofocus
     * with the given callback.
     */
    @SuppressLint({"NewApi", "NewApi"})
    private void focusAt(final Point touchPoint,
                         final Camera.AutoFocusCallback autoFoucusCallback) {
        focusPoint = touchPoint;
        // While a photo is being taken, the focus-then-shoot sequence is left alone; the tapped
        // point is still saved for the next capture.
        if (takingPhoto) {
            return;
        }
        if (!previewStarted) {
            try {
                camera.startPreview();
                previewStarted = true;
            } catch (NullPointerException e) {
            } catch (RuntimeException e) {
            } catch (Exception e) {
            }
        }
        // If cancelling throws, including when no camera is open, the method returns without
        // focusing.
        try {
            camera.cancelAutoFocus();
        } catch (NullPointerException e) {
            AppLogger.getInstance().log(tag, e.toString());
            return;
        } catch (RuntimeException e) {
            AppLogger.getInstance().log(tag, e.toString());
            return;
        } catch (Exception e) {
            AppLogger.getInstance().log(tag, e.toString());
            return;
        }
        int x = 0;
        int y = 0;
        // Half the side of the focus box in view pixels.
        int sensitive = 100;
        // Before API 14 focus areas do not exist, so only a plain autofocus is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {// 如果系统版本号<14(4.0)
            try {
                camera.autoFocus(autoFoucusCallback);
            } catch (RuntimeException e) {
                AppLogger.getInstance().log(tag, e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                AppLogger.getInstance().log(tag, e.toString());
                e.printStackTrace();
            }
            return;
        } else {
            try {
                Camera.Parameters params = camera.getParameters();
                // The device reports no focus areas, so it focuses on its default region.
                if (params.getMaxNumFocusAreas() <= 0) {
                    camera.autoFocus(autoFoucusCallback);
                    return;
                }
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                x = touchPoint.x;
                y = touchPoint.y;
                Rect focusArea = new Rect(x - sensitive, y - sensitive, x + sensitive, y
                        + sensitive);

                Rect area = toCameraArea(focusArea);
                int left = area.left, top = area.top, right = area.right, bottom = area.bottom;

                // Only the outer edges are clamped, because a tap near the border pushes them past
                // -1000 or 1000. A tap at x=50 in a 1080 px wide landscape view gives left =
                // -100*2000/1080-1000 = -92-1000 = -1092, clamped to -1000.
                if (left < -1000) {
                    left = -1000;
                }
                if (top < -1000) {
                    top = -1000;
                }
                if (right > 1000) {
                    right = 1000;
                }
                if (bottom > 1000) {
                    bottom = 1000;
                }

                AppLogger.getInstance().log("onFocus", top + "-" + left + "-" + bottom
                        + "-" + right);

                // A single area, so its weight has no other area to be compared with.
                focusAreas.add(new Camera.Area(new Rect(left, top, right, bottom),
                        100));
                params.setFocusAreas(focusAreas);
                // Any focus run is cancelled before the new areas are applied.
                camera.cancelAutoFocus();
                camera.setParameters(params);
            } catch (NullPointerException e) {
                AppLogger.getInstance().log(tag, e.toString());
            } catch (RuntimeException e) {
                AppLogger.getInstance().log(tag, e.toString());
            } catch (Exception e) {
                AppLogger.getInstance().log(tag, e.toString());
            }
            // Autofocus runs even if applying the areas failed, so the tap still starts a focus
            // pass with the camera's current areas.
            try {
                camera.autoFocus(autoFoucusCallback);
            } catch (RuntimeException e) {
                AppLogger.getInstance().log(tag, e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                AppLogger.getInstance().log(tag, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers this view as the holder callback, so the surface lifecycle opens, configures and
     * releases the camera. It also installs the tap and pinch listener. Push buffers is the
     * surface type the camera preview needs on old Android versions.
     */
    private void setupSurface() {
        holder = getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(this);
        this.setOnTouchListener(new FocusTouchListener());
    }

    // Configure the camera and start or re-start the preview
    private void configureAndStartPreview() {
        if (camera != null) {
            try {
                // The preview is stopped before its parameters change.
                if (previewStarted) {
                    camera.stopPreview();
                }

                // Set picture format to jpg
                Camera.Parameters cameraParameters = camera.getParameters();
                cameraParameters.setPictureFormat(ImageFormat.JPEG);
                cameraParameters.setJpegQuality(cameraConfig.getThresholdA());
                try {
                    // Failure is logged and setup goes on, so the sizes and preview are still
                    // applied.
                    camera.setParameters(cameraParameters);
                } catch (RuntimeException e) {
                    AppLogger.getInstance().log(tag, e.toString());
                }
                // Store available preview and picture sizes
                previewSizes = cameraParameters.getSupportedPreviewSizes();
                pictureSizes = cameraParameters.getSupportedPictureSizes();
                // The fields keep the supported sizes sorted ascending by width.
                Collections.sort(previewSizes, new SizeComparator());
                Collections.sort(pictureSizes, new SizeComparator());

                Camera.Parameters parameters = camera.getParameters();
                if (sizeRequested) {
                    // setPreviewSize applies only an exactly supported size; otherwise the current
                    // preview size stays.
                    useLargestPreviewSize();
                } else {
                    setPreviewSize(cameraConfig.getWidth(),
                            cameraConfig.getHeight());
                }
                List<Camera.Size> pictureSizes = parameters
                        .getSupportedPictureSizes();
                Collections.sort(pictureSizes, new SizeComparator());
                // The last entry after sorting is the widest supported picture size.
                int index = pictureSizes.size() - 1;

                AppLogger.getInstance().log("m_camera",
                        "photo set size---" + pictureSizes.get(index).width
                                + "-" + pictureSizes.get(index).height);
                setPictureSize(pictureSizes.get(index).width,
                        pictureSizes.get(index).height);

                // Frames reach the listener only while previewCallbackEnabled is true.
                camera.setPreviewCallback(previewCallback);
                try {
                    camera.setPreviewDisplay(holder);
                } catch (Exception e) {
                    AppLogger.getInstance().log(tag, e.toString());
                }

                // Camera errors are routed to onError, which releases the camera.
                camera.setErrorCallback(this);
                camera.startPreview();
                // One focus pass with no result callback.
                camera.autoFocus(null);
                // The flash is reset to AUTO on every reconfigure, replacing any mode chosen
                // earlier.
                setFlashMode(FlashMode.AUTO);
                previewStarted = true;
            } catch (NullPointerException e) {
                AppLogger.getInstance().log(tag, e.toString());
            }
        }
    }

    /**
     * Start time of the current capture in milliseconds, used by the 8 s timeout in doTakePhoto.
     */
    private long takePhotoStartTime = 0;

    /**
     * Returns true only when a capture request was issued. If a capture is already running, it
     * returns false and may clear a stuck one. If the preview is off, it starts the preview and
     * returns false, so the caller must call again.
     */
    private boolean doTakePhoto() {
        boolean flag = false;
        try {
            if (takingPhoto) {
                // A capture running longer than 8000 ms is treated as stuck. The flag is cleared
                // so the next call can start, but this call still returns false.
                if (System.currentTimeMillis() - takePhotoStartTime > 8000) {
                    takingPhoto = false;
                    camera.cancelAutoFocus();
                }
                AppLogger.getInstance().log("m_camera", "mTakePhotoClickListener return");
                return flag;
            } else {
                if (previewStarted) {
                    takePhotoStartTime = System.currentTimeMillis();
                    takingPhoto = true;
                    AppLogger.getInstance()
                            .log("m_camera", "mTakePhotoClickListener Start");
                    try {
                        // Stops any tap focus still running before the capture sequence starts.
                        camera.cancelAutoFocus();
                    } catch (NullPointerException e) {
                        AppLogger.getInstance().log(tag, e.toString());
                    } catch (RuntimeException e) {
                        AppLogger.getInstance().log(tag, e.toString());
                    } catch (Exception e) {
                        AppLogger.getInstance().log(tag, e.toString());
                    }
                    Camera.Parameters params = camera.getParameters();
                    String strFocusMode = params.getFocusMode();
                    AppLogger.getInstance().log("m_camera", "strFocusMode: " + strFocusMode);
                    // No frames are processed during the capture; PictureTakenCallback registers
                    // the callback again.
                    camera.setPreviewCallback(null);
                    // In auto and macro modes autoFocus performs a focus pass, so the picture is
                    // taken from its callback. Any other mode shoots at once.
                    if (strFocusMode.equals("auto")
                            || strFocusMode.equals("macro")) {
                        // Must be set before autoFocus so that FocusThenShootCallback knows to
                        // take the picture.
                        pendingPicture = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            // Aims the focus at the last tapped point, using the same mapping and
                            // clamping as focusAt.
                            if (focusPoint != null) {
                                try {
                                    Camera.Parameters parameters = camera.getParameters();
                                    if (parameters.getMaxNumFocusAreas() > 0) {
                                        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                                        int x = focusPoint.x;
                                        int y = focusPoint.y;
                                        int sensitive = 100;
                                        Rect focusArea = new Rect(x - sensitive, y
                                                - sensitive, x + sensitive, y
                                                + sensitive);

                                        Rect area = toCameraArea(focusArea);
                                        int left = area.left, top = area.top, right = area.right, bottom = area.bottom;

                                        if (left < -1000) {
                                            left = -1000;
                                        }
                                        if (top < -1000) {
                                            top = -1000;
                                        }
                                        if (right > 1000) {
                                            right = 1000;
                                        }
                                        if (bottom > 1000) {
                                            bottom = 1000;
                                        }

                                        AppLogger.getInstance().log("onFocus",
                                                top + "-" + left + "-" + bottom + "-" + right);

                                        focusAreas.add(new Camera.Area(new Rect(
                                                left, top, right, bottom), 100));
                                        parameters.setFocusAreas(focusAreas);
                                        camera.setParameters(parameters);
                                    }
                                } catch (NullPointerException e) {
                                    AppLogger.getInstance().log(tag, e.toString());
                                } catch (RuntimeException e) {
                                    AppLogger.getInstance().log(tag, e.toString());
                                } catch (Exception e) {
                                    AppLogger.getInstance().log(tag, e.toString());
                                }
                            }
                        }
                        camera.autoFocus(autoFocusCallback);
                    } else {
                        // Shooting without a focus pass. The JPEG arrives in PictureTakenCallback.
                        camera.takePicture(null, null, pictureCallback);
                    }
                    // True means the request was issued; the picture arrives later through the
                    // listener.
                    flag = true;

                } else {
                    try {
                        // The preview was off, so it is started and false is returned without a
                        // capture.
                        camera.startPreview();
                        previewStarted = true;
                    } catch (NullPointerException e) {
                    } catch (RuntimeException e) {
                    } catch (Exception e) {
                    }
                }
            }
        } catch (NullPointerException e) {
            AppLogger.getInstance().log(tag, e.toString());
            e.printStackTrace();
        } catch (RuntimeException e) {
            AppLogger.getInstance().log(tag, e.toString());
            e.printStackTrace();
        }
        return flag;
    }

    // Zoom in/out by specified delta
    public void zoomBy(int delta) {
        try {
            if (camera.getParameters().isZoomSupported()) {
                Camera.Parameters parameters = camera.getParameters();
                int zoomLevel = parameters.getZoom() + delta;
                if (zoomLevel > parameters.getMaxZoom()) {
                    zoomLevel = parameters.getMaxZoom();
                }
                if (zoomLevel < 0) {
                    zoomLevel = 0;
                }
                AppLogger.getInstance().log("onTouch", "zoom " + zoomLevel);
                parameters.setZoom(zoomLevel);
                camera.setParameters(parameters);
            }
        } catch (NullPointerException e) {
            AppLogger.getInstance().log("onTouch", "zoom " + e.toString());
        } catch (RuntimeException e) {
            AppLogger.getInstance().log("onTouch", "zoom " + e.toString());
        } catch (Exception e) {
            AppLogger.getInstance().log("onTouch", "zoom " + e.toString());
        }
    }

    // ================ Public methods ================

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    // Set focus (animation) image view. To handle auto-focus visual feedback
    public void setFocusImageView(HK_FocusImageView focusImageView) {
        focusImage = focusImageView;
    }

    // Set capture listener for the image (byte[] data) callback
    public void setCaptureListener(CaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    // Set camera parameters
    public void setCameraConfig(CameraConfig value) {
        // A null value is ignored and the previous config is kept.
        if (value != null) {
            cameraConfig = value;
        }
    }

    /**
     * Admits a frame only when at least getFrameInterval ms have passed since the last admitted
     * one. With an interval of 100, frames at 1000, 1050 and 1100 ms are accepted, rejected and
     * accepted.
     */
    public boolean shouldProcessFrame() {
        long now = System.currentTimeMillis();
        if (now - lastFrameTime >= cameraConfig.getFrameInterval()) {
            lastFrameTime = now;
            return true;
        }
        return false;
    }

    /**
     * Applies the size only when the camera lists exactly that width and height; Camera.Size
     * equality compares both. Returns false when there is no camera, the size is unsupported, or a
     * photo is being taken.
     */
    public boolean setPictureSize(int width, int height) {
        try {
            if (camera != null) {
                Camera.Size sizeRequested = camera.new Size(width, height);
                List<Camera.Size> pictureSizes = camera.getParameters()
                        .getSupportedPictureSizes();
                Collections.sort(pictureSizes, new SizeComparator());
                if (pictureSizes.contains(sizeRequested)) {
                    if (!takingPhoto) {
                        Camera.Parameters cameraParameters = camera
                                .getParameters();
                        cameraParameters.setPictureSize(sizeRequested.width,
                                sizeRequested.height);
                        camera.setParameters(cameraParameters);
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            AppLogger.getInstance().log(tag, e.toString());
        } catch (RuntimeException e) {
            AppLogger.getInstance().log(tag, e.toString());
        }
        return false;
    }

    /**
     * Returns true only when the final mode was applied. OFF is applied first, so the previous
     * mode, such as TORCH, is switched off even if the second setParameters fails.
     */
    public boolean setFlashMode(FlashMode mode) {
        boolean flag = false;
        if (camera != null) {
            // Save parameter
            flashMode = mode;

            // Set camera parameter
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(parameters);
            } catch (NullPointerException e) {
                e.printStackTrace();
                AppLogger.getInstance().log(tag, e.toString());
                return flag;
            } catch (RuntimeException e) {
                AppLogger.getInstance().log(tag, e.toString());
                e.printStackTrace();
                return flag;
            }
            switch (mode) {
                case ON:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    break;
                case AUTO:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    break;
                case TORCH:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
                // Covers OFF.
                default:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    break;
            }
            try {
                camera.setParameters(parameters);
                flag = true;
            } catch (NullPointerException e) {
                AppLogger.getInstance().log(tag, e.toString());
                e.printStackTrace();
            } catch (RuntimeException e) {
                AppLogger.getInstance().log(tag, e.toString());
                e.printStackTrace();
            }
        }
        return flag;
    }

    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    // Make call to update surface to specified preview size
    public boolean setPreviewSize(int width, int height) {
        try {
            if (camera != null) {
                List<Camera.Size> previewSizes =
                        camera.getParameters().getSupportedPreviewSizes();
                Collections.sort(previewSizes, new SizeComparator());
                Camera.Size sizeRequested = camera.new Size(width, height);
                if (previewSizes.contains(sizeRequested)) {
                    if (!takingPhoto) {
                        // The frame callback is detached while the size changes, so no frame is
                        // compressed during the switch.
                        camera.setPreviewCallback(null);
                        if (previewStarted) {
                            camera.stopPreview();
                        }
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setPreviewSize(sizeRequested.width,
                                sizeRequested.height);
                        camera.setParameters(parameters);
                        if (previewStarted) {
                            camera.startPreview();
                        }
                        camera.setPreviewCallback(previewCallback);
                        // Skip the next preview frame after the size change
                        skipNextFrame = true;
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            AppLogger.getInstance().log(tag, e.toString());
        } catch (RuntimeException e) {
            AppLogger.getInstance().log(tag, e.toString());
        } catch (Exception e) {
            AppLogger.getInstance().log(tag, e.toString());
        }
        return false;
    }

    public FlashMode getFlashMode() {
        return flashMode;
    }

    // Take photograph
    public boolean takePhoto() {
        return doTakePhoto();
    }

    // Allow preview callback calls
    public void enablePreviewCallback() {
        try {
            previewCallbackEnabled = true;
            camera.setPreviewCallback(previewCallback);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // Block preview callback calls
    public void disablePreviewCallback() {
        previewCallbackEnabled = false;
    }

    // Request use of largest preview size
    public boolean useLargestPreviewSize() {
        sizeRequested = true;
        try {
            if (camera != null) {
                List<Camera.Size> previewSizes =
                        camera.getParameters().getSupportedPreviewSizes();
                Collections.sort(previewSizes, new SizeComparator());
                Camera.Size sizeRequested = previewSizes
                        .get(previewSizes.size() - 1);
                if (!takingPhoto) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(sizeRequested.width,
                            sizeRequested.height);
                    camera.setParameters(parameters);
                    cameraConfig.setWidth(sizeRequested.width);
                    cameraConfig.setHeight(sizeRequested.height);
                    this.sizeRequested = false;
                    return true;
                }
            }
        } catch (NullPointerException e) {
            AppLogger.getInstance().log(tag, e.toString());
        } catch (RuntimeException e) {
            AppLogger.getInstance().log(tag, e.toString());
        }
        return false;
    }

    // ================ Overrides ================

    @Override
    public void onError(int errorCode, Camera mCamera) {
        previewStarted = false;
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
        // Recreate our surface
        setupSurface();

    }

    /**
     * Every format or size change of the surface reconfigures the camera and restarts the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i1, int j1, int k1) {
        configureAndStartPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // The camera is static, so a camera already opened elsewhere is reused instead of opened
        // again.
        if (camera == null) {
            try {
                camera = Camera.open(); // Open the first back-facing camera
                // In portrait the display is rotated 90 degrees, which is the rotation that
                // toCameraArea's portrait mapping follows.
                if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    camera.setDisplayOrientation(90);// 竖屏时旋转90度
                }
            } catch (RuntimeException e) {
                AppLogger.getInstance().log(tag, e.toString());
                // The camera stays null. Later calls either check for null or catch the resulting
                // exception.
                camera = null;
                showToast(cameraErrorMessage);
            } catch (Exception e) {
                AppLogger.getInstance().log(tag, e.toString());
                camera = null;
                showToast(cameraErrorMessage);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Cleared first so that a later configure does not try to stop a preview on a released
        // camera.
        previewStarted = false;
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                // Cleared so the next surfaceCreated opens the camera again.
                camera = null;
            } catch (NullPointerException e) {
                AppLogger.getInstance().log(tag, e.toString());
            } catch (Exception e) {
                AppLogger.getInstance().log(tag, e.toString());
            }
        }
    }

    // ================ 成员变量 ================
    private SurfaceHolder holder;

}
