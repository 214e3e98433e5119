package com.sollaren.customappbuilder.ui.view;

import android.text.InputType;
import android.text.method.NumberKeyListener;

import androidx.annotation.NonNull;

/**
 * Key listener of currency fields: digits and a minus sign. The field's own text watcher turns
 * the digits into the amount and the minus into its sign.
 */
public class SignedCurrencyKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED_CHARS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-'};

    private static SignedCurrencyKeyListener instance;

    public static synchronized SignedCurrencyKeyListener getInstance() {
        if (instance == null) {
            instance = new SignedCurrencyKeyListener();
        }
        return instance;
    }

    @NonNull
    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED_CHARS;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
