/*
 * Builds a titled alert dialog from a fixed layout that shows either a message or a custom view
 * and up to two buttons. Builder setters only store text and listeners, and create() fills the
 * layout, hides any button whose text was never set and returns the unshown dialog. A button with
 * text but no listener is shown with no click handler attached here. When both a message and a
 * custom view are present, the message wins.
 */
package com.pelderio.smartvideophone.ansheng.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

public class MessageDialog extends Dialog {

    public MessageDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String message;
        private String positiveText, negativeText;
        private View customView;
        private String title;
        /**
         * Each stays null when its button was given without a listener, which leaves that button
         * with no click handler.
         */
        private DialogInterface.OnClickListener positiveListener,
                negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * In create() a non-null message takes priority over any custom view; leave it null for
         * the custom view to be used.
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A null title clears the title view's text rather than keeping a layout default, since
         * create() always calls setText with it.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * A null text hides the positive button entirely, whatever listener is passed.
         */
        public Builder setPositiveButton(String text,
                                         DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * A null text hides the negative button, and its listener is then never attached.
         */
        public Builder setNegativeButton(String text,
                                         DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public MessageDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final MessageDialog dialog = new MessageDialog(context,
                    R.style.Dialog);
            // Inflated with a null root, so the layout's own root params are dropped;
            // addContentView supplies MATCH_PARENT width and WRAP_CONTENT height instead. The
            // title is then set even when null.
            View layout = inflater.inflate(R.layout.ui_alert_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the dialog title
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            // set the confirm button
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveText);
                // Text alone is enough to show the button; the handler is attached only when a
                // listener exists, and it does not dismiss the dialog.
                if (positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // set the cancel button
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeText);
                // Same rule as the positive button: text shows it, a listener adds the handler.
                if (negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }
            // set content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (customView != null) {
                // if no message set a custom view on the dialog
                ((LinearLayout) layout.findViewById(R.id.content))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(
                        customView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // At this point a non-null message has filled R.id.message; only when message is null
            // does customView replace the children of R.id.content, and with both null the
            // layout's defaults remain.
            dialog.setContentView(layout);
            return dialog;
        }

    }

}
