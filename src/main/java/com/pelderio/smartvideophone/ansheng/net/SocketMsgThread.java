/*
 * Sends one request over a new TCP connection and waits for a single framed reply: a 7-byte
 * header, from which the socket manager takes a type, a result code and a body length, followed by
 * that many body bytes decoded as GB2312 text. The text goes to the constructor's handler as code
 * 1 under message type 99. run retries connect, write and read up to ten times, calling
 * closeSocket after each failure. The static running flag is shared by all instances; it is set
 * false after a delivered reply, which ends the attempts.
 */
package com.pelderio.smartvideophone.ansheng.net;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketConnector;
import com.pelderio.smartvideophone05.util.SocketManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class SocketMsgThread extends Thread {

    /**
     * Static, so one instance's run setting it true, or a delivered reply setting it false,
     * affects every instance at once.
     */
    public static boolean running = true;
    /**
     * Per instance, so each thread reports its result to the handler it was constructed with.
     */
    private MessageSender sender = null;
    private byte[] request;
    private Socket socket = null;
    private String ip = null;
    private int port = 0;
    private DataInputStream input = null;
    /**
     * Fixed header size; the read loops below use the same 7.
     */
    private byte[] header = new byte[7];
    /**
     * Reused chunk buffer, so a body longer than 1024 bytes is read in several passes.
     */
    private byte[] buffer = new byte[1024];
    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Includes the thread id so log lines from concurrent instances can be told apart.
     */
    private String logTag = getClass().getSimpleName() + getId();
    /**
     * Every delivered reply uses this message type, whatever type the header carried.
     */
    private int msgType = 99;
    private String received;

    public SocketMsgThread(Handler phandler, String pip, int pport,
                           byte[] emsg) {
        super();
        sender = new MessageSender(phandler);
        this.ip = pip;
        this.port = pport;
        request = emsg;
    }

    /**
     * Closes and drops the current socket, then waits up to 15 × 100 ms = 1.5 s for
     * MessageReceiveThread.running to turn false before the caller tries again.
     */
    public void closeSocket() {
        AppLogger.getInstance().log(logTag, "Release the Socket");
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            AppLogger.getInstance().log(logTag, "Socket close throws IOException");
        }
        int timeout = 0;
        while (MessageReceiveThread.running && (++timeout <= 15)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only dt reaches the handler, as the object of code 1 under msgType; t appears only in the
     * log.
     */
    public void deliverResult(int t, int v, String dt) {
        AppLogger.getInstance().log("mParaMsgData", t + "-" + dt);
        sender.sendArgsObject(msgType, 1, dt);
    }

    @Override
    public void run() {
        // Sets the shared flag again, so a thread started after an earlier reply can enter its
        // loop.
        running = true;
        AppLogger.getInstance().log(logTag, "Thread Start");
        int c1 = 0;
        // c1 caps the attempts at ten; each failed connect, write or read uses one, and the loop
        // ends early once running is cleared.
        while (running && ++c1 <= 10) {
            //获取消息长连接
            AppLogger.getInstance().log(logTag, "Connect msg ip : " + ip + " port:" + port);
            socket = SocketConnector.getInstance().connect(ip, port, 8000, 18000);
            // A null socket from the connector counts as one failed attempt.
            if (socket == null) {
                AppLogger.getInstance().log(logTag, "Connect MSG IP : " + ip + " Port:" + port + "  failed");
                closeSocket();
                continue;
            }
            DataOutputStream dataOutputStream;
            try {
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataOutputStream.write(request);
                dataOutputStream.flush();
            } catch (IOException e) {
                AppLogger.getInstance().log(logTag, "IO Error:" + e.toString());
                e.printStackTrace();
                closeSocket();
                continue;
            } catch (NullPointerException e) {
                AppLogger.getInstance().log(logTag, "IO Error:" + e.toString());
                e.printStackTrace();
                closeSocket();
                continue;
            }

            try {
                input = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                AppLogger.getInstance().log(logTag, "IO Error:" + e.toString());
                e.printStackTrace();
                closeSocket();
                continue;
            }

            if (running) {
                int received = -1;
                int totalRead = 0;
                // read may return fewer bytes than asked, so this loops until all 7 header bytes
                // arrive; an exception becomes -1, so one check covers both end of stream and
                // errors.
                while (running && totalRead < 7) {
                    try {
                        received = input.read(header, totalRead, 7 - totalRead);
                    } catch (IOException e) {
                        e.printStackTrace();
                        AppLogger.getInstance().log(logTag, "Head IO Error:" + e.toString());
                        received = -1;
                    }
                    if (received == -1) {
                        break;
                    }
                    totalRead += received;
                }

                if (received != -1) { // 正常读取
                    int type = SocketManager.getInstance().getType(header);
                    int resultCode = SocketManager.getInstance().readLength(header);
                    // The length is a short; zero or a negative value leaves needRead <= 0, so the
                    // body loop is skipped and null text is delivered.
                    short bodyLen = SocketManager.getInstance().getLengthField(header);
                    body.reset();
                    int needRead = bodyLen;
                    while (running && needRead > 0) {
                        // Asks for exactly the bytes still needed when they fit, so no byte past
                        // this frame is consumed; larger remainders are read in buffer-sized
                        // pieces, e.g. a 2500-byte body as at most 1024, 1024, then the last 452.
                        if (needRead <= buffer.length) {
                            try {
                                received = input.read(buffer, 0, needRead);
                            } catch (IOException e) {
                                e.printStackTrace();
                                AppLogger.getInstance().log(logTag,
                                        "Data IO Error:" + e.toString());
                                received = -1;
                            }
                            if (received != -1) {
                                needRead -= received;
                                body.write(buffer, 0, received);
                            } else {
                                break;
                            }
                        } else {
                            try {
                                received = input.read(buffer);
                            } catch (IOException e) {
                                e.printStackTrace();
                                received = -1;
                            }
                            if (received != -1) {
                                needRead -= received;
                                body.write(buffer, 0, received);
                            } else {
                                break;
                            }
                        }
                    }
                    // A body read that hit end of stream or an error closes the socket and counts
                    // as a failed attempt, so the loop reconnects.
                    if (received != -1) {
                        if (running) {
                            this.received = null;
                            // An empty body leaves the text null, and that null is still
                            // delivered.
                            if (body.size() > 0) {
                                try {
                                    this.received = new String(body.toByteArray(), "GB2312");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            body.reset();
                            deliverResult(type, resultCode, this.received);
                            // Clearing the shared flag ends this loop after one delivered reply
                            // and also stops any other running instance.
                            running = false;
                        } else {
                            AppLogger.getInstance().log(logTag,
                                    "Exit thead with false flag");
                        }
                    } else {
                        AppLogger.getInstance().log(logTag, "Data IO Error -1 ");
                        closeSocket();
                    }
                } else {
                    closeSocket();
                    AppLogger.getInstance().log(logTag, "Head IO Error -1 ");
                }
            }
        }
        // Also reached when all ten attempts fail, so the flag is false whenever run returns.
        running = false;
        AppLogger.getInstance().log("mParaMsgData", "finish");
    }
}
