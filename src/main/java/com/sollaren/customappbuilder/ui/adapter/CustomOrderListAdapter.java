/*
 * Turns a list of orders into list rows grouped under date separators, and narrows them with a
 * text filter. updateList copies the input into a full list (orders) and a displayed list
 * (filteredOrders), and gives the per-position separator cache (cellStates) a fresh size.
 * updateDistance writes a formatted distance string into each order, which rows and the filter
 * later read. The filter matches search text against the fields of each order in the full list.
 * publishResults then swaps the displayed list and resets the separator cache. Rows are drawn only
 * after updateList has run, because cellStates starts out null.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class provides a list adapter for viewing orders
 */
public class CustomOrderListAdapter extends BaseAdapter implements Filterable {
    private static final Logger Log = LoggerFactory.getLogger(CustomOrderListAdapter.class);

    /**
     * STATE_UNKNOWN equals the zero that fills a new int array, so every fresh cellStates entry
     * sends getView into its default branch to work out the separator.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_REGULAR_CELL = 2;

    private Context context;

    private Resources res;

    /**
     * Full, unfiltered list; performFiltering and updateDistance read this list.
     */
    private List<OrderJob> orders;

    /**
     * List the rows show, read by getCount, getItem and getItemId; after the filter is cleared it
     * is the same list object as orders.
     */
    private List<OrderJob> filteredOrders;

    private OrderFilter orderFilter;

    /**
     * Holds one separator state per position, cached by getView. updateList and publishResults
     * reset it.
     */
    private int[] cellStates;

    private CustomDateTimeFormatter timeFormatter;

    private CustomDateTimeFormatter dateFormatter;

    private String noAddressMessage;

    /**
     * True only when the default locale's country matches the US country code; it chooses
     * feet-per-mile conversion and the miles label.
     */
    private boolean imperial;

    /**
     * Unit label written after each distance number and appended to each order's search string in
     * the filter.
     */
    private String distUnits;

    private int textColorDark;

    private int textColorLight;

    private int syncStatusColorGreen;

    private int syncStatusColorRed;

    private int syncStatusColorBlue;

    private int syncStatusColorTransparent;

    /**
     * Initialize new instance
     *
     * @param context App context
     */
    public CustomOrderListAdapter(final Context context) {
        this.context = context;
        this.timeFormatter = CustomDateTimeFormatter.getShortTimeFormatter(context);
        this.dateFormatter = CustomDateTimeFormatter.getShortDateFormatter();
        this.res = context.getResources();
        this.orders = new ArrayList<>();
        this.filteredOrders = new ArrayList<>();
        this.orderFilter = new OrderFilter();

        textColorDark = res.getColor(R.color.black_100);
        textColorLight = res.getColor(R.color.black_50);
        syncStatusColorGreen = res.getColor(R.color.orders_list_row_sync_status_green);
        syncStatusColorRed = res.getColor(R.color.orders_list_row_sync_status_red);
        syncStatusColorBlue = res.getColor(R.color.orders_list_row_sync_status_blue);
        syncStatusColorTransparent = res.getColor(R.color.transparent);

        noAddressMessage = res.getString(R.string.no_address);

        // A default locale in the US gives miles; any other country gives kilometers.
        imperial = Locale.getDefault().getISO3Country()
                .equalsIgnoreCase(Locale.US.getISO3Country());

        if (imperial) {
            distUnits = res.getString(R.string.miles);
        } else {
            distUnits = res.getString(R.string.kilometers);
        }
    }

