package com.sollaren.customappbuilder.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.att.workforcemanager.sec.R;

import java.util.concurrent.TimeUnit;

/**
 * Details of one timekeeping session: every event with its time and submission status, and the
 * session total. Events with a form open its preview.
 */
public class TimekeepingSubmissionFragment extends BaseFragment {

    private static final String TIMEKEEPING_ID = "timekeeping_id";
    private static final String COMPANY_MODULE_ID = "company_module_id";
    private static final String MODULE_VERSION = "module_version";

    private IDataAccess da;

    public TimekeepingSubmissionFragment() {
    }

    /**
     * @param tkId            id of an event of the session, normally its clock-in
     * @param companyModuleId the timekeeping module, for the status labels
     * @param moduleVersion   the module version used when the event's own version is not stored
     */
    public static TimekeepingSubmissionFragment newInstance(long tkId, long companyModuleId, String moduleVersion) {
        TimekeepingSubmissionFragment fragment = new TimekeepingSubmissionFragment();
        Bundle args = new Bundle();
        args.putLong(TIMEKEEPING_ID, tkId);
        args.putLong(COMPANY_MODULE_ID, companyModuleId);
        args.putString(MODULE_VERSION, moduleVersion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_timekeeping_submission, container, false);
        TextView dateView = rootView.findViewById(R.id.timekeeping_submission_date);
        TextView totalView = rootView.findViewById(R.id.timekeeping_submission_total);
        LinearLayout eventList = rootView.findViewById(R.id.timekeeping_submission_events);

        Bundle args = getArguments();
        long tkId = args.getLong(TIMEKEEPING_ID);
        TimekeepingEvent selected = da.getTimekeepingEvent(tkId);
        if (selected == null) {
            Log.warn("TimekeepingSubmissionFragment: timekeeping event not found, id={}", tkId);
            dateView.setText(R.string.timekeeping_submission_not_found);
            totalView.setVisibility(View.GONE);
            return rootView;
        }

        // Crew mode keeps events per crew member in the crew table, which getTimekeepingEvent read.
        TimekeepingSession session = da.getCrewTimekeepingEnabled()
                ? da.getCrewTimekeepingSession(selected.getCrewUserId(), selected.getSessionId(), false, false)
                : da.getTimekeepingSession(selected.getSessionId(), false, false);

        TimekeepingModuleDefinition definition = da.getModuleTimekeeingDefinition(selected.getCompanyModuleId(), selected.getModuleVersion());
        if (definition == null) {
            definition = da.getModuleTimekeeingDefinition(args.getLong(COMPANY_MODULE_ID), args.getString(MODULE_VERSION));
        }

        final CustomDateTimeFormatter timeFormat = CustomDateTimeFormatter.getShortTimeFormatter(requireContext());
        CustomDateTimeFormatter dateFormat = CustomDateTimeFormatter.getFullDateFormatter();
        TimekeepingEvent first = session.isEmpty() ? selected : session.getTimekeepingEvents().get(0);
        dateView.setText(dateFormat.print(first.getTimestamp()));

        for (TimekeepingEvent event : session.getTimekeepingEvents()) {
            View row = inflater.inflate(R.layout.list_row_timekeeping_submission_event, eventList, false);
            ((TextView) row.findViewById(R.id.timekeeping_submission_event_label)).setText(getEventLabel(definition, event));
            ((TextView) row.findViewById(R.id.timekeeping_submission_event_time)).setText(timeFormat.print(event.getTimestamp()));
            ((TextView) row.findViewById(R.id.timekeeping_submission_event_status)).setText(
                    event.getStatus() != null ? localizeTransportStatus(getResources(), event.getStatus()) : "");

            if (event.getHasFormPreview()) {
                row.setTag(event);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimekeepingEvent tag = (TimekeepingEvent) v.getTag();
                        Intent intent = new Intent(requireContext(), FormPreviewActivity.class);
                        intent.putExtra("name", (tag.isStart()
                                ? getString(R.string.clock_in) : getString(R.string.clock_out))
                                + " : " + timeFormat.print(tag.getTimestamp()));
                        intent.putExtra("id", tag.getId());
                        intent.putExtra("timekeeping_form", true);
                        startActivity(intent);
                    }
                });
            } else {
                row.findViewById(R.id.timekeeping_submission_event_form).setVisibility(View.INVISIBLE);
            }
            eventList.addView(row);
        }

        // A session still running counts up to now; a closed one shows its recorded length.
        long total = session.isActive() && session.getSessionStart() != null
                ? new CustomDateTime().getMillis() - session.getSessionStart().getMillis()
                : session.getRootDuration();
        long hours = TimeUnit.MILLISECONDS.toHours(total);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(total - TimeUnit.HOURS.toMillis(hours));
        totalView.setText(getString(R.string.timekeeping_submission_total, hours, minutes));

        return rootView;
    }

    /**
     * The module's own label for the status, or the standard one when the definition is gone.
     */
    private String getEventLabel(TimekeepingModuleDefinition definition, TimekeepingEvent event) {
        TimekeepingStatusDefinition statusDef = definition != null
                ? definition.findStatusDefinitionByStatusId(event.getStatusId()) : null;
        if (statusDef != null) {
            return event.isStart() ? statusDef.getStartLabel(requireContext()) : statusDef.getEndLabel(requireContext());
        }
        if (event.isRoot()) {
            return getString(event.isStart() ? R.string.clock_in : R.string.clock_out);
        }
        if (event.isPaid()) {
            return getString(event.isStart() ? R.string.start_break : R.string.end_break);
        }
        return getString(event.isStart() ? R.string.start_lunch : R.string.end_lunch);
    }
}
