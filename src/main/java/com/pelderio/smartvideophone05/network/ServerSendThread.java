/*
 * Runs one request/reply exchange with a server on its own thread and reports the outcome to an
 * Android Handler. run() connects, writes the request, and sends the data payload only if an
 * 8-byte header arrives whose eighth byte is 2. It then needs a second 8-byte header whose eighth
 * byte is 7, and reads one reply of up to 1024 bytes as GB2312 text. Each outcome posts its own
 * message id, and the socket is closed in finally.
 */
package com.pelderio.smartvideophone05.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelderio.smartvideophone.astp.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ServerSendThread extends Thread {

    private Socket socket = null;
    private int port;
    private String host;
    private byte[] data;
    private String tag;
    private Handler handler;
    private byte[] request;
    /**
     * Reused for both header reads, so the second read overwrites the first.
     */
    private byte head[];
    /**
     * One read into this array is taken as the whole reply, so a reply never exceeds 1024 bytes.
     */
    private byte[] buffer;
    /**
     * Returned as arg1 of the success message so the handler can match the reply to its request.
     */
    private int requestId;

    public ServerSendThread(String server, int port, byte[] data, byte[] req, Handler h, int rid) {
        super();
        // Appending the thread id keeps log lines from concurrent instances apart.
        tag = getClass().getSimpleName() + ":" + getId();
        head = new byte[8];
        buffer = new byte[1024];
        this.host = server;
        this.port = port;
        this.data = data;
        handler = h;
        request = req;
        requestId = rid;
    }

    /**
     * Returns a connected socket with its read timeout set, or null when connect or setSoTimeout
     * throws an IOException; callers test for null instead of catching. Both timeouts are in
     * milliseconds.
     */
    public Socket connect(String server, int port, int connectTimeOut, int timeOut) {
        SocketAddress socketAddress;
        Socket s = new Socket();
        try {
            socketAddress = new InetSocketAddress(server, port);
            Log.i(tag, "Connect Server :" + server + " Port :"
                    + port);
            s.connect(socketAddress, connectTimeOut);
            s.setSoTimeout(timeOut);
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(tag, "Connect Server :" + server + " Port :"
                    + port + " failed");
            s = null;
        }
        return s;
    }

    public void run() {
        String result = "";
        int ret = 0;
        byte msg = 0;
        // 8000 ms to connect and 60000 ms per blocking read; a read that waits longer throws
        // SocketTimeoutException, which the IOException handler below reports as srv_net_error.
        socket = connect(host, port, 8000, 60000);
        if (socket == null) {
            if (handler != null) {
                // A failed connect posts the same id as an I/O error later in the exchange.
                Message msgs = Message.obtain(handler, R.id.srv_net_error);
                msgs.sendToTarget();
            }
            Log.i(tag, "connect server " + host + "-" + port
                    + "failed return ");
            return;
        }

        Log.i(tag, "socket info : " + socket.toString());
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            out.write(request);
            out.flush();
            // One read may return fewer than 8 bytes, or -1 at end of stream; the ret == 8 test
            // below rejects both.
            ret = in.read(head);
            int i;
            for (i = 0; i < head.length; i++) {
                result += "" + String.valueOf(head[i]).hashCode() + "|";
            }
            Log.i(tag, "1 : msg_head: " + result);
            if (head != null && head.length == 8) {
                // The eighth header byte is the status compared below.
                msg = head[7];
            }
            // 返回的数据包为确认包
            if (ret == 8 && msg == 2) {
                // Only status 2 with a full header lets the payload go out; anything else takes
                // the else branch and posts srv_failed_1.
                out.write(data);
                out.flush();
                Log.i(tag, "send data len: " + data.length);
                // After a short read the tail of head still holds bytes from the first header, but
                // ret != 8 rejects it regardless.
                ret = in.read(head);
                if (head != null && head.length == 8) {
                    msg = head[7];
                }
                Log.i(tag, "2 : msg_head: " + new String(head));
                // Status 7 after the payload is the only accepted result; anything else posts
                // srv_failed_2.
                if (ret != 8 || msg != 7) {
                    if (handler != null) {
                        Message m3 = Message.obtain(handler, R.id.srv_failed_2); // 发数据错误
                        m3.sendToTarget();
                    }
                    Log.i(tag, "upload data failed recv len - "
                            + ret + " state - " + msg);
                    return;
                }
            } else {
                if (handler != null) {
                    Message msgs = Message.obtain(handler, R.id.srv_failed_1);
                    msgs.sendToTarget();
                }
                Log.i(tag, "upload data failed - "
                        + ret + " state - " + msg);
                return;
            }

            // 接收数据
            ret = in.read(buffer);
            // -1 means the server closed the stream without replying.
            if( ret  == -1 )
            {
                if (handler != null) {
                    Message msgs = Message.obtain(handler, R.id.srv_failed_1);//通讯错误
                    msgs.sendToTarget();
                }
                Log.i(tag, "recv data error");
                return;
            }

            // An unsupported charset throws UnsupportedEncodingException, an IOException, which is
            // reported as srv_net_error.
            String mess = new String(buffer, 0, ret, "GB2312");
            if (handler != null) {
                // arg2 is always 0 and obj carries the decoded reply text.
                Message msgs = Message.obtain(handler, R.id.srv_succeeded, requestId, 0, mess);
                msgs.sendToTarget();
            }
            Log.i(tag, "recv msg data:" + mess);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "send data error  " + e.toString());
            if (handler != null) {
                Message msgs = Message.obtain(handler, R.id.srv_net_error);
                msgs.sendToTarget();
            }
        } finally {
            // finally also runs on the returns inside try, so every path after a successful
            // connect closes the socket.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
        }

        Log.i(tag, "finish");
    }

}
