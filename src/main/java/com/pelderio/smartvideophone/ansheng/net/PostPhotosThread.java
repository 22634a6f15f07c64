/*
 * Uploads a list of photo records one at a time on a background thread, each as a Base64 string
 * posted with two more fields taken from the record, and reports through a MessageSender wrapping
 * the given Handler. The active flag is shared between the caller and the loop: activate must be
 * called before start, since run stops at its first check while the flag is false, and cancel
 * stops the loop before the next photo. Records whose response has issuccess equal to "1" get
 * setValue4(true), and the whole list is sent back as code 4 at the end.
 */
package com.pelderio.smartvideophone.ansheng.net;

import android.os.Handler;
import android.util.Base64;

import com.pelderio.smartvideophone.ansheng.model.FlaggedRecord;
import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.HttpPoster;
import com.pelderio.smartvideophone05.util.StorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPhotosThread extends Thread {
    private String url = "";
    private MessageSender reporter = null;
    /**
     * No constructor sets this, so every message from this class carries 123.
     */
    private int requestId = 123;
    private List<FlaggedRecord> photos;
    private boolean active = false;

    public PostPhotosThread(String purl, Handler phandler,
                            List<FlaggedRecord> pphotos) {
        super();
        url = purl;
        reporter = new MessageSender(phandler);
        this.photos = pphotos;
    }

    /**
     * Returns the issuccess field of a JSON response as text, or an empty string when the response
     * does not parse or lacks that field, so the caller's comparison with "1" simply fails.
     */
    public String parseSuccess(String result) {
        String ret = "";
        try {
            JSONObject jo = new JSONObject(result);
            ret = jo.getString("issuccess");
        } catch (JSONException e) {
            AppLogger.getInstance().log("HK_PostPhotos_Thread",
                    "error:" + e.toString());
        }
        return ret;
    }

    public void cancel() {
        active = false;
    }

    public void activate() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void run() {
        AppLogger.getInstance().log("HK_PostPhotos_Thread", "Url:" + url);
        reporter.sendArgs(requestId, 1);
        for (int i = 0; i < photos.size(); i++) {
            if (!active) {
                reporter.sendArgs(requestId, 2);
                AppLogger.getInstance().log("HK_PostPhotos_Thread", "return");
                return;
            }
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Value1 is the file name read through the storage manager; value2 and value3 become
            // the policynumber and Pictype fields.
            String fn = photos.get(i).getValue1();
            byte[] fileData = StorageManager.getInstance().readFileBytes(fn);
            // A file that cannot be read is skipped: nothing is posted and no progress message is
            // sent for it, so the next percentage can jump.
            if (fileData != null) {
                String baseStr = Base64.encodeToString(fileData,
                        Base64.DEFAULT);
                params.add(new BasicNameValuePair("imgStr", baseStr));
                params.add(new BasicNameValuePair("policynumber", photos
                        .get(i).getValue2()));
                params.add(new BasicNameValuePair("Pictype", photos.get(i)
                        .getValue3()));
                String result = HttpPoster.getInstance().post(url, params);
                AppLogger.getInstance().log("HK_PostPhotos_Thread",
                        "result:" + result);
                String uploadResult = parseSuccess(result);
                if ("1".equals(uploadResult)) {
                    photos.get(i).setValue4(true);
                }
                // Integer math with the multiplication first: for 3 photos the first upload
                // reports 1*100/3 = 33 and the last 300/3 = 100.
                reporter.sendArgsObject(requestId, 3,
                        "" + (i + 1) * 100 / photos.size());
            } else {
                AppLogger.getInstance().log("HK_PostPhotos_Thread",
                        "result: data null");
            }
        }
        // A cleared flag here means cancel arrived during the last upload, so only code 2 is sent
        // and no list comes back; otherwise the list with its updated flags goes out as code 4
        // before code 2, and active is reset so isActive reports false.
        if (!active) {
            reporter.sendArgs(requestId, 2);
            AppLogger.getInstance().log("HK_PostPhotos_Thread", "return");
        } else {
            reporter.sendArgsObject(requestId, 4, photos);
            reporter.sendArgs(requestId, 2);
            active = false;
        }
    }
}
