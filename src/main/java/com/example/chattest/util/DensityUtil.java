/*
 * Converts dp to pixels by delegating to SocketConnector's dip2px.
 */
package com.example.chattest.util;

import android.content.Context;

import com.pelderio.smartvideophone05.util.SocketConnector;

public class DensityUtil {
	public static int dpToPx(Context context, int dp) {
		return SocketConnector.getInstance().dip2px(context, dp);
	}
}
