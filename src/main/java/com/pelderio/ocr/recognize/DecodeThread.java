/*
 * Background thread that owns a looper serving a DecodeHandler. getHandler blocks on a one-shot
 * latch until run has created the handler; if that wait is interrupted, it returns the field as it
 * stands, which may still be null.
 */
package com.pelderio.ocr.recognize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {
    private final RecognizeActivity activity;
    private final CountDownLatch handlerReady;
    private Handler handler;

    DecodeThread(RecognizeActivity activity) {
        this.activity = activity;
        handlerReady = new CountDownLatch(1);
    }

    Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(activity);
        handlerReady.countDown();
        Looper.loop();
    }
}
