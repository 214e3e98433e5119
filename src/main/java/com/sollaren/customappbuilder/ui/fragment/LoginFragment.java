/*
 * Runs the sign-in screen. It reads the username and password fields and checks that neither is
 * empty. It then sends them with the device time, last known location, passcode and root checks,
 * and a EULA flag through the TransportManager API client, and shows a ProgressDialog whose text
 * follows the request's progress messages. A successful result either reaches the host through
 * onLoginComplete or, when it is an Eula, opens the EULA dialog; setEulaAccepted reports the
 * acceptance and then repeats the login with the flag set. The login button stays disabled until
 * the location permission request is answered, and that answer also starts the device time checks.
 * The instance is retained, so loginInProgress, loginMessage and pd carry over configuration
 * changes, and the saved bundle covers full re-creation.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeviceTimeManager;
import com.sollaren.customappbuilder.utilities.ExtAppsManager;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.SecurityManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment
        extends BaseFragment
        implements ConfirmDialogFragment.Listener, AlertDialogFragment.Listener
{
    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.LoginFragment";

    protected static final Logger Log = LoggerFactory.getLogger(LoginFragment.class);

    /**
     * Bundle keys for the login state written in onSaveInstanceState and read in
     * onActivityCreated.
     */
    public static String LOGIN_IN_PROGRESS = "login_in_progress";
    public static String LOGIN_MESSAGE = "login_message";

    private Activity activity;

    private IDataAccess da;
    private EditText uname;
    private EditText pword;
    /**
     * Credentials are taken from the fields at login or set from the stored name and a PIN;
     * setEulaAccepted's retry reuses them.
     */
    private String userName;
    private String password;
    private TextView buttonLogin;
    private TextView buttonDoNotSellMyInfo;
    private TextView buttonTerms;
    private TextView buttonPrivacy;
    /**
     * Progress dialog of the current request; login and setEulaAccepted assign it, and the request
     * callbacks and onDetach dismiss it.
     */
    private ProgressDialog pd;
    /**
     * Set by a PIN login so that the next onCreateView fills the fields from userName and password
     * once.
     */
    private boolean forceInitCredentials;
    private TextView forgotPassword;
    private Resources res;

    /**
     * True from the start of login until either request callback runs.
     */
    private boolean loginInProgress;
    /**
     * Last progress text, kept so a rebuilt screen can show it again.
     */
    private String loginMessage;
    private ConstraintLayout buttonNotificaiton;

    MainActivityInterface fragmentInterface;

    /**
     * Stays false until the permission request gets an answer, so onResume does not check the
     * device time before then.
     */
    private boolean enableOnResumeDeviceTimeCheck = false;

    private PermissionManager permissionManager;

    /**
     * Appends the domain string unless the lowercased name already contains it; for example,
     * "jdoe" becomes "jdoe" followed by the domain.
     */
    private void addRepublicDomain()
    {
        // If the republic domain has not been added yet then do that
        if (!userName.toLowerCase().contains(getString(R.string.republic_domain)))
        {
            userName = userName.concat(getString(R.string.republic_domain));
        }
    }

    private void displayEula(Eula eula)
    {
        EulaDialogFragment eulaDialogFragment = EulaDialogFragment.newInstance(eula, false);
        eulaDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment");
    }

    /**
     * Launch the system use dialog fragment to show system use notification
     */
    private void displaySystemUseNotification()
    {
        SystemUseDialogFragment systemUseDialogFragment = SystemUseDialogFragment.newInstance();
        systemUseDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.SystemUseDialogFragment");
    }

    private void login()
    {
        // Re-read on every press, so edits made after a failed attempt are used.
        userName = uname.getText().toString();
        password = pword.getText().toString();

        if (validate(userName, password))
        {
            Utilities.hideKeyboard(requireContext(), getView());

            // A manual login always starts without EULA acceptance and without a PIN.
            login(false, null);
        }
    }

    private void requestPermissions()
    {
        // Both location permissions are requested with the stored history; a denial and a grant
        // lead to the same steps, so signing in never depends on location access.
        permissionManager.requestPermissions(
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                },
                da.getPermissionHistory(),
                new PermissionManager.Listener()
                {
                    @Override
                    public void onDenied(String permission, String msg)
                    {
                        enableOnResumeDeviceTimeCheck = true;
                        buttonLogin.setEnabled(true);
                        checkDeviceTime();
                    }

                    @Override
                    public void onGranted(String permission, boolean newlyGranted)
                    {
                        enableOnResumeDeviceTimeCheck = true;
                        buttonLogin.setEnabled(true);
                        checkDeviceTime();
                    }

                    @Override
                    public void savePermissionHistory(Set<String> permissionHistory)
                    {
                        da.savePermissionHistory(permissionHistory);
                    }
                },
                R.string.location_permission_info,
                false,
                false);
    }

    /**
     * Checks the username first, so when both fields are empty only the username message shows and
     * focus moves to that field.
     */
    private boolean validate(String userName, String password)
    {
        if (userName.length() < 1)
        {
            Utilities.showMessage(
                    activity,
                    activity.getResources().getString(R.string.uname_toast));

            uname.requestFocus();
            return false;
        }
        else if (password.length() < 1)
        {
            Utilities.showMessage(
                    activity,
                    activity.getResources().getString(R.string.pword_toast));

            pword.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Only closes any open progress dialog; no request is sent.
     */
    public void eulaRejected()
    {
        // EULA rejected, cancel login
        if (pd != null && pd.isShowing())
        {
            pd.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Keeps this instance across configuration changes, so the credentials, pd and flags
        // survive while only the view is rebuilt.
        setRetainInstance(true);

        if (savedInstanceState != null)
        {
            // Present only when the fragment is re-created rather than retained.
            loginInProgress = savedInstanceState.getBoolean(LOGIN_IN_PROGRESS, false);
            loginMessage = savedInstanceState.getString(LOGIN_MESSAGE);
        }

        // Runs after onCreateView, so the stored name replaces whatever text that method put in
        // the field.
        uname.setText(da.getUserName());

        buttonLogin.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                login();
            }
        });

        // The link is optional in the layout, hence the null check.
        if (forgotPassword != null)
        {
            forgotPassword.setFocusable(false);
            forgotPassword.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fragmentInterface.onResetPasswordRequest();
                }
            });
        }

        // Re-shows progress if a login was still running when the view was rebuilt. On a retained
        // instance, onDetach has dismissed pd, which belongs to the previous activity, so a new
        // dialog replaces it. Without pd, the fragment was re-created from scratch and no request
        // is running any more.
        if (loginInProgress)
        {
            if (pd == null)
            {
                loginInProgress = false;
            }
            else if (!pd.isShowing())
            {
                pd = ProgressDialog.show(activity, null, loginMessage);
            }
        }

        // buttonNotificaiton is looked up only in secure builds, so both conditions guard the
        // listener.
        if (BuildConfigUtils.isSecure() && buttonNotificaiton != null)
        {
            buttonNotificaiton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    displaySystemUseNotification();
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
        // Throws ClassCastException if the activity does not implement MainActivityInterface.
        this.fragmentInterface = (MainActivityInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        res = getResources();
        da = DataAccess.getInstance();

        // Phones are locked to portrait; tablets keep their normal orientation.
        if (!Utilities.isTablet())
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Starts location updates early; login later sends the last known fix.
        LocationMgr.INSTANCE.enableLocationUpdates(requireContext(), true);
        permissionManager = new PermissionManager(requireActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        uname = rootView.findViewById(R.id.login_username);
        pword = rootView.findViewById(R.id.login_password);
        buttonLogin = rootView.findViewById(R.id.button_login);
        // Enabled again by either permission callback in requestPermissions.
        buttonLogin.setEnabled(false);
        forgotPassword = rootView.findViewById(R.id.forgot_password);

        if (BuildConfigUtils.isSecure())
        {
            buttonNotificaiton = rootView.findViewById(R.id.system_use_text_container);
        }

        buttonDoNotSellMyInfo = rootView.findViewById(R.id.do_not_sell_my_info);
        // These links are optional in the layout, so each one is wired only if it is found.
        if(buttonDoNotSellMyInfo != null)
        {
            buttonDoNotSellMyInfo.setOnClickListener(v -> launchDoNotSellMyInfo());
        }

        buttonTerms = rootView.findViewById(R.id.login_terms);
        if(buttonTerms != null)
        {
            buttonTerms.setOnClickListener(v -> launchTerms());
        }

        buttonPrivacy = rootView.findViewById(R.id.login_privacy);
        if(buttonPrivacy != null)
        {
            buttonPrivacy.setOnClickListener(v -> launchPrivacy());
        }

        // Content descriptions are set only when UI testing is enabled.
        if (Utilities.isUiTestingEnabled())
        {
            uname.setContentDescription(res.getString(R.string.login_username));
            pword.setContentDescription(res.getString(R.string.login_password));
            buttonLogin.setContentDescription(res.getString(R.string.login_signin));
            forgotPassword.setContentDescription(res.getString(R.string.login_forgot_password));
        }

        // One-shot refill after a PIN login; the flag is cleared so later view rebuilds leave the
        // fields alone.
        if (forceInitCredentials)
        {
            forceInitCredentials = false;

            uname.setText(userName);
            pword.setText(password);
        }

        // If there is an ActionBar, hide it on the login fragment
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.hide();
        }
        else
        {
            // Without an ActionBar, explicitly set the layout params for the login view
            if (container != null)
            {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                container.setLayoutParams(layoutParams);
            }
        }

        ViewGroup layout = rootView.findViewById(R.id.login_fragment_layout);

        ImageView versionImage = rootView.findViewById(R.id.login_fragment_brand);
        // Returning false does not consume the long click; the version label below uses the same
        // callback.
        versionImage.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                fragmentInterface.onVersionLongPress();
                return false;
            }
        });

        TextView tv = rootView.findViewWithTag("login_version");
        if (tv != null)
        {
            try
            {
                PackageManager pm = activity.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
                // With versionName "2.1" and versionCode 45, the label reads "2.1 (45) ".
                String version = pi.versionName.concat(" (" + pi.versionCode + ") ");
                tv.setText(version);
                tv.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        fragmentInterface.onVersionLongPress();
                        return false;
                    }
                });
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // On failure the label keeps its layout text.
                e.printStackTrace();
            }
        }

        Drawable gradient = Utilities.getGradientBackgroundDrawable(getActivity());
        layout.setBackgroundDrawable(gradient);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Because the instance is retained, the field text would otherwise outlive the view.
        uname.setText(null);
        pword.setText(null);
        // The views are released here, so nothing may touch uname or pword until onCreateView runs
        // again.
        uname = null;
        pword = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The credentials are kept across view rebuilds and released with the instance.
        userName = null;
        password = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // The pd reference is kept, so onActivityCreated can tell a retained instance with a
        // running login from a fresh one.
        if (pd != null)
        {
            pd.dismiss();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Repeats the device time check on each resume once the first permission answer has
        // arrived.
        if (enableOnResumeDeviceTimeCheck)
        {
            checkDeviceTime();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Used only when the retained instance is lost and the fragment is rebuilt from the
        // bundle.
        outState.putBoolean(LOGIN_IN_PROGRESS, loginInProgress);

        outState.putString(LOGIN_MESSAGE, loginMessage);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start; the permission manager is given the stored history for each
        // request.
        requestPermissions();
    }

    /**
     * Sends the accepted eulaId and, on success, calls login(true, null), which reuses the
     * userName and password still held from the first attempt.
     */
    public void setEulaAccepted(final int eulaId)
    {
        // User accepted the EULA, let's try to log in.  Show progress
        pd = ProgressDialog.show(activity, null,
                res.getString(R.string.progress_set_eula_accepted));

        TransportManager.getInstance().getCabApiClient().setEulaAccepted(eulaId,
                "EulaAccepted", new RequestListener()
        {
            @Override
            public void onRequestError(TransportError error)
            {
                if (pd != null && pd.isShowing())
                {
                    pd.dismiss();
                }

                // On failure no retry is made, and the user stays on the login screen.
                Utilities.showMessage(activity, error.toString());
            }

            @Override
            public void onRequestProgress(String message)
            {

            }

            @Override
            public void onRequestSuccess(Object result)
            {
                if (pd != null && pd.isShowing())
                {
                    pd.dismiss();
                }

                login(true, null);
            }
        });
    }

    /**
     * A non-null userPin replaces the password and takes the username from storage. For example,
     * login(false, "1234") sends da.getUserName() with "1234" as the password and refills both
     * fields on the next view build.
     */
    public void login(boolean eulaAccepted, String userPin)
    {
        if (userPin != null)
        {
            this.forceInitCredentials = true;
            userName = da.getUserName();
            password = userPin;
        }

        // Show progress dialog while the app loads
        pd = ProgressDialog.show(activity, null, null);

        loginInProgress = true;
        // The name is stored before the request, so it is pre-filled next time whatever the
        // outcome.
        da.saveUserName(userName);
        da.startLogin(activity);

        // Login with the user credentials
        TransportManager.getInstance().getCabApiClient()
                .loginAndSetup(userName, password, CustomDateTime.now(),
                        LocationMgr.INSTANCE.getLastKnownLocation(requireContext(), 70000L),
                        SecurityManager.checkPasscodeEnabled(activity) == 1,
                        SecurityManager.checkDeviceRooted(activity) == 1, eulaAccepted,
                        "Login",
                        new RequestListener()
                        {
                            @Override
                            public void onRequestError(TransportError error)
                            {
                                // Cleared first so that a later rebuild does not show progress
                                // again.
                                loginInProgress = false;
                                // Dismiss the progress dialog
                                if (pd != null && pd.isShowing())
                                {
                                    pd.dismiss();
                                }

                                // A temporary password is checked before expiry; any other error
                                // is shown as a message.
                                if (error.hasTemporaryPassword())
                                {
                                    // User needs to change the temporary password
                                    fragmentInterface.onChangePasswordRequest();
                                }
                                else if (error.isPasswordExpired())
                                {
                                    // User needs to reset password
                                    fragmentInterface.onPasswordExpired(error.getPasswordLifetime(), error.getEmailAddress());
                                }
                                else
                                {
                                    // User failed to log in, notify them
                                    Utilities.showMessage(activity, error.toString());
                                }
                            }

                            @Override
                            public void onRequestProgress(final String message)
                            {
                                // Progress may arrive off the main thread, so the text is stored
                                // at once and the dialog is updated on the UI thread.
                                Runnable updateMessage = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pd.setMessage(message);
                                    }
                                };

                                loginMessage = message;
                                activity.runOnUiThread(updateMessage);
                            }

                            @Override
                            public void onRequestSuccess(Object result)
                            {
                                loginInProgress = false;
                                // Dismiss the progress dialog
                                if (pd != null && pd.isShowing())
                                {
                                    pd.dismiss();
                                }

                                // Check if the result was an EULA
                                if (result == null || !(result instanceof Eula))
                                {
                                    fragmentInterface.onLoginComplete();
                                }
                                else
                                {
                                    // User needs to accept the agreement before proceeding
                                    displayEula((Eula) result);
                                }
                            }
                        });
    }

    private void checkDeviceTime()
    {
        DeviceTimeManager.INSTANCE.checkDeviceTime(requireActivity(), this, null);
    }

    private void launchDoNotSellMyInfo()
    {
        ExtAppsManager.launchBrowser(requireActivity(), getString(R.string.do_not_sell_url));
    }

    private void launchPrivacy()
    {
        ExtAppsManager.launchBrowser(requireActivity(), getString(R.string.privacy_policy));
    }

    private void launchTerms()
    {
        ExtAppsManager.launchBrowser(requireActivity(), getString(R.string.non_auth_eula_url));
    }

    /**
     * Dismissals need no handling here.
     */
    @Override
    public void dialogDismissed(int dialogId, long value1, long value2)
    {
    }

    @Override
    public void dialogNegative(int dialogId, Object data)
    {
        // Answers from confirm dialogs go to permissionManager, which handles its own permission
        // prompts.
        permissionManager.dialogNegative(dialogId, data);
    }

    @Override
    public void dialogPositive(int dialogId, Object data)
    {
        permissionManager.dialogPositive(dialogId, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Forwards the system's result so permissionManager can call the Listener given in
        // requestPermissions.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
