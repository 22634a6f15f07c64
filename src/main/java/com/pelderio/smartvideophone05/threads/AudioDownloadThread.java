/*
 * Receives the downlink audio stream and feeds 38-byte frames into AudioSession.playBuffer. Each
 * pass of the outer loop connects and sends the control bytes. It then looks for the four-byte
 * marker within a 42-byte read, completes that first frame, and afterwards reads blocks of ten
 * 42-byte packets and appends their 38-byte bodies. An end of stream or a read error closes the
 * receive socket and loops back to reconnect, and the send socket is also closed on every second
 * dropped connection. Status goes to the Handler as arg1 226, with arg2 3 while waiting for audio
 * and arg2 4 once frames flow or the thread ends.
 */
package com.pelderio.smartvideophone05.threads;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.session.AudioSession;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AudioDownloadThread extends Thread {

    private String host;
    private int    port;
    private byte[] sendBytes;
    protected DataInputStream in = null;
    /**
     * Byte count of the last read, or -1 once the stream ended or a read failed; the loops test it
     * to decide whether to drop the connection.
     */
    protected int    m_Rec_Num  = -1;
    protected int    i          = 0;

    /**
     * Offset in m_Rec_data where the first frame's bytes start, just past the marker.
     */
    protected int    mPlayData = 0;
    /**
     * Bytes of the first frame still to be read after the marker read.
     */
    protected int    mPkgLen   = 0;

    /**
     * First-frame bytes already present in m_Rec_data after the marker.
     */
    protected int    mPlayRem  = 0;

    protected byte[] m_One_data      = new byte[4];
    protected byte[] m_Rec_data      = new byte[42];
    /**
     * Holds the rest of the first frame, then each block of ten 42-byte packets.
     */
    protected byte[] m_Rec_Ilbc_Pkg = new byte[420];
    // set when the "HDTK" header was found in the last read
    protected boolean  bHKFlag = false;

    /**
     * Counts dropped connections; on the second one the send socket is closed too and the count
     * starts over.
     */
    private int      m_RecSockCnt         = 0;

    private String   tag                  = "AudioDownLoad:" + this.getId();

    /**
     * Connection attempts since audio last flowed; it is only logged, and it is reset once the
     * first frame is buffered.
     */
    private int      mReconnectCnt        = 0;         // 重练服务器计数
    private MessageSender messsage         = new MessageSender();
    private int          otherTypeMsg     = 226;
    /**
     * Set once the waiting status has been sent, so each status change reaches the Handler only
     * once.
     */
    private boolean      bSendShowStatus  = false;

    public AudioDownloadThread(String host, int port, byte[] sendBytes, Handler msg) {
        this.host = host;
        this.port = port;
        this.sendBytes = sendBytes;
        messsage = new MessageSender(msg);
    }

    /**
     * Waits 800 ms before the next connect attempt; the wait is skipped once the session is
     * stopping.
     */
    public void sleepRetry() {
        if (AudioSession.running == true) {
            try {
                Thread.sleep(800);
                AppLogger.getInstance().log(tag, "sleep time 800ms");
            } catch (InterruptedException e) {
                e.printStackTrace();
                AppLogger.getInstance().log(tag, "sleep error");
            }
        }
    }

    @Override
    public void run() {
        m_One_data[0] = 'H';
        m_One_data[1] = 'D';
        m_One_data[2] = 'T';
        m_One_data[3] = 'K';

        mReconnectCnt = 0;

        synchronized (AudioSession.playLock) {
            AudioSession.playBuffer.reset();
        }
        if (bSendShowStatus == false) {
            messsage.sendArgs(otherTypeMsg, 3);
            bSendShowStatus = true;
        }
        AppLogger.getInstance().log(tag, "Init");
        mReconnectCnt = 0;
        while (AudioSession.running) {

            if (bSendShowStatus == false) {
                messsage.sendArgs(otherTypeMsg, 3);
                bSendShowStatus = true;
            }

            try {
                mReconnectCnt++;
                AudioSession.recvSocket = SocketConnector.getInstance().connect(host, port, 8000, 8000);
                in = new DataInputStream(AudioSession.recvSocket.getInputStream());
                OutputStream  out = AudioSession.recvSocket.getOutputStream();
                DataOutputStream o = new DataOutputStream(out);
                o.write(sendBytes);
                o.flush();
            } catch (IOException e) {
                e.printStackTrace();

                // free the receive socket
                AudioSession.getInstance().closeRecvSocket();

                sleepRetry();
                AppLogger.getInstance().log(tag,
                        "Conncet Server Failed:" + host + " Port :" + port + "-" + e.toString());
                continue;
            } catch (NullPointerException e) {
                e.printStackTrace();

                // free the receive socket
                AudioSession.getInstance().closeRecvSocket();

                sleepRetry();
                AppLogger.getInstance().log(tag,
                        "Conncet Server Failed:" + host + " Port :-" + port + e.toString());
                continue;

            }

            AppLogger.getInstance().log(tag, "Start Recive data");

            while (AudioSession.running) {

                bHKFlag = false;
                try {
                    // Reads at most one packet's 42 bytes to look for the marker.
                    m_Rec_Num = in.read(m_Rec_data);
                    AppLogger.getInstance().log(tag, "read data num:" + m_Rec_Num);
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLogger.getInstance().log(tag, "read m_searchData break:" + mReconnectCnt
                            + "-" + e.toString());
                    break;
                }

                if (m_Rec_Num != -1) {
                    if (m_Rec_Num > 4) {

                        // Scans up to index m_Rec_Num-4, so a marker that ends exactly at the last
                        // byte read is found.
                        for (i = 0; i <= (m_Rec_Num - 4); i++) {

                            if ((m_Rec_data[i] == m_One_data[0])
                                    && (m_Rec_data[i + 1] == m_One_data[1])
                                    && (m_Rec_data[i + 2] == m_One_data[2])
                                    && (m_Rec_data[i + 3] == m_One_data[3])) {
                                bHKFlag = true;
                                // With the marker at index 2 of a 42-byte read, mPlayData is 6 and
                                // mPlayRem is 36, so two more bytes complete the frame. A marker
                                // at index 0 gives mPlayRem 38 and needs no further read.
                                mPlayData = i + 4;
                                mPlayRem = m_Rec_Num - i - 4;
                                break;
                            }
                        }

                        if (bHKFlag == false) {
                            AppLogger.getInstance().log(tag, "read m_searchData flag continue");
                            // No marker in this read: it is discarded and the next 42 bytes are
                            // read.
                            continue;
                        }
                    }

                    AppLogger.getInstance().log(tag, "start read last ILBC");

                    mPkgLen = 38 - mPlayRem;

                    // read may return fewer bytes than asked, so this loops until mPkgLen bytes
                    // have arrived, the stream ends or the session stops.
                    for (i = 0; (AudioSession.running) && (i < mPkgLen);) {
                        try {

                            m_Rec_Num = in.read(m_Rec_Ilbc_Pkg, i, mPkgLen - i);
                            AppLogger.getInstance().log(tag, "read data num:" + m_Rec_Num);
                        } catch (IOException e) {
                            e.printStackTrace();
                            m_Rec_Num = -1;

                            AppLogger
                                    .getInstance()
                                    .log(tag, "start read last ILBC error:" + e.toString());
                            break;
                        }

                        if (m_Rec_Num == -1) {
                            break;
                        }

                        i += m_Rec_Num;

                    }

                    if ((m_Rec_Num == -1) || ((AudioSession.running) == false)) {
                        AppLogger
                                .getInstance()
                                .log(tag, "break with m_Rec_Num == -1) ||(!HK_Audio_Tool.m_bAudioRunFlag");
                        break;
                    }

                    synchronized (AudioSession.playLock) {
                        // The bytes after the marker and the bytes just read together make one
                        // 38-byte frame.
                        AudioSession.playBuffer.write(m_Rec_data, mPlayData, mPlayRem);
                        AudioSession.playBuffer.write(m_Rec_Ilbc_Pkg, 0, mPkgLen);
                    }

                    if ((bSendShowStatus == true)) {
                        messsage.sendArgs(otherTypeMsg, 4);
                        bSendShowStatus = false;
                    }

                    mReconnectCnt = 0;

                    AppLogger.getInstance().log(tag, "Start read Normal ILBC");

                    while (AudioSession.running) {
                        // Reads exactly 420 bytes, ten packets, collecting partial reads the same
                        // way.
                        for (i = 0, m_Rec_Num = 0; (i < (42 * 10)) && (AudioSession.running);) {
                            try {

                                m_Rec_Num = in.read(m_Rec_Ilbc_Pkg, i, (42 * 10) - i);
                                AppLogger.getInstance().log(tag, "Read  normal ilbc data num:" + m_Rec_Num);
                            } catch (IOException e) {
                                e.printStackTrace();
                                m_Rec_Num = -1;
                                AppLogger.getInstance().log(tag, "read normal ilbc data error:" + e.toString());
                                break;
                            }

                            if (m_Rec_Num == -1) {
                                break;
                            }
                            i += m_Rec_Num;

                        }

                        if ((m_Rec_Num == -1) || ((AudioSession.running) == false)) {
                            break;
                        }

                        // Only the block's first byte is checked against the marker; the other
                        // nine packets are used at their fixed offsets.
                        if (m_Rec_Ilbc_Pkg[0] == ('H')) {
                            synchronized (AudioSession.playLock) {
                                int j;
                                // When more than 1000 bytes (about 26 frames) are already queued,
                                // the whole block of ten is skipped.
                                if (AudioSession.playBuffer.size() <= 1000) {

                                    for (j = 0; j < 10; j++) {

                                        // Packet j's frame starts 4 bytes past its marker at j*42:
                                        // for j = 2 that is bytes 88 to 125.
                                        AudioSession.playBuffer.write(m_Rec_Ilbc_Pkg, 4+j * 42, 38);
                                    }
                                    AppLogger
                                            .getInstance()
                                            .log(tag, "write data m_Rec_data[0]==((byte)'H'");
                                }
                                AppLogger.getInstance().log(tag, "drop the pkg");

                            }
                        } else {
                            AppLogger.getInstance().log(tag, "m_Rec_data[0]!=      'H'");
                            // Misaligned block: this loop is left and the marker is searched for
                            // again on the same connection.
                            break;
                        }
                    }

                    if (m_Rec_Num == -1) {
                        break;
                    }
                } else {
                    AppLogger.getInstance().log(tag, "read m_searchData break -1:" + mReconnectCnt);
                    break;
                }
            }
            AppLogger.getInstance().log(tag, "finish");

            // Reached after an end of stream, a read error or a stop; the socket is closed before
            // the outer loop reconnects.
            AudioSession.getInstance().closeRecvSocket();
            m_RecSockCnt++;

            if (m_RecSockCnt > 1) {
                // free the send socket
                AudioSession.getInstance().closeSendSocket();
                m_RecSockCnt = 0;
            }
        }

        // Final status 4 is sent even if audio never flowed.
        messsage.sendArgs(otherTypeMsg, 4);
        bSendShowStatus = false;
        AudioSession.getInstance().closeRecvSocket();

        AppLogger.getInstance().log(tag, "audio download normal finish");
    }
}
