package com.sollaren.customappbuilder.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Client;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormPage;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener;
import com.sollaren.customappbuilder.ui.view.FormFieldDataFormatter;
import com.sollaren.customappbuilder.ui.viewmodel.OrderReadViewModel;
import com.sollaren.customappbuilder.utilities.ExtAppsManager;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.binding.FragmentNewOrderReadBinding;

/**
 * Shows one order job: number, status, client with address (opens navigation) and phone (opens
 * the dialer), times, the order form's field values, its sections (open their item list) and its
 * attachments. The bottom bar changes the status, or continues a saved status form.
 */
public class NewOrderReadFragment extends BaseFragment {

    private static final String ORDER_JOB_ID = "order_job_id";

    private static final int ACTION_NONE = 0;
    private static final int ACTION_MAP = 1;
    private static final int ACTION_PHONE = 2;
    private static final int ACTION_SECTION = 3;
    private static final int ACTION_ATTACHMENTS = 4;

    private OrderActivityListener listener;
    private IDataAccess da;
    private OrderReadViewModel viewModel;
    private FragmentNewOrderReadBinding binding;
    private long orderJobId;
    private OrderJob orderJob;
    private boolean hasSavedFormData;
    /**
     * Set by the host while this fragment has no view (it is popped back into view afterwards).
     */
    private Boolean pendingHasSavedFormData = null;

    public NewOrderReadFragment() {
    }

