/*
 * Shows a full-screen About dialog with the app version, the Android release and API level, and
 * the device model, plus links for the privacy policy, an opt-out page and the terms. The terms
 * link downloads the EULA through the transport layer's API client behind a progress dialog, then
 * adds an EulaDialogFragment on success or shows the error on failure. Deep links are switched off
 * from onCreate until onDestroy, so they stay blocked while this fragment exists. The host
 * activity must implement MainActivityInterface, which handles the debug-log button.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.customappbuilder.utilities.ExtAppsManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.Locale;

public class AboutDialogFragment extends BaseDialogFragment {
    /**
     * Host activity stored in onAttach; the EULA callbacks use it to dismiss the progress dialog
     * and show messages even when the fragment is no longer added.
     */
    private Activity activity;

    private TextView buttonDoNotSellMyInfo;
    private TextView buttonPrivacy;
    private TextView buttonTerms;

    private MainActivityInterface fragmentInterface;

    private void displayEula() {

        // The progress dialog belongs to the host activity, not to this dialog, so it does not
        // close with the fragment and both callbacks close it explicitly.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.progress_eula_download));
        // The callbacks can arrive after this dialog or its activity has gone, which is why each
        // one checks isDestroyed or isAdded before touching the UI.
        TransportManager.getInstance().getCabApiClient().getEula("EulaDownload", new RequestListener() {
            @Override
            public void onRequestError(TransportError transportError) {
                // A destroyed activity has taken the progress dialog's window with it.
                if (pd != null && pd.isShowing() && !activity.isDestroyed()) {
                    pd.dismiss();
                }
                // The error message goes to the stored activity whether or not the About dialog is
                // still added.
                Utilities.showMessage(activity, transportError.toString());
                // For unauthorized, forbidden or gone responses the About dialog closes too (if it
                // still shows, also when the app is in the background), and the error is saved as
                // a login error rather than only shown.
                if(transportError.isUnauthroizedOrForbiddenOrGone()) {
                    if (isAdded()) {
                        // dismissAllowingStateLoss, unlike dismiss, does not throw when the
                        // activity has already saved its state.
                        dismissAllowingStateLoss();
                    }
                    DataAccess.getInstance().saveLoginError(transportError);
                }

            }

            @Override
            public void onRequestProgress(String s) {

            }

            @Override
            public void onRequestSuccess(Object result) {

                if (pd != null && pd.isShowing() && !activity.isDestroyed())
                    pd.dismiss();

                // Nothing is shown once the About dialog has gone (closed, or its activity
                // recreated). In the background the EULA is added all the same and shows on return.
                if (!isAdded()) {
                    return;
                }
                // The success result is expected to be an Eula; any other type fails this cast.
                Eula eula = (Eula) result;
                // commitAllowingStateLoss lets the EULA fragment be added after
                // onSaveInstanceState, at the cost that the addition may be lost if the activity
                // state is later restored.
                getFragmentManager().beginTransaction()
                        .add(EulaDialogFragment.newInstance(eula, true), "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment")
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.activity = context;
        // The cast throws ClassCastException if the host activity does not implement
        // MainActivityInterface.
        fragmentInterface = (MainActivityInterface) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onDestroy sets ALLOW unconditionally, not whatever status was in force before this
        // fragment was created.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Window.requestFeature is only accepted before the window gets its content, so the title
        // is removed here while the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        buttonDoNotSellMyInfo = view.findViewById(R.id.do_not_sell_my_info);

        if (buttonDoNotSellMyInfo != null) {
            // Only the build flavors accepted by these BuildConfigUtils checks get the opt-out
            // link; every other build hides the button entirely.
            if (BuildConfigUtils.isAttBased() || BuildConfigUtils.isRepublic()) {
                buttonDoNotSellMyInfo.setOnClickListener(v -> launchDoNotSellMyInfo());
            } else {
                buttonDoNotSellMyInfo.setVisibility(View.GONE);
            }
        }
        // Each button lookup is null-checked, so a layout variant without that button still
        // inflates and works.
        buttonTerms = (TextView) view.findViewById(R.id.about_terms);
        if (buttonTerms != null) {
            buttonTerms.setOnClickListener(v -> launchTerms());
        }
        buttonPrivacy = view.findViewById(R.id.about_privacy);
        if (buttonPrivacy != null) {
            buttonPrivacy.setOnClickListener(v -> launchPrivacy());
        }

        Button debugLogButton = (Button) view.findViewById(R.id.about_fragment_debug_log);
        if (debugLogButton != null) {
            debugLogButton.setOnClickListener(v -> {
                fragmentInterface.onShowDebugInfo();
            });

        }
        TextView AppVersionTV = (TextView) view.findViewById(R.id.AppVersion);
        String currentVersion = null;
        try {
            // The label and versionName are joined with no separator; if the package lookup fails,
            // the version view keeps its text from the layout.
            currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            AppVersionTV.setText(getResources().getString(R.string.version_number) + currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView AndroidVAersionTV = (TextView) view.findViewById(R.id.AndroidVersion);
        // Locale.US keeps the API level in ASCII digits; for example release "14" with SDK 34
        // gives the label, then "14 (34)".
        AndroidVAersionTV.setText(String.format(Locale.US, "%s %s (%d)", activity.getString(R.string.android_version), Build.VERSION.RELEASE, Build.VERSION.SDK_INT));

        TextView DeviceModelTV = (TextView) view.findViewById(R.id.DeviceModel);
        DeviceModelTV.setText(activity.getString(R.string.device_model) +
                Build.MODEL);
        // For one build flavor chosen through BuildConfigUtils, the layout's background is
        // replaced with a gradient drawable.
        if (BuildConfigUtils.isEncoreBased()) {
            view.setBackgroundDrawable(Utilities.getGradientBackgroundDrawable(getActivity()));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs after super.onStart(), where DialogFragment shows its dialog, so the
            // full-screen size applies to the window actually shown.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void launchDoNotSellMyInfo() {
        // requireActivity throws IllegalStateException when detached; clicks only arrive while the
        // view is on screen.
        ExtAppsManager.launchBrowser(requireActivity(), getString(R.string.do_not_sell_url));
    }

    private void launchPrivacy() {
        ExtAppsManager.launchBrowser(requireActivity(), getString(R.string.privacy_policy));
    }

    private void launchTerms() {
        // The terms are not a web page here: they come from the EULA download.
        displayEula();
    }


}
