/*
 * Shows a one-button, non-cancelable alert whose message comes either from a string or from a
 * string resource, built from arguments stored by static factories so the fragment manager can
 * recreate it. Pressing the button reports the caller's dialog id and two long tags to a Listener,
 * taken from the target fragment when it implements Listener and otherwise from the host activity,
 * and then dismisses the dialog.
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
import androidx.fragment.app.FragmentActivity;

import com.att.workforcemanager.sec.R;

public class AlertDialogFragment extends BaseDialogFragment {

    /**
     * Fragment-manager tag under which BaseFragment.showAlertDialog shows this dialog.
     */
    public static final String ALERT_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment";

    private static final String BUTTON_ID = "button_id";
    private static final String DIALOG_ID = "dialog_id";
    private static final String MESSAGE = "message";
    private static final String MESSAGE_ID = "message_id";
    private static final String TAG1 = "tag1";
    private static final String TAG2 = "tag2";

    /**
     * Every factory keeps its values in the arguments Bundle rather than fields, since a recreated
     * fragment gets its arguments back. The overloads differ in whether the text is a resource id
     * or a string, and whether the button label is replaced.
     */
    public static AlertDialogFragment newInstance(int dialogId, int messageId, long tag1, long tag2) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, messageId);
        args.putLong(TAG1, tag1);
        args.putLong(TAG2, tag2);

        fragment.setArguments(args);

        return fragment;
    }

    public static AlertDialogFragment newInstance(int dialogId, int messageId, int buttonId, long tag1, long tag2) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, messageId);
        args.putInt(BUTTON_ID, buttonId);
        args.putLong(TAG1, tag1);
        args.putLong(TAG2, tag2);

        fragment.setArguments(args);

        return fragment;
    }

    public static AlertDialogFragment newInstance(int dialogId, String message, int buttonId, long tag1, long tag2) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(MESSAGE, message);
        args.putInt(BUTTON_ID, buttonId);
        args.putLong(TAG1, tag1);
        args.putLong(TAG2, tag2);

        fragment.setArguments(args);

        return fragment;
    }

    public static AlertDialogFragment newInstance(int dialogId, String message, long tag1, long tag2) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putString(MESSAGE, message);
        args.putLong(TAG1, tag1);
        args.putLong(TAG2, tag2);

        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Stays null when neither the target fragment nor the activity implements Listener; the button
     * then only dismisses.
     */
    private Listener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A target fragment wins; the activity is consulted only when there is no target fragment
        // or it does not implement Listener.
        Fragment targetFragment = getTargetFragment();
        if ((targetFragment != null) && (targetFragment instanceof Listener)) {
            listener = (Listener)targetFragment;
        }
        else {
            FragmentActivity activity = getActivity();
            if ((activity != null) && (activity instanceof Listener)) {
                listener = (Listener)activity;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int dialogId = args.getInt(DIALOG_ID);
        int messageId = args.getInt(MESSAGE_ID);
        // Each factory stores either MESSAGE or MESSAGE_ID, never both; the absent key reads back
        // as null or 0.
        String message = args.getString(MESSAGE);
        final long tag1 = args.getLong(TAG1);
        final long tag2 = args.getLong(TAG2);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_fragment_alert, null);
        TextView messageTV = view.findViewById(androidx.transition.R.id.message);

        TextView buttonOK = view.findViewById(R.id.buttonOK);
        // Without BUTTON_ID the button keeps its label from the layout.
        if (args.containsKey(BUTTON_ID)) {
            int buttonId = args.getInt(BUTTON_ID);
            buttonOK.setText(buttonId);
        }
        buttonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener hears of the dismissal before the dialog closes.
                if (listener != null) {
                    listener.dialogDismissed(dialogId, tag1, tag2);
                }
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
        // Cancel is blocked on both the dialog and the DialogFragment, which handles the back key,
        // so the user can leave only through the button that notifies the listener.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }

    /**
     * Implemented by a target fragment or the host activity to learn which alert closed; tag1 and
     * tag2 come back as given to newInstance.
     */
    public interface Listener {
        void dialogDismissed(int dialogId, long tag1, long tag2);
    }
}