    public static NewOrderReadFragment newInstance(long orderJobId) {
        NewOrderReadFragment fragment = new NewOrderReadFragment();
        Bundle args = new Bundle();
        args.putLong(ORDER_JOB_ID, orderJobId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OrderActivityListener.
        listener = (OrderActivityListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        orderJobId = getArguments().getLong(ORDER_JOB_ID);
        // Scoped to the activity, so the section forms opened from here read the same order.
        viewModel = new ViewModelProvider(requireActivity()).get(OrderReadViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = FragmentNewOrderReadBinding.inflate(inflater, container, false);

        binding.orderList.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.bottomNavBar.getMenu().clear();
        binding.bottomNavBar.inflateMenu(R.menu.menu_new_order_read);
        binding.bottomNavBar.setOnItemSelectedListener(item -> {
            if (orderJob == null) {
                return false;
            }
            if (item.getItemId() == R.id.new_order_read_menu_status) {
                listener.onStatusButtonPressed(orderJobId);
            } else if (item.getItemId() == R.id.new_order_read_menu_continue_form) {
                listener.onContinueFormButtonPressed(orderJobId, orderJob.getFormDataStatusIndex());
            }
            // Not kept selected: the items are actions.
            return false;
        });

        loadOrder();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * Called after a new status was submitted from the status dialog; redraws the order with it.
     */
    public void updateOrderStatus(OrderStatus orderStatus) {
        Log.debug("NewOrderReadFragment.updateOrderStatus - status: {}", orderStatus.getLabel());
        if (binding != null) {
            loadOrder();
        }
    }

    /**
     * Called when a status form draft was saved (true) or the form was sent (false). A saved form
     * is continued instead of choosing a new status.
     */
    public void updateHasSavedFormDataState(boolean hasSavedFormData) {
        if (binding == null) {
            pendingHasSavedFormData = hasSavedFormData;
        } else {
            this.hasSavedFormData = hasSavedFormData;
            updateBottomNavBar();
        }
    }

    private void loadOrder() {
        if (!viewModel.loadOrder(orderJobId)) {
            Log.error("NewOrderReadFragment: order job not found, id={}", orderJobId);
            orderJob = null;
            binding.bottomNavBar.setVisibility(View.GONE);
            binding.bottomNavDivider.setVisibility(View.GONE);
            showMessageRow(getString(R.string.order_read_not_found));
            return;
        }
        orderJob = viewModel.getOrderFormData();
        hasSavedFormData = orderJob.hasFormData();
        if (pendingHasSavedFormData != null) {
            hasSavedFormData = pendingHasSavedFormData;
            pendingHasSavedFormData = null;
        }
        binding.orderList.setAdapter(new OrderReadAdapter(buildRows(orderJob, viewModel.getForm())));
        updateBottomNavBar();
    }

    private void showMessageRow(String message) {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(message, "", ACTION_NONE, null));
        binding.orderList.setAdapter(new OrderReadAdapter(rows));
    }

    private void updateBottomNavBar() {
        Menu menu = binding.bottomNavBar.getMenu();
        // A removed or finished order takes no new status; a saved status form is finished first.
        boolean canChangeStatus = !hasSavedFormData && !orderJob.statusIsFinal()
                && orderJob.getSyncStatus() != SyncStatusType.Removed;
        menu.findItem(R.id.new_order_read_menu_status).setVisible(canChangeStatus);
        menu.findItem(R.id.new_order_read_menu_continue_form).setVisible(hasSavedFormData);
        int visibility = canChangeStatus || hasSavedFormData ? View.VISIBLE : View.GONE;
        binding.bottomNavBar.setVisibility(visibility);
        binding.bottomNavDivider.setVisibility(visibility);
    }

    private List<Row> buildRows(OrderJob job, Form form) {
        List<Row> rows = new ArrayList<>();
        CustomDateTimeFormatter dateTimeFormatter = CustomDateTimeFormatter.getLongDateShortTimeFormatter();

        addRow(rows, R.string.order_read_number, job.getNum(), ACTION_NONE, null);
        addRow(rows, R.string.order_read_reference, job.getExternalId(), ACTION_NONE, null);
        addRow(rows, R.string.order_read_status, job.getStatusLabel(), ACTION_NONE, null);
        addRow(rows, R.string.order_read_type, job.getType(), ACTION_NONE, null);

        Client client = job.getClient();
        if (client != null) {
            addRow(rows, R.string.order_read_client, client.getName(), ACTION_NONE, null);
            String address = client.getAddress();
            addRow(rows, R.string.order_read_address,
                    TextUtils.isEmpty(address) ? getString(R.string.no_address) : address,
                    client.isLatLonValid() ? ACTION_MAP : ACTION_NONE, client);
            addRow(rows, R.string.order_read_contact, client.getContactName(), ACTION_NONE, null);
            addRow(rows, R.string.order_read_phone, client.getPhone(), ACTION_PHONE, client.getPhone());
        }

        addDateRow(rows, R.string.order_read_date, job.getOrderDate(), dateTimeFormatter);
        addDateRow(rows, R.string.order_read_start, job.getStartTime(), dateTimeFormatter);
        addDateRow(rows, R.string.order_read_end, job.getEndTime(), dateTimeFormatter);

        if (form != null && form.getPages() != null) {
            addFormRows(rows, job, form);
        }
        return rows;
    }

    /**
     * One row per order form field with a value, in form order; a row per section with its item
     * count; one row for all attachments.
     */
    private void addFormRows(List<Row> rows, OrderJob job, Form form) {
        FormFieldDataFormatter formatter = FormFieldDataFormatter.getInstance(requireContext());
        List<FormFieldData> fieldValues = job.getFieldValues() != null ? job.getFieldValues() : new ArrayList<FormFieldData>();
        ArrayList<FormFieldData> attachments = new ArrayList<>();

        for (FormPage page : form.getPages()) {
            for (FormField field : page.getFields()) {
                if (field.isHideOnDevice() || field.isLabelField()) {
                    continue;
                }
                if (field.isSectionField()) {
                    int count = da.getSectionFormItemsCount(orderJobId, page.getIndex(), field.getIndex());
                    rows.add(new Row(field.getCaption(), getString(R.string.order_read_section_items, count),
                            ACTION_SECTION, field));
                    continue;
                }

                StringBuilder value = new StringBuilder();
                for (FormFieldData fieldData : fieldValues) {
                    FieldPathUtils.PathValues path = FieldPathUtils.parsePath(fieldData.getPath());
                    if (path.getPageIndex() != page.getIndex() || path.getFieldIndex() != field.getIndex()
                            || path.getSectionFieldIndex() != -1 || fieldData.isHidden() || fieldData.isEmpty()) {
                        continue;
                    }
                    if (field.isAttachmentField()) {
                        attachments.add(fieldData);
                        continue;
                    }
                    String text = formatter.getFormattedValue(field, fieldData, "", false);
                    if (!TextUtils.isEmpty(text)) {
                        if (value.length() > 0) value.append(", ");
                        value.append(text);
                    }
                }
                if (value.length() > 0) {
                    rows.add(new Row(field.getCaption(), value.toString(), ACTION_NONE, null));
                }
            }
        }

        if (!attachments.isEmpty()) {
            rows.add(new Row(getString(R.string.order_read_attachments),
                    getString(R.string.attachments_count, attachments.size()), ACTION_ATTACHMENTS, attachments));
        }
    }

    private void addRow(List<Row> rows, int captionId, String value, int action, Object data) {
        if (!TextUtils.isEmpty(value)) {
            rows.add(new Row(getString(captionId), value, action, data));
        }
    }

    private void addDateRow(List<Row> rows, int captionId, CustomDateTime dateTime, CustomDateTimeFormatter formatter) {
        if (dateTime != null) {
            rows.add(new Row(getString(captionId), formatter.print(dateTime), ACTION_NONE, null));
        }
    }

    @SuppressWarnings("unchecked")
    private void onRowClicked(Row row) {
        switch (row.action) {
            case ACTION_MAP:
                Client client = (Client) row.data;
                ExtAppsManager.launchNavigationMap(requireContext(), client.getLatitude(), client.getLongitude());
                break;
            case ACTION_PHONE:
                ExtAppsManager.launchPhoneDialer(requireContext(), (String) row.data);
                break;
            case ACTION_SECTION:
                listener.onSectionItemsButtonPressed(orderJobId, (FormField) row.data);
                break;
            case ACTION_ATTACHMENTS:
                listener.onAttachmentItemPressed(orderJobId, orderJob.getCreatedDate(), (ArrayList<FormFieldData>) row.data);
                break;
            default:
                break;
        }
    }

    private static class Row {
        final String caption;
        final String value;
        final int action;
        final Object data;

        Row(String caption, String value, int action, Object data) {
            this.caption = caption;
            this.value = value;
            this.action = action;
            this.data = data;
        }
    }

    private class OrderReadAdapter extends RecyclerView.Adapter<OrderReadAdapter.RowHolder> {
        private final List<Row> rows;

        OrderReadAdapter(List<Row> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_order_read_item, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            final Row row = rows.get(position);
            holder.caption.setText(row.caption);
            holder.value.setText(row.value);
            if (row.action == ACTION_NONE) {
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
            } else {
                holder.itemView.setOnClickListener(v -> onRowClicked(row));
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        class RowHolder extends RecyclerView.ViewHolder {
            final TextView caption;
            final TextView value;

            RowHolder(View view) {
                super(view);
                caption = view.findViewById(R.id.order_read_item_caption);
                value = view.findViewById(R.id.order_read_item_value);
            }
        }
    }
}
