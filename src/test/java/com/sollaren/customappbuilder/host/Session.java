package com.sollaren.customappbuilder.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.models.ModuleMenuItem;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * What a user does on the phone to reach the app's screens: grants the permissions asked at the
 * start, starts the app from the launcher, and signs in on the login screen.
 */
public final class Session
{
    public static final String ALICE = "alice";
    public static final String ALICE_PASSWORD = "Field2024a";
    public static final String BOB = "bob";
    public static final String BOB_PASSWORD = "Crew2024b";

    private Session()
    {
    }

    /** The permissions a user grants when the app first asks (location, camera, microphone...). */
    public static void grantPermissions()
    {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The phone gets a fresh GPS fix at the place (its last known location from now on). */
    public static void gpsFix(double latitude, double longitude)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Starts the app and waits for the login screen. */
    public static MainActivity startToLogin()
    {
        grantPermissions();
        MainActivity main = AppStart.startToFirstScreen();
        Host.waitFor("the login screen", () -> loginFragment(main) != null && loginFragment(main).getView().findViewById(R.id.button_login).isEnabled());
        return main;
    }

    public static LoginFragment loginFragment(MainActivity main)
    {
        Fragment f = AppStart.firstScreen(main);
        return f instanceof LoginFragment ? (LoginFragment) f : null;
    }

    /** Types the user name and password and taps Sign in. */
    public static void signIn(MainActivity main, String user, String password)
    {
        LoginFragment login = loginFragment(main);
        ((EditText) login.getView().findViewById(R.id.login_username)).setText(user);
        ((EditText) login.getView().findViewById(R.id.login_password)).setText(password);
        login.getView().findViewById(R.id.button_login).performClick();
    }

    /** Fills the change password screen and taps Save. */
    public static void changePassword(MainActivity main, String current, String password, String again)
    {
        View screen = AppStart.firstScreen(main).getView();
        ((EditText) screen.findViewById(R.id.changePasswordCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.changePasswordNewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.changePasswordNewPasswordAgain)).setText(again);
        screen.findViewById(R.id.changePasswordSave).performClick();
    }

    /**
     * Starts the app and signs in; MainActivity restarts itself after the setup download, so the
     * activity returned is the one that shows the module menu.
     */
    public static MainActivity logIn(String user, String password)
    {
        return signInToMenu(startToLogin(), user, password);
    }

    /** Signs in on the login screen and returns the restarted MainActivity that shows the menu. */
    public static MainActivity signInToMenu(MainActivity main, String user, String password)
    {
        signIn(main, user, password);
        MainActivity menu = Host.follow(main, MainActivity.class);
        Host.waitFor("the module menu", () -> AppStart.firstScreen(menu) != null && !(AppStart.firstScreen(menu) instanceof LoginFragment));
        return menu;
    }

    /**
     * Logs out from the menu: the phone knows where it is (the logout waits for a position and for
     * the push registration to be deleted), the user taps Logout, and time passes until the login
     * screen shows.
     */
    public static void logOut(MainActivity menu)
    {
        gpsFix(47.6, -122.3);
        pressMenuItem(menu, R.id.main_menu_logout);
        Host.passTimeUntil("the login screen after logout", Duration.ofSeconds(120), null, () -> loginFragment(menu) != null);
    }

    /** Taps the module with the name in the module menu (grid or list); Host.follow gives its screen. */
    public static void openModule(MainActivity menu, String name)
    {
        View item = moduleItem(AppStart.firstScreen(menu).getView(), name);
        if (item == null)
        {
            throw new AssertionError("No module " + name + " in the menu");
        }
        item.performClick();
    }

    private static View moduleItem(View view, String name)
    {
        if (view.getTag() instanceof ModuleMenuItem && ((ModuleMenuItem) view.getTag()).getTitle().equals(name) && view.hasOnClickListeners())
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = moduleItem(((ViewGroup) view).getChildAt(i), name);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** Taps an item of the screen's options menu (the toolbar's menu); it must be shown. */
    public static void pressMenuItem(Activity activity, int itemId)
    {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        Host.waitFor("menu item " + activity.getResources().getResourceEntryName(itemId),
                () -> menu.findItem(itemId) != null && menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
    }

    /** Types the text into the prompt (an AlertDialog with one field) shown under the tag and taps OK. */
    public static void answerPrompt(FragmentActivity activity, String tag, String text)
    {
        AlertDialog dialog = (AlertDialog) Host.shownDialog(activity, tag);
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the prompt to close", () -> !dialog.isShowing() && activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    private static EditText editText(View view)
    {
        if (view instanceof EditText)
        {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
