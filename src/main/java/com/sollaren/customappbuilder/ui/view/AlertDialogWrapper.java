package com.sollaren.customappbuilder.ui.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a one-button AlertDialogFragment from code that holds no fragment manager of its own
 * (e.g. a request callback). The dismissal is reported to the fragment if one is given and it
 * is an AlertDialogFragment.Listener, else to the activity, as AlertDialogFragment does.
 */
public class AlertDialogWrapper {

    private static final Logger Log = LoggerFactory.getLogger(AlertDialogWrapper.class);

    public enum Result {
        /** The dialog was shown. */
        SHOWN,
        /** A dialog with the same tag is already showing; no second one was added. */
        ALREADY_SHOWN,
        /** The activity is finishing or has saved its state, so no dialog can be added. */
        NOT_SHOWN
    }

    public Result showDialog(int dialogId, String tag, int messageResId, FragmentActivity activity, Fragment fragment) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.debug("showDialog(): No activity to show dialog {}", dialogId);
            return Result.NOT_SHOWN;
        }

        // The target fragment must live in the same fragment manager as the dialog.
        FragmentManager fm = (fragment != null && fragment.isAdded())
                ? fragment.getParentFragmentManager() : activity.getSupportFragmentManager();

        if (fm.isStateSaved()) {
            Log.debug("showDialog(): State already saved, dialog {} not shown", dialogId);
            return Result.NOT_SHOWN;
        }
        if (fm.findFragmentByTag(tag) != null) {
            return Result.ALREADY_SHOWN;
        }

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(dialogId, messageResId, 0L, 0L);
        if (fragment != null && fragment.isAdded()) {
            dialog.setTargetFragment(fragment, 0);
        }
        dialog.showNow(fm, tag);
        return Result.SHOWN;
    }
}
