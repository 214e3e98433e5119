/*
 * Hosts the timekeeping screens in one container, swapping between a status fragment, a history
 * list, a submission detail view and a form pager, with fragments calling back into the activity
 * through listener methods. A clock event either goes straight to data access or, when its status
 * definition has a start or end form, opens a form whose send action later submits through
 * onSendForm. When the intent carries a crew member, submissions take the crew path and the
 * activity finishes with RESULT_OK. A static flag and static progress dialog carry a server state
 * reset across activity recreation, and receivers registered in onResume and removed in onPause
 * keep the list and shown times current.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingListFragment;
import com.sollaren.customappbuilder.ui.fragment.TimekeepingSubmissionFragment;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;

public class TimekeepingActivity extends BaseActionBarActivity implements TimekeepingActivityListener, AlertDialogFragment.Listener, ConfirmDialogFragment.Listener {
    private static final String CANCEL_TIMEKEEPING_STATE_REQUEST = "cancel_timekeeping_state_request";
    public static final String CREW_MEMBER_JSON = "crew_member_json";
    public static final int DIALOG_ID_CANCEL_EVENT = 2;
    public static final int DIALOG_ID_FAILED_EVENTS_DETECTED = 1;
    public static final String FORM_ID = "form_id";
    public static final String MODULE = "module";
    /**
     * Static so that a recreated instance still knows a state reset is running and shows the
     * progress dialog again in onCreate or onResume.
     */
    private static boolean downloadInProgress = false;
    /**
     * Shared by all instances; hideProgressDialog sets it back to null so the next
     * showProgressDialog builds a new dialog.
     */
    private static ProgressDialog pd;
    private IDataAccess da;
    private Dialog dialogInfo;
    private CrewMember crewMember = null;
    private CustomDateTimeFormatter timeFormatter;
    private TimekeepingFragment timekeepingFragment;
    private BroadcastReceiver timeTickReceiver;
    private FragmentTransaction transaction;
    private Module module;
    /**
     * Registered with the local broadcast manager in onResume; it refreshes the list only while a
     * list fragment is found under its class-name tag.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            TimekeepingListFragment ltf;
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING", null) && (ltf = (TimekeepingListFragment) fragmentManager.findFragmentByTag(TimekeepingListFragment.class.getName())) != null) {
                ltf.updateList();
            }
        }
    };

    /**
     * Posts notification 1005, which reopens this activity with the module looked up by the given
     * id. If a location service exists, it also points its tracking notification at the
     * timekeeping screen; enableMainScreenNotification undoes both.
     */
    public static void createTimekeepingSubmissionFailedNotification(Context context, long testoid) {
        // Intent used to launch this activity when the user taps on the notification
        Intent launchnotificationintent = new Intent(MainApp.getAppContext(), TimekeepingActivity.class);
        Module mod = DataAccess.getInstance().getModule(testoid);
        launchnotificationintent.putExtra(TimekeepingActivity.MODULE, mod);
        launchnotificationintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationMgr.createNotification
                (
                        context,
                        1005,
                        context.getString(R.string.timekeeping_failure_notification1),
                        context.getString(R.string.timekeeping_failure_notification2),
                        null,
                        true,
                        false,
                        false,
                        -1,
                        true,
                        "cab_high_importance_channel",
                        launchnotificationintent
                );

        // The location service may be absent, in which case only the failure notification is
        // posted.
        LocationService ls = MainApp.getInstance().getLocationService();
        if (ls != null) {
            Log.debug("Mapping GPS tracking notification to timekeeping screen");
            Bundle timekeepingnotificationbundle = new Bundle();
            timekeepingnotificationbundle.putSerializable(TimekeepingActivity.MODULE, mod);
            ls.enableTimekeepingScreenNotification(timekeepingnotificationbundle);
        }

    }

    /**
     * Runs in onCreate and onNewIntent: once the user is on this screen, the tracking notification
     * goes back to the main screen and the failure notification 1005 is removed.
     */
    private void enableMainScreenNotification() {
        LocationService ls = MainApp.getInstance().getLocationService();
        if (ls != null) {
            Log.debug("Mapping GPS tracking notification notification to main screen");
            ls.enableMainScreenNotification();
        }
        NotificationMgr.cancelNotification(this, 1005);
    }

    /**
     * Does nothing when no dialog exists; clearing the static reference lets a later show create a
     * fresh dialog.
     */
    private void hideProgressDialog() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Looks the fragment up again and caches it, because the cached one may belong to an earlier
     * instance; the first argument passed on is always true and resetForm is forwarded as is.
     */
    private void refreshEventsDisplay(boolean resetForm) {
        TimekeepingFragment tf = (TimekeepingFragment) fragmentManager.findFragmentByTag(TimekeepingFragment.class.getName());
        this.timekeepingFragment = tf;
        if (tf != null) {
            tf.refreshEventsDisplay(true, resetForm);
        }
    }

    @SuppressLint("NewApi")
    private void setHeader(TimekeepingEvent tke) {
        // Builds a title of the clock in or clock out label, " : " and the short time; a non-root
        // event gets an empty label, so its title starts with " : ". A null event leaves the title
        // unchanged.
        if(tke!=null) {
            String title;

            if (tke.isRoot()) {
                title = tke.isStart() ? getResources().getString(R.string.clock_in) : getResources().getString(R.string.clock_out);
            } else title="";

            title += " : ";
            String currDateTime = timeFormatter.print(tke.getTimestamp());
            title += currDateTime;

            Utilities.setTitle(this, title);
        }
    }

    /**
     * Creates a dialog only when none exists, so the calls from onCreate, onResume and
     * dialogDismissed never stack dialogs.
     */
    private void showProgressDialog() {
        if (pd == null) {
            pd = ProgressDialog.show(this, null, getString(R.string.timekeeping_reset_in_progress));
        }
    }

    /**
     * Acts only for dialog id 1, the failed-events alert, by asking the server for the timekeeping
     * state to reset local events. A wake lock is held from the request until either callback
     * releases it. On error the message is shown, an unauthorized, forbidden or gone error is
     * saved as a login error, and the activity finishes; on success the events display is
     * refreshed with the form reset.
     */
    public void dialogDismissed(int id, long dateInMillis, long timeOfDayInMillis) {
        if (id == 1) {
            // Set before the request starts, so an instance recreated while it runs shows the
            // progress dialog again.
            downloadInProgress = true;
            showProgressDialog();
            WakeLocks.acquireTransportThreadWakeLock(getApplicationContext());
            TransportManager.getInstance().getCabApiClient().getTimekeepingState(CANCEL_TIMEKEEPING_STATE_REQUEST, new RequestListener() {
                public void onRequestError(TransportError transportError) {
                    TimekeepingActivity.this.hideProgressDialog();
                    Utilities.showMessage(TimekeepingActivity.this, transportError.toString());
                    if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                        TimekeepingActivity.this.da.saveLoginError(transportError);
                    }
                    downloadInProgress = false;
                    finish();
                    WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                }

                public void onRequestSuccess(Object obj) {
                    TimekeepingActivity.this.hideProgressDialog();
                    Utilities.showMessage(TimekeepingActivity.this, TimekeepingActivity.this.getString(R.string.timekeeping_reset_done));
                    TimekeepingActivity.this.refreshEventsDisplay(true);
                    downloadInProgress = false;
                    WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                }

                public void onRequestProgress(String str) {
                }
            }, false, true);
        }
    }

    public void dialogNegative(int id, Object tag) {
    }

    /**
     * For the cancel-event confirmation: the form is cancelled, the keyboard closed, and the form
     * pager popped off the back stack so the previous screen returns.
     */
    public void dialogPositive(int id, Object tag) {
        if(id == DIALOG_ID_CANCEL_EVENT) {
            FormPagerFragment fpf;
            fpf = getFormPagerFragment();
            if (fpf != null)
                fpf.cancelForm();
            View v = getCurrentFocus();
            if (v != null) {
                Utilities.closeSoftInput(this, v.getWindowToken());
            }

            fragmentManager.popBackStack();
        }
    }

    /**
     * Shows the alert with id 1; its dismissal triggers the server reset in dialogDismissed.
     */
    public void failedEventsDetected() {
        showAlertDialogFragment(DIALOG_ID_FAILED_EVENTS_DETECTED, R.string.timekeeping_failure_error, 0);
    }

    public void fragmentAbort() {
        finish();
    }

    /**
     * The form pager's own back handling comes first; if it does not consume the press and a form
     * is visible, the user must confirm cancelling the event instead of leaving. Otherwise the
     * default back behaviour runs.
     */
    public void onBackPressed() {
        if (!FormPagerFragment.handleBackPress(fragmentManager)) {
            FormPagerFragment fpf;
            fpf = getFormPagerFragment();
            if (fpf != null && fpf.isVisible()) {
                // The fragment's second tag is cast to the event being edited, which supplies the
                // label and time for the confirmation text.
                TimekeepingEvent tke = (TimekeepingEvent) fpf.getTag2();

                String title;
                if (tke.isStart())
                    title = getResources().getString(R.string.clock_in);
                else title = getResources().getString(R.string.clock_out);

                String currDateTime = timeFormatter.print(tke.getTimestamp());

                showConfirmDialogFragment(DIALOG_ID_CANCEL_EVENT,
                        String.format(getString(R.string.form_time_cancel_dialog), title, currDateTime),
                        0
                );
            } else super.onBackPressed();
        }
    }

    /**
     * Same confirmation as the back path; here the label follows isStart alone, without the root
     * check that setHeader makes.
     */
    public void onCancelPressed(TimekeepingEvent timekeepingEvent) {

        String title;
        if (timekeepingEvent.isStart()) {
            title = getResources().getString(R.string.clock_in);
        } else {
            title = getResources().getString(R.string.clock_out);
        }
        String currDateTime = timeFormatter.print(timekeepingEvent.getTimestamp());

        showConfirmDialogFragment(DIALOG_ID_CANCEL_EVENT,
                String.format(getString(R.string.form_time_cancel_dialog), title, currDateTime),
                0
        );
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suppressActivityRecreate();

        setContentView(R.layout.activity_timekeeping);

        Utilities.setTheme(this);

        Intent intent = getIntent();
        this.da = DataAccess.getInstance();
        this.timeFormatter = CustomDateTimeFormatter.getShortTimeFormatter(this);

        // onListItemSelected and showTimekeepingFormFragment read this module, so the launching
        // intent has to supply it.
        this.module = (Module) intent.getSerializableExtra(MODULE);

        String crewMemberJson = intent.getStringExtra(CREW_MEMBER_JSON);
        // The crew member is set only for non-empty JSON; a null crewMember selects the
        // single-user submission path in onSendForm and onTimekeepingEventSelected.
        if (!TextUtils.isEmpty(crewMemberJson)) {
            this.crewMember = BaseModel.fromJson(crewMemberJson, CrewMember.class);
        }

        // After recreation the fragment manager already holds the status fragment, so a new one is
        // added only when none is found, avoiding a duplicate.
        this.timekeepingFragment = (TimekeepingFragment) fragmentManager.findFragmentByTag(TimekeepingFragment.class.getName());
        if (this.timekeepingFragment == null) {
            this.timekeepingFragment = TimekeepingFragment.newInstance(this.module, 0, crewMemberJson);
            this.transaction = fragmentManager.beginTransaction();
            this.transaction.replace(R.id.timekeeping_container, this.timekeepingFragment, TimekeepingFragment.class.getName());
            this.transaction.commit();
        }

        // Created here but registered only while resumed; each system minute tick refreshes the
        // times shown in the status fragment.
        this.timeTickReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (Utilities.validateIntentAction(intent, Intent.ACTION_TIME_TICK, null) && timekeepingFragment != null) {
                    TimekeepingActivity.this.timekeepingFragment.updateTimes();
                }
            }
        };


        // Shows the dialog again if a reset started by an earlier instance is still running.
        if (downloadInProgress) {
            showProgressDialog();
        }

        enableMainScreenNotification();
    }

    /**
     * The send and cancel menu is inflated only while the form pager is visible.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        FormPagerFragment fpf=getFormPagerFragment();
        if(fpf!=null && fpf.isVisible())
            getMenuInflater().inflate(R.menu.menu_time_form, menu);
        return true;
    }

    /**
     * Pushes the detail view for a submission, using the module's company id and version, onto the
     * back stack so back returns to the list.
     */
    public void onListItemSelected(long tkId) {
        TimekeepingSubmissionFragment fragment = TimekeepingSubmissionFragment.newInstance(tkId, this.module.getCompanyModuleId(), this.module.getVersion());
        this.transaction = fragmentManager.beginTransaction();
        this.transaction.replace(R.id.timekeeping_container, fragment, TimekeepingSubmissionFragment.class.getName());
        this.transaction.addToBackStack(null);
        this.transaction.commit();
    }

    /**
     * When a notification reopens an existing instance, the notifications are remapped and events
     * refreshed without resetting the form.
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        enableMainScreenNotification();
        refreshEventsDisplay(false);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        FormPagerFragment fpf;
        boolean handled;

        fpf = getFormPagerFragment();
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            // Cancel goes through the same confirmation as the back press.
            case R.id.form_time_menu_cancel:
                if (fpf != null && fpf.isVisible())
                    onCancelPressed((TimekeepingEvent) fpf.getTag2());
                handled = true;
                break;
            case R.id.form_time_menu_send:
                if (fpf != null && fpf.isVisible()) {
                    TimekeepingEvent tke = (TimekeepingEvent) fpf.getTag2();
                    Form form = fpf.getForm();
                    FormData fd = fpf.getFormData();
                    // Sending happens only after the form's required-field check passes.
                    if (fpf.checkReqFields())
                        onSendForm(form, fd, tke);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Both receivers are removed and the dialog dismissed while paused; downloadInProgress stays
     * set, so onResume shows the dialog again if the reset has not finished.
     */
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.broadcastReceiver);
        unregisterTimeTickReceiver();
        hideProgressDialog();
    }

    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(this.broadcastReceiver, new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"));
        registerTimeTickReceiver();
        if (downloadInProgress) {
            showProgressDialog();
        }
    }

    public void onSaveFormDraft(FormData formData, Object tag) {
    }

    /**
     * Single user: the event and form data are submitted, the form popped and events refreshed,
     * resetting the form only for a root end event. With a crew member, the event goes in a list
     * of one to the crew submission, and the activity returns RESULT_OK and finishes.
     */
    public void onSendForm(Form form, FormData formData, Object tag) {
        Utilities.hideKeyboard(this, getCurrentFocus());
        TimekeepingEvent timekeepingEvent = (TimekeepingEvent) tag;
        if (this.crewMember == null) {
            this.da.submitTimekeepingEvent(this, timekeepingEvent, form, formData);
            fragmentManager.popBackStack();
            refreshEventsDisplay(timekeepingEvent.isRoot() && !timekeepingEvent.isStart());
            return;
        }

        List<TimekeepingEvent> events = new ArrayList();
        events.add(timekeepingEvent);
        this.da.submitCrewTimekeepingEvent(this, events, form, formData);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * A root start with a start form, or a root end with an end form, is not submitted here: the
     * form opens if its engine version is supported, else an error is shown. Any other event is
     * submitted directly. The result is true only for a direct single-user submission; e.g. a root
     * start with no start form and no crew member returns true, while the crew path finishes the
     * activity and returns false.
     */
    public boolean onTimekeepingEventSelected(TimekeepingStatusDefinition statusDef, TimekeepingEvent timekeepingEvent) {
        boolean handled = false;
        boolean forwardEventToDB = true;

        if (timekeepingEvent.isRoot()) {
            if (timekeepingEvent.isStart()) {
                if (statusDef.getStartForm() != null) {
                    forwardEventToDB = false;
                    if (!statusDef.getStartForm().isEngineVersionSupported()) {
                        Log.error("Timekeeping start status change aborted due to form engine version not supported - {}", statusDef.getStartForm().getEngineVersionsStr());
                        Utilities.showMessage(this, getResources().getString(R.string.form_engine_error));
                    } else {
                        showTimekeepingFormFragment(timekeepingEvent);
                    }
                }
            } else if (statusDef.getEndForm() != null) {
                forwardEventToDB = false;
                if (!statusDef.getEndForm().isEngineVersionSupported()) {
                    Log.error("Timekeeping end status change aborted due to form engine version not supported - {}", statusDef.getEndForm().getEngineVersionsStr());
                    Utilities.showMessage(this, getResources().getString(R.string.form_engine_error));
                } else {
                    showTimekeepingFormFragment(timekeepingEvent);
                }
            }
        }

        if (forwardEventToDB) {
            if (this.crewMember == null) {
                this.da.submitTimekeepingEvent(this, timekeepingEvent, null, null);
                handled = true;
            } else {
                List<TimekeepingEvent> timeKeepingEvents = new ArrayList();
                timeKeepingEvents.add(timekeepingEvent);
                this.da.submitCrewTimekeepingEvent(this, timeKeepingEvents, null, null);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        return handled;
    }

    public void onSignatureActivityVisibilityChange(boolean visible) {
        setSignatureActivityVisible(visible);
    }

    /**
     * Times are refreshed at once, since ticks were missed while paused, before listening for the
     * next minute tick; this expects the status fragment to be set.
     */
    public void registerTimeTickReceiver() {
        if (this.timeTickReceiver != null) {
            this.timekeepingFragment.updateTimes();
            registerReceiver(this.timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    /**
     * Tagged with its class name so the update broadcast can find it; the back stack entry lets
     * back return to the status screen.
     */
    public void showList() {
        TimekeepingListFragment frag = TimekeepingListFragment.newInstance();
        this.transaction = fragmentManager.beginTransaction();
        String tag = TimekeepingListFragment.class.getName();
        this.transaction.replace(R.id.timekeeping_container, frag, tag);
        this.transaction.addToBackStack(null);
        this.transaction.commit();
    }

    /**
     * Sets the title from the event, then pushes the form pager under its class-name tag so
     * getFormPagerFragment finds it; its back stack entry is what onSendForm and the cancel
     * confirmation pop.
     */
    public void showTimekeepingFormFragment(TimekeepingEvent timekeepingEvent) {
        this.setHeader(timekeepingEvent);

        FormPagerFragment frag;
        frag = FormPagerFragment.newInstance(this.module.getName(), timekeepingEvent);

        FragmentTransaction tran;
        tran = this.fragmentManager.beginTransaction();
        tran.replace(R.id.timekeeping_container, frag, FormPagerFragment.class.getName());
        tran.addToBackStack(null);

        tran.commit();
    }

    public void unregisterTimeTickReceiver() {
        if (this.timeTickReceiver != null) {
            unregisterReceiver(this.timeTickReceiver);
        }
    }

    /**
     * Returns null when no form pager is in the fragment manager.
     */
    private FormPagerFragment getFormPagerFragment() {
        return (FormPagerFragment) fragmentManager.findFragmentByTag(FormPagerFragment.class.getName());
    }
}
