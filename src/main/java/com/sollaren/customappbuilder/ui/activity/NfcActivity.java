package com.sollaren.customappbuilder.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.NfcScan;
import com.sollaren.customappbuilder.utilities.NfcManager;
import com.att.workforcemanager.sec.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Waits for an NFC tag while in the foreground and returns the NDEF records of the first tag read,
 * one NfcScan per record, as a JSON list in the "nfc_scans" extra. Tags without NDEF data are
 * reported and the screen keeps waiting. Cancel or Back return no result.
 */
public class NfcActivity extends BaseFragmentActivity implements ISaveWork, NfcAdapter.ReaderCallback {

    public static final String NFC_SCANS = "nfc_scans";

    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE;

    private NfcAdapter nfcAdapter;

    /**
     * Nothing here is kept when the user leaves.
     */
    @Override
    public boolean canSaveWork() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nfc);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        Button cancelButton = findViewById(R.id.nfc_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // NFC may have been switched off while this screen was in the background.
        if (nfcAdapter == null || !NfcManager.nfcEnabled(this)) {
            Toast.makeText(this, R.string.nfc_not_enabled, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        nfcAdapter.enableReaderMode(this, this, READER_FLAGS, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
    }

    /**
     * Runs on a binder thread; the result is handed back on the UI thread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        NdefMessage message = ndef != null ? ndef.getCachedNdefMessage() : null;

        final List<NfcScan> scans = new ArrayList<>();
        if (message != null) {
            for (NdefRecord record : message.getRecords()) {
                if (record.getTnf() == NdefRecord.TNF_EMPTY) {
                    continue;
                }
                scans.add(new NfcScan(record.getTnf(),
                        new String(record.getType(), StandardCharsets.US_ASCII),
                        new String(record.getId(), StandardCharsets.US_ASCII),
                        payloadToString(record)));
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (scans.isEmpty()) {
                    Toast.makeText(NfcActivity.this, R.string.nfc_tag_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                Log.debug("NfcActivity: {} record(s) read", scans.size());
                Intent intent = new Intent();
                intent.putExtra(NFC_SCANS, BaseModel.getGson().toJson(scans));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Text records give their text without the language code, URI records their full URI, any
     * other record its payload read as UTF-8.
     */
    private static String payloadToString(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                && payload.length > 0) {
            int status = payload[0];
            Charset charset = (status & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
            int languageLength = status & 0x3F;
            int start = 1 + languageLength;
            if (start <= payload.length) {
                return new String(payload, start, payload.length - start, charset);
            }
        }

        Uri uri = record.getTnf() != NdefRecord.TNF_EXTERNAL_TYPE ? record.toUri() : null;
        if (uri != null) {
            return uri.toString();
        }

        return new String(payload, StandardCharsets.UTF_8);
    }
}
