/*
 * Lets the user request a password reset for a username, then swaps the form for a success
 * message. onAttach keeps the host activity as a MainActivityInterface. onCreate and onCreateView
 * bind resources, data access and views, and onActivityCreated wires the buttons and restores any
 * in-flight or finished state. Continue checks the name and calls resetPassword. That method shows
 * a progress dialog and sends the request, and its listener either shows the success views or an
 * error message. Cancel and success report back to the activity. The progress and success flags
 * plus the last progress text are saved so a recreated view can show the same state again.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

public class ResetPasswordFragment extends BaseFragment {

	public static final String RESET_PASSWORD_FRAGMENT_TAG = ResetPasswordFragment.class.getName();
	/**
	 * Bundle keys for the three pieces of state written in onSaveInstanceState and read back in
	 * onActivityCreated.
	 */
	public static String RESET_PASSWORD_IN_PROGRESS = "forgot_password_in_progress";
	public static String RESET_PASSWORD_MESSAGE = "forgot_password_message";
	public static String RESET_PASSWORD_WAS_SUCCESSFUL = "reset_password_was_successful";

	private Activity activity;
	private MainActivityInterface fragmentInterface;
	private IDataAccess da;
	/**
	 * Progress dialog shared by resetPassword, its callbacks, the restore path in
	 * onActivityCreated and onDetach.
	 */
	private ProgressDialog pd;
	private Resources res;
	private boolean resetPasswordInProgress;
	private boolean resetPasswordWasSuccessful;
	private String resetPasswordMessage;
	private String userName;

	// Views
	private EditText uname;
	private TextView buttonCancel;
	private TextView buttonContinue;
	private TextView buttonSuccess;
	private TextView instructions;
	private TextView successInstructions;
	private TextView title;
	private TextView unameLabel;

	// Static factory method
	public static ResetPasswordFragment newInstance() {
		return new ResetPasswordFragment();
	}


	/**
	 * Returns true only when the response code is 400 and the error code is "18" or "40", in which
	 * case onRequestError treats the reset as successful. For example, 400 with code "40" returns
	 * true, while 401 with code "18" or 400 with code "7" returns false.
	 */
	private boolean isIgnorableError(TransportError error) {

		// Only errors with response code 400 can be ignorable
		boolean is400Code = error.getResponseCode() == 400;

		// If this response code is 400, then check the error code to confirm if this is an ignorable error.
		if (is400Code) {
			if (error.getCode().equals("18") || error.getCode().equals("40")) {
				return true;
			}
		}

		// This error cannot be ignored, so return false.
		return false;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across activity recreation, so fields such as pd and the
		// flags keep their values along with the saved-state restore below.
		setRetainInstance(true);

		// Flags are only overwritten when saved state exists; on a first creation they keep their
		// field values.
		if(savedInstanceState != null) {
			resetPasswordInProgress = savedInstanceState.getBoolean(RESET_PASSWORD_IN_PROGRESS, false);
			resetPasswordMessage = savedInstanceState.getString(RESET_PASSWORD_MESSAGE);
			resetPasswordWasSuccessful = savedInstanceState.getBoolean(RESET_PASSWORD_WAS_SUCCESSFUL);
		}

		// Prefills the field with the stored user name every time the activity is created.
		uname.setText(da.getUserName());
		buttonContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is captured at click time into userName, which resetPassword sends;
				// onDestroyView clears it again.
				userName = uname.getText().toString();

				if(validate(userName)) {
					Utilities.hideKeyboard(requireContext(), getView());
					resetPassword();
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentInterface.onResetPasswordCancelled();
			}
		});

		buttonSuccess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentInterface.onResetPasswordComplete();
			}
		});

		// If a request was still running when state was saved, the progress dialog is shown again
		// with the last message reported by onRequestProgress.
		if(resetPasswordInProgress) {
			pd = ProgressDialog.show(activity, null, resetPasswordMessage);
		}

		if(resetPasswordWasSuccessful) {
			showSuccessUi();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The host activity must implement MainActivityInterface, or this cast throws
		// ClassCastException.
		fragmentInterface = (MainActivityInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();
		da = DataAccess.getInstance();

		// Phones are locked to portrait, while tablets keep whatever orientation the activity has.
		if(!Utilities.isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View layout = inflater.inflate(R.layout.fragment_reset_password, container, false);

		title = layout.findViewById(R.id.reset_password_title);
		instructions = layout.findViewById(R.id.reset_password_instructions);
		successInstructions = layout.findViewById(R.id.reset_password_success_instructions);
		uname = layout.findViewById(R.id.reset_password_username);
		unameLabel = layout.findViewById(R.id.reset_password_username_label);
		buttonContinue = layout.findViewById(R.id.button_continue);
		buttonCancel = layout.findViewById(R.id.button_cancel);
		buttonSuccess = layout.findViewById(R.id.button_success);

		// The host must be an AppCompatActivity for this cast; the action bar is hidden while this
		// screen is shown.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}

		RelativeLayout mainLayout = layout.findViewById(R.id.reset_password_fragment_layout);
		mainLayout.setBackgroundDrawable(Utilities.getGradientBackgroundDrawable(getActivity()));

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Setting uname to null is what makes showSuccessUi do nothing for request callbacks that
		// arrive after the view is gone.
		userName = null;
		uname.setText(null);
		uname = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dismisses any progress dialog so it does not stay tied to the activity this fragment is
		// leaving.
		if(pd != null) {
			pd.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(RESET_PASSWORD_IN_PROGRESS, resetPasswordInProgress);
		outState.putString(RESET_PASSWORD_MESSAGE, resetPasswordMessage);
		outState.putBoolean(RESET_PASSWORD_WAS_SUCCESSFUL, resetPasswordWasSuccessful);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void resetPassword() {
		// The message and in-progress flag are set before the dialog appears, so a state save
		// during the request can restore both.
		resetPasswordMessage = res.getString(R.string.request_password_reset);
		resetPasswordInProgress = true;
		pd = ProgressDialog.show(activity, null, resetPasswordMessage);

        // Sends the name captured by the continue click. Each callback clears or updates the
        // in-progress state, so the saved flags match what is on screen.
        TransportManager.getInstance().getCabApiClient().resetPassword(userName, "ResetPassword", new RequestListener() {

			@Override
			public void onRequestError(TransportError error) {
				// The flag is cleared first so a later recreation does not show the progress
				// dialog again; ignorable errors take the same path as success.
				resetPasswordInProgress = false;
				if(pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if(isIgnorableError(error)) {
					resetPasswordWasSuccessful = true;
					showSuccessUi();
				}
				else {
					Utilities.showMessage(activity, error.toString());
				}
			}

			@Override
			public void onRequestProgress(final String message) {
				// The new text is applied to the dialog through runOnUiThread and is also kept in
				// resetPasswordMessage, so a restored dialog shows the latest text.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						pd.setMessage(message);
					}
				};
				resetPasswordMessage = message;
				activity.runOnUiThread(runnable);
			}

			@Override
			public void onRequestSuccess(Object data) {
				resetPasswordInProgress = false;
				if(pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				resetPasswordWasSuccessful = true;
				showSuccessUi();
			}
		});
	}

	/*
		Hide these visible/editable UI elements:
		R.id.reset_password_title
		R.id.reset_password_instructions
		R.id.reset_password_username
		R.id.reset_password_username_label
		R.id.button_cancel
		R.id.button_continue

		Show these UI elements:
		R.id.reset_password_success_instructions
		R.id.button_success

		Purpose: Once the password reset has succeeded (or failed with an ignorable error),
		only the success message and the success button are shown.
	 */
	private void showSuccessUi() {
		// uname is null after onDestroyView, so this returns early when no views exist to change.
		if (uname == null) {
			return;
		}
		title.setVisibility(View.GONE);
		instructions.setVisibility(View.GONE);
		successInstructions.setVisibility(View.VISIBLE);
		unameLabel.setVisibility(View.GONE);
		uname.setVisibility(View.GONE);
		buttonContinue.setVisibility(View.GONE);
		buttonCancel.setVisibility(View.GONE);
		buttonSuccess.setVisibility(View.VISIBLE);
	}

	private boolean validate(String name) {
		// TextUtils.isEmpty is true for null or zero length, so a name of only spaces still
		// passes. On failure a message is shown, focus moves to the field, and resetPassword is
		// not called.
		if (TextUtils.isEmpty(name)) {
			Utilities.showMessage(activity, activity.getResources().getString(R.string.uname_toast));
			uname.requestFocus();
			return false;
		}

		return true;
	}
}
