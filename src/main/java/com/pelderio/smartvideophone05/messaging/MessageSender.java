/*
 * Posts integer arguments to an Android Handler as a new Message, optionally with a what code or
 * an object. Each method fills arg1 and arg2, sets at most one extra field, and sends the message
 * at once. When no Handler was given, every send does nothing.
 */
package com.pelderio.smartvideophone05.messaging;

import android.os.Handler;
import android.os.Message;

public class MessageSender {

    /**
     * Null with the no-argument constructor.
     */
    private Handler handler = null;

    public MessageSender() {
    }

    public MessageSender(Handler msg) {
        handler = msg;
    }

    public void sendArgs(int arg1, int arg2) {
        if (handler != null) {
            Message message = new Message();
            message.arg1 = arg1;
            message.arg2 = arg2;
            handler.sendMessage(message);
        }
    }

    public void sendArgsWhat(int arg1, int arg2, int what) {
        if (handler != null) {
            Message message = new Message();
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.what = what;
            handler.sendMessage(message);
        }
    }

    public void sendArgsObject(int arg1, int arg2, Object object) {
        if (handler != null) {
            Message message = new Message();
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = object;
            handler.sendMessage(message);
        }
    }

}
