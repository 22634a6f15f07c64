/*
 * Shows a long, centred toast whose view is a custom inflated layout holding the message text.
 */
package com.pelderio.smartvideophone.ansheng.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;

public class ToastUtil {
    public static void show(Context context, ViewGroup parent, String msg) {
        // The toast is built on the application context, while inflation uses the given context so
        // its theme applies to the layout.
        Context ctx = context.getApplicationContext();
        View layout = LayoutInflater.from(context).inflate(
                R.layout.toastui, parent, false);
        TextView textview_toast = (TextView) layout
                .findViewById(R.id.textView_toast);
        textview_toast.setText(msg);
        Toast toast = new Toast(ctx);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        // Centred, then moved 150 pixels down by the y offset.
        toast.setGravity(Gravity.CENTER, 0, 150);
        toast.show();
    }
}