    /**
     * Updates the order distance.
     * Iterates over the list of {@link OrderJob} instances and computes the value of
     * {@link OrderJob#getDistance()}, after which invokes
     * {@link BaseAdapter#notifyDataSetChanged()}
     *
     * @param loc {@link Location} instance used for distance computation.
     */
    public void updateDistance(final Location loc) {
        Log.debug("updateDistance(): {}", SanitizedLocationUtility.toString(loc));

        // One Location is reused for every order, and its latitude and longitude are overwritten
        // on each pass.
        final Location dest = new Location("");
        for (final OrderJob order : this.orders) {
            // Orders without valid coordinates keep whatever distance they already had;
            // filteredOrders holds the same order objects, so updated distances also show in
            // filtered rows.
            if (order.getClient()
                    .isLatLonValid()) {

                dest.setLatitude(order.getClient()
                        .getLatitude());
                dest.setLongitude(order.getClient()
                        .getLongitude());
                double distanceMeters = loc.distanceTo(dest);

                // Metric example: 2500 m / 1000 gives "2.5" followed by the kilometers label; in
                // imperial mode the value passes through Utilities.metersToFeet and is divided by
                // 5280 instead.
                double denom = 1000;

                if (imperial) {
                    distanceMeters = Utilities.metersToFeet(distanceMeters);
                    denom = 5280;
                }

                final double d = distanceMeters / denom;
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                order.setDistance(String.format(Locale.US, "%.1f %s", d, distUnits));
            }
        }
        this.notifyDataSetChanged();
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        final int orderRow = position;

        // A recycled row already carries its ViewHolder in its tag, so view lookups run only when
        // a row is first inflated.
        if (row == null) {
            final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_row_order, null);

            holder = new ViewHolder();
            holder.separator = (TextView) row.findViewById(R.id.list_row_orders_separator);
            holder.syncStatusColor = row.findViewById(R.id.list_row_orders_sync_status_color);
            holder.clientName = (TextView) row.findViewById(R.id.list_row_orders_client_name);
            holder.status = (TextView) row.findViewById(R.id.list_row_orders_status);
            holder.number = (TextView) row.findViewById(R.id.list_row_orders_number);
            holder.time = (TextView) row.findViewById(R.id.list_row_orders_time);
            holder.streetAddress = (TextView) row.findViewById(R.id.list_row_orders_street_address);
            holder.type = (TextView) row.findViewById(R.id.list_row_orders_type);
            holder.cityStatePostalCode = (TextView) row.findViewById(R.id.list_row_orders_city_state_postal_code);
            holder.distance_1 = (TextView) row.findViewById(R.id.list_row_orders_distance_1);
            holder.refNum = (TextView) row.findViewById(R.id.list_row_orders_ref_num);
            holder.distance_2 = (TextView) row.findViewById(R.id.list_row_orders_distance_2);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Position indexes the displayed (filtered) list, not the full list.
        OrderJob order = (OrderJob) this.getItem(orderRow);

        if (order != null) {
            holder.clientName.setText(
                    order.getClient()
                            .getName()
            );

            holder.number.setText(
                    String.format(
                            Locale.US,
                            "%s %s",
                            context.getString(R.string.order_num),
                            order.getNum()
                    )
            );

            // The order date stands in when the order has no start time.
            CustomDateTime time = order.getStartTime();
            if (time == null) {
                holder.time.setText(timeFormatter.print(order.getOrderDate()));
            } else {
                holder.time.setText(timeFormatter.print(time));
            }

            String address = order.getClient()
                    .getStreetAddress();
            if (TextUtils.isEmpty(address)) {
                address = noAddressMessage;
            }
            holder.streetAddress.setText(address);

            holder.type.setText(
                    order.getType()
            );
            holder.cityStatePostalCode.setText(
                    order.getClient()
                            .getCityStatePostalCode()
            );

            // An order without an external id shows its distance in distance_1; one with an id
            // shows the reference number and moves the distance to distance_2. Both branches set
            // all three visibilities because recycled rows may carry the other layout.
            if (TextUtils.isEmpty(order.getExternalId())) {
                holder.distance_1.setText(order.getDistance());
                holder.distance_1.setVisibility(View.VISIBLE);
                holder.refNum.setVisibility(View.GONE);
                holder.distance_2.setVisibility(View.GONE);
            } else {
                holder.refNum.setText(
                        String.format(
                                Locale.US,
                                "%s %s",
                                context.getString(R.string.order_reference_number),
                                order.getExternalId()
                        )
                );
                holder.distance_2.setText(order.getDistance());
                holder.distance_1.setVisibility(View.GONE);
                holder.refNum.setVisibility(View.VISIBLE);
                holder.distance_2.setVisibility(View.VISIBLE);
            }

            // New, Updated and Removed each get a colored strip, a fixed status text and dark
            // text; any other status gets a transparent strip, the order's own status label and
            // light text. Every branch sets all four properties so a recycled row keeps nothing
            // stale.
            switch (order.getSyncStatus()) {
                case New:
                    holder.syncStatusColor.setBackgroundColor(syncStatusColorGreen);
                    holder.status.setText(R.string.dispatched);

                    holder.clientName.setTextColor(textColorDark);
                    holder.status.setTextColor(textColorDark);
                    break;
                case Updated:
                    holder.syncStatusColor.setBackgroundColor(syncStatusColorBlue);
                    holder.status.setText(R.string.updated);

                    holder.clientName.setTextColor(textColorDark);
                    holder.status.setTextColor(textColorDark);
                    break;
                case Removed:
                    holder.syncStatusColor.setBackgroundColor(syncStatusColorRed);
                    holder.status.setText(R.string.removed);

                    holder.clientName.setTextColor(textColorDark);
                    holder.status.setTextColor(textColorDark);
                    break;
                default:
                    holder.syncStatusColor.setBackgroundColor(syncStatusColorTransparent);
                    holder.status.setText(order.getStatusLabel());

                    holder.clientName.setTextColor(textColorLight);
                    holder.status.setTextColor(textColorLight);
            }
        }

        boolean showSeparator;
        // cellStates is indexed by position in the displayed list, so it must have been sized by
        // updateList or publishResults for that same list.
        final int cellState = cellStates[orderRow];
        switch (cellState) {
            case STATE_SECTIONED_CELL:
                showSeparator = true;
                break;
            case STATE_REGULAR_CELL:
                showSeparator = false;
                break;
            default:
                // A separator opens a section at row 0 or where the day of year differs from the
                // previous row; for rows dated day 40, 40, 41 the result is separator, none,
                // separator.
                showSeparator = (orderRow == 0) || (((OrderJob) this.getItem(orderRow - 1)).getOrderDate().getDayOfYear() != order.getOrderDate().getDayOfYear());
                // The result is cached so later redraws of this position skip the comparison with
                // the previous row.
                cellStates[orderRow] = showSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                break;
        }

        if (showSeparator) {
            // The separator reads "today" when the order's day of year equals the current one;
            // otherwise it shows the formatted order date.
            final int currentDay = CustomDateTime.now().getDayOfYear();
            if (currentDay == order.getOrderDate().getDayOfYear()) {
                holder.separator.setText(R.string.today);
            } else {
                holder.separator.setText(this.dateFormatter.print(order.getOrderDate()));
            }

            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Updates the displayed list of orders.
     *
     * @param updatedList Updated {@link List} of {@link OrderJob} instances used to refresh the
     *                    display.
     */
    public void updateList(final List<OrderJob> updatedList) {
        // Two separate copies, so a filtered result never changes the full list and the caller's
        // list is not held.
        this.orders = new ArrayList<>(updatedList);
        this.filteredOrders = new ArrayList<>(updatedList);
        // The new zero-filled array resets every position to STATE_UNKNOWN, because positions now
        // point at different orders.
        this.cellStates = updatedList == null ? null : new int[updatedList.size()];
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.filteredOrders.size();
    }

    @Override
    public Filter getFilter() {
        return orderFilter;
    }

    @Override
    public Object getItem(final int position) {
        return this.filteredOrders.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The order's job id is the row id, so ids follow orders rather than positions across
        // filtering.
        return ((OrderJob) this.getItem(position)).getOrderJobId();
    }

    private class OrderFilter extends Filter {
        /**
         * Android runs performFiltering on a worker thread, so it only reads orders and the
         * formatters and builds a new list.
         */
        @Override
        protected FilterResults performFiltering(final CharSequence searchText) {
            final FilterResults results = new FilterResults();

            final String text = searchText.toString()
                    .toLowerCase(Locale.US);
            // Empty search text leaves results.values null, which publishResults takes to mean
            // "show every order".
            if (!TextUtils.isEmpty(text)) {
                final List<OrderJob> temp = new ArrayList<>(orders.size());
                for (final OrderJob order : orders) {
                    // build a search string for this order and see if it contains the search term
                    final String item = (
                            order.getClient()
                                    .getName() +
                                    order.getStatusLabel() +
                                    order.getClient()
                                            .getStreetAddress() +
                                    timeFormatter.print(order.getOrderDate()) +
                                    order.getDistance() +
                                    distUnits +
                                    order.getClient()
                                            .getCityStatePostalCode() +
                                    order.getType()
                    )
                            .toLowerCase(Locale.US);
                    // The fields are joined with no separator, so a term can match across a field
                    // boundary; searching "main" matches a street address "12 Main St".
                    if (item.contains(text)) {
                        temp.add(order);
                    }
                }
                results.values = temp;
                results.count = temp.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence arg0, final FilterResults results) {
            // Runs on the UI thread; with null values the displayed list becomes the full list
            // object itself.
            if (results.values != null) {
                filteredOrders = (ArrayList<OrderJob>) results.values;
            } else {
                filteredOrders = orders;
            }
            // Positions changed, so every cached separator state is dropped and worked out again.
            cellStates = new int[filteredOrders.size()];
            notifyDataSetChanged();
        }
    }

    /**
     * This class simply contains references to UI elements used to populate the fields of a row.
     */
    private class ViewHolder {

        private TextView separator;
        private View syncStatusColor;
        private TextView clientName;
        private TextView status;
        private TextView number;
        private TextView time;
        private TextView streetAddress;
        private TextView type;
        private TextView cityStatePostalCode;
        /**
         * Only one of distance_1 and distance_2 is visible at a time, depending on whether the
         * order has an external id.
         */
        private TextView distance_1;
        private TextView refNum;
        private TextView distance_2;
    }
}
