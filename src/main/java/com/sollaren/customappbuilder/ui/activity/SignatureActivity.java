/*
 * Shows a full-screen pad where the user draws a signature, then returns the saved signature's id
 * to the caller. Save stores the drawn bitmap under the "formFolder" extra and, on success, sets
 * RESULT_OK with an "id" extra added to the launching intent. Cancel, or Save with nothing drawn
 * or a failed save, finishes without setting a result, so the caller sees Android's default
 * RESULT_CANCELED.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.view.SignatureView;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureActivity extends BaseFragmentActivity implements ISaveWork {

    private static final Logger Log = LoggerFactory.getLogger(SignatureActivity.class);

    /**
     * Returning false tells the ISaveWork machinery that this screen has no unsaved work to keep.
     */
    @Override
    public boolean canSaveWork() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects window features requested
        // after the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signature);

        Intent intent = getIntent();
        final String formFolder = intent.getStringExtra("formFolder");
        final BinaryTag binaryTag = (BinaryTag) intent.getSerializableExtra("it");

        final SignatureView signatureView = (SignatureView) findViewById(R.id.signature_container);

        TextView saveButton = (TextView) findViewById(R.id.signature_button_save);
        TextView clearButton = (TextView) findViewById(R.id.signature_button_clear);
        TextView cancelButton = (TextView) findViewById(R.id.signature_button_cancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (signatureView.hasSignature()) {

                    Log.debug("Saving signature");

                    Bitmap bitmap = signatureView.getImage();
                    String id;
                    try {
                        id = Utilities.saveSignature(SignatureActivity.this, bitmap, formFolder);
                        // A null id from saveSignature leaves the result unset, so the caller
                        // treats it like a cancel.
                        if (id != null) {
                            Intent intent = SignatureActivity.this.getIntent();
                            intent.putExtra("id", id);
                            SignatureActivity.this.setResult(Activity.RESULT_OK, intent);
                        }
                    } catch (IllegalStateException | IllegalArgumentException | GeneralSecurityException | IOException e) {
                        Log.error("Error saving signature", e);
                    }
                }

                // Runs whether or not anything was saved, so Save always closes the screen.
                SignatureActivity.this.finish();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signatureView.clearSignature();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignatureActivity.this.finish();
            }
        });

    }

}
