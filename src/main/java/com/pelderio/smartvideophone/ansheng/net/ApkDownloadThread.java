/*
 * Downloads an APK over a raw TCP socket on its own thread and reports each outcome to a Handler
 * through MessageSender, always under message ID notifyCode (15) with a second argument that says
 * what happened. run() connects and sends one length-prefixed request carrying the payload name.
 * It then reads one length-prefixed reply holding a status string and the file size, acknowledges
 * that reply, and streams the file body into storage under the payload name plus ".apk". The
 * request reuses LastVersionThread's static type and version fields, so both threads send the same
 * values there. The saved path is offered for installation only when the size on disk equals the
 * announced size.
 */
package com.pelderio.smartvideophone.ansheng.net;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketConnector;
import com.pelderio.smartvideophone05.util.StorageManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class ApkDownloadThread extends Thread {
    private MessageSender notifier; // 网络通讯消息通知器
    private Socket socket = null; // Socket连接对象
    private DataOutputStream output = null; // Socket输出流
    private DataInputStream input = null; // Socket输入流
    private int port; // 端口号
    private String host; // 服务器IP
    /**
     * Holds the 4-byte length prefix of the reply; it is filled over several reads because read
     * may return fewer bytes than asked.
     */
    private byte[] headBuf = new byte[4]; // Socket数据头缓冲区
    /**
     * Reused first for the reply body and then for each file chunk of up to 4096 bytes.
     */
    private byte[] buffer = new byte[4096]; // Socket数据读取缓冲区
    private int readCount = 0; // 已读取的字节数
    /**
     * Kept as a field so the code after each read loop can tell a finished loop from a failed one:
     * -1 means end of stream or an IOException.
     */
    private int lastRead = -1; // 最近一次读取的字节数
    private String fileName; // 文件名
    private String payload = null; // APK文件名
    private String tag = "HK_GetSoftLastInfoThread"; // 日志标签
    /**
     * Every notification from this thread uses this ID. The second argument is 10 at start, 11 at
     * finish, 12 on a network or protocol failure, 13 when the local file path is null or cannot
     * be opened, 14 on a write failure, 4 when the file is ready to install, and 15 on a size
     * mismatch.
     */
    private int notifyCode = 15; // 消息ID

    // 协议格式：[数据包头_长度][数据类型][PayLoad类型][版本号][PayLoad]

    // 数据类型
    private byte type = 3;

    /**
     * payLoad is both the request body and the base name of the saved file; the handler receives
     * every outcome message.
     */
    public ApkDownloadThread(String host, int port, Handler handler, String payLoad) {
        this.payload = payLoad; // PayLoad

        // 创建网络通讯消息通知器
        this.notifier = new MessageSender(handler);

        this.port = port; // 端口号
        this.host = host; // 服务器IP
    }

    // 关闭Socket连接
    private void closeSocket() {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Clearing the field makes a second call do nothing, and the success path does call
            // this twice.
            this.socket = null;
        }
    }

    // 线程运行方法
    @Override
    public void run() {
        // 发送线程启动消息
        this.notifier.sendArgs(notifyCode, 10);

        // All connect and request-writing errors share one exit: any IOException closes the socket
        // and reports 12, then 11.
        try {
            AppLogger.getInstance().log(tag, "Start");
            // 连接远程主机
            socket = SocketConnector.getInstance().connect(host, port, 8 * 1000, 8 * 1000);
            // A null socket means the connection failed, so the thread reports 12 then 11 and ends
            // before any stream is opened.
            if (socket == null) { // 连接失败
                // 发送连接失败消息
                this.notifier.sendArgs(notifyCode, 12);
                // 发送发送线程完成消息
                this.notifier.sendArgs(notifyCode, 11);
                AppLogger.getInstance().log(tag, "return");
                return;
            }

            // 数据输出流
            this.output = new DataOutputStream(this.socket.getOutputStream());
            // The request written next has a 4-byte length that counts the type byte, the
            // payload-type byte, the 4-byte version and the payload. For example, payload "abc"
            // gives length 3+6=9 and 13 bytes on the wire.
            this.input = new DataInputStream(this.socket.getInputStream());

            // 发送数据包头,数据长度为PayLoad的长度加6
            this.output.write(SocketConnector.getInstance().intToBytes(this.payload.length() + 6));
            // 数据类型
            this.output.write(this.type);
            // PayLoad类型
            this.output.write(LastVersionThread.type);
            // 版本号
            this.output.write(SocketConnector.getInstance().intToBytes(LastVersionThread.version));
            // 发送数据
            this.output.write(this.payload.getBytes());
            // 刷新缓冲区
            this.output.flush();
            AppLogger.getInstance().log(tag, "Send Data");

        } catch (IOException e) { // 网络通信异常
            // 打印调用堆栈信息
            e.printStackTrace();
            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            AppLogger.getInstance().log(tag, "return");
            return;
        }

        // read may deliver fewer bytes than requested, so the header is gathered in a loop that
        // advances readCount until all 4 bytes have arrived.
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
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            AppLogger.getInstance().log(tag, "Return");
            return;
        }


        // 将数组中的前4个字节转换为长度
        int nLength = SocketConnector.getInstance().bytesToInt(this.headBuf);
        // A zero or negative length counts as a protocol failure before any body is read.
        if (nLength <= 0) { // 判断数据长度
            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            return;
        }

        // 读取数据包内容
        readCount = 0; // 已读取字节数
        // The body is gathered the same way, nLength bytes into buffer starting at offset 0.
        while (readCount < nLength) {
            try {
                // 读取数据
                lastRead = this.input.read(this.buffer, readCount, nLength - readCount);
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
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            AppLogger.getInstance().log(tag, "Return");
            return;
        }

        String packetResult = ""; // 分析返回的数据内容
        // The first 6 bytes of the body are skipped and the rest is decoded as GB2312. A body
        // shorter than 6 bytes makes the String constructor throw IndexOutOfBoundsException, which
        // is handled below as a failure. The text "201" ends the download as a failure.
        try {
            // 转换为字符串
            packetResult = new String(this.buffer, 6, nLength - 6, "GB2312");
            AppLogger.getInstance().log(tag, "File info:" + packetResult);
            if ("201".equals(packetResult)) {
                // 关闭连接
                closeSocket();
                // 发送连接失败消息
                this.notifier.sendArgs(notifyCode, 12);
                // 发送发送线程完成消息
                this.notifier.sendArgs(notifyCode, 11);
                AppLogger.getInstance().log(tag, "Return");
                return;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            AppLogger.getInstance().log(tag, "Return:" + e.toString());
            return;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();

            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            AppLogger.getInstance().log(tag, "Return:" + e.toString());
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();

            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            AppLogger.getInstance().log(tag, "Return:" + e.toString());
            return;
        }


        // 取得文件长度
        byte[] lenBuf = new byte[4];
        // The file size is read as 4 bytes starting at offset 6, the same position where the
        // decoded status text began.
        System.arraycopy(this.buffer, 6, lenBuf, 0, 4);
        nLength = SocketConnector.getInstance().bytesToInt(lenBuf);
        AppLogger.getInstance().log(tag, "File Len:" + nLength);
        // A non-positive size ends the run before the acknowledgement is sent.
        if (nLength <= 0) { // 判断数据长度
            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            AppLogger.getInstance().log(tag, "Return");
            return;
        }


        // 发送应答
        try {
            // 发送数据包头
            this.output.write(SocketConnector.getInstance().intToBytes(1));
            // 数据类型
            this.output.write((byte) 32);
            // 刷新缓冲区
            this.output.flush();
        } catch (IOException e) {
            // 打印异常堆栈信息
            e.printStackTrace();
            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            // If the acknowledgement (a length of 1, then byte 32) cannot be written, the thread
            // reports 12 then 11, like any other network error.
            AppLogger.getInstance().log(tag, "Return");
            return;
        }

        // 合成文件名称
        fileName = StorageManager.getInstance().getAstpFilePath(payload + ".apk");
        // The path depends only on the payload, so repeating a download targets the same file; a
        // null path is reported as 13 then 11.
        AppLogger.getInstance().log(tag, "FileName ：" + fileName);

        // 验证文件
        if (fileName == null) {
            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 13);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            return;
        }

        // 创建输出文件
        FileOutputStream file = null;
        try {
            // FileOutputStream truncates an existing file of this name, so the new download
            // replaces the earlier file.
            file = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            // 打印异常堆栈信息
            e.printStackTrace();
            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 13);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            return;
        }

        // 读取数据
        readCount = 0; // 已读取字节数
        int len = 0;
        AppLogger.getInstance().log(tag, "Start Rec Data");
        // Unlike the header and reply reads, each file read asks for a full 4096 bytes and writes
        // whatever arrives. The loop ends once readCount reaches the announced size or the stream
        // ends.
        while (readCount < nLength) {
            AppLogger.getInstance().log(tag, "File Len:" + nLength + "  Rec Num :" + readCount);
            try {
                // 读取数据
                lastRead = this.input.read(this.buffer, 0, 4096);
            } catch (IOException e) { // 处理异常
                // 打印异常堆栈信息
                e.printStackTrace();
                AppLogger.getInstance().log(tag, "Rec Data Error");
                lastRead = -1;
                break;
            }
            AppLogger.getInstance().log(tag, "Rec Data :" + lastRead);
            // If the stream ends before nLength bytes arrive, lastRead stays -1 and the failure
            // branch below runs; that branch closes the partial file but leaves it on disk.
            if (lastRead == -1) { // 判断数据读取是否完成
                break;
            }

            len = lastRead;

            try {
                // 写入数据
                file.write(this.buffer, 0, len);
                // 刷新缓冲区
                file.flush();
            } catch (IOException e) {
                // 打印异常堆栈信息
                e.printStackTrace();
                // A write failure reports 14 and leaves the loop with lastRead still positive. The
                // else branch below therefore runs, and the size check chooses between 4 and 15.
                this.notifier.sendArgs(notifyCode, 14);
                break;
            }

            // 累计已读取数据
            readCount += lastRead;
        }

        // On this path 12 and 11 are sent before the file is closed.
        if (lastRead == -1) { // 读取数据失败
            // 关闭连接
            closeSocket();
            // 发送连接失败消息
            this.notifier.sendArgs(notifyCode, 12);
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);

            try {
                // 关闭输出文件
                file.close();
            } catch (IOException e) {
                // 打印异常堆栈信息
                e.printStackTrace();
                AppLogger.getInstance().log(tag, "file close");
            }
        } else {
            // 关闭文件
            if (file != null) {
                try {
                    // 关闭输出文件
                    file.close();
                } catch (IOException e) {
                    // 打印异常堆栈信息
                    e.printStackTrace();
                    AppLogger.getInstance().log(tag, "file close");
                }
            }

            // 关闭连接
            closeSocket();
            // 发送发送线程完成消息
            this.notifier.sendArgs(notifyCode, 11);
            // 11 is sent before the size check, so the handler gets the finish message before the
            // install or mismatch message.
            AppLogger.getInstance().log(tag, "Rec Over");

            // 判断文件大小
            File f = new File(fileName);
            // The size on disk must equal the announced length exactly. For example, announced
            // 1048576 with 1048576 bytes written sends argument 4 with the path; any other size
            // sends 15.
            if (f.length() == nLength) { // 文件大小正确,安装APK文件
                AppLogger.getInstance().log(tag, "Start Install");
                this.notifier.sendArgsObject(notifyCode, 4, fileName);
            } else { // 文件大小不正确
                AppLogger.getInstance().log(tag, "Start Install error");
                // 发送接收文件完成消息
                this.notifier.sendArgs(notifyCode, 15);
            }

            // 关闭连接
            closeSocket();
        }
    }

}
