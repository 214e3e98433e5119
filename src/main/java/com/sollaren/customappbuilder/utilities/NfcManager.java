package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * NFC state of the device.
 */
public class NfcManager {
    private NfcManager() {
    }

    public static boolean nfcEnabled(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public static boolean nfcNotSupported(Context context) {
        return NfcAdapter.getDefaultAdapter(context) == null;
    }
}
