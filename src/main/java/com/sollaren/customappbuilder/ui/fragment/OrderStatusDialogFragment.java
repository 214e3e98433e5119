/*
 * Shows a non-cancelable dialog for picking the next status of one order, whose id is passed
 * through the arguments. It loads the order from the data store, shows its current status label,
 * and lists the next statuses the store returns for the order's definition and current status.
 * Tapping a row records and highlights it. Save checks first that the order has not been removed
 * or deleted, and then reports the choice to the host activity. Cancel dismisses and reports
 * cancellation, so the host must implement OrderActivityListener.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomSimpleListAdapter;
import com.att.workforcemanager.sec.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderStatusDialogFragment extends BaseDialogFragment {

    public static final String ORDER_STATUS_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment";
    private static final String ORDER_JOB_ID = "order_job_id";
    private static final Logger Log = LoggerFactory.getLogger(OrderStatusDialogFragment.class);

    /**
     * Null until a row is tapped. While it is null, Save only shows a toast.
     */
    private OrderStatus selectedOrderStatus;

    private ListView listView;

    public OrderStatusDialogFragment() {

    }

    public static OrderStatusDialogFragment newInstance(long orderJobId) {

        OrderStatusDialogFragment orderStatusDialogFragment = new OrderStatusDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ORDER_JOB_ID, orderJobId);
        orderStatusDialogFragment.setArguments(args);
        return orderStatusDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_fragment_order_status, null, false);

        listView = (ListView) rootView.findViewById(R.id.order_status_list);

        // Window features must be requested before content is added to the dialog window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        final long orderJobId = args.getLong(ORDER_JOB_ID);

        // Only the buttons close the dialog, so the host hears of its outcome through
        // onStatusCancelled or onStatusSelected.
        setCancelable(false);

        TextView orderStatusLabel = (TextView) rootView.findViewById(R.id.order_status_label);
        TextView orderStatusValue = (TextView) rootView.findViewById(R.id.order_status_value);

        final IDataAccess da = DataAccess.getInstance();
        // The order is looked up by the id from the arguments, and its status label is shown as
        // the current status.
        OrderJob order = da.getOrderJob(orderJobId);
        orderStatusLabel.setText(R.string.current_status);
        orderStatusValue.setText(order.getStatusLabel());

        /*
         * Get next statuses
         */
        List<OrderStatus> statusList = da.getNextOrderStatusList(
                order.getOrderDefinitionId(), order.getStatus());

        CustomSimpleListAdapter<OrderStatus> adapter = new CustomSimpleListAdapter<OrderStatus>(
                getActivity(), statusList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Stores the tapped status. A later tap replaces it, so only the last choice
                // counts.
                selectedOrderStatus = (OrderStatus) listView
                        .getItemAtPosition(position);

                // Highlights the chosen row so the selection is visible before Save.
                adapter.setSelectedIndex(position);
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.order_status_list_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses first, then tells the host the change was cancelled.
                dismiss();
                ((OrderActivityListener) getActivity()).onStatusCancelled();
            }
        });

        Button saveButton = (Button) rootView.findViewById(R.id.order_status_list_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This check runs before the selection is used. For a removed or deleted order, an
                // alert is shown and the dialog stays open, even if a status was chosen.
                if (da.getOrderJobRemovedOrDeleted(orderJobId)) {
                    Log.warn("saveButton.OnClickListener(): Order is removed or deleted, id={}", orderJobId);
                    AlertDialogFragment alert = AlertDialogFragment.newInstance(0, R.string.order_removed_2, 0L, 0L);
                    alert.show(getParentFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
                }
                else if (selectedOrderStatus != null) {
                    // Dismisses, then hands the order id and chosen status to the host.
                    dismiss();
                    ((OrderActivityListener) getActivity()).onStatusSelected(orderJobId, selectedOrderStatus);
                } else {
                    // Nothing has been chosen yet, so the dialog stays open and shows a toast.
                    Toast.makeText(getActivity(), R.string.no_status_selected, Toast.LENGTH_LONG).show();
                }

            }
        });

        return rootView;
    }

}
