/*
 * Shows the current timekeeping session, either the user's own or a crew member's, as a status
 * label, clock/break/lunch buttons, running duration and total, and a list of events grouped by
 * day. onCreateView loads the session first, then the module definition that fits it, styles and
 * tags the buttons, and calls refreshEventsDisplay. refreshEventsDisplay can reload the data,
 * resets the button tags and labels, then replays every event through addEvents, so the final
 * button and label state comes from the last event. A button click builds a TimekeepingEvent from
 * the button's tag and text and hands it to the hosting activity's listener. On success the whole
 * display is rebuilt.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivityListener;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fragment implementing a monitor style display for timekeeping events.
 */
public class TimekeepingFragment extends BaseFragment {

  //-------------------------------------------------------------------------------- Fields
  public static final int CURRENT_SESSION = -1;
  public static final String TIMEKEEPING_FRAGMENT_TAG =
      "com.sollaren.customappbuilder.ui.fragment.TimekeepingFragment";

  /**
   * Set in onCreateView; tablets left-align the date headers, other devices centre them.
   */
  private boolean isTablet;
  /**
   * When true, button content descriptions are kept in step with the current state, so tests can
   * find each button by its action.
   */
  private boolean isUiTestingEnabled;
  /**
   * Date of the most recent header added to the list, so addEvents only adds a new header when the
   * day changes. clearTable zeroes all three, which forces a header before the first event.
   */
  private int currentYear;
  private int currentMonth;
  private int currentDay;
  /**
   * Read from the activity intent in onCreate, with a default of 0.
   */
  private long formId;
  /**
   * True from onCreate until a click that is not a root start. While true, addEvents blanks the
   * list when the last event is a root end, so a freshly opened screen starts clocked out instead
   * of showing the finished session.
   */
  private boolean new_from_TKA;

  /**
   * Non-null only when crew-member JSON was passed in. It switches the screen to crew strings, the
   * crew session lookup and stamping the crew user id on new events, and it hides the list menu.
   */
  private CrewMember crewMember;
  private TimekeepingEvent currentEvent;
  private TimekeepingSession session;
  private TimekeepingActivityListener listener;
  private TimekeepingModuleDefinition timekeepingModuleDefinition;
  private TimekeepingStatusDefinition currentStatusDef;
  private Module module;
  private IDataAccess da;
  private Context context;
  private Resources res;

  private TextView statusLabel;
  private TextView duration;
  private TextView total;
  private TextView buttonClock;
  private TextView buttonBreak;
  private TextView buttonLunch;
  private LinearLayout eventList;

  /**
   * Sums the gaps between consecutive replayed events, except for a root start, which adds
   * nothing. Skipping that case keeps the zero baseline set by resetDuration out of the sum.
   * Example: in 08:00, break start 10:00 (+2:00), break end 10:15 (+0:15), out 12:00 (+1:45) gives
   * 4:00.
   */
  private long completedEventsDuration = 0; // Used for clocked out times to calculate total
  /**
   * Millis of the previously replayed event, or zero after resetDuration. Once addEvents finishes
   * it holds the last event's time, which updateTimes uses to measure how long the current state
   * has run.
   */
  private long previousEventTimestamp = 0;
  /**
   * elapsedRealtime of the last accepted click, used for the 500 ms debounce.
   */
  private long mLastClickTime = 0;

  /**
   * Both formatters are created in onCreateView before the first refresh, because addEvents and
   * the form-preview row click both print with them.
   */
  private CustomDateTimeFormatter timeFormat;
  private CustomDateTimeFormatter dateFormat;


