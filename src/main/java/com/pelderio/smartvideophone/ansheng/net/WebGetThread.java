/*
 * Runs one HTTP GET on a background thread and reports through a MessageSender wrapping the given
 * Handler: code 1 before the request, the response string as the object of code 3, then code 2,
 * each tagged with the request id.
 */
package com.pelderio.smartvideophone.ansheng.net;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.HttpPoster;

public class WebGetThread extends Thread {
    private String url = "";
    private MessageSender reporter = null;
    private int requestId = 123;

    public WebGetThread(String purl, int pid, Handler phandler) {
        super();
        requestId = pid;
        url = purl;
        reporter = new MessageSender(phandler);
    }

    /**
     * Without an id, messages carry the default 123.
     */
    public WebGetThread(String purl, Handler phandler) {
        super();
        url = purl;
        reporter = new MessageSender(phandler);
    }

    @Override
    public void run() {
        reporter.sendArgs(requestId, 1);
        AppLogger.getInstance().log("HK_Web_URL_Thread", "Url:" + url);
        String result = HttpPoster.getInstance().get(url);
        AppLogger.getInstance().log("HK_Web_URL_Thread", "result:" + result);
        reporter.sendArgsObject(requestId, 3, result);
        reporter.sendArgs(requestId, 2);
    }
}
