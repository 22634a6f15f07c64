/*
 * Keeps a long-lived TCP connection to a message server and passes each received frame to
 * handleMessage, which forwards most types to a Handler. While the static running flag is true,
 * run() reuses the socket registered in SocketManager or connects and sends a type-11 login frame
 * with the device ID, then registers the socket. It then reads 7-byte headers and their bodies
 * until a read fails; at that point it unregisters the shared socket, pauses and reconnects.
 * HeartbeatThread writes on the same shared socket and watches the same flag.
 */
package com.pelderio.smartvideophone.ansheng.net;

import android.os.Handler;

import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketConnector;
import com.pelderio.smartvideophone05.util.SocketManager;

import lib.pelderio.smartvideophone.pkg.events.MessageSender;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class MessageReceiveThread extends Thread {

    /**
     * Appends the thread ID, so each instance logs under its own tag.
     */
    private final String logTag = "HK_MsgRecThread" + this.getId(); // 日志标签
    private Socket socket = null; // Socket对象
    private String serverIp = null; // 服务器IP
    private int port = 0; // 端口号
    private DataInputStream input = null; // 数据输入流
    /**
     * Each frame starts with a 7-byte header; SocketManager extracts its type and length fields.
     */
    private byte[] headBuf = new byte[7]; // 数据包头缓冲区
    private byte[] buffer = new byte[1024]; // 数据读取缓冲区
    /**
     * Collects one frame body across reads of up to 1024 bytes; it is reset before and after each
     * frame.
     */
    private ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
    /**
     * Static, so all instances share it, and the Handler of the most recently constructed thread
     * receives messages from every instance.
     */
    private static MessageSender notifier = null;// 消息发送器
    /**
     * Sent as the first argument of every forwarded message.
     */
    private int clientType = 11; // 客户端类型
    /**
     * Counts passes through the connect loop. A "200" registration reply resets it, and going
     * above 20 triggers an error report.
     */
    private int retryCount = 0;
    /**
     * Shared with HeartbeatThread. The caller sets it true before starting, clearing it ends both
     * threads' loops, and run() clears it again on exit.
     */
    public static boolean running = false; // 运行状态标志
    /**
     * Time of the last complete frame, or of entering the read loop; a body still arriving more
     * than 20 s after this counts as a failed read.
     */
    private long lastTime = 0; // 最后一次收到消息的时间
    private String data;
    private String deviceId;

    public MessageReceiveThread(Handler handler, String ip, int portID, String devId) {
        super();

        // 创建操作消息发送器
        notifier = new MessageSender(handler);

        this.serverIp = ip; // 服务器IP
        this.port = portID; // 端口号
        this.deviceId = devId;
    }

    // 释放Socket连接
    public void releaseSocket() {
        // Unregisters the shared socket so the next pass connects again, then waits up to 15 × 100
        // ms = 1.5 s before returning; the wait ends at once when running is false.
        AppLogger.getInstance().log(this.logTag, "Release the Socket");

        SocketManager.setSocket(null);

        // 等待1.5秒
        int nCount = 0;
        while (running) {// 运行标志
            if (++nCount > 15) {
                break;
            }

            try {
                sleep(100); // 等待100毫秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 处理消息,根据收到的消息ID发送相应的消息到主程序
    public void handleMessage(int type, int len, String strData) {
        // Types 5, 9, 24 and 25 are only logged. Every other type, including unlisted ones such as
        // the 501 error raised by run(), is forwarded as (clientType, type, len, strData). strData
        // is null when the body was empty.
        switch (type) {
            case 11: // 注册设备
                // A "200" reply resets the retry count. A "201" reply unregisters the shared
                // socket and pauses, while run() keeps reading the socket it already holds. Both
                // replies are forwarded.
                if ("200".equals(strData)) {
                    retryCount = 0;
                } else if ("201".equals(strData)) {
                    this.releaseSocket();
                }
                AppLogger.getInstance().log(logTag, "Type : 设备注册--" + strData);

                notifier.sendMessage(clientType,
                        type,
                        len, strData);
                break;
            case 5: //GPS信息
                AppLogger.getInstance().log(logTag, "Type : GPS信息请求--" + strData);
                break;
            case 2: //在线音频请求
                AppLogger.getInstance().log(logTag, "Type : 在线音频请求--" + strData);
                // 发送消息
                notifier.sendMessage(clientType,
                        type,
                        len, strData);

                break;
            case 21:// 通知APP，上传视频
                // 发送消息
                notifier.sendMessage(clientType,
                        type,
                        len, strData);
                AppLogger.getInstance().log(logTag, "Type :上传视频--" + strData);

                break;
            case 23: // 通知APP，断开手机音频
                // 发送消息
                notifier.sendMessage(clientType,
                        type,
                        len, strData);
                AppLogger.getInstance().log(logTag, "Type : 手机音频断开--" + strData);

                break;
            case 22: // 通知APP，断开视频传输
                AppLogger.getInstance().log(logTag, "Type : 断开视频传输--" + strData);

                notifier.sendMessage(clientType,
                        type,
                        len, strData);
                break;
            case 13: // 转发至配对设备
                notifier.sendMessage(clientType,
                        type,
                        len, strData);
                AppLogger.getInstance().log(logTag, "Type : 转发至配对设备-" + strData);

                break;
            case 9: // 心跳包请求
                AppLogger.getInstance().log(logTag, "Type : 心跳包请求--" + strData);
                break;
            case 24:
                AppLogger.getInstance().log(logTag, "Type : 24");
                break;
            case 25:
                AppLogger.getInstance().log(logTag, "Type : 25");

                break;
            case 26:
                notifier.sendMessage(clientType,
                        type,
                        len, strData);
                AppLogger.getInstance().log(logTag, "Type : 26 -" + strData);

                break;
            default:
                AppLogger.getInstance().log(logTag, "Default Type :" + type + strData);
                // 发送消息
                notifier.sendMessage(clientType,
                        type,
                        len, strData);

                break;
        }
    }

    @Override
    public void run() {
        // 当前Socket命令
        int type = 0;
        // 当前Socket数据长度
        int len = 0;

        AppLogger.getInstance().log(this.logTag, "Thread Start");

        // 连接服务器
        while (running) {
            // Incremented on every pass, including passes that only reuse a socket that is already
            // registered.
            retryCount++;
            // 取得连接
            socket = SocketManager.getSocket();
            // The thread connects and logs in only when no socket is registered.
            if (socket == null) {
                AppLogger.getInstance().log(this.logTag, "Connect msg ip : " + serverIp + " port:" + port);
                socket = SocketConnector.getInstance().connect(this.serverIp, this.port, 8 * 1000, 18 * 1000);

                DataOutputStream fOut = null; // Socket输出流
                if (socket == null) {
                    AppLogger.getInstance().log(this.logTag, "Connect MSG IP : " + serverIp + " Port:" + port + "  failed");
                    releaseSocket();
                    continue;
                }

                try {
                    // 创建登录信息
                    fOut = new DataOutputStream(socket.getOutputStream());
                    // The socket is registered only after this login frame is written, so
                    // HeartbeatThread can reach it only after login.
                    fOut.write(SocketManager.getInstance().buildFrame((byte) 11, deviceId));
                    // 刷新缓冲区
                    fOut.flush();

                } catch (IOException e) {
                    AppLogger.getInstance().log(this.logTag, "IO Error:" + e.toString());
                    // 打印堆栈信息
                    e.printStackTrace();

                    releaseSocket();
                    continue;
                }

                SocketManager.setSocket(socket);
            }

            AppLogger.getInstance().log(this.logTag, "Set Msg Socket ");

            try {
                // 创建输入缓冲区
                input = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                AppLogger.getInstance().log(this.logTag, "IO Error:" + e.toString());
                // 打印堆栈信息
                e.printStackTrace();

                releaseSocket();
                continue;
            }

            // After more than 20 passes without a "200" reply, the error text goes through
            // handleMessage as type 501 with length 0, and counting restarts from zero.
            if (retryCount > 20) {
                retryCount = 0;
                String error = "网络出现了不可恢复的错误，请退出重新登录";
                handleMessage(501, 0, error);

            }

            // 重置计时
            lastTime = System.currentTimeMillis();
            // Frames are read until a failure breaks the inner loop; the break after that loop
            // returns control to the reconnect loop.
            while (running) {
                // Each pass of this loop handles one frame; the header is gathered across partial
                // reads until all 7 bytes have arrived.
                while (running) {
                    // 当前已读取字节数
                    int dwReadLen = 0;
                    // 最近一次读取的字节数
                    int dwLastRead = -1;
                    // Loop counter we have to receive 7 bytes
                    while (running && dwReadLen < 7) {
                        try {
                            dwLastRead = input.read(headBuf, dwReadLen, 7 - dwReadLen);
                        } catch (IOException e) {
                            // 打印调用堆栈信息
                            e.printStackTrace();
                            AppLogger.getInstance().log(this.logTag, "Head IO Error:" + e.toString());
                            dwLastRead = -1;
                        }

                        if (dwLastRead == -1) {
                            break;
                        }

                        // 累计已读取数据
                        dwReadLen += dwLastRead;
                    }

                    // A header read failure unregisters the socket and falls back to reconnecting.
                    if (dwLastRead == -1) {
                        this.releaseSocket();
                        AppLogger.getInstance().log(this.logTag, "Head IO Error -1 ");
                        break;
                    }

                    // len is only passed on to handlers, while readLen decides how many body bytes
                    // are consumed; each comes from its own SocketManager accessor.
                    type = SocketManager.getInstance().getType(headBuf);
                    len = SocketManager.getInstance().readLength(headBuf);
                    int readLen = SocketManager.getInstance().getLengthField(headBuf);

                    // 清空数据缓冲区
                    dataBuffer.reset();
                    dwLastRead = 0; // 最近一次读取的字节数
                    int rLen = readLen;
                    while (running && rLen > 0) {
                        // Once 1024 bytes or fewer remain, the read asks for exactly what remains,
                        // so no byte beyond the body is consumed. Larger remainders are read a
                        // full buffer at a time; for example, readLen 2500 with full reads takes
                        // 1024, 1024, then 452.
                        if (rLen <= 1024) {
                            try {
                                // 读取数据包内容
                                dwLastRead = input.read(buffer, 0, rLen);
                            } catch (IOException e) {
                                // 打印调用堆栈信息
                                e.printStackTrace();
                                AppLogger.getInstance().log(this.logTag, "Data IO Error:" + e.toString());
                                dwLastRead = -1;
                            }
                            if (dwLastRead == -1) {
                                break;
                            }

                            rLen -= dwLastRead;
                            // 写入缓冲区
                            dataBuffer.write(buffer, 0, dwLastRead);
                        } else {
                            try {
                                // 读取数据包内容
                                dwLastRead = input.read(buffer);
                            } catch (IOException e) {
                                // 打印调用堆栈信息
                                e.printStackTrace();
                                dwLastRead = -1;
                            }
                            if (dwLastRead == -1) {
                                break;
                            }

                            rLen -= dwLastRead;
                            // 写入缓冲区
                            dataBuffer.write(buffer, 0, dwLastRead);
                        }

                        // Checked after every chunk: a body still arriving more than 20 s after
                        // the previous frame ends as a failed read.
                        if ((lastTime != 0) && (System.currentTimeMillis() - lastTime > 20000)) {
                            dwLastRead = -1;
                            break;
                        }
                    }

                    if (dwLastRead == -1) {
                        AppLogger.getInstance().log(this.logTag, "Data IO Error -1 ");
                        this.releaseSocket();
                        break;
                    }

                    // 如果没有运行,退出
                    if (!running) {
                        AppLogger.getInstance().log(this.logTag, "Exit thead with false flag");
                        break;
                    }

                    // Cleared for every frame, so an empty body reaches handleMessage as null
                    // rather than the previous frame's text.
                    data = null;
                    if (dataBuffer.size() > 0) {
                        try {
                            // 取得消息内容
                            data = new String(dataBuffer.toByteArray(), "GB2312");
                        } catch (UnsupportedEncodingException e) {
                            // 打印调用堆栈信息
                            e.printStackTrace();
                        }
                    }

                    // 清空数据缓冲区
                    dataBuffer.reset();
                    handleMessage(type, len, data);
                    // Updated only after a complete frame, so the 20 s limit measures time since
                    // the last handled message.
                    lastTime = System.currentTimeMillis();
                }
                break;
            }

        }

        // Reached only once running is false; clearing the shared socket here also makes
        // HeartbeatThread skip its sends.
        running = false;
        SocketManager.setSocket(null);
        AppLogger.getInstance().log(this.logTag, "Finish");

    }
}
