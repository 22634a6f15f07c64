/*
 * Turns buffered PCM into framed encoded packets while the session runs. It polls every
 * millisecond and takes the pending PCM once more than 1024 bytes are waiting. It encodes that PCM
 * in 320-byte blocks through the native apm call and appends each 38-byte result to encodedBuffer
 * behind a four-byte marker, giving 42-byte packets.
 */
package com.pelderio.smartvideophone05.threads;

import com.pelderio.smartvideophone05.session.AudioSession;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.nativetools.apm;

public class ApmEncodeThread extends Thread {

    private byte[] pcmData;
    /**
     * PCM bytes consumed by one encode call.
     */
    private int    PK_LEN    = 320;
    protected byte[] encodData = new byte[38];
    protected byte[] m_One_data = new byte[4];

    @Override
    public void run() {

        m_One_data[0] = 'H';
        m_One_data[1] = 'D';
        m_One_data[2] = 'T';
        m_One_data[3] = 'K';

        // Starts each session with no stale packets.
        synchronized (AudioSession.encodedBuffer) {
            AudioSession.encodedBuffer.reset();
        }

        while (AudioSession.running) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
            synchronized (AudioSession.pcmLock) {
                // Waits until more than 1024 bytes are buffered, then takes all of them at once;
                // the part after the last whole block stays buffered for the next pass.
                if (AudioSession.pcmBuffer.size() > 1024) {

                    pcmData = AudioSession.pcmBuffer.toByteArray();
                    AudioSession.pcmBuffer.reset();
                    // Only whole blocks are encoded: 1100 bytes gives whole 960, so three blocks
                    // are encoded and the last 140 bytes are written back for the next pass.
                    int whole = pcmData.length / PK_LEN * PK_LEN;
                    AudioSession.pcmBuffer.write(pcmData, whole, pcmData.length - whole);
                } else {
                    continue;
                }
            }

            AppLogger.getInstance().log("mAudioRecordEncThread", "get data:" + pcmData.length);
            if (pcmData.length >= 1024) {
                int num = (pcmData.length) / PK_LEN;
                // Checking running here lets stop() end a batch between blocks.
                for (int i = 0; i < num && AudioSession.running; i++) {
                    AppLogger.getInstance().log("mAudioRecordEncThread", "data process start");
                    apm.getInstance().ProcessApmEncode(pcmData, i * PK_LEN, PK_LEN, encodData, 0, AudioSession.apmParam);
                    // Marker and frame go in under one lock, so each 42-byte packet is appended as
                    // a unit.
                    synchronized (AudioSession.encodedBuffer) {
                        AudioSession.encodedBuffer.write(m_One_data, 0, 4);
                        AudioSession.encodedBuffer.write(encodData, 0, 38);
                    }
                    AppLogger.getInstance().log("mAudioRecordEncThread", "add pkg");
                }
            }
        }

        AppLogger.getInstance().log("mAudioRecordEncThread", "mAudioRecordEncThread finished");
    }

}
