/*
 * Plays received frames. It opens an 8000 Hz, 16-bit PCM AudioTrack and then repeatedly takes
 * everything queued in playBuffer. Each 38-byte piece is decoded through the native apm call into
 * mPlayPcmBuf, and the PCM is written to the track. When nothing is queued the thread sleeps 10
 * ms. Every ten minutes the track is rebuilt, and it is stopped and released when running turns
 * false.
 */
package com.pelderio.smartvideophone05.threads;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelderio.smartvideophone05.session.AudioSession;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.nativetools.apm;

public class AudioPlayThread extends Thread {
    protected int minBufferSize;
    protected byte[] m_Play_data;
    protected AudioTrack track = null;

    protected byte[] mPlayPcmBuf = new byte[320];
    /**
     * Bytes per encoded frame, matching the 38-byte frames the download thread queues.
     */
    protected int mPlayData = 38;

    protected int num = 0;

    protected short[] m_PlayTempData = new short[160];

    /**
     * Sizes the stream buffer at four times the platform minimum and starts playback; returns
     * false when the track cannot be built or started.
     */
    public boolean openTrack() {

        try {
            minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AppLogger.getInstance().log("mAudioPlayerThread", " m_out_buf_size :" + minBufferSize);
            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    8000, 4,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize * 4,
                    AudioTrack.MODE_STREAM);

            AppLogger.getInstance().log("AEC","play:" + minBufferSize);
            track.play();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        boolean status = openTrack();
        // Clears the shared running flag, which ends the session's other shown loops as well.
        if (status == false) {
            AppLogger.getInstance().log("mAudioPlayThread:" + this.getId(), "failed");
            AudioSession.running = false;
            return;
        }
        AppLogger.getInstance().log("mAudioPlayThread:" + this.getId(), "start");

        long lastLoopTimer = System.currentTimeMillis();
        while (AudioSession.running) {
            num = 0;
            synchronized (AudioSession.playLock) {
                // Takes the whole queue only when more than one frame is waiting: 120 bytes gives
                // num 3, decoded from offsets 0, 38 and 76.
                if (AudioSession.playBuffer.size() > 38) {
                    num = AudioSession.playBuffer.size() / mPlayData;
                    m_Play_data = AudioSession.playBuffer.toByteArray();
                    AudioSession.playBuffer.reset();
                }
            }

            // recreate the track every ten minutes
            if ((System.currentTimeMillis() - lastLoopTimer) > 10 * 60 * 1000) {
                AppLogger.getInstance().log("mAudioPlayThread:" + this.getId(), "stop");
                AudioSession.reconnecting = true;
                // The timer restarts here, so the next rebuild comes ten minutes after this one.
                lastLoopTimer = System.currentTimeMillis();
                track.stop();
                track.release();
                track = null;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                openTrack();
            }

            if (num == 0) {
                try {
                    Thread.sleep(10);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; (i < num) && AudioSession.running; i++) {
                // send to track play
                AppLogger.getInstance().log("mAudioPlayThread:" + this.getId(), "play:" + m_Play_data.length);

                // The returned count is used as the number of PCM bytes written from mPlayPcmBuf.
                int m_Out_Data_num = apm.getInstance().AnalyzeReverseApmDecode(m_Play_data, i
                                * mPlayData, mPlayData, mPlayPcmBuf, 0);

                track.write(mPlayPcmBuf, 0, m_Out_Data_num);
            }
        }

        // Reached once running is false; releasing frees the track's native resources.
        track.stop();
        track.release();
        track = null;
    }
}
