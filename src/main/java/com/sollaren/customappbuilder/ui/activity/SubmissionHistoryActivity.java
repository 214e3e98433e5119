/*
 * Hosts the submission history screen inside one fragment container and routes each selected entry
 * to the right viewer. The list fragment is the root. Read-only and timekeeping fragments replace
 * it on the back stack, while form and timekeeping-event previews open FormPreviewActivity. The
 * list is refreshed on every resume and whenever an UPDATE_SUBMISSION_HISTORY local broadcast
 * arrives. The receiver is registered only between onResume and onPause, so updates sent while the
 * screen is in the background are not received, and the onResume refresh picks them up instead.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.CrewTimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment;
import com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryReadFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

public class SubmissionHistoryActivity extends BaseActionBarActivity implements SubmissionHistoryActivityInterface {

    /**
     * Optional intent extra; when present and non-empty, it is passed to the list fragment through
     * its newInstance overload.
     */
    public static final String MODULE_TYPE = "module_type";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission_history);
        Utilities.setTheme(this);

        Utilities.setTitle(this, getResources().getString(R.string.submission_history));

        Intent intent = getIntent();
        String moduleType = intent.hasExtra(MODULE_TYPE) ? intent.getStringExtra(MODULE_TYPE) : null;

        // The fragment manager restores fragments after recreation, so the list is added only when
        // the tag lookup finds none; this avoids stacking a second copy.
        SubmissionHistoryListFragment listFragment = (SubmissionHistoryListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment");
        if (listFragment == null) {
            addListFragment(moduleType);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh runs before the receiver is registered, which catches changes made while
        // paused, when broadcasts were not being received.
        refreshList();
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the soft keyboard before navigating back, so it does not stay open over
                // the previous screen.
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSubmissionSelected(SubmissionHistoryItem submissionHistoryItem, boolean readOnly) {
        Analytics.INSTANCE.SubmissionHistoryItemView();
        // Failed submissions always open the read-only view, whatever their module type; other
        // module types not listed below do nothing.
        if (submissionHistoryItem.isFailed() || readOnly) {
            addReadFragment(submissionHistoryItem.getId());
        }
        else if (submissionHistoryItem.getModuleType() == ModuleType.Form || submissionHistoryItem.getModuleType() == ModuleType.Dispatching
                    || submissionHistoryItem.getModuleType() == ModuleType.FormRouting) {
            showFormPreviewActivity(submissionHistoryItem);
        }
        else if (submissionHistoryItem.getModuleType() == ModuleType.TimeKeeping || submissionHistoryItem.getModuleType() == ModuleType.CrewTimekeeping) {
            // A timekeeping entry without extra info is shown in the submission fragment; with
            // extra info it has a previewable event or form.
            if (submissionHistoryItem.getExtraInfo() == null) {
                addTimeKeepingSubmissionFragment(submissionHistoryItem);
            }
            else {
                showTimekeepingEventPreviewActivity(submissionHistoryItem);
            }
        }
    }

    private void addListFragment(String moduleType) {
        SubmissionHistoryListFragment submissionHistoryListFragment = !TextUtils.isEmpty(moduleType)
                ? SubmissionHistoryListFragment.newInstance(moduleType)
                : SubmissionHistoryListFragment.newInstance();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The list is not added to the back stack, so Back from the list leaves the activity
        // instead of showing an empty container.
        fragmentTransaction.replace(R.id.submission_history_container, submissionHistoryListFragment, "com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment");
        fragmentTransaction.commit();
    }

    private void addReadFragment(long id) {
        SubmissionHistoryReadFragment readFragment = SubmissionHistoryReadFragment.newInstance(id);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.submission_history_container, readFragment, "com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryReadFragment");
        // Adding to the back stack lets Back return to the list that this fragment replaced.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void addTimeKeepingSubmissionFragment(SubmissionHistoryItem item) {
        // The module is looked up by the item's company module id, because the fragment also needs
        // that module's version.
        Module module = DataAccess.getInstance().getModule(item.getCompanyModuleId());
        TimekeepingSubmissionFragment submissionFragment = TimekeepingSubmissionFragment.newInstance(
                item.getId(),
                item.getCompanyModuleId(),
                module.getVersion());

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.submission_history_container, submissionFragment, "com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * This does nothing when the list fragment is not found by its tag.
     */
    private void refreshList() {
        SubmissionHistoryListFragment fragment = (SubmissionHistoryListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SubmissionHistoryListFragment");
        if (fragment != null) {
            fragment.updateItems();
        }
    }

    private void showFormPreviewActivity(SubmissionHistoryItem item) {
        Intent intent = new Intent(this, FormPreviewActivity.class);
        intent.putExtra("name", item.getName());
        intent.putExtra("id", item.getId());
        startActivity(intent);
    }

    private void showTimekeepingEventPreviewActivity(SubmissionHistoryItem item) {
        // Timekeeping previews reuse FormPreviewActivity; the extras below choose what it shows.
        Intent intent = new Intent(this, FormPreviewActivity.class);
        intent.putExtra("name", item.getName());
        if (item.getModuleType() == ModuleType.TimeKeeping) {
            // The cast relies on TimeKeeping items carrying TimekeepingExtraInfo. The event id is
            // sent as "id", with a flag marking it as a timekeeping form.
            intent.putExtra("id", ((TimekeepingExtraInfo)item.getExtraInfo()).getTimekeepingEventId());
            intent.putExtra("timekeeping_form", true);
        }
        else if (item.getModuleType() == ModuleType.CrewTimekeeping) {
            // Crew items send an HTML file name and no "id", so the preview is driven by that file
            // alone.
            intent.putExtra("crew_timekeeping_form_html_file_name",
                ((CrewTimekeepingExtraInfo) item.getExtraInfo()).getFormHtmlFileName());
        }
        startActivity(intent);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only UPDATE_SUBMISSION_HISTORY, as checked by Utilities, triggers a refresh; any
            // other action is ignored.
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY", null)) {
                return;
            }
            SubmissionHistoryActivity.this.refreshList();
        }
    };
}
