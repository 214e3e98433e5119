/*
 * Shows the user's order jobs from the local data store in a searchable list and keeps that list
 * in step with the server. The list always comes from the data access layer, loaded in the current
 * sort order. Swiping either of the two swipe layouts, or tapping the refresh menu item, starts a
 * server fetch tagged CANCEL_REFRESH, and a successful fetch reloads the list from the store.
 * Typing in the search view filters the adapter, and every reload clears that search. Item taps
 * are routed by sync status to the host activity's OrderActivityListener. A help dialog opens by
 * itself once, and again whenever the info button is tapped.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivityListener;
import com.sollaren.customappbuilder.ui.adapter.CustomOrderListAdapter;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.List;

/**
 * Displays a {@link ListView} with all {@link OrderJob} the user
 * has assigned.
 * <p>
 * The user can tap the refresh button or swipe to refresh orders.
 * </p>
 * The orders can be sorted ascending or descending.
 * The user can also search in the order list.
 */
public class OrderListFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    public static final String ORDERS_LIST_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.OrdersListFragment";
    /**
     * Tag given to the order fetch in refreshOrders and passed again in onPause to cancel that
     * same request, so both calls must use this one value.
     */
    public static final String CANCEL_REFRESH = "cancel_refresh";

    private ImageView infoButton;
    private Context context;
    private Dialog dialogInfo;
    /**
     * The host activity, cast in onAttach; an activity that does not implement
     * OrderActivityListener makes onAttach throw ClassCastException.
     */
    private OrderActivityListener listener;

    private IDataAccess da;
    private CustomOrderListAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private SwipeRefreshLayout emptySwipeLayout;
    private ListView ordersListView;
    /**
     * Starts Ascending, is flipped by the sort menu item and is passed to every reload, so
     * refreshes keep the order the user chose.
     */
    private SortOrder sortOrder = SortOrder.Ascending;
    private Resources res;

    /**
     * Bundle key for the list's vertical scroll offset, written in onSaveInstanceState and read
     * back in onCreateView.
     */
    private static final String LIST_VERTICAL_POS = "list_vertical_pos";
    /**
     * Stays null until onCreateView's menu is created in onCreateOptionsMenu; clearSearchText
     * checks for that.
     */
    private SearchView mSearchView = null;

    public OrderListFragment() {
    }

    public static OrderListFragment newInstance() {
        OrderListFragment oFragment = new OrderListFragment();
        return oFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OrderActivityListener) activity;
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        // context was set in onAttach, which runs before onCreate, so it is non-null here.
        res = context.getResources();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Makes a pull-down on the given layout call refreshOrders. It is applied to both the list
     * layout and the empty-list layout, so refresh works whether or not there are orders.
     */
    private void initSwipeLayout(SwipeRefreshLayout swipeLayout) {
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshOrders();
            }
        });
        swipeLayout.setColorScheme(R.color.android_blue, R.color.android_green,
                R.color.black_20, R.color.android_green);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_order_list, container, false);

        ordersListView = (ListView) rootView.findViewById(R.id.order_list);
        if (savedInstanceState != null && savedInstanceState.containsKey(LIST_VERTICAL_POS)) {
            final int listVerticalPos = savedInstanceState.getInt(LIST_VERTICAL_POS);
            // The restore is posted so that it runs after inflation, once the view hierarchy is
            // attached, and not while the list is still being built.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    ordersListView.scrollTo(0, listVerticalPos);
                }
            });
        }
        swipeLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container);
        initSwipeLayout(swipeLayout);
        emptySwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container_empty_list);
        initSwipeLayout(emptySwipeLayout);

        // The adapter must exist before updateOrders runs, because updateOrders returns at once
        // while adapter is null.
        adapter = new CustomOrderListAdapter(context);
        ordersListView.setAdapter(adapter);
        ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderJob orderJob = (OrderJob) adapter.getItem(position);

                // A removed order opens the normal order screen only if it still holds form data,
                // and the removed-order screen otherwise. The return skips the version checks
                // below.
                if (orderJob.getSyncStatus() == SyncStatusType.Removed) {

                    if (orderJob.hasFormData()) {
                        listener.onOrderSelected(orderJob.getOrderJobId());
                    } else {
                        listener.onRemovedOrderSelected(orderJob.getOrderJobId());
                    }
                    return;
                }

                // A non-Read order is first checked for an engine version mismatch. If there is
                // none, the host is told it was unread, and control then falls through to the
                // second check. An unread order therefore gets both onUnreadOrderSelected and
                // onOrderSelected.
                if (orderJob.getSyncStatus() != SyncStatusType.Read) {
                    if (OrderActivity.checkOrderEngineVersionsMismatch(orderJob.getOrderJobId())) {
                        Utilities.showMessage(requireContext(), getResources().getString(R.string.order_form_engine_error));
                        return;
                    }
                    listener.onUnreadOrderSelected(orderJob.getOrderJobId());
                }

                if (OrderActivity.checkOrderEngineVersionsMismatch(orderJob.getOrderJobId())) {
                    Utilities.showMessage(requireContext(), getResources().getString(R.string.order_form_engine_error));
                } else {
                    listener.onOrderSelected(orderJob.getOrderJobId());
                }
            }
        });

        // First load from the local store. No server request is made when the view is created.
        updateOrders(sortOrder);

        rootView.post(new Runnable() {
            @Override
            public void run() {
                // When the adapter has no items, the ListView shows emptySwipeLayout in its place.
                // That is why this layout also gets a refresh listener.
                ordersListView.setEmptyView(emptySwipeLayout);
            }
        });

        infoButton = (ImageView) rootView.findViewById(R.id.activity_form_options_info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // help=true shows the dialog even when the help-shown flag is already set.
                showInfoDialog(da, null, true);
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_dispatch_refresh:

                refreshOrders();

                return true;

            case R.id.menu_dispatch_sort_order:

                // Toggles the order. The title names the order the next tap would switch to: after
                // switching to Descending it reads ascending.
                if (sortOrder == SortOrder.Descending) {
                    sortOrder = SortOrder.Ascending;
                } else {
                    sortOrder = SortOrder.Descending;
                }

                item.setTitle(sortOrder == SortOrder.Descending ?
                        R.string.ascending : R.string.descending);

                // Reorders by querying the store again rather than re-sorting the adapter. As a
                // side effect, this also clears any search text.
                updateOrders(sortOrder);

                return true;

            default:
                return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_order_list, menu);
        MenuItem searchItem = menu.findItem(R.id.list_orders_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(res.getString(R.string.search));
        EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
        // The accent color string from the data store goes to Color.parseColor, which throws
        // IllegalArgumentException if the string cannot be parsed.
        searchEditText.setTextColor(Color.parseColor(da.getAccentTextColor()));

        MenuItem menuItem = menu.findItem(R.id.menu_dispatch_sort_order);
        // Uses the same title rule as onOptionsItemSelected, so a recreated menu matches the
        // current sortOrder.
        menuItem.setTitle(
                sortOrder == SortOrder.Descending ?
                        R.string.ascending : R.string.descending);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Filters the adapter's current list by the typed text. Returning false leaves the
        // SearchView's own default handling in place.
        adapter.getFilter().filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting filters the same way as typing.
        adapter.getFilter().filter(s);
        return false;
    }

    private void clearSearchText() {
        // Resets the query without submitting it. It is called on every reload, so the search box
        // never shows text that the newly loaded list was not filtered by.
        if (mSearchView != null)
            mSearchView.setQuery("", false);
    }

    private void updateOrdersDistance() {
        Location location = LocationMgr.INSTANCE.getLastKnownLocation(context);
        // With no last known location, the adapter's distances are left unchanged.
        if (location != null) {
            adapter.updateDistance(location);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Passes help=false, so the dialog opens only if it has never been shown, and only while
        // the fragment is visible.
        if (isVisible())
            showInfoDialog(da, null, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (ordersListView != null) {
            // Saves the raw scroll offset in pixels. onCreateView restores it with scrollTo, not
            // by item position.
            outState.putInt(LIST_VERTICAL_POS, ordersListView.getScrollY());
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stops both spinners and cancels the outstanding fetch by its tag, so leaving the screen
        // does not leave a refresh running.
        swipeLayout.setRefreshing(false);
        emptySwipeLayout.setRefreshing(false);
        TransportManager.getInstance().cancelRequest(CANCEL_REFRESH);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a showing help dialog when the fragment stops and drops the reference.
        if (dialogInfo != null) {
            if (dialogInfo.isShowing()) {
                dialogInfo.dismiss();
            }

            dialogInfo = null;
        }

    }

    /**
     * Both spinners are turned on because either layout may be the one visible. The success
     * callback ignores the returned object and reloads from the data store instead.
     */
    public void refreshOrders() {

        swipeLayout.setRefreshing(true);
        emptySwipeLayout.setRefreshing(true);
        TransportManager.getInstance().getCabApiClient().getOrders(CANCEL_REFRESH,
                new RequestListener() {
                    @Override
                    public void onRequestError(TransportError error) {

                        swipeLayout.setRefreshing(false);
                        emptySwipeLayout.setRefreshing(false);
                        Utilities.showMessage(context.getApplicationContext(), error.toString());

                        // On authorization-type errors, the error is saved and the host is
                        // notified, in addition to the message shown for every error.
                        if (error.isUnauthroizedOrForbiddenOrGone()) {
                            da.saveLoginError(error);
                            listener.onTransportError();
                        }
                    }

                    @Override
                    public void onRequestSuccess(Object obj) {

                        updateOrders(sortOrder);
                        swipeLayout.setRefreshing(false);
                        emptySwipeLayout.setRefreshing(false);
                    }

                    @Override
                    public void onRequestProgress(String progressInfo) {
                    }

                }, false);
    }

    /**
     * With help false, returns early once the help-shown flag is set. A null activity falls back
     * to getActivity(), and the activity must be a BaseActionBarActivity. The flag is set before
     * the dialog is shown, so the automatic path in onResume shows it at most once.
     */
    public void showInfoDialog(IDataAccess da, Activity activity, boolean help) {

        if (!help) {
            if (da.getOrderListHelpShown()) {
                return;
            }
        }

        if (activity == null) {
            activity = getActivity();
        }

        ((BaseActionBarActivity) activity).getPushReceivedBroadcastReceiver().disablePushReceivedBroadcastProcessing();
        da.setOrderListHelpShown();
        dialogInfo = new DialogInfo(activity, DialogInfo.TYPE_ORDER, null, null);
        dialogInfo.show();
    }

    public void updateOrders(SortOrder sortOrder) {
        if (adapter == null) {
            return;
        }

        // Reads the full list in the given order, clears the search text, then replaces the
        // adapter's contents.
        List<OrderJob> list = da.getOrderJobsList(null, false, false, sortOrder);
        clearSearchText();
        adapter.updateList(list);

        // update distance on list items
        if (list.size() > 0) {
            // Location lookup is skipped for an empty list.
            updateOrdersDistance();
        }
    }
}
