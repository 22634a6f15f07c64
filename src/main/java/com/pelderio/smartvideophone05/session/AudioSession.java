/*
 * Process-wide state and lifecycle for a two-way audio session, kept in static fields that the
 * worker threads read and write directly. startThreads sets running and starts five workers:
 * download, upload, encode, playback and record. Raw PCM waits in pcmBuffer under pcmLock, encoded
 * packets wait in encodedBuffer locked on itself, and received frames wait in playBuffer under
 * playLock. The shown worker loops end once running turns false. stop clears that flag and then
 * closes both sockets, and getInstance runs socket.init once, before the first instance is made.
 */
package com.pelderio.smartvideophone05.session;

import android.os.Handler;

import com.pelderio.smartvideophone05.threads.ApmEncodeThread;
import com.pelderio.smartvideophone05.threads.AudioDownloadThread;
import com.pelderio.smartvideophone05.threads.AudioPlayThread;
import com.pelderio.smartvideophone05.threads.RecordThread;
import com.pelderio.smartvideophone05.threads.UploadThread;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.nativetools.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

public class AudioSession {

    /**
     * Shared stop signal, cleared by stop() or by AudioPlayThread when its track cannot open.
     */
    public static boolean             running          = false;
    public static socket              nativeSocket     = null;
    public static Socket              recvSocket       = null;
    public static boolean             idle             = false;
    public static boolean             reconnecting     = false;
    public static Object              pcmLock          = new Object();
    public static Object              playLock         = new Object();
    public static ByteArrayOutputStream     pcmBuffer        = new ByteArrayOutputStream();
    public static ByteArrayOutputStream     encodedBuffer    = new ByteArrayOutputStream();
    public static ByteArrayOutputStream     playBuffer       = new ByteArrayOutputStream();
    /**
     * Passed as the last argument of every encode call in ApmEncodeThread.
     */
    public static int                 apmParam         = 200;
    private static AudioSession       instance         = null;

    private AudioSession() {

    }

    public synchronized static AudioSession getInstance() {
        if (null == instance) {
            socket.init();
            instance = new AudioSession();
        }
        return instance;
    }

    /**
     * Returns 0 after starting the threads, or 1 without starting anything when a session is
     * already running; stop() must be called before a new start.
     */
    public int startThreads(String sendIp, int sendPort, byte[] sendCtrCmd,
                             String recvIp, int recvPort, byte[] recvCtrCmd,
                             Handler messaging, String port) {
        int ret = 0;
        if (running == false) {
            running = true;
            pause(20);
            new Thread(new AudioDownloadThread(recvIp, recvPort, recvCtrCmd, messaging)).start();
            new Thread(new UploadThread(sendIp, sendPort, sendCtrCmd, port)).start();
            new Thread(new ApmEncodeThread()).start();
            new Thread(new AudioPlayThread()).start();
            new Thread(new RecordThread(messaging)).start();
            ret = 0;
        } else {
            ret = 1;
        }
        return ret;
    }

    public void pause(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The running flag is cleared first; closing recvSocket then makes any read blocked on it in
     * AudioDownloadThread fail, so that thread leaves its receive loop.
     */
    public void stop() {
        AppLogger.getInstance().log("HK_Audio_Tool", "mStopIlbcTalk");
        running = false;
        closeSendSocket();
        closeRecvSocket();
        pause(100);
    }

    /**
     * Closes both sockets but leaves running set, so the workers keep going and the download
     * thread reconnects.
     */
    public void reset() {
        closeSendSocket();
        closeRecvSocket();
    }

    public void closeSendSocket() {
        if (nativeSocket != null) {
            nativeSocket.HK_Socket_close();
            nativeSocket = null;
            AppLogger.getInstance().log("HK_Audio_Tool", "mfreeSendSocket");
        }
    }

    public void closeRecvSocket() {
        if (recvSocket != null) {
            try {
                recvSocket.shutdownInput();
                recvSocket.shutdownOutput();
                recvSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // The reference is cleared even when closing failed, so a second call does nothing.
            recvSocket = null;
            AppLogger.getInstance().log("HK_Audio_Tool", "mfreeRecvSocket");
        }
    }
}
