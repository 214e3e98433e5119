package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.att.workforcemanager.sec.R;

/**
 * The options of one form module: start a new form, open its drafts or its submitted forms. The
 * drafts and submissions buttons show their counts and are disabled while there are none.
 */
public class FormOptionsFragment extends BaseFragment {

    private static final String COMPANY_MODULE_ID = "companyModuleId";

    private IDataAccess da;
    private long companyModuleId;
    private FormOptionsActivityListener listener;
    private Button newFormButton;
    private Button draftsButton;
    private Button submissionsButton;
    private DialogInfo dialogInfo;

    public static FormOptionsFragment newInstance(long companyModuleId) {
        FormOptionsFragment fragment = new FormOptionsFragment();

        Bundle args = new Bundle();
        args.putLong(COMPANY_MODULE_ID, companyModuleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FormOptionsActivityListener.
        listener = (FormOptionsActivityListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        companyModuleId = getArguments().getLong(COMPANY_MODULE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_options, parent, false);

        newFormButton = view.findViewById(R.id.form_options_new_form);
        draftsButton = view.findViewById(R.id.form_options_drafts);
        submissionsButton = view.findViewById(R.id.form_options_submissions);
        ImageView infoButton = view.findViewById(R.id.form_options_info_button);

        newFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected(FormOptionsActivity.OPTION_NEW_FORM, false);
            }
        });

        draftsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected(FormOptionsActivity.OPTION_DRAFTS, false);
            }
        });

        submissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected(FormOptionsActivity.OPTION_SUBMISSIONS, false);
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drafts and submissions change while a form is open, so the counts are read on every
        // return to this screen.
        updateCounts();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialogInfo != null && dialogInfo.isShowing()) {
            dialogInfo.dismiss();
        }
    }

    /**
     * Shows the help overlay; its new-form arrow points at the new form button. Push processing is
     * held back until the overlay is touched away.
     */
    public void showInfoDialog() {
        if (getActivity() == null || newFormButton == null) {
            return;
        }

        ((BaseActionBarActivity) getActivity()).getPushReceivedBroadcastReceiver().disablePushReceivedBroadcastProcessing();

        int[] locNewForm = new int[2];
        newFormButton.getLocationOnScreen(locNewForm);

        dialogInfo = new DialogInfo(getActivity(), DialogInfo.TYPE_OPTIONS, null, locNewForm);
        dialogInfo.show();
    }

    private void updateCounts() {
        if (draftsButton == null) {
            return;
        }

        int draftsCount = da.getSavedFormDataCount(companyModuleId, false);
        draftsButton.setText(getString(R.string.form_options_drafts, draftsCount));
        draftsButton.setEnabled(draftsCount > 0);

        int submissionsCount = da.getFormSubmissionHistoryCount(companyModuleId);
        submissionsButton.setText(getString(R.string.form_options_submissions, submissionsCount));
        submissionsButton.setEnabled(submissionsCount > 0);
    }
}
