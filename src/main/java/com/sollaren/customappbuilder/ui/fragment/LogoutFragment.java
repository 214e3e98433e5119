/*
 * Placeholder screen that shows a "logging out" progress dialog while it is resumed. onResume
 * opens a new dialog each time, and onPause dismisses it and clears the reference, so a dialog
 * never outlives a pause.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.att.workforcemanager.sec.R;

public class LogoutFragment
    extends BaseFragment
{
    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.LogoutFragment";

    private Activity activity;
    private ProgressDialog pd;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_logout, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(pd != null && pd.isShowing())
        {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Shown on every resume, which is why onPause must null pd after dismissing it.
        pd = ProgressDialog.show(getContext(), null, getResources().getString(R.string.logging_out));
    }

    public static LogoutFragment newInstance() {

        return new LogoutFragment();
    }
}
