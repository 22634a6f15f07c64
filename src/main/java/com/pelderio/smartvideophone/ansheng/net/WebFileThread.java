/*
 * Downloads a URL's bytes on its own thread and writes them to a given path. It reports to a
 * Handler under the caller's message ID: argument 1 at start, 3 with the path on success, 4 on
 * failure, and 2 at the end.
 */
package com.pelderio.smartvideophone.ansheng.net;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.HttpPoster;
import com.pelderio.smartvideophone05.util.StorageManager;

public class WebFileThread extends Thread {
    private MessageSender notifier = null; // 消息通知器
    private String url = ""; // 请求的URL
    /**
     * A default only; the constructor always replaces it.
     */
    private int code = 123; // 消息ID

    private String path;

    public WebFileThread(String url, int code, Handler handler, String path) {
        super();

        this.code = code; // 消息ID
        this.url = url; // 请求的URL
        // 创建消息通知器
        this.notifier = new MessageSender(handler);

        this.path = path;
    }

    @Override
    public void run() {
        // 发送发送线程启动消息
        this.notifier.sendArgs(this.code, 1);

        // 显示信息
        AppLogger.getInstance().log("HK_Web_URL_Thread", "Url:" + this.url + ":" + this.path);

        // 发送请求
        byte[] dat = HttpPoster.getInstance().getBytes(this.url);

        // A null result from getBytes is the only failure signal; an empty array still takes the
        // success branch.
        if (dat != null) {
            StorageManager.getInstance().writeFile(this.path, dat, dat.length);

            // 发送消息
            this.notifier.sendArgsObject(this.code, 3, this.path);
            AppLogger.getInstance().log("HK_Web_URL_Thread", "result:" + this.path);
        } else {
            // 发送消息
            this.notifier.sendArgs(this.code, 4);
            AppLogger.getInstance().log("HK_Web_URL_Thread", "failed:" + this.path);
        }

        // 发送发送线程完成消息
        this.notifier.sendArgs(this.code, 2);
    }

}
