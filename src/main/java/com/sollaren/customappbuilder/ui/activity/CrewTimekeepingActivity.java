package com.sollaren.customappbuilder.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewMemberSearchResult;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.ListSortOptions;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatus;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.adapter.CrewTimekeepingStatusChooserAdapter;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingAddCrewMemberFragmentViewModel;
import com.sollaren.customappbuilder.ui.viewmodel.CrewTimekeepingAddCrewMemberViewModelFactory;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * The crew leader's timekeeping screen. It lists the crew (leader included) with each member's
 * current status. Checked members change status together: the statuses valid for all of them are
 * offered, and a clock-in or clock-out with a start or end form shows that form first, whose data
 * goes with every member's event. Tapping a member opens TimekeepingActivity for that member
 * alone. The menu refreshes the crew state from the server, adds members found by a server search,
 * removes checked members, sorts the list and shows help.
 */
public class CrewTimekeepingActivity extends BaseActionBarActivity implements CrewTimekeepingActivityListener,
        AlertDialogFragment.Listener, ConfirmDialogFragment.Listener
{
    public static final String MODULE = "module";
    public static final int DIALOG_ID_FAILED_EVENTS_DETECTED = 1;
    public static final int DIALOG_ID_CANCEL_EVENT = 2;
    public static final int DIALOG_ID_REMOVE_MEMBERS = 3;
    private static final int REQUEST_CREW_MEMBER_TIMEKEEPING = 1;
    private static final String CANCEL_CREW_REQUEST = "cancel_crew_timekeeping_request";
    private static final String SORT_KEY_NAME = "name";
    private static final String SORT_KEY_STATUS = "status";
    private static final String PENDING_EVENTS = "pending_events";
    private static final String SELECTED_IDS = "selected_ids";

    private IDataAccess da;
    private Module module;
    private CustomDateTimeFormatter timeFormatter;
    private ListSortOptions sortOptions;

    private View landingView;
    private View containerView;
    private SwipeRefreshLayout swipeLayout;
    private Button changeStatusButton;
    private CrewListAdapter adapter;
    private Dialog dialogInfo;
    private AlertDialog addMemberDialog;

    private final List<CrewMember> crewMembers = new ArrayList<>();
    private final Map<Long, TimekeepingSession> sessions = new HashMap<>();
    private final Set<Long> selectedIds = new HashSet<>();
    /**
     * Events waiting for their crew form; submitted together when the form is sent.
     */
    private ArrayList<TimekeepingEvent> pendingEvents = null;
    private boolean failedEventsAlertShown = false;

    private CrewTimekeepingAddCrewMemberFragmentViewModel addMemberViewModel;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Submission status changes of crew events redraw the statuses.
            if (Utilities.validateIntentAction(intent, null, new String[]{
                    "com.sollaren.customappbuilder.broadcast.UPDATE_CREW_TIMEKEEPING",
                    "com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"}))
            {
                loadCrew();
            }
        }
    };

    /**
     * Posts notification 1005 (the timekeeping failure notification), which reopens this screen
     * for the given module, and points the GPS tracking notification at this screen too.
     */
    public static void createCrewTimekeepingSubmissionFailedNotification(Context context, long companyModuleId)
    {
        Intent intent = new Intent(MainApp.getAppContext(), CrewTimekeepingActivity.class);
        Module module = DataAccess.getInstance().getModule(companyModuleId);
        intent.putExtra(MODULE, module);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationMgr.createNotification(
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
                intent);

        LocationService ls = MainApp.getInstance().getLocationService();
        if (ls != null)
        {
            Log.debug("Mapping GPS tracking notification to crew timekeeping screen");
            Bundle extras = new Bundle();
            extras.putSerializable(MODULE, module);
            ls.enableCrewTimekeepingScreenNotification(extras);
        }
    }

    /**
     * Clears the failure notification and maps the tracking notification back to the main screen.
     */
    private void enableMainScreenNotification()
    {
        LocationService ls = MainApp.getInstance().getLocationService();
        if (ls != null)
        {
            ls.enableMainScreenNotification();
        }
        NotificationMgr.cancelNotification(this, 1005);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crew_timekeeping);
        Utilities.setTheme(this);

        da = DataAccess.getInstance();
        module = (Module) getIntent().getSerializableExtra(MODULE);
        timeFormatter = CustomDateTimeFormatter.getShortTimeFormatter(this);
        sortOptions = da.getCrewTimekeepingLandingListSortOptions();
        if (sortOptions == null)
        {
            sortOptions = new ListSortOptions(SORT_KEY_NAME, SortOrder.Ascending);
        }

        if (savedInstanceState != null)
        {
            pendingEvents = (ArrayList<TimekeepingEvent>) savedInstanceState.getSerializable(PENDING_EVENTS);
            long[] ids = savedInstanceState.getLongArray(SELECTED_IDS);
            if (ids != null)
            {
                for (long id : ids)
                {
                    selectedIds.add(id);
                }
            }
        }

        landingView = findViewById(R.id.crew_timekeeping_landing);
        containerView = findViewById(R.id.crew_timekeeping_container);
        swipeLayout = findViewById(R.id.crew_timekeeping_swipe);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshCrewState(false);
            }
        });

        ListView listView = findViewById(R.id.crew_timekeeping_list);
        listView.setEmptyView(findViewById(R.id.crew_timekeeping_empty));
        adapter = new CrewListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showCrewMemberTimekeeping((CrewMember) adapter.getItem(position));
            }
        });

        changeStatusButton = findViewById(R.id.crew_timekeeping_change_status);
        changeStatusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStatusChooser();
            }
        });

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                updateLandingVisibility();
            }
        });
        updateLandingVisibility();

        addMemberViewModel = new ViewModelProvider(this, new CrewTimekeepingAddCrewMemberViewModelFactory(this, da,
                TransportManager.getInstance().getCabApiClient())).get(CrewTimekeepingAddCrewMemberFragmentViewModel.class);
        observeAddMemberViewModel();

        loadCrew();
        showInfoDialog(false);
        enableMainScreenNotification();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        enableMainScreenNotification();
        loadCrew();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_CREW_TIMEKEEPING");
        filter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (dialogInfo != null && dialogInfo.isShowing())
        {
            dialogInfo.dismiss();
        }
        dialogInfo = null;
    }

    @Override
    public void onDestroy()
    {
        if (addMemberDialog != null && addMemberDialog.isShowing())
        {
            addMemberDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingEvents != null)
        {
            outState.putSerializable(PENDING_EVENTS, pendingEvents);
        }
        long[] ids = new long[selectedIds.size()];
        int i = 0;
        for (Long id : selectedIds)
        {
            ids[i++] = id;
        }
        outState.putLongArray(SELECTED_IDS, ids);
    }

    // ------------------------------------------------------------------ Crew list

    /**
     * Reads the crew and every member's current session from local data, and redraws.
     */
    private void loadCrew()
    {
        crewMembers.clear();
        sessions.clear();
        HashMap<Long, CrewMember> members = da.getCrewMembers(null, SortOrder.Ascending);
        if (members != null)
        {
            crewMembers.addAll(members.values());
        }
        boolean hasFailedEvents = false;
        Set<Long> memberIds = new HashSet<>();
        for (CrewMember member : crewMembers)
        {
            TimekeepingSession session = da.getCrewTimekeepingSession(member.getId(), -1, false, false);
            sessions.put(member.getId(), session);
            memberIds.add(member.getId());
            hasFailedEvents |= session.hasFailedEvents();
        }
        // Members no longer in the crew stay unchecked.
        selectedIds.retainAll(memberIds);
        sortCrew();
        adapter.notifyDataSetChanged();
        updateChangeStatusButton();

        if (hasFailedEvents && !failedEventsAlertShown)
        {
            Log.error("Crew timekeeping submission failures detected - state sync started");
            failedEventsAlertShown = true;
            showAlertDialogFragment(DIALOG_ID_FAILED_EVENTS_DETECTED, R.string.timekeeping_failure_error, 0);
        }
    }

    private void sortCrew()
    {
        final boolean byStatus = SORT_KEY_STATUS.equals(sortOptions.getSortKey());
        final int direction = sortOptions.getSortOrder() == SortOrder.Descending ? -1 : 1;
        Collections.sort(crewMembers, new Comparator<CrewMember>()
        {
            @Override
            public int compare(CrewMember a, CrewMember b)
            {
                int result = 0;
                if (byStatus)
                {
                    result = Integer.compare(sessions.get(a.getId()).getStatusSortingIndex(),
                            sessions.get(b.getId()).getStatusSortingIndex());
                }
                if (result == 0)
                {
                    result = getName(a).compareToIgnoreCase(getName(b));
                }
                return result * direction;
            }
        });
    }

    private static String getName(CrewMember member)
    {
        return member.getName() != null ? member.getName() : "";
    }

    private void updateChangeStatusButton()
    {
        changeStatusButton.setEnabled(!selectedIds.isEmpty());
    }

    private void updateLandingVisibility()
    {
        boolean formShown = fragmentManager.getBackStackEntryCount() > 0;
        landingView.setVisibility(formShown ? View.GONE : View.VISIBLE);
        containerView.setVisibility(formShown ? View.VISIBLE : View.GONE);
        if (!formShown && module != null)
        {
            Utilities.setTitle(this, module.getName());
        }
        invalidateOptionsMenu();
    }

    private String getStatusText(TimekeepingSession session)
    {
        if (session == null || !session.isActive())
        {
            return getString(R.string.status_clocked_out);
        }
        int textId;
        if (session.getCurrentStatusIsStart() && session.getCurrentStatusId() == IDataAccess.TIMEKEEPING_PAID_BREAK_STATUS_ID)
        {
            textId = R.string.status_on_break;
        }
        else if (session.getCurrentStatusIsStart() && session.getCurrentStatusId() == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID)
        {
            textId = R.string.status_on_lunch;
        }
        else
        {
            textId = R.string.status_clocked_in;
        }
        String text = getString(textId);
        if (session.getCurrentStatusTime() != null)
        {
            text = getString(R.string.crew_timekeeping_status_since, text, timeFormatter.print(session.getCurrentStatusTime()));
        }
        return text;
    }

    private void showCrewMemberTimekeeping(CrewMember member)
    {
        Intent intent = new Intent(this, TimekeepingActivity.class);
        intent.putExtra(TimekeepingActivity.MODULE, module);
        intent.putExtra(TimekeepingActivity.CREW_MEMBER_JSON, BaseModel.getGson().toJson(member));
        startActivityForResult(intent, REQUEST_CREW_MEMBER_TIMEKEEPING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CREW_MEMBER_TIMEKEEPING)
        {
            loadCrew();
        }
    }

    // ------------------------------------------------------------------ Status changes

    /**
     * One status choice: a status definition at its start or its end.
     */
    private static class StatusOption
    {
        final TimekeepingStatusDefinition statusDef;
        final boolean start;
        final String label;

        StatusOption(TimekeepingStatusDefinition statusDef, boolean start, String label)
        {
            this.statusDef = statusDef;
            this.start = start;
            this.label = label;
        }
    }

    private List<CrewMember> getSelectedMembers()
    {
        List<CrewMember> selected = new ArrayList<>();
        for (CrewMember member : crewMembers)
        {
            if (selectedIds.contains(member.getId()))
            {
                selected.add(member);
            }
        }
        return selected;
    }

    /**
     * The module definition for a member: an active session keeps the version it started with.
     */
    private TimekeepingModuleDefinition getDefinition(TimekeepingSession session)
    {
        if (session != null && session.isActive())
        {
            return da.getModuleTimekeeingDefinition(session.getCompanyModuleId(), session.getModuleVersion());
        }
        return da.getModuleTimekeeingDefinition(module.getCompanyModuleId(), module.getVersion());
    }

    /**
     * Offers the statuses that are a valid next step for every checked member.
     */
    private void showStatusChooser()
    {
        final List<CrewMember> selected = getSelectedMembers();
        if (selected.isEmpty())
        {
            return;
        }
        TimekeepingModuleDefinition definition = getDefinition(sessions.get(selected.get(0).getId()));
        if (definition == null)
        {
            Utilities.showMessage(this, String.format(Locale.US, getString(R.string.timekeeping_module_error), module.getVersion()));
            return;
        }
        if (!definition.isEngineVersionSupported())
        {
            Utilities.showMessage(this, getString(R.string.module_engine_error));
            return;
        }

        List<TimekeepingStatusDefinition> statusDefs = new ArrayList<>();
        statusDefs.add(definition.getRoot());
        statusDefs.addAll(definition.getBreaks());

        final List<StatusOption> options = new ArrayList<>();
        for (TimekeepingStatusDefinition statusDef : statusDefs)
        {
            for (boolean start : new boolean[]{true, false})
            {
                boolean validForAll = true;
                for (CrewMember member : selected)
                {
                    if (!sessions.get(member.getId()).getNextStatusCandidate(statusDef.getStatusId(), start))
                    {
                        validForAll = false;
                        break;
                    }
                }
                if (validForAll)
                {
                    options.add(new StatusOption(statusDef, start,
                            start ? statusDef.getStartLabel(this) : statusDef.getEndLabel(this)));
                }
            }
        }

        if (options.isEmpty())
        {
            Utilities.showMessage(this, getString(R.string.crew_timekeeping_no_common_status));
            return;
        }

        // Shown through the status chooser list; a tapped row is matched back to its option.
        final List<TimekeepingStatus> statuses = new ArrayList<>();
        for (StatusOption option : options)
        {
            statuses.add(new TimekeepingStatus(option.label));
        }
        RecyclerView statusList = new RecyclerView(this);
        statusList.setLayoutManager(new LinearLayoutManager(this));
        final AlertDialog[] chooser = new AlertDialog[1];
        CrewTimekeepingStatusChooserAdapter chooserAdapter = new CrewTimekeepingStatusChooserAdapter(status -> {
            for (int i = 0; i < statuses.size(); i++)
            {
                if (statuses.get(i) == status)
                {
                    chooser[0].dismiss();
                    onStatusChosen(selected, options.get(i));
                    break;
                }
            }
            return Unit.INSTANCE;
        });
        chooserAdapter.updateTimekeepingStatuses(statuses);
        statusList.setAdapter(chooserAdapter);
        chooser[0] = new AlertDialog.Builder(this)
                .setTitle(R.string.crew_timekeeping_change_status)
                .setView(statusList)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Builds one event per member, like TimekeepingFragment does for a single user: a clock-in
     * starts a new session for each member, anything else joins the member's current session.
     */
    private void onStatusChosen(List<CrewMember> members, StatusOption option)
    {
        CustomDateTime now = CustomDateTime.now().truncateToMinutes();
        ArrayList<TimekeepingEvent> events = new ArrayList<>();
        for (CrewMember member : members)
        {
            TimekeepingSession session = sessions.get(member.getId());
            TimekeepingEvent event = new TimekeepingEvent();
            event.setTimestamp(now);
            event.setStatusId(option.statusDef.getStatusId());
            event.setRoot(option.statusDef.isRoot());
            event.setPaid(option.statusDef.isPaid());
            event.setStart(option.start);
            event.setCrewUserId(member.getId());
            if (event.isRoot() && event.isStart())
            {
                event.setSessionId(da.getNewEntityId());
                event.setCompanyModuleId(module.getCompanyModuleId());
                event.setModuleVersion(module.getVersion());
            }
            else
            {
                event.setSessionId(session.getSessionId());
                event.setCompanyModuleId(session.getCompanyModuleId());
                event.setModuleVersion(session.getModuleVersion());
            }
            events.add(event);
        }

        // Only clock-in and clock-out have forms, as for a single user.
        Form form = null;
        if (option.statusDef.isRoot())
        {
            form = option.start ? option.statusDef.getStartForm() : option.statusDef.getEndForm();
        }

        if (form == null)
        {
            da.submitCrewTimekeepingEvent(this, events, null, null);
            selectedIds.clear();
            loadCrew();
        }
        else if (!form.isEngineVersionSupported())
        {
            Log.error("Crew timekeeping status change aborted due to form engine version not supported - {}", form.getEngineVersionsStr());
            Utilities.showMessage(this, getString(R.string.form_engine_error));
        }
        else
        {
            pendingEvents = events;
            showCrewTimekeepingFormFragment(events.get(0), form);
        }
    }

    private void showCrewTimekeepingFormFragment(TimekeepingEvent event, Form form)
    {
        String title = getString(event.isStart() ? R.string.clock_in : R.string.clock_out)
                + " : " + timeFormatter.print(event.getTimestamp());
        Utilities.setTitle(this, title);

        FormPagerFragment fragment = FormPagerFragment.newInstance(FormPagerFragment.FORM_TYPE_CREW_TIMEKEEPING,
                module.getName(), event);
        // The crew form type takes its form from here, not from the arguments.
        fragment.setForm(form);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.crew_timekeeping_container, fragment, FormPagerFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private FormPagerFragment getFormPagerFragment()
    {
        return (FormPagerFragment) fragmentManager.findFragmentByTag(FormPagerFragment.class.getName());
    }

    @Override
    public void onSendForm(Form form, FormData formData, Object tag)
    {
        Utilities.hideKeyboard(this, getCurrentFocus());
        if (pendingEvents != null && !pendingEvents.isEmpty())
        {
            da.submitCrewTimekeepingEvent(this, pendingEvents, form, formData);
        }
        pendingEvents = null;
        selectedIds.clear();
        fragmentManager.popBackStack();
        loadCrew();
    }

    @Override
    public void onSaveFormDraft(FormData formData, Object tag)
    {
    }

    @Override
    public void fragmentAbort()
    {
        // The form could not be shown; back to the crew list.
        pendingEvents = null;
        fragmentManager.popBackStack();
    }

    @Override
    public void onSignatureActivityVisibilityChange(boolean visible)
    {
        setSignatureActivityVisible(visible);
    }

    @Override
    public void onCancelPressed(TimekeepingEvent timekeepingEvent)
    {
        String title = getString(timekeepingEvent.isStart() ? R.string.clock_in : R.string.clock_out);
        showConfirmDialogFragment(DIALOG_ID_CANCEL_EVENT,
                String.format(getString(R.string.form_time_cancel_dialog), title, timeFormatter.print(timekeepingEvent.getTimestamp())),
                null);
    }

    @Override
    public void onBackPressed()
    {
        if (!FormPagerFragment.handleBackPress(fragmentManager))
        {
            FormPagerFragment fpf = getFormPagerFragment();
            if (fpf != null && fpf.isVisible())
            {
                onCancelPressed((TimekeepingEvent) fpf.getTag2());
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    // ------------------------------------------------------------------ Dialogs

    @Override
    public void dialogPositive(int id, Object tag)
    {
        if (id == DIALOG_ID_CANCEL_EVENT)
        {
            FormPagerFragment fpf = getFormPagerFragment();
            if (fpf != null)
            {
                fpf.cancelForm();
            }
            View v = getCurrentFocus();
            if (v != null)
            {
                Utilities.closeSoftInput(this, v.getWindowToken());
            }
            pendingEvents = null;
            fragmentManager.popBackStack();
        }
        else if (id == DIALOG_ID_REMOVE_MEMBERS)
        {
            removeSelectedMembers();
        }
    }

    @Override
    public void dialogNegative(int id, Object tag)
    {
    }

    /**
     * The failed-events alert resets the crew's local events from the server state.
     */
    @Override
    public void dialogDismissed(int id, long tag1, long tag2)
    {
        if (id == DIALOG_ID_FAILED_EVENTS_DETECTED)
        {
            refreshCrewState(true);
        }
    }

    private void showInfoDialog(boolean help)
    {
        boolean addRemoveShown = da.getCrewTimekeepingAddRemoveHelpShown();
        if (!help && addRemoveShown && da.getCrewTimekeepingHelpShown())
        {
            return;
        }
        getPushReceivedBroadcastReceiver().disablePushReceivedBroadcastProcessing();
        // The add/remove help includes the crew help, and both are then marked shown.
        da.setCrewTimekeepingHelpShown();
        da.setCrewTimekeepingAddRemoveHelpShown();
        dialogInfo = new DialogInfo(this, help || !addRemoveShown
                ? DialogInfo.TYPE_CREW_TIMEKEEPING_ADD_REMOVE : DialogInfo.TYPE_CREW_TIMEKEEPING, null, null);
        dialogInfo.show();
    }

    // ------------------------------------------------------------------ Server requests

    /**
     * Downloads the crew and its timekeeping state. With reset, the local events are replaced by
     * the server's, which clears failed submissions.
     */
    private void refreshCrewState(final boolean reset)
    {
        if (!reset && da.getCrewTimekeepingSubmissionsInProgress())
        {
            // A download now could overwrite events that are still being sent.
            swipeLayout.setRefreshing(false);
            Utilities.showMessage(this, getString(R.string.crew_timekeeping_submissions_in_progress));
            return;
        }
        swipeLayout.setRefreshing(true);
        WakeLocks.acquireTransportThreadWakeLock(getApplicationContext());
        TransportManager.getInstance().getCabApiClient().getCrewTimekeepingState(CANCEL_CREW_REQUEST, new RequestListener()
        {
            @Override
            public void onRequestError(TransportError transportError)
            {
                WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                failedEventsAlertShown = false;
                onCrewRequestError(transportError);
            }

            @Override
            public void onRequestSuccess(Object obj)
            {
                WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
                swipeLayout.setRefreshing(false);
                if (reset)
                {
                    Utilities.showMessage(CrewTimekeepingActivity.this, getString(R.string.timekeeping_reset_done));
                }
                failedEventsAlertShown = false;
                loadCrew();
            }

            @Override
            public void onRequestProgress(String progressInfo)
            {
            }
        }, false, reset, false, false);
    }

    /**
     * Common error handling: crew timekeeping switched off for this user moves to the single
     * user timekeeping screen; a login error closes the screen.
     */
    private void onCrewRequestError(TransportError transportError)
    {
        swipeLayout.setRefreshing(false);
        Utilities.showMessage(this, transportError.toString());
        if (transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader())
        {
            Intent intent = new Intent(this, TimekeepingActivity.class);
            intent.putExtra(TimekeepingActivity.MODULE, module);
            startActivity(intent);
            finish();
        }
        else if (transportError.isUnauthroizedOrForbiddenOrGone())
        {
            da.saveLoginError(transportError);
            finish();
        }
    }

    private void confirmRemoveSelectedMembers()
    {
        for (CrewMember member : getSelectedMembers())
        {
            if (member.isCrewLeader())
            {
                Utilities.showMessage(this, getString(R.string.crew_timekeeping_cannot_remove_leader));
                return;
            }
        }
        if (!selectedIds.isEmpty())
        {
            showConfirmDialogFragment(DIALOG_ID_REMOVE_MEMBERS, R.string.crew_timekeeping_remove_confirm, null);
        }
    }

    private void removeSelectedMembers()
    {
        final List<CrewMember> members = getSelectedMembers();
        if (members.isEmpty())
        {
            return;
        }
        long[] ids = new long[members.size()];
        for (int i = 0; i < members.size(); i++)
        {
            ids[i] = members.get(i).getId();
        }
        swipeLayout.setRefreshing(true);
        TransportManager.getInstance().getCabApiClient().removeCrewMembers(CANCEL_CREW_REQUEST, new RequestListener()
        {
            @Override
            public void onRequestError(TransportError transportError)
            {
                onCrewRequestError(transportError);
            }

            @Override
            public void onRequestSuccess(Object obj)
            {
                swipeLayout.setRefreshing(false);
                for (CrewMember member : members)
                {
                    da.removeCrewMember(member);
                    selectedIds.remove(member.getId());
                }
                loadCrew();
            }

            @Override
            public void onRequestProgress(String progressInfo)
            {
            }
        }, ids);
    }

    // ------------------------------------------------------------------ Adding members

    private void observeAddMemberViewModel()
    {
        addMemberViewModel.getStatus().observe(this, status -> {
            if (status == null || addMemberDialog == null)
            {
                return;
            }
            ProgressBar progress = addMemberDialog.findViewById(R.id.crew_add_member_progress);
            boolean busy = status == CrewTimekeepingAddCrewMemberFragmentViewModel.Status.SEARCHING
                    || status == CrewTimekeepingAddCrewMemberFragmentViewModel.Status.ADDING;
            if (progress != null)
            {
                progress.setVisibility(busy ? View.VISIBLE : View.GONE);
            }
            switch (status)
            {
                case ADDED:
                    addMemberDialog.dismiss();
                    loadCrew();
                    break;
                case ERROR:
                    Utilities.showMessage(this, addMemberViewModel.getErrorMessage());
                    break;
                case CREW_DISABLED:
                case LOGIN_ERROR:
                    addMemberDialog.dismiss();
                    Utilities.showMessage(this, addMemberViewModel.getErrorMessage());
                    finish();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Searches the company's users on the server and adds the checked ones to the crew.
     */
    private void showAddMemberDialog()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_crew_add_member, null);
        final EditText searchText = view.findViewById(R.id.crew_add_member_search);
        final ListView list = view.findViewById(R.id.crew_add_member_list);
        list.setEmptyView(view.findViewById(R.id.crew_add_member_empty));
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        list.setAdapter(listAdapter);

        addMemberViewModel.getSearchResults().observe(this, results -> {
            listAdapter.clear();
            list.clearChoices();
            if (results != null)
            {
                for (CrewMemberSearchResult result : results)
                {
                    listAdapter.add(result.getName());
                }
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    addMemberViewModel.search(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.crew_add_member_search_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addMemberViewModel.search(searchText.getText().toString());
            }
        });

        addMemberDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.crew_timekeeping_add_members)
                .setView(view)
                .setPositiveButton(R.string.crew_timekeeping_add, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        addMemberDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                addMemberViewModel.getSearchResults().removeObservers(CrewTimekeepingActivity.this);
                addMemberViewModel.cancel();
                addMemberDialog = null;
            }
        });
        addMemberDialog.show();
        // Set after show so a tap does not close the dialog before the members are added.
        addMemberDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                List<CrewMemberSearchResult> results = addMemberViewModel.getSearchResults().getValue();
                List<CrewMemberSearchResult> checked = new ArrayList<>();
                if (results != null)
                {
                    for (int i = 0; i < results.size(); i++)
                    {
                        if (list.isItemChecked(i))
                        {
                            checked.add(results.get(i));
                        }
                    }
                }
                if (checked.isEmpty())
                {
                    Utilities.showMessage(CrewTimekeepingActivity.this, getString(R.string.crew_timekeeping_no_members_selected));
                }
                else
                {
                    addMemberViewModel.addCrewMembers(checked);
                }
            }
        });
        // An empty search lists the first page of all users.
        addMemberViewModel.search("");
    }

    // ------------------------------------------------------------------ Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        FormPagerFragment fpf = getFormPagerFragment();
        if (fpf != null && fpf.isVisible())
        {
            getMenuInflater().inflate(R.menu.menu_time_form, menu);
        }
        else if (fragmentManager.getBackStackEntryCount() == 0)
        {
            getMenuInflater().inflate(R.menu.menu_crew_timekeeping, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        FormPagerFragment fpf = getFormPagerFragment();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            onBackPressed();
        }
        else if (itemId == R.id.form_time_menu_cancel)
        {
            if (fpf != null && fpf.isVisible())
            {
                onCancelPressed((TimekeepingEvent) fpf.getTag2());
            }
        }
        else if (itemId == R.id.form_time_menu_send)
        {
            if (fpf != null && fpf.isVisible() && fpf.checkReqFields())
            {
                onSendForm(fpf.getForm(), fpf.getFormData(), fpf.getTag2());
            }
        }
        else if (itemId == R.id.crew_menu_refresh)
        {
            refreshCrewState(false);
        }
        else if (itemId == R.id.crew_menu_select_all)
        {
            // Checks everyone, or clears the checks when everyone is already checked.
            if (selectedIds.size() == crewMembers.size())
            {
                selectedIds.clear();
            }
            else
            {
                for (CrewMember member : crewMembers)
                {
                    selectedIds.add(member.getId());
                }
            }
            adapter.notifyDataSetChanged();
            updateChangeStatusButton();
        }
        else if (itemId == R.id.crew_menu_add)
        {
            showAddMemberDialog();
        }
        else if (itemId == R.id.crew_menu_remove)
        {
            confirmRemoveSelectedMembers();
        }
        else if (itemId == R.id.crew_menu_sort_name || itemId == R.id.crew_menu_sort_status)
        {
            String key = itemId == R.id.crew_menu_sort_name ? SORT_KEY_NAME : SORT_KEY_STATUS;
            // Choosing the current key again flips the order.
            SortOrder order = key.equals(sortOptions.getSortKey()) && sortOptions.getSortOrder() == SortOrder.Ascending
                    ? SortOrder.Descending : SortOrder.Ascending;
            sortOptions = new ListSortOptions(key, order);
            da.setCrewTimekeepingLandingListSortOptions(sortOptions);
            sortCrew();
            adapter.notifyDataSetChanged();
        }
        else if (itemId == R.id.crew_menu_help)
        {
            showInfoDialog(true);
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ------------------------------------------------------------------ Adapter

    private class CrewListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return crewMembers.size();
        }

        @Override
        public Object getItem(int position)
        {
            return crewMembers.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return crewMembers.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null)
            {
                row = LayoutInflater.from(CrewTimekeepingActivity.this).inflate(R.layout.list_row_crew_member, parent, false);
            }
            final CrewMember member = crewMembers.get(position);
            TextView name = row.findViewById(R.id.crew_member_name);
            TextView status = row.findViewById(R.id.crew_member_status);
            CheckBox checkBox = row.findViewById(R.id.crew_member_checkbox);

            name.setText(member.isCrewLeader()
                    ? getString(R.string.crew_timekeeping_leader_name, getName(member)) : getName(member));
            status.setText(getStatusText(sessions.get(member.getId())));

            // The listener is replaced before the state is set, so binding fires no stale listener.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedIds.contains(member.getId()));
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                {
                    selectedIds.add(member.getId());
                }
                else
                {
                    selectedIds.remove(member.getId());
                }
                updateChangeStatusButton();
            });
            return row;
        }
    }
}