  /**
   * One listener serves all three buttons. The status definition comes from the button's tag, and
   * whether this is a start or an end comes from the button's current text.
   */
  private View.OnClickListener buttonClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The gap is measured from the last accepted click, not the last tap. Example: accepted at
      // 1000 ms, a tap at 1300 ms is dropped, a tap at 1600 ms is accepted.
      if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
        return;
      }
      mLastClickTime = SystemClock.elapsedRealtime();
      // The tag is set by updateButtonsFromTimekeepingModuleDef, which must run before any click
      // can arrive.
      TimekeepingStatusDefinition statusDef = (TimekeepingStatusDefinition) v.getTag();

      TimekeepingEvent timekeepingEvent = new TimekeepingEvent();
      // Event times are stored to the whole minute, so the gaps summed in addEvents are whole
      // minutes.
      timekeepingEvent.setTimestamp(CustomDateTime.now().truncateToMinutes());
      timekeepingEvent.setStatusId(statusDef.getStatusId());
      timekeepingEvent.setRoot(statusDef.isRoot());
      timekeepingEvent.setPaid(statusDef.isPaid());

      String label = (((TextView) v).getText()).toString();
      boolean isReloadRequired = false;
      // addEvents switches a button's text to the end label while that status is running, so
      // matching the start label means a new start and any other text means an end.
      boolean isLabelStartLabel = label.equals(statusDef.getStartLabel(context));
      if (isLabelStartLabel) {
        timekeepingEvent.setStart(true);
      } else {
        timekeepingEvent.setStart(false);
      }

      // Only a root start opens a session, with a fresh entity id and the module's current company
      // module id and version. Every other event joins the loaded session and keeps that session's
      // version, so its events stay consistent. This branch relies on session being non-null.
      if (timekeepingEvent.isRoot() && timekeepingEvent.isStart()) {
        timekeepingEvent.setSessionId(da.getNewEntityId());
        timekeepingEvent.setCompanyModuleId(module.getCompanyModuleId());
        timekeepingEvent.setModuleVersion(module.getVersion());
      } else {
        timekeepingEvent.setSessionId(session.getSessionId());
        timekeepingEvent.setCompanyModuleId(session.getCompanyModuleId());
        timekeepingEvent.setModuleVersion(session.getModuleVersion());
        setNew_from_TKA(false);
      }

      if (crewMember != null) {
        timekeepingEvent.setCrewUserId(crewMember.getId());
      }

      // The listener decides whether the event is accepted. The display only changes on success.
      boolean isEventSuccess = listener.onTimekeepingEventSelected(statusDef, timekeepingEvent);
      if (isEventSuccess) {
        // A root end closes the session, so getTimekeepingModuleDef runs again. With no active
        // session it falls back to the module's current version for the next clock-in.
        isReloadRequired = timekeepingEvent.isRoot() && !timekeepingEvent.isStart();
        refreshEventsDisplay(true, isReloadRequired);
      }
    }
  };

  //-------------------------------------------------------------------------------- Lifecycle

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The hosting activity must implement TimekeepingActivityListener, otherwise the cast throws.
    context = activity;
    listener = (TimekeepingActivityListener) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getActivity().getIntent();
    formId = intent.getLongExtra("form_id", 0);
    // Reset on every creation, so each newly opened screen hides a finished session.
    setNew_from_TKA(true);
    isUiTestingEnabled = Utilities.isUiTestingEnabled();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // No list option for crew timekeeping
    if (crewMember == null) {
      // The list option is handled in onOptionsItemSelected.
      inflater.inflate(R.menu.menu_timekeeping, menu);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.fragment_timekeeping, container, false);
    // da is assigned only here. refreshEventsDisplay returns early while it is null, so calls made
    // before the view exists do nothing.
    da = DataAccess.getInstance();
    res = context.getResources();

    setHasOptionsMenu(true);

    Bundle args = getArguments();
    // Arguments are those packed by newInstance.
    module = (Module) args.getSerializable("module");

    String crewMemberJson = args.getString("crew_member_json");

    // A null or empty crew JSON means the user's own timekeeping.
    if (!TextUtils.isEmpty(crewMemberJson)) {
      crewMember = BaseModel.fromJson(crewMemberJson, CrewMember.class);
      session = da.getCrewTimekeepingSession(crewMember.getId(), CURRENT_SESSION, false, false);
    } else {
      session = da.getTimekeepingSession(CURRENT_SESSION, false, false);
    }

    // The session must already be loaded, because it decides which module version is needed. On
    // failure the bare inflated view is returned and no button setup happens.
    if (!getTimekeepingModuleDef()) {
      listener.fragmentAbort();
      return v;
    }

    // Legacy events are submitted only while the session is active.
    if (session.isActive() && session.hasLegacyEvents()) {
      Log.warn("Legacy timekeeping events present - submitting now");
      da.submitLegacyTimekeepingEvents(context, session.getSessionId(),
          timekeepingModuleDefinition);
    }

    isTablet = Utilities.isTablet();
    Utilities.setTitle((AppCompatActivity) getActivity(), module.getName());

    statusLabel = v.findViewById(R.id.timekeeping_status_label);
    buttonClock = v.findViewById(R.id.timekeeping_button_clock);
    buttonBreak = v.findViewById(R.id.timekeeping_button_break);
    buttonLunch = v.findViewById(R.id.timekeeping_button_lunch);
    duration = v.findViewById(R.id.timekeeping_duration);
    total = v.findViewById(R.id.timekeeping_total);
    eventList = v.findViewById(R.id.timekeeping_event_list);

    //  Setup button styling
    int appColor = Color.parseColor(da.getButtonColor());
    int btnTextColor = res.getColor(R.color.black_100);
    if (Utilities.isDarkColor(appColor)) {
      btnTextColor = res.getColor(R.color.white);
    }
    int btnTransparentColor =
        Color.argb(0xbe, Color.red(appColor), Color.green(appColor), Color.blue(appColor));

    // lunch button - pressed colors and normal color
    StateListDrawable sld2 = new StateListDrawable();
    sld2.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(btnTransparentColor));
    sld2.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(btnTransparentColor));
    sld2.addState(new int[] {}, new ColorDrawable(appColor)); // default

    // clock button - pressed colors and normal color
    StateListDrawable sld3 = new StateListDrawable();
    sld3.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(btnTransparentColor));
    sld3.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(btnTransparentColor));
    sld3.addState(new int[] {}, new ColorDrawable(appColor)); // default

    // break button - pressed colors and normal color
    StateListDrawable sld4 = new StateListDrawable();
    sld4.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(btnTransparentColor));
    sld4.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(btnTransparentColor));
    sld4.addState(new int[] {}, new ColorDrawable(appColor));

    buttonClock.setBackgroundDrawable(sld3);
    buttonBreak.setBackgroundDrawable(sld4);
    buttonLunch.setBackgroundDrawable(sld2);
    buttonClock.setTextColor(btnTextColor);
    buttonBreak.setTextColor(btnTextColor);
    buttonLunch.setTextColor(btnTextColor);

    // All three buttons share one listener, which tells them apart by tag.
    buttonClock.setOnClickListener(buttonClickListener);
    buttonBreak.setOnClickListener(buttonClickListener);
    buttonLunch.setOnClickListener(buttonClickListener);

    // Sets the tags the click listener needs and the start labels as a baseline before the events
    // are replayed.
    updateButtonsFromTimekeepingModuleDef();

    timeFormat = CustomDateTimeFormatter.getShortTimeFormatter(requireContext());

    dateFormat = CustomDateTimeFormatter.getFullDateFormatter();

    // No reload is needed here, since the session and module definition were just loaded above.
    refreshEventsDisplay(false, false);

    return v;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Any other item returns false, leaving it to other handlers.
    if (item.getItemId() == R.id.timekeeping_menu_list) {
      listener.showList();
      return true;
    }
    return false;
  }

  //-------------------------------------------------------------------------------- Methods

  private void addDateHeader(CustomDateTime dateTime) {
    currentYear = dateTime.getYear();
    currentMonth = dateTime.getMonthOfYear();
    currentDay = dateTime.getDayOfMonth();

    TextViewRobotoLight tv = new TextViewRobotoLight(context);
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    Resources resources = context.getResources();
    // The dimension is in pixels. Dividing by density gives dp, so setting it in COMPLEX_UNIT_DIP
    // reproduces the resource size.
    float scaledDensity = context.getResources().getDisplayMetrics().density;
    tv.setTextSize(
        TypedValue.COMPLEX_UNIT_DIP,
        resources.getDimension(R.dimen.huge_text_size) / scaledDensity);
    tv.setTextColor(Color.DKGRAY);
    tv.setLayoutParams(layoutParams);
    tv.setGravity(isTablet ? Gravity.LEFT : Gravity.CENTER);
    tv.setText(dateFormat.print(dateTime));
    eventList.addView(tv);
  }

  /**
   * Puts the screen in the clocked-out state with an empty list: only the clock button with the
   * root start label, zero total, hidden duration and cleared replay fields. Zeroing currentEvent
   * makes updateTimes skip its work.
   */
  private void clearTable() {
    eventList.removeAllViews();
    currentYear = 0;
    currentMonth = 0;
    currentDay = 0;
    currentEvent = null;
    resetTotal();
    resetDuration();
    buttonClock.setText(timekeepingModuleDefinition.getRoot().getStartLabel(context));
    buttonClock.setVisibility(View.VISIBLE);
    buttonBreak.setVisibility(View.GONE);
    buttonLunch.setVisibility(View.GONE);
    if (crewMember == null) {
      statusLabel.setText(getString(R.string.status_clocked_out));
    } else {
      statusLabel.setText(
          getString(R.string.crew_timekeeping_status_clocked_out, crewMember.getName()));
    }
    duration.setVisibility(View.GONE);
    if (isUiTestingEnabled) {
      buttonClock.setContentDescription(res.getString(R.string.timekeeping_clock_in));
    }
  }

  /**
   * Rebuilds the list by replaying the session's events in order. Each event overwrites the
   * buttons, status label and shared timing fields, so after the loop they reflect the last event.
   * Each event also appends one row: a start or end label and the formatted time.
   */
  public void addEvents() {
    clearTable();
    for (TimekeepingEvent event : session.getTimekeepingEvents()) {
      currentEvent = event;

      currentStatusDef =
          timekeepingModuleDefinition.findStatusDefinitionByStatusId(currentEvent.getStatusId());

      // A header is added whenever the event's date differs from the last header's date.
      if ((currentEvent.getTimestamp().getYear() != currentYear)
          || (currentEvent.getTimestamp().getMonthOfYear() != currentMonth)
          || (currentEvent.getTimestamp().getDayOfMonth() != currentDay)) {
        addDateHeader(currentEvent.getTimestamp());
      }

      TableRow tableRow = new TableRow(context);
      TableRow.LayoutParams layoutParams =
          new TableRow.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      TextView labelTv = new TextViewRobotoLight(context);
      TextView timeTv = new TextViewRobotoLight(context);
      labelTv.setLayoutParams(layoutParams);
      timeTv.setLayoutParams(layoutParams);

      Resources resources = context.getResources();
      // The same pixel-to-dp conversion as in addDateHeader.
      float scaledDensity = context.getResources().getDisplayMetrics().density;
      labelTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
          resources.getDimension(R.dimen.medium_text_size) / scaledDensity);
      labelTv.setTextColor(Color.DKGRAY);
      timeTv.setTextColor(Color.DKGRAY);
      timeTv.setGravity(Gravity.RIGHT);

      tableRow.addView(labelTv);
      tableRow.addView(timeTv);

      String myLabel = null;
      long currentEventTimestamp = currentEvent.getTimestamp().getMillis();
      // Status ids 1 to 3 are clock, break and lunch. Any other id changes no button state and no
      // total, and its row gets null label text.
      switch (currentEvent.getStatusId()) {
        case 1: // on clock
          if (currentEvent.isStart()) {
            // While clocked in, the clock button offers the end label, and break and lunch become
            // available.
            buttonClock.setText(currentStatusDef.getEndLabel(context));
            buttonLunch.setVisibility(View.VISIBLE);
            buttonBreak.setVisibility(View.VISIBLE);
            if (crewMember == null) {
              statusLabel.setText(getString(R.string.status_clocked_in));
            } else {
              statusLabel.setText(
                  getString(R.string.crew_timekeeping_status_clocked_in, crewMember.getName()));
            }
            duration.setVisibility(View.VISIBLE);
            myLabel = currentStatusDef.getStartLabel(context);
            if (isUiTestingEnabled) {
              setClockInUiTestingState();
            }
          } else {
            buttonClock.setText(currentStatusDef.getStartLabel(context));
            buttonBreak.setVisibility(View.GONE);
            buttonLunch.setVisibility(View.GONE);
            if (crewMember == null) {
              statusLabel.setText(getString(R.string.status_clocked_out));
            } else {
              statusLabel.setText(
                  getString(R.string.crew_timekeeping_status_clocked_out, crewMember.getName()));
            }
            duration.setVisibility(View.GONE);
            myLabel = currentStatusDef.getEndLabel(context);
            // A clock-out adds the time since the previous event. Example: break end 10:15, out
            // 12:00 adds 1:45.
            completedEventsDuration += currentEventTimestamp - previousEventTimestamp;
            if (isUiTestingEnabled) {
              buttonClock.setContentDescription(resources.getString(R.string.timekeeping_clock_in));
            }
          }
          // Every clock row is tagged with its event. Only rows whose event has a form preview get
          // the arrow icon and the click handler.
          tableRow.setClickable(true);
          tableRow.setTag(currentEvent);
          ImageView finalTv = new ImageView(context);
          finalTv.setImageResource(R.drawable.arrow_time);
          TableRow.LayoutParams layoutParams1 =
              new TableRow.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          layoutParams1.gravity = Gravity.CENTER;
          layoutParams1.leftMargin = 20;

          if (currentEvent.getHasFormPreview()) {
            tableRow.addView(finalTv, layoutParams1);
            tableRow.setContentDescription(resources.getString(R.string.timekeeping_clock_in_form));
            // Opens FormPreviewActivity with a title of the form "clock in/out label : time", the
            // event id and the timekeeping_form flag.
            tableRow.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                TimekeepingEvent tag = (TimekeepingEvent) v.getTag();
                if (tag != null) {
                  Intent intent = new Intent(context, FormPreviewActivity.class);
                  intent.putExtra("name", (tag.isStart()
                      ? getResources().getString(R.string.clock_in)
                      : getResources().getString(R.string.clock_out))
                      + " : " + timeFormat.print(tag.getTimestamp()));
                  intent.putExtra("id", tag.getId());
                  intent.putExtra("timekeeping_form", true);
                  startActivity(intent);
                }
              }
            });
          }

          break;
        case 2: // on break
          // While on break, only the break button shows, offering the end label.
          if (currentEvent.isStart()) {
            buttonBreak.setText(currentStatusDef.getEndLabel(context));
            buttonClock.setVisibility(View.GONE);
            buttonLunch.setVisibility(View.GONE);
            buttonBreak.setVisibility(View.VISIBLE);
            if (crewMember == null) {
              statusLabel.setText(getString(R.string.status_on_break));
            } else {
              statusLabel.setText(
                  getString(R.string.crew_timekeeping_status_on_break, crewMember.getName()));
            }
            myLabel = currentStatusDef.getStartLabel(context);
            // A break start adds the on-clock time before it. The break end below adds the break
            // itself, so breaks count toward the total whether or not the status is paid.
            completedEventsDuration += currentEventTimestamp - previousEventTimestamp;
            if (isUiTestingEnabled) {
              buttonBreak.setContentDescription(resources.getString(R.string.timekeeping_break_end));
            }
          } else {
            // Ending a break restores the clocked-in button set and the start label.
            buttonBreak.setText(currentStatusDef.getStartLabel(context));
            buttonClock.setVisibility(View.VISIBLE);
            buttonLunch.setVisibility(View.VISIBLE);
            if (crewMember == null) {
              statusLabel.setText(getString(R.string.status_clocked_in));
            } else {
              statusLabel.setText(
                  getString(R.string.crew_timekeeping_status_clocked_in, crewMember.getName()));
            }
            myLabel = currentStatusDef.getEndLabel(context);
            completedEventsDuration += currentEventTimestamp - previousEventTimestamp;
            if (isUiTestingEnabled) {
              setClockInUiTestingState();
            }
          }
          break;
        case 3: // on lunch
          // Lunch mirrors the break case, using the lunch button.
          if (currentEvent.isStart()) {
            buttonLunch.setText(currentStatusDef.getEndLabel(context));
            buttonClock.setVisibility(View.GONE);
            buttonBreak.setVisibility(View.GONE);
            buttonLunch.setVisibility(View.VISIBLE);
            if (crewMember == null) {
              statusLabel.setText(getString(R.string.status_on_lunch));
            } else {
              statusLabel.setText(
                  getString(R.string.crew_timekeeping_status_on_lunch, crewMember.getName()));
            }
            myLabel = currentStatusDef.getStartLabel(context);
            completedEventsDuration += currentEventTimestamp - previousEventTimestamp;
            if (isUiTestingEnabled) {
              buttonLunch.setContentDescription(resources.getString(R.string.timekeeping_lunch_end));
            }
          } else {
            buttonLunch.setText(currentStatusDef.getStartLabel(context));
            buttonClock.setVisibility(View.VISIBLE);
            buttonBreak.setVisibility(View.VISIBLE);
            if (crewMember == null) {
              statusLabel.setText(getString(R.string.status_clocked_in));
            } else {
              statusLabel.setText(
                  getString(R.string.crew_timekeeping_status_clocked_in, crewMember.getName()));
            }
            myLabel = currentStatusDef.getEndLabel(context);
            completedEventsDuration += currentEventTimestamp - previousEventTimestamp;
            if (isUiTestingEnabled) {
              setClockInUiTestingState();
            }
          }

          break;
      }

      // Updated after every event, including unknown ids, so the next gap is measured from this
      // one.
      previousEventTimestamp = currentEventTimestamp;
      labelTv.setText(myLabel);
      timeTv.setText(timeFormat.print(currentEvent.getTimestamp()));
      eventList.addView(tableRow);
    }

    // Applies only on a freshly opened screen. If the last event closed the session, the table is
    // wiped back to the clocked-out state.
    if (new_from_TKA) {
      // Don't start with clockout if last event is clockout
      if (currentEvent != null && currentEvent.isRoot() && !currentEvent.isStart()) {
        clearTable();
      }

    }

    // Runs after the replay so the timers use the final currentEvent and previousEventTimestamp.
    updateTimes();
  }

  /**
   * The prefix depends on the current event. A root end gets no prefix, so the result starts with
   * a space, and the duration view is hidden in that state. Example: 5,400,000 ms gives hours 1
   * and minutes 30, so "<prefix> 1:30". Minutes under 10 are zero-padded, so 3,900,000 ms gives
   * 1:05.
   */
  private String getDurationString(long durationMillis) {
    StringBuilder str = new StringBuilder();

    switch (currentEvent.getStatusId()) {
      case 1: // on clock
        if (currentEvent.isStart()) {
          if (crewMember == null) {
            str.append(getString(R.string.duration_clocked_in));
          } else {
            str.append(
                getString(R.string.crew_timekeeping_duration_clocked_in, crewMember.getName()));
          }
        }
        break;
      case 2: // on break
        if (currentEvent.isStart()) {
          if (crewMember == null) {
            str.append(getString(R.string.duration_on_break));
          } else {
            str.append(
                getString(R.string.crew_timekeeping_duration_on_break, crewMember.getName()));
          }
        } else {
          if (crewMember == null) {
            str.append(getString(R.string.duration_clocked_in));
          } else {
            str.append(
                getString(R.string.crew_timekeeping_duration_clocked_in, crewMember.getName()));
          }
        }
        break;
      case 3: // on lunch
        if (currentEvent.isStart()) {
          if (crewMember == null) {
            str.append(getString(R.string.duration_on_lunch));
          } else {
            str.append(
                getString(R.string.crew_timekeeping_duration_on_lunch, crewMember.getName()));
          }
        } else {
          if (crewMember == null) {
            str.append(getString(R.string.duration_clocked_in));
          } else {
            str.append(
                getString(R.string.crew_timekeeping_duration_clocked_in, crewMember.getName()));
          }
        }
        break;
    }
    long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);
    long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis - 3600000 * hours);

    str.append(" ");
    str.append(hours);
    str.append(":");
    if (minutes < 10) {
      str.append(0);
    }
    str.append(minutes);

    return str.toString();
  }

  /**
   * An active session uses the module version it started with. Otherwise the module's current
   * version is used. The result goes into timekeepingModuleDefinition. False is returned, after a
   * message is shown, when that version is missing or its engine version is unsupported, and
   * callers then abort the fragment.
   */
  private boolean getTimekeepingModuleDef() {
    // Grab the TK module def to use for this session if we have one
    String neededVersion;

    if ((session != null) && session.isActive()) {
      neededVersion = session.getModuleVersion();
      Log.debug(
          "Timekeeping session active, using timekeeping module - CompanyModuleId: {}"
              + " Version: {}",
          session.getCompanyModuleId(),
          neededVersion);
      timekeepingModuleDefinition =
          da.getModuleTimekeeingDefinition(session.getCompanyModuleId(), neededVersion);
    } else {
      neededVersion = module.getVersion();
      Log.debug(
          "Timekeeping session not active, using timekeeping module - CompanyModuleId: {}"
              + " Version: {}",
          module.getCompanyModuleId(),
          neededVersion);
      timekeepingModuleDefinition =
          da.getModuleTimekeeingDefinition(module.getCompanyModuleId(), neededVersion);
    }

    if (timekeepingModuleDefinition == null) {
      Log.error(
          "Timekeeping screen aborted due to missing timekeeping module version - expected"
              + " version: {}",
          neededVersion);
      Utilities.showMessage(
          context,
          String.format(
              Locale.US,
              getResources().getString(R.string.timekeeping_module_error),
              neededVersion));
      return false;
    }

    if (!timekeepingModuleDefinition.isEngineVersionSupported()) {
      Log.error(
          "Timekeeping screen aborted due to engine version not supported - {}",
          timekeepingModuleDefinition.getEngineVersionsStr());
      Utilities.showMessage(context, getResources().getString(R.string.module_engine_error));
      return false;
    }
    return true;
  }

  /**
   * Formats hours:minutes with no prefix and no 24-hour wrap. Example: 0 gives "0:00" and
   * 90,000,000 ms gives "25:00".
   */
  private String getTotalString(long totalMillis) {
    StringBuilder str = new StringBuilder();
    long hours = TimeUnit.MILLISECONDS.toHours(totalMillis);
    long minutes = TimeUnit.MILLISECONDS.toMinutes(totalMillis - 3600000 * hours);

    str.append(hours);
    str.append(":");
    if (minutes < 10) {
      str.append(0);
    }
    str.append(minutes);

    return str.toString();
  }

  /**
   * Packs the arguments read by onCreateView. The crew JSON may be null or empty for the user's
   * own timekeeping. onCreate takes form_id from the activity intent rather than from these
   * arguments.
   */
  public static TimekeepingFragment newInstance(
      Module module, long formId, String crewMemberJson) {

    TimekeepingFragment tdf = new TimekeepingFragment();
    Bundle args = new Bundle();
    args.putSerializable("module", module);
    args.putLong("form_id", formId);
    args.putString("crew_member_json", crewMemberJson);
    tdf.setArguments(args);
    return tdf;
  }

  /**
   * A zero baseline is safe because a root start never adds to the total.
   */
  private void resetDuration() {
    previousEventTimestamp = 0;
    duration.setText("");
  }

  private void resetTotal() {
    completedEventsDuration = 0;
    total.setText(getTotalString(0));
  }

  /**
   * The order matters. The session is reloaded when asked. The module definition is reloaded only
   * on request, before the buttons read it. Tags and labels are reset before addEvents overrides
   * them. Failed events are reported after the display is rebuilt.
   */
  public void refreshEventsDisplay(boolean isDataRefreshRequired, boolean isReloadRequired) {
    if (da == null) {
      return;
    }

    if (isDataRefreshRequired) {
      // A data refresh always loads the session for CURRENT_SESSION, for the crew member if shown.
      if (crewMember != null) {
        session = da.getCrewTimekeepingSession(crewMember.getId(), CURRENT_SESSION, false, false);
      } else {
        session = da.getTimekeepingSession(CURRENT_SESSION, false, false);
      }
    }
    // Short-circuit means the definition is only refetched when a reload is requested, and a
    // failed fetch stops the refresh.
    if (isReloadRequired && !getTimekeepingModuleDef()) {
      listener.fragmentAbort();
      return;
    }
    updateButtonsFromTimekeepingModuleDef();
    addEvents();
    if (session.hasFailedEvents()) {
      Log.error("Timekeeping submission failures detected - state sync started");
      listener.failedEventsDetected();
    }
  }

  /**
   * Content descriptions for the clocked-in state: the clock button ends the shift, and break and
   * lunch start.
   */
  private void setClockInUiTestingState() {
    buttonClock.setContentDescription(res.getString(R.string.timekeeping_clock_out));
    buttonBreak.setContentDescription(res.getString(R.string.timekeeping_break_start));
    buttonLunch.setContentDescription(res.getString(R.string.timekeeping_lunch_start));
  }

  /**
   * The root status goes on the clock button. Paid breaks go on the break button, unpaid ones on
   * the lunch button, and if several are of the same kind the last one wins. This also restores
   * start labels before each replay.
   */
  private void updateButtonsFromTimekeepingModuleDef() {
    // Set initial button states (label, tag) from timekeeping module definition
    TimekeepingStatusDefinition rootDef = timekeepingModuleDefinition.getRoot();
    buttonClock.setText(rootDef.getStartLabel(context));
    buttonClock.setTag(timekeepingModuleDefinition.getRoot());

    for (TimekeepingStatusDefinition statusDef : timekeepingModuleDefinition.getBreaks()) {
      if (statusDef.isPaid()) {
        buttonBreak.setText(statusDef.getStartLabel(context));
        buttonBreak.setTag(statusDef);
      } else {
        buttonLunch.setText(statusDef.getStartLabel(context));
        buttonLunch.setTag(statusDef);
      }
    }
  }

  private void setNew_from_TKA(boolean new_from_TKA) {
    this.new_from_TKA = new_from_TKA;
  }

  /**
   * The last replayed event, or null when the session has no events or the table was cleared.
   */
  public TimekeepingEvent getCurrentEvent() {
    return currentEvent;
  }

  /**
   * Does nothing without a current event. The total is the time since session start while the
   * session is active, otherwise the summed gaps. Example: session started 08:00, break start
   * 10:00, now 10:20 gives duration "<on break> 0:20" and total 2:20.
   */
  public void updateTimes() {
    if (currentEvent != null) {
      long currentTimestamp = new CustomDateTime().getMillis();
      long totalDuration = 0;

      if (session.isActive()) {
        totalDuration = currentTimestamp - session.getSessionStart().getMillis();
      } else {
        totalDuration = completedEventsDuration;
      }

      if (currentEvent.isStart()) {
        // After a replay previousEventTimestamp is the current event's own time, so this is how
        // long the current state has lasted.
        long eventDuration = currentTimestamp - previousEventTimestamp;
        duration.setText(getDurationString(eventDuration));
      } else {
        duration.setText(getDurationString(totalDuration));
      }

      total.setText(getTotalString(totalDuration));
    }
  }
}
