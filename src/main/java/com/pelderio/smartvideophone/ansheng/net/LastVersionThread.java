/*
 * Asks a server over TCP for the latest software version on its own thread and tells the Handler
 * only when that version differs from the one passed in. run() sends one length-prefixed request
 * carrying currentVersion and reads one length-prefixed reply. It decodes the reply from byte 6
 * onward as GB2312 and compares the part before the first "#" with currentVersion. Failures and a
 * matching version end quietly after the socket is closed; only a differing version produces
 * message 15 with argument 1.
 */
package com.pelderio.smartvideophone.ansheng.net;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class LastVersionThread extends Thread {
    /**
     * Public and static so ApkDownloadThread writes the same version and payload-type values;
     * changing either one changes both requests.
     */
    public static int version = 1; // 版本号
    public static byte type = 1; // 数据类型

    private MessageSender notifier; // 网络通讯消息通知器
    private Socket socket = null; // Socket连接对象
    private DataOutputStream output = null; // Socket输出流
    private DataInputStream input = null; // Socket输入流
    private String host; // 主机名称
    private int port; // 端口号
    private String currentVersion; // 当前版本号
    private String lastVersion; // 最新版本号
    private byte[] headBuf = new byte[4]; // Socket数据头缓冲区
    private byte[] buffer = new byte[4096]; // Socket数据读取缓冲区
    private int readCount = 0; // 已读取的字节数
    private int lastRead = -1; // 最近一次读取的字节数
    private String tag = "HK_GetSoftLastFileThread"; // 日志标签
    /**
     * Written as the first byte after the request length; the static type field, also 1, follows
     * it as the payload type.
     */
    private byte typeByte = 1; //数据类型

    public LastVersionThread(String host, int port, Handler handler, String currentVersion) {
        this.currentVersion = currentVersion; // 当前版本号

        // 创建网络通讯消息通知器
        this.notifier = new MessageSender(handler);

        this.port = port; // 端口号
        this.host = host; // 主机名称
    }

    // 关闭Socket连接
    private void closeSocket() {
        if (this.socket != null) {
            try {
                // 关闭连接
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.socket = null;
        }
    }

    @Override
    public void run() {
        try {
            AppLogger.getInstance().log(tag, "Start " + host + ":" + port);
            // 连接远程主机
            socket = SocketConnector.getInstance().connect(host, port, 8 * 1000, 8 * 1000);
            // No message is sent on a connection failure, so the caller hears from this thread
            // only when a different version is found.
            if (socket == null) { // 连接失败
                AppLogger.getInstance().log(tag, "Conect Server Failed return");
                return;
            }

            // 数据输出流
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());

            // 发送数据包头,数据长度为PayLoad的长度加6
            this.output.write(SocketConnector.getInstance().intToBytes(this.currentVersion.length() + 6));
            // 数据类型
            this.output.write(this.typeByte);
            // PayLoad类型
            this.output.write(LastVersionThread.type);
            // 版本号
            this.output.write(SocketConnector.getInstance().intToBytes(LastVersionThread.version));
            // 发送数据
            this.output.write(this.currentVersion.getBytes());
            // 刷新缓冲区
            this.output.flush();
            AppLogger.getInstance().log(tag, "SenData:" + this.currentVersion);

        } catch (IOException e) { // 网络通信异常
            // 打印调用堆栈信息
            e.printStackTrace();
            // 关闭连接
            closeSocket();
            AppLogger.getInstance().log(tag, "Conect Server Failed return");
            return;
        }

        // Gathers the 4-byte reply length across partial reads; -1 marks end of stream or an
        // IOException.
        readCount = 0; // 已读取字节数
        while (readCount < 4) {
            try {
                // 读取数据
                lastRead = this.input.read(this.headBuf, readCount, 4 - readCount);
            } catch (IOException e) { // 处理异常
                // 打印异常堆栈信息
                e.printStackTrace();
                lastRead = -1;
            }
            if (lastRead == -1) { // 判断异常
                break;
            }

            // 累计已读取数据
            readCount += lastRead;
        }

        if (lastRead == -1) { // 读取数据异常
            // 关闭连接
            closeSocket();
            AppLogger.getInstance().log(tag, "return -1");
            return;
        }

        // 将数组中的前4个字节转换为长度
        int len = SocketConnector.getInstance().bytesToInt(this.headBuf);
        AppLogger.getInstance().log(tag, "len :" + len);
        if (len <= 0) { // 判断数据长度
            // 关闭连接
            closeSocket();
            return;
        }

        // 读取数据包内容
        readCount = 0; // 已读取字节数
        // Gathers exactly len body bytes into buffer from offset 0 in the same way.
        while (readCount < len) {
            try {
                // 读取数据
                lastRead = this.input.read(this.buffer, readCount, len - readCount);
            } catch (NullPointerException | IndexOutOfBoundsException | IOException e) { // 处理异常
                // 打印异常堆栈信息
                e.printStackTrace();
                lastRead = -1;
            }
            if (lastRead == -1) { // 判断异常
                break;
            }

            // 累计已读取数据
            readCount += lastRead;
        }

        if (lastRead == -1) { // 读取数据异常
            // 关闭连接
            closeSocket();
            AppLogger.getInstance().log(tag, "return");
            return;
        }

        // 取得收到的数据
        String packetResult = ""; // 分析返回的数据内容
        // If the body is shorter than 6 bytes, the String constructor throws. The exception is
        // only printed and packetResult stays empty, so the next check treats it like a "201"
        // reply.
        try {
            // 转换为字符串
            packetResult = new String(this.buffer, 6, len - 6, "GB2312");
        } catch (UnsupportedEncodingException e) {
            // 打印异常堆栈信息
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if ("201".equals(packetResult) || "".equals(packetResult)) {
            closeSocket();
            AppLogger.getInstance().log(tag, "return:" + packetResult);
            return;
        }
        // The forwarded text puts the first body byte, as a signed number, in front of the decoded
        // reply. For example, first byte 3 and reply "2.1#notes" give "3#2.1#notes".
        this.lastVersion = (int) this.buffer[0] + "#" + packetResult;

        // Only the text before the first "#" is compared, by exact string equality. With current
        // "2.0", the reply "2.0#notes" ends quietly, while "2.1#notes" or "2.00" counts as
        // different and is sent on.
        AppLogger.getInstance().log(tag, "m_Last_Vesion:" + this.lastVersion);

        // 只比较版本号部分（"版本号#更新说明"的第一段）
        if (this.currentVersion.equals(packetResult.split("#")[0])) {
            // 关闭连接
            closeSocket();
        } else {
            // 发送最新的版本号到主线程
            AppLogger.getInstance().log(tag, "Start Dialog");
            // Uses literal ID 15, the same ID ApkDownloadThread uses, with argument 1 and the
            // combined string as the object.
            notifier.sendArgsObject(15, 1, lastVersion);
            // 关闭连接
            closeSocket();
        }
    }

}
