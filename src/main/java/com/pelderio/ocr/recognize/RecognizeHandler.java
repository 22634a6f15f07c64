/*
 * Main-thread coordinator for one recognition session. The constructor starts the decode thread
 * and the camera preview, then runs an AsyncTask that asks the camera for a preview frame every
 * 700 ms, delivered to the decode thread's handler. Server replies arrive as srv_* messages;
 * handleServerResult screens them by type and reposts a decode_succeeded or decode_failed message.
 * The first success that matches the activity's recognition type sets the activity result and
 * finishes it, and quit tears down the polling loop, the preview and the decode thread.
 */
package com.pelderio.ocr.recognize;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;
import com.scanner.client.android.camera.core.CameraManager;

public final class RecognizeHandler extends Handler {
    private static final String TAG = RecognizeHandler.class.getSimpleName();
    private final RecognizeActivity activity;
    private final DecodeThread decodeThread;
    private State state;
    private final CameraManager cameraManager;
    /**
     * Cleared on the first accepted result; the polling loop also checks it, so clearing it stops
     * further frame requests.
     */
    private boolean running = true;
    private int failureServerCount = 0;
    private AsyncTask<Void, Void, Void> asyncTask;

    private enum State {
        PREVIEW,     // 设备状态 预先录像
        SUCCESS,     // 设备状态：成功
        DONE,        // 设备状态：关闭
    }

    RecognizeHandler(RecognizeActivity activity, CameraManager cameraManager) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity);
        decodeThread.start();
        state = State.SUCCESS;

        // Start ourselves capturing previews and decoding.
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                while (running && !isCancelled()) {
                    requestPreview();
                    try {
                        // Frames are requested on this fixed interval whether or not earlier sends
                        // have returned.
                        Thread.sleep(700L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
        asyncTask.execute();
    }

    private void handleServerResult(int transType, String result) {
        // Too-short results fail, as do results containing [bankid:] for type 0 or [id:] for type
        // 1, or starting with "|" for types 2 and 3. Any other type is checked only for length.
        if (result == null || result.length() < 2) {
            notifyFailed();
        } else if (transType == 0 && result.contains("[bankid:]")) {
            notifyFailed();
        } else if (transType == 1 && result.contains("[id:]")) {
            notifyFailed();
        } else if ((transType == 2 || transType == 3) &&
                result.startsWith("|")) {
            notifyFailed();
        } else {
            // The result is reposted to this handler, so acceptance goes through the type check in
            // handleMessage.
            Message.obtain(this, R.id.decode_succeeded, transType, 0, result).sendToTarget();
        }
    }

    private void notifyFailed() {
        Message.obtain(this, R.id.decode_failed).sendToTarget();
    }

    private void requestPreview() {
        state = State.PREVIEW;
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
    }

    @SuppressWarnings("empty-statement")
    public void quit() {
        this.state = State.DONE;
        if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) interrupts the worker's sleep; the exception is caught, and the loop
            // then sees isCancelled and exits.
            asyncTask.cancel(true);
        }
        cameraManager.stopPreview();
        // getHandler may block until the decode thread has created its handler.
        Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
        quit.sendToTarget();
        try {
            // Wait at most half a second for the decode thread to finish
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops results and server messages still queued, so a late result cannot finish the
        // activity after quit.
        removeCallbacksAndMessages(null);
    }

    // 解码本地图片
    public void decodeUri(Uri imageUri) {
        // Posted to the decode thread, which loads the image and sends it without cropping.
        Message message = Message.obtain(decodeThread.getHandler(), R.id.decode_local, imageUri);
        message.sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        final int what = message.what;
        if (what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            int transType = message.arg1;
            // Results for a type other than the activity's are ignored; running ensures that only
            // the first accepted one finishes the activity.
            if (activity.getOcrType() == transType) {
                if (running) {
                    running = false;
                    Intent intent = new Intent();
                    intent.putExtra("Type", transType);
                    intent.putExtra("Result", (String) message.obj);
                    activity.setResult(R.id.return_scan_result, intent);
                    activity.finish();
                }
            }
        } else if (what == R.id.decode_failed) {
            state = State.PREVIEW;
        } else if (what == R.id.srv_succeeded) {
            handleServerResult(message.arg1, (String) message.obj);
        } else if (what == R.id.srv_failed_2) {
            // no action
        } else if (what == R.id.srv_failed_1) {
            // no action
        } else if (what == R.id.srv_net_error) {
            failureServerCount++;
            // A toast appears on every tenth network error, after which the count restarts; for
            // example, errors 10 and 20 each show it.
            if (failureServerCount >= 10) {
                failureServerCount = 0;
                Toast.makeText(activity, "识别服务器连接异常", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
