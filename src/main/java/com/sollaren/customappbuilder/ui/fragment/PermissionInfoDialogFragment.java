package com.sollaren.customappbuilder.ui.fragment;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

public class PermissionInfoDialogFragment extends BaseDialogFragment {

    public static final String TAG = PermissionInfoDialogFragment.class.getName();
    private static final String DIALOG_ID = "dialog_id";
    private static final String MESSAGE_ID = "message_id";
    private static final String HIDE_NEGATIVE_BUTTON = "hide_negative_button";
    private static final float TABLET_WIDTH_DP = 400;
    private static final float TABLET_HEIGHT_DP = 400;
    private static final float LONG_EDGE_SCALE = 0.6f;
    private static final float SHORT_EDGE_SCALE = 0.95f;

    private ConfirmDialogFragment.Listener listener;

    /**
     * The ids are kept in the arguments so they survive recreation. messageId must be a string
     * resource, because onCreateView passes it to getString().
     */
    public static PermissionInfoDialogFragment newInstance(int dialogId, int messageId, boolean hideNegativeButton) {
        PermissionInfoDialogFragment fragment = new PermissionInfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_ID, dialogId);
        bundle.putInt(MESSAGE_ID, messageId);
        bundle.putBoolean(HIDE_NEGATIVE_BUTTON, hideNegativeButton);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment target = getTargetFragment();
        // Use the target fragment when it implements the listener; otherwise the hosting activity
        // must implement ConfirmDialogFragment.Listener, or this cast throws ClassCastException.
        if (target != null && target instanceof ConfirmDialogFragment.Listener) {
            listener = (ConfirmDialogFragment.Listener)target;
        }
        else {
            listener = (ConfirmDialogFragment.Listener)getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Bundle bundle = requireArguments();
        final int dialogId = bundle.getInt(DIALOG_ID);
        int messageId = bundle.getInt(MESSAGE_ID);
        final boolean hideNegativeButton = bundle.getBoolean(HIDE_NEGATIVE_BUTTON);

        // Inflate the card view layout
        View view = inflater.inflate(R.layout.dialog_fragment_permission_info, null);

        // Set the positive button navigate away
        TextView positiveButton = view.findViewById(R.id.buttonPositive);
        // The listener is called before dismiss, with the dialog id so it can tell which dialog
        // answered. The data is always null.
        positiveButton.setOnClickListener(v -> {
            listener.dialogPositive(dialogId, null);
            dismiss();
        });

        // Set the negative button navigate away or hide
        TextView negativeButton = view.findViewById(R.id.buttonNegative);
        if (hideNegativeButton ) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setOnClickListener(v -> {
                listener.dialogNegative(dialogId, null);
                dismiss();
            });
        }

        // Set the message
        TextView message = view.findViewById(R.id.message);
        String messageText = getResources().getString(messageId);
        message.setText(messageText);

        // Prevent the dialog from being cancelled by tapping outside or pressing the back button
        setCancelable(false);

        return view;
    }

    // Change the size of the dialog
    @Override
    public void  onStart() {
        super.onStart();
        // Check for tablet vs phone
        int          dialogWidth;
        int          dialogHeight;


        // Phone sizing is taken from the activity window's visible display frame, not from the
        // dialog's own window.
        Window window = getActivity().getWindow();
        if (window != null) {

            // Get the dimensions of the activity
            Rect decorRect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(decorRect);

            // Phone
            if (!Utilities.isTablet()) {

                // Get the screen orientation
                int screen = getResources().getConfiguration().orientation;

                // Switch the long edge scale based on the screen rotation
                float widthScale = (screen == Configuration.ORIENTATION_PORTRAIT) ? SHORT_EDGE_SCALE : LONG_EDGE_SCALE;
                float heightScale = (screen == Configuration.ORIENTATION_PORTRAIT) ? LONG_EDGE_SCALE : SHORT_EDGE_SCALE;

                // Scale the dialog based on the activity width and height
                dialogWidth = (int) ((float) decorRect.width() * widthScale);
                dialogHeight = (int) ((float) decorRect.height() * heightScale);
            }
            else {

                // Tablet, dialogs have a fixed size
                dialogWidth = Utilities.convertDpToPixels(TABLET_WIDTH_DP, requireContext());
                dialogHeight = Utilities.convertDpToPixels(TABLET_HEIGHT_DP, requireContext());
            }

            // Reset the layout params
            Window dw = getDialog().getWindow();
            if (dw != null) {
                dw.setLayout(dialogWidth, dialogHeight);
            }
        }
    }

    // Return true if this dialog has the passed in id
    public boolean hasDialogId(int id) {
        // requireArguments() throws if this fragment was not built through newInstance().
        return  requireArguments().getInt(DIALOG_ID) == id;
    }
}
