/*
 * Shows an EULA's text in a title-less dialog in one of two modes chosen by newInstance. In
 * accept/reject mode the dialog cannot be cancelled and reports the choice to the hosting activity
 * through MainActivityInterface. In OK-only mode the user can just read and dismiss it.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.att.workforcemanager.sec.R;

public class EulaDialogFragment extends BaseDialogFragment {

	public static final String EULA_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment";

	private static final String EULA = "eula";
	private static final String DISPLAY_OK_BUTTON = "display_ok_button";

	public static EulaDialogFragment newInstance(Eula eula, boolean displayOkButton) {

		EulaDialogFragment f = new EulaDialogFragment();
		Bundle args = new Bundle();
		// The Eula travels as a Serializable in the arguments, so it is restored with the
		// fragment.
		args.putSerializable(EULA, eula);
		args.putBoolean(DISPLAY_OK_BUTTON, displayOkButton);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_fragment_eula, null, false);
		// Window features must be requested before content is set on the window, so the title is
		// removed here, before the returned view is attached to the dialog.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		Bundle args = getArguments();
		final Eula eula = (Eula) args.getSerializable(EULA);
		boolean displayOkButton = args.getBoolean(DISPLAY_OK_BUTTON);

		TextView eulaTextView = (TextView) view.findViewById(R.id.eula_content);
		eulaTextView.setText(eula.getContent());

		// Set listeners for buttons
		Button acceptButton = (Button) view.findViewById(R.id.eula_button_accept);
		Button rejectButton = (Button) view.findViewById(R.id.eula_button_reject);
		Button okButton = (Button) view.findViewById(R.id.eula_button_ok);


		// When the OK button is requested, only it is shown instead of accept/reject
		if (!displayOkButton) {

			// Making the dialog non-cancelable means back or an outside touch cannot close it,
			// which forces an explicit accept or reject.
			setCancelable(false);

			acceptButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The dialog is dismissed before the callback. The hosting activity must
					// implement MainActivityInterface and receives the version of the EULA that
					// was shown.
					dismiss();
					((MainActivityInterface) getActivity()).onEulaAccepted(eula.getEULAVersion());
				}
			});

			rejectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismiss();
					((MainActivityInterface) getActivity()).onEulaRejected();
				}
			});
		}
		else {
			// In OK-only mode accept and reject are hidden and get no listeners, so no accept or
			// reject outcome is ever reported.
			acceptButton.setVisibility(View.GONE);
			rejectButton.setVisibility(View.GONE);

			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismiss();
				}
			});
			okButton.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
