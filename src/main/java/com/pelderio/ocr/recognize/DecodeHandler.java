/*
 * Runs on the decode thread's looper and turns frames into JPEG bytes that are sent to the
 * recognition server. A decode message carries an NV21 preview frame and its size; the frame is
 * cropped to the scan view's rectangle and re-encoded. A decode_local message loads a picked image
 * by URI, compresses it and passes it on with size -1,-1 so that cropping is skipped. Each send
 * builds a text header from the device id and the payload length, encodes it according to the
 * recognition type, and starts a ServerSendThread that reports to the activity's handler.
 */
package com.pelderio.ocr.recognize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.pelderio.ocr.widgets.ScanView;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.network.ServerSendThread;
import com.pelderio.smartvideophone05.util.PacketBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

final class DecodeHandler extends Handler {

    private static final String TAG = DecodeHandler.class.getSimpleName();
    private final RecognizeActivity activity;
    /**
     * Cleared by the quit message, so any message still queued afterwards is ignored.
     */
    private boolean active;

    DecodeHandler(RecognizeActivity activity) {
        this.activity = activity;
        active = true;
    }

    /**
     * Crops the frame to the scan area if needed and sends it to the recognition server.
     *
     * @param data   The YUV preview frame, or JPEG data when width and height are -1.
     * @param width  The width of the preview frame.
     * @param height The height of the preview frame.
     */
    private void decodeFrame(byte[] data, int width, int height) {
        if (activity != null) {
            int ocrType = activity.getOcrType();
            byte[] cropData = null;
            // -1,-1 marks JPEG data from a local image, which is sent whole.
            if (width == -1 && height == -1) {
                cropData = data;
            } else {
                try {
                    cropData = cropFrame(data, width, height);
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                }
            }
            if (cropData != null) {
                String dId = activity.getOcrDeviceId();
                String ip = activity.getOcrIp();
                int port = activity.getOcrPort();
                // Traced: a 5000-byte payload for device D gives "admin#D#null#5000#1#".
                String str = String.format(Locale.CHINA,
                        "admin#%s#null#%d#1#", dId, cropData.length);
                Log.i(TAG, str);
                // the packet header depends on the recognition type
                byte[] head;
                // Types 1 to 4 each pick their own encoder. Any other value, including the default
                // 0, falls back to encodeCode12.
                if (ocrType == 1) {
                    head = PacketBuilder.encodeCode13(str);
                } else if (ocrType == 3) {
                    head = PacketBuilder.encodeCode16(str);
                } else if (ocrType == 2) {
                    head = PacketBuilder.encodeCode15(str);
                } else if (ocrType == 4) {
                    head = PacketBuilder.encodeCode14(str);
                } else {
                    head = PacketBuilder.encodeCode12(str);
                }
                ServerSendThread sst = new ServerSendThread(
                        ip, port, cropData, head, activity.getHandler(), ocrType);
                // Each send runs on its own new thread, so this looper keeps handling messages
                // while the network work proceeds.
                new Thread(sst).start();
            }
        }
    }

    private byte[] cropFrame(byte[] data, int width, int height) throws Exception {
        Rect rect;
        ScanView scanView = activity.getScanView();
        if (scanView != null) {
            rect = scanView.getRect();
            // These factors map scan-view pixels to frame pixels. For example, a 1280-wide frame
            // on a 640-wide view gives 2.0, so a rect left of 100 becomes 200.
            float widthRate = (float) width / (float) scanView.getWidth();
            float heightRate = (float) height / (float) scanView.getHeight();
            int left = (int) (rect.left * widthRate);
            int right = (int) (rect.right * widthRate);
            int top = (int) (rect.top * heightRate);
            int bottom = (int) (rect.bottom * heightRate);
            rect = new Rect(left, top, right, bottom);
        } else {
            rect = null;
        }
        // Without a scan view, the raw NV21 bytes are returned uncropped.
        if (rect != null) {
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream ops = new ByteArrayOutputStream();
            // The full frame is encoded to JPEG at quality 100 and decoded back into an ARGB
            // bitmap so that Bitmap.createBitmap can cut out the scan rectangle.
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, ops);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            //将字节数组转换为Bitmap类型
            Bitmap bitmap = BitmapFactory.decodeByteArray(ops.toByteArray(),
                    0, ops.size(), options);

            Bitmap bmp = Bitmap.createBitmap(bitmap,
                    rect.left, rect.top, rect.width(), rect.height());
            // The stream is reused for the cropped JPEG, so it must be emptied first; otherwise
            // the new bytes would follow the full-frame ones.
            ops.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, ops);
            if (bitmap != null) {
                bitmap.recycle();
            }
            bmp.recycle();
            data = ops.toByteArray();
        }
        return data;
    }

    @Override
    public void handleMessage(Message message) {
        if (active) {
            final int what = message.what;
            if (what == R.id.decode) {
                decodeFrame((byte[]) message.obj, message.arg1, message.arg2);

            } else if (what == R.id.decode_local) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                            activity.getContentResolver(), (Uri) message.obj);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    decodeFrame(bos.toByteArray(), -1, -1);
                } catch (IOException | NullPointerException | OutOfMemoryError e) {
                    e.printStackTrace();
                }

            } else if (what == R.id.quit) {
                active = false;
                // This runs on the decode thread, so myLooper is that thread's looper, and
                // quitting it lets DecodeThread.run return.
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        }
    }
}
