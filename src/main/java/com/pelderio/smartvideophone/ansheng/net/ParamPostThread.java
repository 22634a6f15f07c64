/*
 * Runs one HTTP POST of a parameter list on a background thread and reports through a
 * MessageSender wrapping the given Handler, tagging every message with the constructor's request
 * id. run sends code 1 before the request, then the response string as the object of code 3, then
 * code 2 last, so a receiver can take code 2 as the end of this request.
 */
package com.pelderio.smartvideophone.ansheng.net;

import android.os.Handler;

import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.HttpPoster;

import java.util.List;

import org.apache.http.NameValuePair;

public class ParamPostThread extends Thread {
    private String url = "";
    private MessageSender reporter = null;
    private int requestId = 123;
    private List<? extends NameValuePair> params;

    public ParamPostThread(String purl, int preqId, Handler phandler,
                           List<? extends NameValuePair> params) {
        super();
        requestId = preqId;
        url = purl;
        reporter = new MessageSender(phandler);
        this.params = params;
    }

    @Override
    public void run() {
        reporter.sendArgs(requestId, 1);
        AppLogger.getInstance().log("HK_Web_URL_Thread",
                "Url:" + url + ":" + params.toString());
        // Blocks this thread until the poster returns; its string, whatever it holds, is logged
        // and forwarded unchanged as the code-3 object.
        String result = HttpPoster.getInstance().post(url, params);
        AppLogger.getInstance().log("HK_Web_URL_Thread", "result:" + result);
        reporter.sendArgsObject(requestId, 3, result);
        reporter.sendArgs(requestId, 2);
    }
}
