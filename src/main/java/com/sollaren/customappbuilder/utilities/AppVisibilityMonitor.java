package com.sollaren.customappbuilder.utilities;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.ui.activity.ISaveWork;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class to keep track of the last visible activity.  It can be used by
 * utilities that need to determine if application is currently running in the foreground or
 * if any screens in the application allow saving data.
 */
public class AppVisibilityMonitor {

    public static final int SAVE_WORK_NOT_APPLICABLE = 3;
    public static final int SAVE_WORK_SUPPORTED = 1;
    public static final int SAVE_WORK_UNSUPPORTED = 2;
    private static final int TRANSITION_TIMER_INTERVAL = 2000;
    private static final Logger Log = LoggerFactory.getLogger(AppVisibilityMonitor.class);
    private static AppVisibilityMonitor instance = null;
    private Timer activityTransitionTimer = new Timer();
    private TimerTask activityTransitionTimerTask;
    private volatile Activity visibleActivity;
    private volatile boolean appVisible;
    private List<Fragment> visibleFragments;

    private AppVisibilityMonitor(){
        activityTransitionTimer = new Timer();
        visibleFragments = new ArrayList<>();
    }

    /**
     * Method to get an instance of AppVisibilityMonitor.
     *
     * @return An instance of AppVisibilityMonitor.
     */
    public synchronized static AppVisibilityMonitor getInstance(){
        // Lazy creation inside a synchronized static method, so concurrent first calls still share
        // one instance.
        if(null == instance){
            instance = new AppVisibilityMonitor();
        }
        return instance;
    }

    /**
     * Method to check if any current visible screens can save work.
     *
     * @return True if any visible screen can save work, otherwise false.
     */
    public boolean anyVisibleScreenCanSaveWork(){
        boolean saveWork = false;

        if(visibleActivity instanceof ISaveWork){
            saveWork = ((ISaveWork) visibleActivity).canSaveWork();
        }

        // The activity's answer is only the starting value: a fragment that can save turns the
        // result true, but fragments never turn it back to false.
        for(Fragment fragment : visibleFragments){
            if(fragment instanceof ISaveWork && ((ISaveWork) fragment).canSaveWork()){
                saveWork = true;
                break;
            }
        }

        return saveWork;
    }

    /**
     * Method to check if any current visible screens can not save work.
     * @return True if any visible screen supporting saving work can not save work, otherwise false.
     */
    public boolean anyVisibleScreenCannotSaveWork(){
        boolean noSaveWork = false;

        if(visibleActivity instanceof ISaveWork){
            noSaveWork = !((ISaveWork) visibleActivity).canSaveWork();
        }

        // One fragment that cannot save is enough to return true, even when the activity can save.
        for(Fragment fragment : visibleFragments){
            if(fragment instanceof ISaveWork && !((ISaveWork) fragment).canSaveWork()){
                noSaveWork = true;
                break;
            }
        }

        return noSaveWork;
    }

    /**
     * Method to get a specific fragment.
     * @param fragmentClass Class of fragment to get.
     * @return Fragment matching the class given.
     */
    public Fragment getVisibleFragment(Class fragmentClass){
        // Returns the first match in resume order, including subclasses of the given class, or
        // null when nothing matches.
        for(Fragment fragment : visibleFragments){
            if(fragmentClass.isInstance(fragment)){
                return fragment;
            }
        }
        return null;
    }

    /**
     * Method to check if a specific fragment is visible.
     * @param fragmentClass Class of fragment to check.
     * @return True if requested fragment is visible, otherwise false.
     */
    public boolean isFragmentVisible(Class fragmentClass){
        for(Fragment fragment : visibleFragments){
            if(fragmentClass.isInstance(fragment)){
                return true;
            }
        }
        return false;
    }

    public synchronized void onActivityPause(){
        // The app counts as hidden unless another activity resumes before the timer fires.
        activityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so these fields are written off the main
                // thread.
                synchronized (AppVisibilityMonitor.this) {
                    if (activityTransitionTimerTask != this) {
                        return;
                    }
                    appVisible = false;
                    visibleActivity = null;
                    activityTransitionTimerTask = null;
                }
                Log.debug("App not visible any more");
            }
        };

        // Fires once after 2000 ms. Each pause makes a new task and keeps only the latest one; an
        // earlier task that was never cancelled still runs but changes nothing.
        activityTransitionTimer.schedule(activityTransitionTimerTask, TRANSITION_TIMER_INTERVAL);
    }

    public synchronized void onActivityResume(Activity activity){
        // Null before the first pause. Cancelling a task that already ran has no effect, and the
        // state set below overrides what it wrote.
        if(null != activityTransitionTimerTask){
            activityTransitionTimerTask.cancel();
            activityTransitionTimerTask = null;
        }
        appVisible = true;
        visibleActivity = activity;
    }

    /**
     * Method to get the current visible activity.
     * @return Current visible activity.
     */
    public Activity getVisibleActivity() {
        return visibleActivity;
    }

    /**
     * Method to check if a specific activity is visible.
     * @param activityClass Class of activity to check.
     * @return True if requested activity is visible, otherwise false.
     */
    public boolean isActivityVisible(Class activityClass){
        return activityClass.isInstance(visibleActivity);
    }

    public boolean isAppVisible(){
        return appVisible;
    }

    public void onFragmentPause(Fragment fragment){
        visibleFragments.remove(fragment);
    }

    public void onFragmentResume(Fragment fragment){
        // There is no duplicate check, and remove drops only one occurrence, so a fragment resumed
        // twice without a pause stays listed.
        visibleFragments.add(fragment);
    }
}
