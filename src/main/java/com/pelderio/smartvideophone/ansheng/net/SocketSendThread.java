/*
 * Writes one byte payload to an already open socket on a background thread, without reading a
 * reply or closing the socket. The first constructor builds the payload from a type byte and text
 * through the socket manager and logs them when constructed; the second takes ready bytes. Write
 * failures, including a null socket or payload, are only logged.
 */
package com.pelderio.smartvideophone.ansheng.net;

import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.SocketManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketSendThread extends Thread {

    private byte type;
    private String content;
    private Socket socket;
    private byte[] payload;

    public SocketSendThread(Socket psocket, byte ptype, String data) {
        super();
        socket = psocket;
        type = ptype;
        content = data;
        payload = SocketManager.getInstance().buildFrame(type, content);
        AppLogger.getInstance().log("mSendData",
                ("Send Sucess: " + type + ":" + content));
    }

    /**
     * type and content keep their defaults here, so a failure log shows 0 and null.
     */
    public SocketSendThread(Socket psocket, byte[] pc) {
        socket = psocket;
        payload = pc;
    }

    @Override
    public void run() {
        DataOutputStream dataOutputStream;
        try {
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataOutputStream.write(payload);
            dataOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.getInstance().log("mSendData",
                    ("Send failed: " + type + ":" + content));
        } catch (NullPointerException e) {
            e.printStackTrace();
            AppLogger.getInstance().log("mSendData",
                    ("Send failed: " + type + ":" + content));
        }
    }
}
