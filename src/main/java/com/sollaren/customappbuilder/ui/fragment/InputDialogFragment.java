package com.sollaren.customappbuilder.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.sollaren.customappbuilder.ui.activity.InputDialogInterface;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

/**
 * Asks for one line of text. OK hands the text to the host activity's dialogOk; Cancel, Back or a
 * tap outside report dialogCancel. The host activity must implement InputDialogInterface.
 */
public class InputDialogFragment extends BaseDialogFragment {

    private static final String DIALOG_ID = "dialog_id";
    private static final String MESSAGE_ID = "message_id";
    private static final String MESSAGE = "message";

    private InputDialogInterface listener;

    public static InputDialogFragment newInstance(int dialogId, int messageId) {
        InputDialogFragment fragment = new InputDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    public static InputDialogFragment newInstance(int dialogId, String message) {
        InputDialogFragment fragment = new InputDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (InputDialogInterface) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int dialogId = args.getInt(DIALOG_ID);
        String message = args.getString(MESSAGE);
        if (TextUtils.isEmpty(message)) {
            message = getString(args.getInt(MESSAGE_ID));
        }

        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);

        FrameLayout container = new FrameLayout(getActivity());
        int margin = Utilities.convertDpToPixels(20, getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, 0, margin, 0);
        container.addView(input, params);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setView(container);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.dialogOk(dialogId, input.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.dialogCancel(dialogId);
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        listener.dialogCancel(getArguments().getInt(DIALOG_ID));
    }
}
