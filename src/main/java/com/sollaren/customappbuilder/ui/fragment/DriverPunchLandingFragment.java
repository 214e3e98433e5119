/*
 * Lists the form submission history of one company module, newest first, with a close button and a
 * button that starts a new entry. In driver-punch mode it adds a "time since last punch" label,
 * refreshed every ten seconds by a Runnable on a Handler. It also asks for confirmation before a
 * new punch within 30 minutes of the last one. Order matters: onAttach takes the activity as the
 * listener, onCreate reads the arguments and creates the Handler, onCreateView wires the views,
 * onResume refreshes the list and starts the timer, and onPause stops it. All timing checks read
 * the stored punch time from IDataAccess, and the value -1 forces the timer hidden and skips the
 * warning.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomDriverPunchLandingAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DriverPunchLandingFragment extends BaseFragment implements ConfirmDialogFragment.Listener {

	private static final String COMPANY_MODULE_ID = "companyModuleId";
	private static final String IS_DRIVER_PUNCH = "isDriverPunch";

	/**
	 * Passed to ConfirmDialogFragment and echoed back in dialogPositive, so that answer can be
	 * matched to the too-soon warning.
	 */
	private static final int DIALOG_ID_PUNCH_TOO_SOON = 1;

	public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.DriverPunchLandingFragment";

	private IDataAccess da;
	private long companyModuleId;
	private boolean isDriverPunch;
	private Activity context;
	private FormOptionsActivityListener listener;
	private CustomDriverPunchLandingAdapter adapter;

	private Handler handler;

	private TextView driverPunchTimerLabel;

	/**
	 * 30 minutes is 1,800,000 ms, 3 hours is 10,800,000 ms, and the refresh interval is 10,000 ms.
	 */
	private static final long DRIVER_PUNCH_TIME_B4_WARNING = TimeUnit.MINUTES.toMillis(30);
	public static final long DRIVER_PUNCH_TIME_B4_HIDE = TimeUnit.HOURS.toMillis(3);
	public static final long DRIVER_PUNCH_FORCE_HIDE_FLAG = -1;
	private static final long DRIVER_PUNCH_TIME_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(10);

	/**
	 * True only while the fragment is resumed, the punch time is not the -1 hide flag, and under 3
	 * hours have passed. A punch 2h59m ago is shown; at exactly 3h, 10,800,000 < 10,800,000 fails
	 * and the timer hides.
	 */
	private boolean canShowDriverPunchTimer() {
		long diffFromPunch = getElapsedDriverPunchTimeMs();
		long driverPunchTimeMs = da.getDriverPunchTimeMs();

		return isResumed() &&
				driverPunchTimeMs != DRIVER_PUNCH_FORCE_HIDE_FLAG &&
				diffFromPunch < DRIVER_PUNCH_TIME_B4_HIDE;
	}

	/**
	 * Too early means 30 minutes or less since the stored punch time. A punch 20 minutes ago gives
	 * 1,200,000 ≤ 1,800,000, so it is too early. The -1 flag is excluded explicitly, so a
	 * forced-hidden timer never triggers the warning.
	 */
	private boolean checkDriverPunchTooEarly() {
		long diffFromPunch = getElapsedDriverPunchTimeMs();
		long driverPunchTimeMs = da.getDriverPunchTimeMs();

		if (driverPunchTimeMs != DRIVER_PUNCH_FORCE_HIDE_FLAG && diffFromPunch <= DRIVER_PUNCH_TIME_B4_WARNING) {
			Log.debug("checkDriverPunchTooEarly(): Punch with {} remaining - too early", diffFromPunch);
			return true;
		}
		else if (driverPunchTimeMs == DRIVER_PUNCH_FORCE_HIDE_FLAG) {
			Log.debug("checkDriverPunchTooEarly(): Punch timer was forced hidden - ok");
			return false;
		}
		else {
			Log.debug("checkDriverPunchTooEarly(): Punch with {} remaining - ok", diffFromPunch);
			return false;
		}
	}

	private long getElapsedDriverPunchTimeMs() {
		return System.currentTimeMillis() - da.getDriverPunchTimeMs();
	}

	/**
	 * Converts elapsed milliseconds to whole seconds (95,400 ms becomes 95 s) before formatting.
	 * The label is updated on every run, including the last one. The Runnable then reposts itself
	 * every 10 seconds while canShowDriverPunchTimer holds, and otherwise hides the label and ends
	 * the chain.
	 */
	private Runnable displayDriverPunchTimer = new Runnable() {
		@Override
		public void run() {
			long elapsed = getElapsedDriverPunchTimeMs() / 1000L; // Convert to seconds

			String elapsedText = Utilities.convertSecondsToHMmSs(elapsed, false);
			driverPunchTimerLabel.setText(String.format(Locale.US, getString(R.string.time_since_last_punch), elapsedText));

			if (canShowDriverPunchTimer()) {
				handler.postDelayed(this, DRIVER_PUNCH_TIME_UPDATE_INTERVAL);
			} else {
				Log.debug("displayDriverPunchTimer.run(): Hiding punch timer");
				driverPunchTimerLabel.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Posting without a delay fills the label at once instead of leaving it blank for the first
	 * interval.
	 */
	private void showDriverPunchTimer() {

		if (canShowDriverPunchTimer()) {
			Log.debug("showDriverPunchTimer(): Showing punch timer");
			driverPunchTimerLabel.setVisibility(View.VISIBLE);
			handler.post(displayDriverPunchTimer);
		}
		else {
			Log.debug("showDriverPunchTimer(): Hiding punch timer");
			driverPunchTimerLabel.setVisibility(View.GONE);
		}
	}

	private void hideDriverPunchTimer() {
		// Removing the pending repost stops the chain while paused; onResume starts a fresh one
		// through showDriverPunchTimer.
		handler.removeCallbacks(displayDriverPunchTimer);
		driverPunchTimerLabel.setVisibility(View.GONE);
	}

	public static DriverPunchLandingFragment newInstance(long companyModuleId, boolean isDriverPunch) {
		DriverPunchLandingFragment driverPunchLanding = new DriverPunchLandingFragment();

		Bundle args = new Bundle();
		args.putLong(COMPANY_MODULE_ID, companyModuleId);
		args.putBoolean(IS_DRIVER_PUNCH, isDriverPunch);
		driverPunchLanding.setArguments(args);
		return driverPunchLanding;
	}

	/**
	 * The minutes shown are derived from the constant: 1,800,000 / 60000 = 30. Setting this
	 * fragment as the target routes the answer to dialogPositive or dialogNegative.
	 */
	private void showDriverPunchWarningDialog() {
		Log.debug("showDriverPunchWarningDialog(): Showing punch warning dialog");
		ConfirmDialogFragment warningDialog = ConfirmDialogFragment.newInstance(
				DIALOG_ID_PUNCH_TOO_SOON,
				getString(R.string.driver_punch_warning, DRIVER_PUNCH_TIME_B4_WARNING / 60000),
				R.string.yes,
				R.string.no,
				0);
		warningDialog.setTargetFragment(this, 0);
		warningDialog.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
	}

	@Override
	public void dialogPositive(int dialogId, @Nullable Object data) {
		if (dialogId == DIALOG_ID_PUNCH_TOO_SOON) {
			Log.debug("dialogPositive(): Driver responded yes");
			// A yes continues exactly as the normal new-button path does.
			listener.onOptionSelected(1000, true);
		}
	}

	@Override
	public void dialogNegative(int requestCode, @Nullable Object data) {
		// Declining only logs; the punch is not started.
		Log.debug("dialogPositive(): Driver responded no");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement FormOptionsActivityListener, or this cast throws
		// ClassCastException.
		this.listener = (FormOptionsActivityListener) activity;
		this.context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.da = DataAccess.getInstance();
		this.companyModuleId = getArguments().getLong(COMPANY_MODULE_ID);
		this.isDriverPunch = getArguments().getBoolean(IS_DRIVER_PUNCH);

		// A no-argument Handler binds to the calling thread's Looper; onCreate runs on the main
		// thread, so the timer Runnable touches the label on the UI thread.
		this.handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_driver_punch_landing, parent, false);

		driverPunchTimerLabel = view.findViewById(R.id.driver_punch_timer_label);

		final Button closeButton = (Button) view.findViewById(R.id.driver_punch_close);

		final Button newButton = (Button) view.findViewById(R.id.driver_punch_new);

		final ListView list = (ListView) view.findViewById(R.id.driver_punch_listview);
		// Set the empty list, register for keys
		list.setEmptyView(view.findViewById(R.id.driver_punch_listview_empty));

		// On non-touch devices, D-pad left and right move focus from the list to the close and new
		// buttons. Other keys return false so the list still handles its own navigation.
		if (!Utilities.isTouchAvailable(context)) {
			list.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						closeButton.requestFocus();
						return true;
					}
					else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						newButton.requestFocus();
						return true;
					}
					else {
						return false;
					}
				}
			});
		}

		// The adapter starts empty and is filled by updateList from onResume.
		adapter = new CustomDriverPunchLandingAdapter(context);
		list.setAdapter(adapter);

		// Set the button listeners
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClose();
			}
		});

		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The too-early check applies only in driver-punch mode; other modules always go
				// straight to a new entry.
				if (isDriverPunch && checkDriverPunchTooEarly()) {
					showDriverPunchWarningDialog();
				}
				else {
					listener.onOptionSelected(1000, true);
				}
			}
		});

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isDriverPunch) {
			hideDriverPunchTimer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();

		if (isDriverPunch) {
			showDriverPunchTimer();
		}
	}

	public void updateList() {
		// The adapter is null until onCreateView runs, so a call to this public method before then
		// does nothing.
		if (adapter != null) {
			List<SubmissionHistoryItem> items = da.getFormSubmissionHistoryList(companyModuleId, SortOrder.Descending);
			adapter.updateItems(items);
		}
	}
}
