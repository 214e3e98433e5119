/*
 * Shows a two-button confirm dialog whose message is a string or a string resource and whose
 * button labels can be replaced by resource ids. Factories store the dialog id, text, labels and
 * an optional Serializable tag in the arguments Bundle, and onCreateDialog rebuilds the dialog
 * from them. Each button calls dialogPositive or dialogNegative on a Listener, the target fragment
 * if it implements Listener, else the host activity, then dismisses. The dialog cannot be
 * cancelled, so the user leaves it only through one of the buttons.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.att.workforcemanager.sec.R;

import java.io.Serializable;

public class ConfirmDialogFragment extends BaseDialogFragment {
    /**
     * Fragment-manager tag under which BaseFragment.showConfirmDialog shows this dialog.
     */
    public static final String CONFIRM_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment";

    private static final String DIALOG_ID = "dialog_id";
    private static final String MESSAGE = "message";
    private static final String NEGATIVE_BUTTON_ID = "negative_button_id";
    private static final String POSITIVE_BUTTON_ID = "positive_button_id";
    private static final String MESSAGE_ID = "message_id";
    private static final String TAG = "tag";

    /**
     * The tag is stored only when non-null and must implement Serializable, or this cast throws
     * ClassCastException; overloads without button ids keep the layout's labels.
     */
    public static ConfirmDialogFragment newInstance(int dialogId, int messageId, Object tag) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, messageId);
        if (tag != null) {
            args.putSerializable(TAG, (Serializable)tag);
        }

        fragment.setArguments(args);

        return fragment;
    }

    public static ConfirmDialogFragment newInstance(int dialogId,
                                                    int messageId,
                                                    int positiveButtonId,
                                                    int negativeButtonId,
                                                    Object tag) {

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, messageId);
        args.putInt(POSITIVE_BUTTON_ID, positiveButtonId);
        args.putInt(NEGATIVE_BUTTON_ID, negativeButtonId);
        if (tag != null) {
            args.putSerializable(TAG, (Serializable)tag);
        }

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Like the resource-id factories, but the message is stored as text under MESSAGE and
     * MESSAGE_ID is left unset.
     */
    public static ConfirmDialogFragment newInstance(int dialogId,
                                                    String message,
                                                    Object tag) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(MESSAGE, message);
        if (tag != null) {
            args.putSerializable(TAG, (Serializable)tag);
        }

        fragment.setArguments(args);
        return fragment;
    }

    public static ConfirmDialogFragment newInstance(int dialogId,
                                                    String message,
                                                    int positiveButtonId,
                                                    int negativeButtonId,
                                                    Object tag) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(MESSAGE, message);
        args.putInt(POSITIVE_BUTTON_ID, positiveButtonId);
        args.putInt(NEGATIVE_BUTTON_ID, negativeButtonId);
        if (tag != null) {
            args.putSerializable(TAG, (Serializable)tag);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Told which button closed dialogId; tag is the object passed to newInstance, or null if none
     * was given.
     */
    public interface Listener {
        void dialogPositive(int dialogId, Object tag);

        void dialogNegative(int dialogId, Object tag);
    }

    /**
     * Must be resolved in onCreate, because both click handlers call it directly.
     */
    private Listener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment targetFragment = getTargetFragment();
        if ((targetFragment != null) && (targetFragment instanceof Listener)) {
            listener = (Listener)targetFragment;
        }
        else {
            // Without a target fragment that implements Listener, the host activity must implement
            // it, since this cast has no instanceof check and throws ClassCastException otherwise.
            listener = (Listener)getActivity();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int dialogId = args.getInt(DIALOG_ID);
        int messageId = args.getInt(MESSAGE_ID);
        String message = args.getString(MESSAGE);
        // containsKey tells "no tag" from a stored one, giving null when the factory was passed a
        // null tag.
        final Object tag = args.containsKey(TAG) ? args.getSerializable(TAG) : null;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_fragment_confirm, null);

        TextView messageTV = view.findViewById(androidx.transition.R.id.message);
        TextView buttonPositive = view.findViewById(R.id.buttonPositive);

        // Without POSITIVE_BUTTON_ID the button keeps its label from the layout; the negative
        // button follows the same rule.
        if (args.containsKey(POSITIVE_BUTTON_ID)) {
            buttonPositive.setText(args.getInt(POSITIVE_BUTTON_ID));
        }

        buttonPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is called before the dialog closes, with the same dialogId and tag
                // for both buttons.
                listener.dialogPositive(dialogId, tag);
                getDialog().dismiss();
            }
        });

        TextView buttonNegative = view.findViewById(R.id.buttonNegative);
        if (args.containsKey(NEGATIVE_BUTTON_ID)) {
            buttonNegative.setText(args.getInt(NEGATIVE_BUTTON_ID));
        }
        buttonNegative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.dialogNegative(dialogId, tag);
                getDialog().dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An empty or null message falls back to the MESSAGE_ID resource, so the string-based
        // factories need non-empty text.
        if (TextUtils.isEmpty(message)) {
            messageTV.setText(getResources().getString(messageId));
        } else {
            messageTV.setText(message);
        }

        builder.setView(view);
        Dialog dialog = builder.create();
        // Cancel is blocked on the dialog and on the DialogFragment, which handles the back key,
        // so neither back nor an outside touch skips the listener.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }
}
