/*
 * Posts one case's site coordinates to a web endpoint on its own thread. The constructor only
 * stores the URL, case number and the two coordinate strings. run turns them into form fields and
 * hands them to the shared HttpPoster in one post call. No result is reported back to the caller.
 */
package com.pelderio.smartvideophone05.network;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.HttpPoster;

/**
 * 案件GPS上传线程
 * 
 *
 */

public class PhotoGpsThread extends Thread {
	private String caseNo;// 案件号
	private String longitude;// 经度
	private String latitude;// 纬度
	private String url = "";// 连接

	/** *****************************构造函数************************ */
	/**
	 * 构造函数
	 * @param url
	 * @param caseNo
	 * @param longitude
	 * @param latitude
	 */
	public PhotoGpsThread(String url, String caseNo, String longitude, String latitude) {
		this.url = url;
		this.caseNo = caseNo;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	public void run() {
		AppLogger.getInstance().log("Web_Photo_GPSThread", "Url:" + url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The request type is the fixed value 18. The other three fields pass the constructor's
		// strings through unchanged.
		nameValuePairs.add(new BasicNameValuePair("reqType", "18"));
		nameValuePairs.add(new BasicNameValuePair("caseNo", caseNo));
		nameValuePairs.add(new BasicNameValuePair("siteLongitude", longitude));
		nameValuePairs.add(new BasicNameValuePair("siteLatitude", latitude));
		
		HttpPoster.getInstance().post(url, nameValuePairs);
	}
}
