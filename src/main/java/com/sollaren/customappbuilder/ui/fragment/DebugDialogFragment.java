/*
 * Builds a plain alert dialog that shows a caller-supplied message above three buttons: one
 * toggles debug logging (secure builds only), one sends the debug log, and one copies the zipped
 * debug log from internal log storage to an external log directory. newInstance stores the message
 * in the fragment arguments, and onCreateDialog reads it back. Each button reports its outcome
 * through Utilities.showMessage and leaves the dialog open.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DebugDialogFragment extends BaseDialogFragment {

	public static final String DEBUG_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment";

	private static final String MESSAGE = "message";

	/**
	 * Finds the debug zip in the internal log directory and copies it under the same name into the
	 * external log directory, creating that directory first if it is absent. It returns the copy's
	 * absolute path so the caller can show it. A missing source throws FileNotFoundException with
	 * a localized message that already contains the path, and the copy button shows that message
	 * as it is.
	 */
	private String copyDebugFileFromInternalToExternal() throws IOException {

		final File debugFile = new File(LogFileLayout.getLogStorageDir(getContext()), LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME);

		if (!debugFile.exists()) {
			throw new FileNotFoundException(getString(R.string.debug_file_not_found, debugFile.getAbsolutePath()));
		}

		final File debugFileStorageDir = new File(LogFileLayout.getExternalLogStorageDir(getContext()));

		if (!debugFileStorageDir.exists()) {
			debugFileStorageDir.mkdir();
		}

		final File externalDebugFile = new File(debugFileStorageDir, LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME);
		Utilities.copyFile(debugFile, externalDebugFile);
		return externalDebugFile.getAbsolutePath();
	}

	/**
	 * The message travels in the arguments Bundle rather than a field, so the framework restores
	 * it when it recreates the fragment.
	 */
	public static DebugDialogFragment newInstance(String message) {

		DebugDialogFragment f = new DebugDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle saveInstanceState) {

		// Assumes the fragment was built through newInstance; without arguments getArguments()
		// returns null and this line throws.
		String message = getArguments().getString(MESSAGE);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View content = inflater.inflate(R.layout.dialog_fragment_debug, null);

		TextView messageTextView = (TextView) content.findViewById(R.id.message);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		messageTextView.setText(message);

		// The hosting activity is captured once so the send and copy listeners can show messages
		// through it.
		final Activity context = getActivity();

		final Button enableDebugBtn = (Button) content.findViewById(R.id.debug_dialog_enable_debug);
		// The label is chosen from the stored flag at build time, so it reads "disable" when
		// logging is already on.
		if (BuildConfigUtils.isSecure()) {
			enableDebugBtn.setText(getString(DataAccess.getInstance().getDebugLoggingEnabled() ? R.string.disable_debug : R.string.enable_debug));
			enableDebugBtn.setOnClickListener(v -> {
				// The flag is re-read at click time, inverted and persisted before logging is
				// started or stopped, so repeated clicks alternate correctly even if something
				// else changed it.
				boolean enabled = !DataAccess.getInstance().getDebugLoggingEnabled();
				DataAccess.getInstance().setDebugLoggingEnabled(enabled);
				
				if (enabled) {
					LogFileLayout.initLogging(requireContext(), false, false);
					enableDebugBtn.setText(getString(R.string.disable_debug));
					Utilities.showMessage(requireContext(), getString(R.string.debug_enabled));
				}
				else {
					LogFileLayout.stopLogging(requireContext());
					enableDebugBtn.setText(getString(R.string.enable_debug));
					Utilities.showMessage(requireContext(), getString(R.string.debug_disabled));
				}
			});
		}
		else {
			enableDebugBtn.setVisibility(View.GONE);
		}

		final Button sendDebugBtn = (Button) content.findViewById(R.id.debug_dialog_send_debug);
		sendDebugBtn.setOnClickListener(v -> {
            try {
                // Each failure gets its own message: FileExistsException gives a generic sending
                // error, FileNotFoundException means there are no logs to send, and any other
                // IOException is shown with its text and reported through Crashes.trackError.
                // FileNotFoundException is a subclass of IOException, so its catch must stay
                // before the IOException one.
                DataAccess.getInstance().sendDebugData(context, DataAccess.DEBUG_DATA_TYPE_LOG, false);
                Utilities.showMessage(context, getString(R.string.debug_sent));
            }
            catch (FileExistsException e) {
                Utilities.showMessage(context, getString(R.string.debug_sending_error));
            } catch (FileNotFoundException e) {
                Utilities.showMessage(context, getString(R.string.no_debug_logs_to_send));
            }
            catch (IOException e) {
                Utilities.showMessage(context, getString(R.string.debug_sent_error) + ": " + e.getMessage());
                Crashes.trackError(e);
            }
        });

		final Button copyDebugBtn = (Button) content.findViewById(R.id.debug_dialog_copy_debug);
		copyDebugBtn.setOnClickListener(v -> {
            try {
                final String debugLogFilePath = copyDebugFileFromInternalToExternal();
                Utilities.showMessage(context, getString(R.string.debug_file_copied, debugLogFilePath));
            }
            catch (FileNotFoundException e) {
                // Shows the localized message built in copyDebugFileFromInternalToExternal, which
                // includes the expected path.
                Utilities.showMessage(context, e.getMessage());
            } catch (IOException e) {
                Utilities.showMessage(context, getString(R.string.debug_file_copy_error, e.getMessage()));
            }
        });

		// The builder gets no dialog buttons of its own, so every action comes from the buttons in
		// the inflated layout.
		builder.setView(content);
		return builder.create();
	}
}
