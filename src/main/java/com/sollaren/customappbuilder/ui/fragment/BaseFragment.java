/*
 * Base for the app's fragments: reports resume and pause to AppVisibilityMonitor, remembers the
 * options menu so it can be closed in onStop, and maps transport status strings to localized text.
 * It also shows alert, confirm and progress dialogs, setting this fragment as target so the
 * dialogs' Listener callbacks reach a subclass that implements them. The progress dialog is found
 * by one fixed tag, and a second show is skipped while one is found under it.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.att.workforcemanager.sec.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFragment extends Fragment {

    protected static final Logger Log = LoggerFactory.getLogger(BaseFragment.class);

    /**
     * Menu from the last onCreateOptionsMenu, null until one is created; kept only so onStop can
     * close it.
     */
    private Menu menu;

    protected void closeProgressDialog() {
        // Must match the tag used by showProgressDialog; a progress dialog shown under any other
        // tag is not found here.
        DialogFragment fragment = (DialogFragment) getFragmentManager().
                findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    protected void dismissMenu() {
        if (menu != null) {
            menu.close();
        }
    }

    public String localizeTransportStatus(Resources resources, String transportStatus) {
        // Only exact, case-sensitive matches are translated; any other value, such as "completed"
        // or "Running", shows as pending, and a null status throws on equals.
        if (transportStatus.equals("Completed"))
            return resources.getString(R.string.completed);
        else if (transportStatus.equals("Failed"))
            return resources.getString(R.string.failed);
        else if (transportStatus.equals("OK"))
            return resources.getString(R.string.ok);
        else
            return resources.getString(R.string.pending);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Subclasses that override onPause or onResume must call super, or AppVisibilityMonitor
        // never hears about this fragment.
        AppVisibilityMonitor.getInstance().onFragmentPause(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AppVisibilityMonitor.getInstance().onFragmentResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes an options menu that is still open when the fragment stops.
        dismissMenu();
    }

    protected void showAlertDialog(int dialogId, int messageId, long tag1, long tag2) {
        // The resource is resolved here and passed on as a string, so AlertDialogFragment receives
        // text rather than an id.
        String message = getString(messageId);
        showAlertDialog(dialogId, message, tag1, tag2);
    }

    protected void showConfirmDialog(int dialogId, int messageId, int positiveButtonId, int negativeButtonId, Object tag) {
        String message = getString(messageId);
        showConfirmDialog(dialogId, message, positiveButtonId, negativeButtonId, tag);
    }

    protected void showProgressDialog() {
        showProgressDialog(-1);
    }


    protected void showAlertDialog(int dialogId, String message, long tag1, long tag2) {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(dialogId, message, tag1, tag2);
        // Targeting this fragment lets AlertDialogFragment use it as Listener when a subclass
        // implements it; the request code 0 is not read by either dialog.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), AlertDialogFragment.ALERT_DIALOG_FRAGMENT_TAG);
    }

    protected void showConfirmDialog(int dialogId,
                                     String message,
                                     int positiveButtonId,
                                     int negativeButtonId,
                                     Object tag) {

        // A non-null tag must implement Serializable, because ConfirmDialogFragment casts it when
        // storing it in the arguments.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(dialogId, message, positiveButtonId, negativeButtonId, tag);

        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG);
    }

    protected void showProgressDialog(int messageId) {
        DialogFragment fragment = (DialogFragment)getFragmentManager().
                findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        // Showing is skipped when a progress dialog is already found under the tag, so repeated
        // calls do not stack dialogs; closeProgressDialog removes it by the same tag.
        if (fragment == null) {
            ProgressDialogFragment.newInstance(messageId, false).
                    show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        }
    }

}
