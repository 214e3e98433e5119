package com.sollaren.customappbuilder.host;

import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start of the program in its host (README: "Start"): launches SplashActivity as the launcher
 * would, runs the looper until MainActivity shows its first screen, prints the activity and the
 * texts on screen and saves a screenshot to target/start-screen.png. Not part of the test run.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        MainActivity main = startToFirstScreen();
        Fragment screen = firstScreen(main);
        System.out.println("Activity: " + main.getClass().getName());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(main.getWindow().getDecorView()))
        {
            System.out.println("  " + text);
        }
        File png = Host.screenshot(main, new File("target/start-screen.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Launcher start: the splash, then MainActivity once the app's start-up is complete. */
    public static MainActivity startToFirstScreen()
    {
        // Not made visible: the splash cancels every draw (an OnPreDrawListener that returns false),
        // which on a paused looper would redraw forever.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().postCreate(null).resume().get();
        MainActivity main = Host.follow(splash, MainActivity.class);
        Host.waitFor("MainActivity's first screen", () -> firstScreen(main) != null);
        return main;
    }

    public static Fragment firstScreen(MainActivity main)
    {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
        {
            if (fragment.isResumed() && fragment.getView() != null)
            {
                return fragment;
            }
        }
        return null;
    }
}
