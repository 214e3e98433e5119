/*
 * Hosts a module's form menu. On first creation it shows either a driver-punch landing fragment or
 * the plain form options fragment in one container. As the fragment reports choices through the
 * listener callbacks, it swaps in drafts or submissions lists on the back stack. A new form runs
 * as a child activity for result: an OK result closes this screen, while the drafts result sets a
 * flag that onPostResume turns into a drafts list. While resumed, a local broadcast refreshes
 * whichever list fragment is present, and every fragment lookup relies on the class-name tags
 * given when the fragment was added.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment;
import com.sollaren.customappbuilder.ui.fragment.FormDraftsFragment;
import com.sollaren.customappbuilder.ui.fragment.FormOptionsFragment;
import com.sollaren.customappbuilder.ui.fragment.FormSubmissionsFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

public class FormOptionsActivity extends BaseActionBarActivity implements FormOptionsActivityListener
{

    /**
     * Request code for the new-form child activity; onActivityResult ignores results under any
     * other code.
     */
    public static final int FORM_ACTIVITY_REQUEST_CODE = 10000;
    /**
     * Result code the form activity may return to ask for the drafts list; it is checked only
     * under FORM_ACTIVITY_REQUEST_CODE.
     */
    public static final int RESULT_SHOW_DRAFTS = 10001;
    /**
     * Option codes the options fragment passes to onOptionSelected; any other value falls to the
     * default case and is ignored.
     */
    public static final int OPTION_NEW_FORM = 1000;
    public static final int OPTION_DRAFTS = 1001;
    public static final int OPTION_SUBMISSIONS = 1002;

    private FragmentTransaction transaction;
    /**
     * Set by onActivityResult, then consumed and cleared by onPostResume, so the drafts list opens
     * once per such result.
     */
    private boolean showDrafts;

    private Module module;

    /**
     * Registered in onResume and unregistered in onPause, so refreshes happen only while this
     * screen is in the foreground.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS", null))
            {
                return;
            }

            // The submissions list takes priority; the landing fragment is refreshed only when no
            // submissions fragment is found.
            FormSubmissionsFragment formSubmissionsFragment = (FormSubmissionsFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormSubmissionsFragment");

            if (formSubmissionsFragment != null)
            {
                formSubmissionsFragment.updateList();
            }
            else
            {
                DriverPunchLandingFragment driverPunchLandingFragment = (DriverPunchLandingFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment");

                if (driverPunchLandingFragment != null)
                {
                    driverPunchLandingFragment.updateList();
                }
            }
        }
    };

    /**
     * Shows the help dialog only while the stored flag is unset. The flag is set before the dialog
     * is posted, so later launches skip it even if the fragment was not found this time.
     */
    private void checkShowInfoDialog()
    {
        IDataAccess da = DataAccess.getInstance();

        if(!da.getFormOptionsHelpShown())
        {
            pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();
            da.setFormOptionsHelpShown();

            // The 100 ms delay gives the transaction committed in onCreate time to run, since
            // commit is asynchronous and the tag lookup could otherwise return null.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    FormOptionsFragment formOptionsFragment = (FormOptionsFragment)fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormOptionsFragment");
                    if (formOptionsFragment != null)
                    {
                        formOptionsFragment.showInfoDialog();
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == FORM_ACTIVITY_REQUEST_CODE)
        {
            // RESULT_OK closes this screen too, returning to its caller; a cancel leaves it
            // unchanged.
            if (resultCode == Activity.RESULT_OK)
            {
                finish();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {

            }
            else if (resultCode == RESULT_SHOW_DRAFTS)
            {
                // The transaction is deferred to onPostResume because this callback runs before
                // the activity has resumed.
                showDrafts = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_options);
        Utilities.setTheme(this);

        // The "module" extra must be present: its name sets the title and its company module id
        // keys every fragment created here.
        module = (Module) getIntent().getSerializableExtra("module");
        Utilities.setTitle(this, module.getName());

        // On recreation the fragment manager restores the existing fragment, so a new one is
        // added, and the help check run, only on first creation.
        if (savedInstanceState == null)
        {
            if (module.usesDriverPunch() || module.usesDriverHelperPunch())
            {
                // The boolean tells the landing fragment whether driver punch applies (true) or
                // only driver-helper punch (false).
                DriverPunchLandingFragment driverPunchLandingFragment = DriverPunchLandingFragment.newInstance(module.getCompanyModuleId(), module.usesDriverPunch());
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.form_options_container, driverPunchLandingFragment, "com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment");
                transaction.commit();
            }
            else
            {
                FormOptionsFragment formOptionsFragment = FormOptionsFragment.newInstance(module.getCompanyModuleId());
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.form_options_container, formOptionsFragment, "com.sollaren.customappbuilder.ui.fragment.FormOptionsFragment");
                transaction.commit();

                checkShowInfoDialog();
            }
        }
    }

    @Override
    public void onDraftSelected(long draftId)
    {
        // Pops the drafts list first so that leaving the form lands on the options screen. The
        // form is not started for result, so its outcome does not close this activity.
        popBackStack();

        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("module", module);
        intent.putExtra("formId", draftId);
        startActivity(intent);
    }

    @Override
    public void onOptionSelected(int option, boolean hideDraft)
    {
        switch (option)
        {
            case OPTION_NEW_FORM:
                Intent intent = new Intent(this, FormActivity.class);
                intent.putExtra("module", module);
                intent.putExtra("hide_save_draft", hideDraft);
                // Started for result so onActivityResult can finish this screen or open drafts;
                // hideDraft is passed on as the hide_save_draft extra.
                startActivityForResult(intent, FORM_ACTIVITY_REQUEST_CODE);
                break;

            case OPTION_DRAFTS:
                FormDraftsFragment formDraftsFragment = FormDraftsFragment.newInstance(module.getCompanyModuleId());
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.form_options_container, formDraftsFragment, "com.sollaren.customappbuilder.ui.fragment.FormDraftsFragment");
                // Both lists go on the back stack, so Back or onEmptyDraftList returns to the
                // options fragment. commitAllowingStateLoss does not throw when state has already
                // been saved.
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                break;

            case OPTION_SUBMISSIONS:
                FormSubmissionsFragment formSubmissionsFragment = FormSubmissionsFragment.newInstance(module.getCompanyModuleId());
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.form_options_container, formSubmissionsFragment, "com.sollaren.customappbuilder.ui.fragment.FormSubmissionsFragment");
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up button behaves like Back: it pops a pushed list or, with an empty back
                // stack, finishes the activity.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        if(showDrafts)
        {
            FormDraftsFragment formDraftsFragment = FormDraftsFragment.newInstance(module.getCompanyModuleId());
            transaction = fragmentManager.beginTransaction();
            // This drafts fragment is added without a tag, so lookups by the drafts tag do not
            // find it.
            transaction.replace(R.id.form_options_container, formDraftsFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
        showDrafts = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onSubmissionSelected(long submissionId)
    {
        Intent intent = new Intent(this, FormPreviewActivity.class);
        intent.putExtra(FormPreviewActivity.NAME, module.getName());
        intent.putExtra(FormPreviewActivity.ID, submissionId);
        startActivity(intent);
    }

    @Override
    public void onClose()
    {
        finish();
    }

    @Override
    public void onEmptyDraftList()
    {
        // Called when the drafts list has nothing to show; popping returns to the options
        // fragment.
        popBackStack();
    }

    /**
     * Pops the top back-stack entry asynchronously; the draft callbacks above use it.
     */
    public void popBackStack()
    {
        fragmentManager.popBackStack();
    }

}
