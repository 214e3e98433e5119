/*
 * Shows a lookup field as a tappable TextView with an arrow icon that opens DropDownSearchActivity
 * to pick a value. On click, the caption and the key=value pairs are encrypted into the intent
 * extras, the activity is started and a local broadcast receiver is registered for the result.
 * When a broadcast with the expected action arrives and the search was not closed, the chosen
 * value is shown and its key is passed to the listener. The click handler is attached only when
 * the context is an AppCompatActivity and lookup values exist.
 */
package com.sollaren.customappbuilder.ui.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.ui.activity.DropDownSearchActivity;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("AppCompatCustomView")
public class CustomDropDown extends TextView {
	
	private static final Logger Log = LoggerFactory.getLogger(CustomDropDown.class);
	
	/**
	 * Without a listener, a selection neither updates the text nor is reported.
	 */
	private MapItemSelectedListener mapItemSelectedListener;

    /**
     * A broadcast whose action fails validation is ignored and the receiver stays registered; any
     * other broadcast unregisters it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.DROP_DOWN_BROADCAST", null)) {
                return;
            }
            // A closed search leaves the text and listener untouched.
            if (!DropDownSearchActivity.isSearchClosed(intent)) {
                if (mapItemSelectedListener != null) {
                    CustomDropDown.this.setText(DropDownSearchActivity.getSelectedValue(intent));
                    mapItemSelectedListener.onMapItemSelected(CustomDropDown.this, DropDownSearchActivity.getSelectedKey(intent));
                }
            }
            // Unregistering here makes each registration handle exactly one result.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };
	
	public CustomDropDown(Context context) {
		super(context);
	}
	
	public CustomDropDown(final Context context, final FormField lookupField) {
		super(context);
		// The arrow is drawn at the right end through TopGravityDrawable, sized with 15dp
		// converted to pixels.
		Bitmap arrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.edittext_arrow);

        TopGravityDrawable icon = new TopGravityDrawable(context.getResources(), arrow,
               Utilities.convertDpToPixels(15, context));


		// Replaced below by one of the two branch backgrounds.
		setBackgroundResource(R.drawable.edit_text_box);
        setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        this.setLayoutParams(params);
        final int padding = Utilities.convertDpToPixels(10.0f,context);
        setCompoundDrawablePadding(padding);
        setPadding(padding,padding,padding,padding);
        // The dimension is already in pixels, so the size is applied as COMPLEX_UNIT_PX to avoid
        // scaling it twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.form_text_size_fields));
        setTextColor(context.getResources().getColor( R.color.black_90));

        // Without a touchscreen the view is made focusable and clickable so key navigation can
        // reach it, with a border selector as the focus cue.
        if(!Utilities.isTouchAvailable(context)){
            setFocusable(true);
            setClickable(true);
            setBackgroundResource(R.drawable.selector_feature_phone_button_border);
        }else{
            setBackgroundResource(R.drawable.edit_text_box);
        }

		if (context instanceof AppCompatActivity) {
			if (lookupField.getLookupValues() != null) {
				setOnClickListener(v -> showDropDownSearchScreen(context, lookupField));
			}
		}

		// The field index is used as the tag, as the other form views do.
		setTag(lookupField.getIndex());
	}

	public void setMapItemSelectedListener(MapItemSelectedListener mapItemSelectedListener) {
		this.mapItemSelectedListener = mapItemSelectedListener;
	}

    /**
     * The data extra is "key=value," for each entry, with a trailing comma. Uri.encode escapes ','
     * and '=' inside values, e.g. {"1":"A,B"} becomes "1=A%2CB,"; keys are not encoded. The
     * receiver is registered after the activity starts, once per tap.
     */
    private void showDropDownSearchScreen(Context context, FormField lookupField) {
        Intent intent = new Intent(context, DropDownSearchActivity.class);
        EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
        intent.putExtra("title", encryptString(lookupField.getCaption(), encryptDecrypt));
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : lookupField.getLookupValues().entrySet()) {
            stringBuilder.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append(',');
        }
        intent.putExtra("data", encryptString(stringBuilder.toString(), encryptDecrypt));
        context.startActivity(intent);

        final IntentFilter dropDownBroadcastFilter = new IntentFilter("com.sollaren.customappbuilder.DROP_DOWN_BROADCAST");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, dropDownBroadcastFilter);
    }

    /**
     * Returns "" when encryption throws any of the listed exceptions or yields empty text, and
     * logs the failure, so the activity may receive an empty extra.
     */
    private String encryptString(String clearString, EncryptDecrypt encryptDecrypt) {
        String encryptedString = "";

        try {
            encryptedString = encryptDecrypt.encryptToBase64String(clearString);
            if (TextUtils.isEmpty(encryptedString)) {
                encryptedString = "";
                Log.error("encryptString(): Encrypted data is empty");
            }
        } catch (IllegalArgumentException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | KeyStoreException | CertificateException | IOException | NoSuchProviderException | UnrecoverableEntryException | BadPaddingException | IllegalBlockSizeException e) {
            encryptedString =  "";

            Log.error("encryptString(): ", e);
        }

        return encryptedString;
    }

}
