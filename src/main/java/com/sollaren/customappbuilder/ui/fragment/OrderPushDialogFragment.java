/*
 * Shows a non-cancelable dialog that reports how many orders a push made new, updated or removed,
 * and hides each line whose count is zero. newInstance records, at creation time, whether any
 * visible screen cannot save work. In that case the dialog offers only an OK button. Otherwise its
 * View button broadcasts a save-work request, finishes the visible activity if it is not
 * MainActivity, and opens OrderActivity. Deep links are disabled from onCreate until onDestroy.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.att.workforcemanager.sec.R;

import java.util.Locale;

public class OrderPushDialogFragment extends DialogFragment {

    private static final String ORDER_JOB_INFO = "order_job_info";
    private static final String SHOW_OK_BUTTON = "show_ok_button";
    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.OrderPushDialogFragment";

    private Context context;
    private Resources res;

    public OrderPushDialogFragment() {

    }

    public static OrderPushDialogFragment newInstance(OrderJobInfo orderJobInfo) {

        OrderPushDialogFragment orderPushDialogFragment = new OrderPushDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ORDER_JOB_INFO, orderJobInfo);
        // Worked out once, when the dialog is created, and kept in the arguments. The dialog keeps
        // this mode even if screen visibility changes later or the fragment is recreated.
        args.putBoolean(SHOW_OK_BUTTON, AppVisibilityMonitor.getInstance().anyVisibleScreenCannotSaveWork());
        orderPushDialogFragment.setArguments(args);
        return orderPushDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // context and res are set here, before onCreateView uses them for formatting and starting
        // the activity.
        context = activity;
        res = activity.getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside taps do not close the dialog, so it ends only through its buttons.
        setCancelable(false);
        // Deep links stay disabled for the dialog's lifetime. onDestroy re-allows them, so the two
        // calls must stay paired.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_order_push, null, false);

        // Window features must be requested before content is added to the dialog window, so this
        // runs while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        final OrderJobInfo orderJobInfo = (OrderJobInfo) args.getSerializable(ORDER_JOB_INFO);
        final boolean showOkButton = args.getBoolean(SHOW_OK_BUTTON);

        TextView orderPushNew = (TextView) view.findViewById(R.id.order_push_label_new);
        TextView orderPushUpdated = (TextView) view.findViewById(R.id.order_push_label_updated);
        TextView orderPushRemoved = (TextView) view.findViewById(R.id.order_push_label_removed);

        // Each count is formatted with Locale.US. For example, newCount 3 fills the "new" line
        // with 3, while updatedCount 0 hides the "updated" line with GONE.
        if (orderJobInfo.getNewCount() > 0) {
            String str = String.format(Locale.US, res.getString(R.string.order_push_new), orderJobInfo.getNewCount());
            orderPushNew.setText(str);
        } else {
            orderPushNew.setVisibility(View.GONE);
        }

        if (orderJobInfo.getUpdatedCount() > 0) {
            String str = String.format(Locale.US, res.getString(R.string.order_push_updated), orderJobInfo.getUpdatedCount());
            orderPushUpdated.setText(str);
        } else {
            orderPushUpdated.setVisibility(View.GONE);
        }

        if (orderJobInfo.getRemovedCount() > 0) {
            String str = String.format(Locale.US, res.getString(R.string.order_push_removed), orderJobInfo.getRemovedCount());
            orderPushRemoved.setText(str);
        } else {
            orderPushRemoved.setVisibility(View.GONE);
        }

        TextView orderPushButtonView = (TextView) view.findViewById(R.id.order_push_button_view);
        TextView orderPushButtonIgnore = (TextView) view.findViewById(R.id.order_push_button_ignore);
        ViewGroup orderPushButtonDivider = (ViewGroup) view.findViewById(R.id.order_push_button_divider);
        TextView orderPushViewNote1 = (TextView) view.findViewById(R.id.order_push_view_note1);
        TextView orderPushViewNote2 = (TextView) view.findViewById(R.id.order_push_view_note2);
        View orderPushBottomDivider = view.findViewById(R.id.order_push_bottom_divider);

        // OK-only mode hides the View button, notes and dividers and relabels the ignore button as
        // OK. No click listener is attached to the hidden View button.
        if (showOkButton) {
            orderPushButtonView.setVisibility(View.GONE);
            orderPushButtonDivider.setVisibility(View.GONE);
            orderPushViewNote1.setVisibility(View.GONE);
            orderPushViewNote2.setVisibility(View.GONE);
            orderPushBottomDivider.setVisibility(View.GONE);
            orderPushButtonIgnore.setText(R.string.ok);
        } else {
            orderPushButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppVisibilityMonitor monitor = AppVisibilityMonitor.getInstance();

                    // Asks screens that can save work to save before other screens are finished or
                    // covered.
                    if (monitor.anyVisibleScreenCanSaveWork()) {
                        Broadcast.send("com.sollaren.customappbuilder.broadcast.SAVE_WORK");
                    }

                    Activity activity;

                    // If MainActivity is not visible, the visible activity is finished before
                    // OrderActivity is started.
                    if (!monitor.isActivityVisible(MainActivity.class)) {
                        activity = monitor.getVisibleActivity();
                        activity.finish();
                    }
                    Intent intent = new Intent(context, OrderActivity.class);
                    long orderJobId = orderJobInfo.getOrderJobId();
                    // An id of -1 adds no extra, so OrderActivity starts without a specific order.
                    if (orderJobId != -1L) {
                        intent.putExtra("order_job_id", orderJobId);
                    }
                    context.startActivity(intent);
                    dismiss();
                }
            });
        }
        // In both modes this button only closes the dialog.
        orderPushButtonIgnore.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }

}
