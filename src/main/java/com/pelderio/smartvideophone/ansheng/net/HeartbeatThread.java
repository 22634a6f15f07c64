/*
 * Sends a keep-alive frame of type 9 carrying a fixed message about every 6.4 seconds, using the
 * shared socket held by SocketManager, for as long as MessageReceiveThread.running is true. It
 * opens no connection of its own: when no socket is registered it skips the send, and a failed
 * write is only printed.
 */
package com.pelderio.smartvideophone.ansheng.net;

import com.pelderio.smartvideophone05.util.SocketManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class HeartbeatThread extends Thread {
    private Socket socket = null; // 网络连接对象
    private String message = ""; // 发送的内容

    public HeartbeatThread(String msg) {
        super();

        this.message = msg; // 发送内容
    }

    @Override
    public void run() {
        int nCount = 0; // 计时

        DataOutputStream fOut = null; // Socket输出流
        while (MessageReceiveThread.running) {

            // 取得连接
            socket = SocketManager.getSocket();
            // 发送消息
            if (socket != null) {
                try {
                    // 数据输出流
                    fOut = new DataOutputStream(socket.getOutputStream());
                    fOut.write(SocketManager.getInstance().buildFrame((byte) 9, this.message));
                    // 刷新缓冲区
                    fOut.flush();

                } catch (IOException e) {
                    // 打印堆栈信息
                    e.printStackTrace();
                }

            }

            // 等待约6.4秒
            nCount = 0; // 计时
            // 8 × 800 ms = 6.4 s, split into slices so the loop notices running turning false
            // within 800 ms.
            while (MessageReceiveThread.running) {
                if (++nCount > 8) {
                    break;
                }

                try {
                    sleep(800); // 等待800毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
