/*
 * Builds a themed dialog whose inflated layout holds a text field, confirm and cancel buttons and
 * a notice line. The Builder collects the context, the parent and two listeners, and create()
 * inflates the layout, wires each button to its listener and returns the dialog without showing
 * it. The confirm listener receives the EditText itself, so the caller reads and checks its
 * contents. Both listeners must be set before a button is tapped, because the click handlers call
 * them with no null check.
 */
package com.pelderio.smartvideophone.ansheng.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

public class CustomDialog extends Dialog {
    /**
     * Private, so instances come only from Builder.create().
     */
    private CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private ConfirmListener confirmListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Serves only as the inflation parent for layout params; inflate is called with
         * attachToRoot false, so the layout is never added to it.
         */
        private ViewGroup parent;
        private String notifyText;

        public Builder(Context context, ViewGroup parent) {
            this.context = context;
            this.parent = parent;
        }

        /**
         * 取消按钮点击事件
         */
        public Builder setNegativeListener(
                DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        /**
         * 确认按钮点击事件
         */
        public Builder setConfirmListener(ConfirmListener listener) {
            confirmListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context,
                    R.style.customDialog);
            // The dialog is themed with R.style.customDialog, and the layout is sized by
            // addContentView to fill the window in both directions.
            View layout = LayoutInflater.from(context).inflate(
                    R.layout.dialog_phone_set, parent, false);
            dialog.addContentView(layout, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            final EditText edit_phone = (EditText) layout
                    .findViewById(R.id.edit_username);
            // set the confirm button

            layout.findViewById(R.id.btn_confirm).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Passes BUTTON_POSITIVE and the live EditText; nothing here dismisses
                            // the dialog, so the listener decides whether to close it.
                            confirmListener.onConfirm(dialog,
                                    DialogInterface.BUTTON_POSITIVE,
                                    edit_phone);
                        }
                    });
            // set the cancel button
            layout.findViewById(R.id.btn_cancel).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // The click alone does not close the dialog; dismissal is left to the
                            // negative listener.
                            negativeListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });

            //修改弹框预警文字提示
            if (!TextUtils.isEmpty(notifyText)) {
                // Reached only for non-empty notifyText; a null or empty value leaves tv_notify
                // with the text from the layout.
                TextView tv_notify = (TextView) layout
                        .findViewById(R.id.tv_notify);
                tv_notify.setText(notifyText);
            }

            dialog.setContentView(layout);
            // Returned unshown; the caller must call show().
            return dialog;
        }

        /**
         * Confirm callback that adds the dialog's EditText to the usual dialog and button-id pair.
         */
        public interface ConfirmListener {
            public void onConfirm(DialogInterface dialog, int which,
                                  EditText editText);
        }
    }
}
