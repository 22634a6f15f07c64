/*
 * Captures a handwritten signature on a SignaturePad and keeps it in a static bitmap that other
 * code reads through getSignatureBitmap. The clear and confirm buttons are enabled only while the
 * pad holds strokes. Confirm saves the bitmap, sets a result code and finishes, while cancel
 * finishes without touching the stored bitmap.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.pelderio.smartvideophone.astp.R;

public class SignatureActivity extends Activity {

    private SignaturePad signaturePad;
    private Button clearButton;
    private Button confirmButton;
    private Button cancelButton;
    
    /**
     * Static, so it outlives this activity. It stays null until the first confirm, then holds the
     * last confirmed signature until another confirm replaces it.
     */
    private static Bitmap signatureBitmap = null;
    public static Bitmap getSignatureBitmap() { return signatureBitmap; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        initViews();
    }

    private void initViews() {
        signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        signaturePad.setMinWidth(5);
        signaturePad.setMaxWidth(10);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                clearButton.setEnabled(true);
                confirmButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                clearButton.setEnabled(false);
                confirmButton.setEnabled(false);
            }
        });

        clearButton = (Button) findViewById(R.id.btn_clear);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        // Only confirm starts disabled; clear stays enabled until the first onClear.
        confirmButton.setEnabled(false);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureBitmap = signaturePad.getSignatureBitmap();
                
                // The result code is the value of R.id.result_signature, not RESULT_OK, so the
                // caller must compare against that id.
                setResult(R.id.result_signature);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
