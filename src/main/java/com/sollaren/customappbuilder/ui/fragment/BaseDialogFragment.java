/*
 * Common DialogFragment base for the app's dialogs; it adds no behaviour of its own.
 */
package com.sollaren.customappbuilder.ui.fragment;

import androidx.fragment.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {

    public BaseDialogFragment() {
    }
}
