/*
 * Hosts one form of a module. It reads from the launching intent the module, the saved-form id,
 * the draft-button flag and optional encoded API field values. It then loads the form
 * asynchronously under a progress dialog and places the form pager fragment in the form container
 * once loading ends while the activity is resumed. The pager reports back through listener
 * callbacks to save a draft, submit or abort, and the draft, submit and confirmed-exit paths clear
 * the shared form loader before finishing. Leaving by back, up or cancel goes through a confirm
 * dialog whose positive answer cancels the form.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver for form screens
 */
public class FormActivity extends BaseActionBarActivity implements FormActivityListener, ConfirmDialogFragment.Listener,
        FormLoaderListener {
    private static final Logger Log = LoggerFactory.getLogger(FormActivity.class);
    public static final String API_FIELD_VALUES = "api_field_values";
    /**
     * Dialog id passed to showConfirmDialogFragment and matched in dialogPositive.
     */
    public static final int DIALOG_ID_FORM_EXIT = 1;

    private com.sollaren.customappbuilder.models.Module module;
    /**
     * Zero for a new form. A positive id marks an edited saved form and makes loading use the
     * module version it was saved with.
     */
    private long formId;
    private boolean hideSaveDraft;
    private IDataAccess da;
    /**
     * Guards onSendForm against repeat submissions. It is set once and never cleared, since the
     * activity finishes right after sending.
     */
    private boolean sending;
    /**
     * Passed unchanged into the pager fragment; stays null when the intent lacks the extra.
     */
    private String encApiFieldValues;

    private void closeProgressDialog() {
        // Looked up by tag, so a dialog shown before a recreation is also found. Nothing happens
        // if none is showing.
        DialogFragment progressFragment = (DialogFragment)getSupportFragmentManager()
                .findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");

        if (progressFragment != null) {
            progressFragment.dismiss();
        }
    }

    /**
     * A stored value of -1 means the punch timer is forced hidden. If the new punch comes within
     * DRIVER_PUNCH_TIME_B4_HIDE of the previous stored one, -1 is stored; otherwise the new time
     * is stored. Example: a previous punch at T and a new one at T plus a gap no larger than the
     * limit hide the timer; the next punch then finds -1 and stores its own time, which shows the
     * timer again.
     */
    private void saveDriverPunchTime(FormData data) {
        long puncheTime = data.getSubmitted().getTime();
        long lastPunchTime = da.getDriverPunchTimeMs();
        long diff = puncheTime - lastPunchTime;
        Log.debug("saveDriverPunchTime(): Last punch time={} Punch time={} Diff={}", lastPunchTime, puncheTime, diff);

        // if within DRIVER_PUNCH_TIME_B4_HIDE of the last punch, hide the punch timer
        if ((lastPunchTime != -1) && (diff <= DriverPunchLandingFragment.DRIVER_PUNCH_TIME_B4_HIDE)) {
            Log.debug("saveDriverPunchTime(): Diff less <= {} - forcing punch timer to hidden", DriverPunchLandingFragment.DRIVER_PUNCH_TIME_B4_HIDE);
            da.setDriverPunchTimeMs(-1);
            return;
        }

        if (lastPunchTime == -1) {
            Log.debug("saveDriverPunchTime(): Punch timer was previously forced hidden - un-hiding");
        }

        // Save the punch time timestamp
        Log.debug("saveDriverPunchTime(): Saving punch time={}", puncheTime);
        da.setDriverPunchTimeMs(puncheTime);
    }

    private void showFormPagerFragment(com.sollaren.customappbuilder.models.Module module, Form form, boolean hideSaveDraft,
                                       String apiFieldValues) {
        // formId comes from the field, not from a parameter, so a saved form's id reaches the
        // pager.
        FormPagerFragment formPagerFragment = FormPagerFragment.newInstance(module, formId, hideSaveDraft, apiFieldValues);
        formPagerFragment.setForm(form);
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.replace(R.id.form_container, formPagerFragment, "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
        // commit() throws if state has already been saved. The only callers are formLoaded, which
        // checks for RESUMED, and onResume.
        trans.commit();

        // Close the progress dialog at this point
        closeProgressDialog();
    }

    private void showFormPagerFragmentAsync(com.sollaren.customappbuilder.models.Module module) {
        Log.debug("showFormPagerFragmentAsync(): Loading form");
        // Shown before loading starts, and closed by showFormPagerFragment once the pager is in
        // place.
        showProgressDialog();

        // If modifying a saved form, use the module version it was saved with
        if (formId > 0) {
            // This changes the module object held by the activity, because onCreate passes the
            // field itself, so later uses see the saved version too.
            module.setVersion(da.getSavedFormDataModuleVersion(formId));
        }

        // This activity is passed as both context and listener; results come back through
        // formLoaded or formLoadError.
        FormLoader.INSTANCE.loadForm(this, this, module);
    }

    private void showProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment progressFragment = (DialogFragment) fm
                .findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");

        // Only one progress dialog is added per tag; if one is already found, nothing is shown.
        if (progressFragment == null) {
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(-1, false);
            progressDialog.show(fm, "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment");
        }
    }

    @Override
    public void dialogNegative(int dialogId, Object extra) {

    }

    /**
     * Cancels the form in the pager if one exists, finishes, clears the shared form loader, then
     * records the exit in analytics. Other dialog ids are ignored.
     */
    @Override
    public void dialogPositive(int dialogId, Object extra) {
        switch (dialogId) {
            case DIALOG_ID_FORM_EXIT: {
                FormPagerFragment formPagerFragment = getFormPagerFragment();
                if (formPagerFragment != null) {
                    formPagerFragment.cancelForm();
                }
                finish();
                FormLoader.INSTANCE.clear();

                Analytics.INSTANCE.formExit();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void fragmentAbort() {
        finish();
    }

    @Override
    public void formLoadError() {
        Log.error("formLoadError(): Error loading form");
        Utilities.showMessage(this, getString(R.string.error_showing_form));
        FormLoader.INSTANCE.clear();
        finish();
    }

    @Override
    public void formLoaded(com.sollaren.customappbuilder.models.Module module, Form form) {
        // Skipping while not resumed avoids a fragment commit after state is saved. onResume later
        // shows the form the loader still holds.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            Log.debug("formLoaded(): Showing form fragment");
            showFormPagerFragment(module, form, hideSaveDraft, encApiFieldValues);
        } else {
            Log.debug("formLoaded(): Activity not showing - won't show form fragment");
        }
    }

    /**
     * Exit form unless the form fragment handles the back press - comes here either by hardware back or toolbar up arrow
     */
    @Override
    public void onBackPressed() {
        // The pager gets the first chance to handle back. Only when it declines does the exit
        // dialog appear; the extra 0 is not read by dialogPositive.
        if (FormPagerFragment.handleBackPress(fragmentManager)) {
            return;
        }

        showConfirmDialogFragment(DIALOG_ID_FORM_EXIT, R.string.form_exit_dialog, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("onCreate(): Enter");

        setContentView(R.layout.activity_form);
        Utilities.setTheme(this);

        da = DataAccess.getInstance();
        Intent intent = getIntent();
        module = (com.sollaren.customappbuilder.models.Module) intent.getSerializableExtra("module");
        // Missing extras default to a new form (0), a visible save-draft option, and null API
        // field values.
        formId = intent.getLongExtra("formId", 0);
        hideSaveDraft = intent.getBooleanExtra("hide_save_draft", false);
        if (intent.hasExtra(API_FIELD_VALUES)) {
            encApiFieldValues = (String)intent.getSerializableExtra(API_FIELD_VALUES);
        }
        sending = false;
        Utilities.setTitle(this, module.getName());

        // After a recreation the fragment manager restores the pager, so loading starts only when
        // none exists.
        FormPagerFragment formPagerFragment = getFormPagerFragment();

        if (formPagerFragment == null) {
            Log.debug("onCreate(): Form fragment not found, creating new one");
            showFormPagerFragmentAsync(module);
        } else {
            Log.debug("onCreate(): Found existing form fragment");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_form, menu);
        return true;
    }

    /**
     * Re-creates the form fragment when a form is loaded but its fragment is missing
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.debug("onResume(): Enter");

        FormLoader fl = FormLoader.INSTANCE;

        // Both checks are needed. A loaded form with the pager present needs nothing, and with no
        // loaded form yet, the load started in onCreate shows it through formLoaded.
        if (fl.isFormLoaded(module) && (getFormPagerFragment() == null)) {
            // There is a form loaded and we can't find it; we must have come from background
            // (after pushing the home button, for instance)
            Log.debug("onResume(): Form fragment not found, creating new one");
            showProgressDialog();
            showFormPagerFragment(module, fl.getForm(), hideSaveDraft, encApiFieldValues);
        }
    }

    @Override
    public void onSaveFormDraft(FormData formData, Object extra) {
        // Saves with the third argument false, then clears the loader and finishes without setting
        // a result.
        da.saveFormData(module.getName(), formData, false);
        Toast.makeText(FormActivity.this, getResources().getString(R.string.toast_saved), Toast.LENGTH_SHORT).show();
        FormLoader.INSTANCE.clear();
        FormActivity.this.finish();
    }

    @Override
    public void onSendForm(Form form, FormData formData, Object extra) {
        // this is to prevent submitting the same form multiple times
        if (!sending) {
            sending = true;

            // Submission time and last known location are stamped before the data is handed off,
            // and the same submitted time feeds saveDriverPunchTime.
            formData.setSubmitted(new CustomDateTime());
            formData.setSubmittedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(this));

            da.submitFormData(this, module, form, formData);

            if (module.usesDriverPunch()) {
                saveDriverPunchTime(formData);
            }

            // Toast text depends on whether the form data includes a payment.
            Toast.makeText(FormActivity.this, formData.hasPayment() ? R.string.payment_successful_form_submitted : R.string.form_submitted, Toast.LENGTH_SHORT).show();

            Intent returnIntent = new Intent();
            // RESULT_OK with an empty intent is the only result this activity sets. Drafts,
            // cancels and aborts leave the default RESULT_CANCELED.
            FormActivity.this.setResult(RESULT_OK, returnIntent);

            FormLoader.INSTANCE.clear();
            FormActivity.this.finish();
        }
    }

    @Override
    public void onSignatureActivityVisibilityChange(boolean visible) {
        // Forwards to the base-class flag, which is kept across recreation.
        setSignatureActivityVisible(visible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow routes through onBackPressed, so it gets the same pager check and confirm
        // dialog. Cancel skips the pager check and asks directly with a different message.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.form_menu_cancel:
                showConfirmDialogFragment(DIALOG_ID_FORM_EXIT, R.string.form_cancel_dialog, 0);
                return true;

            case R.id.form_menu_save:
                getFormPagerFragment().saveForm();
                return true;

            case R.id.form_menu_send:
                getFormPagerFragment().sendForm();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same tag as showFormPagerFragment; returns null until the first load has been
     * shown.
     */
    public FormPagerFragment getFormPagerFragment() {
        return (FormPagerFragment)fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
    }
}
