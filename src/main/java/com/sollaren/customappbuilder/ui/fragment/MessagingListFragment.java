package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MessagingActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomMessagesListAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The message list: inbox, unread and sent tabs, search, pull or menu refresh, and the checked
 * messages' delete and read/unread actions. Tapping a message opens it through the host.
 */
public class MessagingListFragment extends BaseFragment implements MessagingCheckBoxListener,
        SearchView.OnQueryTextListener, ConfirmDialogFragment.Listener {

    /**
     * Request tag for the refresh; onPause cancels a pending request under this tag.
     */
    public static final String CANCEL_REFRESH = "cancel_messages_refresh";
    private static final int DIALOG_ID_CONFIRM_DELETE = 1;
    private static final String LIST_TYPE = "list_type";

    private Context context;
    private MessagingActivityInterface listener;
    private IDataAccess da;
    private CustomMessagesListAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private SearchView searchView;
    // 0 = inbox, 1 = unread, 2 = sent, as in CustomMessagesListAdapter
    private int listType = 0;

    public MessagingListFragment() {
    }

    public static MessagingListFragment newInstance() {
        return new MessagingListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The host activity must implement MessagingActivityInterface.
        listener = (MessagingActivityInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            listType = savedInstanceState.getInt(LIST_TYPE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_messaging_list, container, false);

        ListView listView = rootView.findViewById(R.id.messaging_list);
        listView.setEmptyView(rootView.findViewById(R.id.messaging_list_empty));

        adapter = new CustomMessagesListAdapter(context, new ArrayList<Message>());
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = (Message) adapter.getItem(position);
                // Opening an unread incoming message marks it read, locally and on the server.
                if (message.getMessageType() == MessageType.Incoming && !message.isRead()) {
                    da.markMessageRead(message.getMessageId(), true);
                }
                listener.onMessageSelected(message.getMessageId(), message.getMessageType());
            }
        });

        swipeLayout = rootView.findViewById(R.id.messaging_list_swipe);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMessages();
            }
        });

        RadioGroup typeGroup = rootView.findViewById(R.id.messaging_list_type_group);
        typeGroup.check(listType == 2 ? R.id.messaging_list_type_sent
                : listType == 1 ? R.id.messaging_list_type_unread : R.id.messaging_list_type_inbox);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                listType = checkedId == R.id.messaging_list_type_sent ? 2
                        : checkedId == R.id.messaging_list_type_unread ? 1 : 0;
                clearSearchText();
                adapter.setType(listType);
            }
        });
        adapter.setType(listType);

        updateMessages();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_messaging_list, menu);
        MenuItem searchItem = menu.findItem(R.id.messaging_menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search));
        EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setTextColor(Color.parseColor(da.getAccentTextColor()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The actions on checked messages are offered only while some are checked.
        boolean anyChecked = adapter != null && !adapter.getCheckedIds().isEmpty();
        menu.findItem(R.id.messaging_menu_delete).setVisible(anyChecked);
        menu.findItem(R.id.messaging_menu_mark_read).setVisible(anyChecked);
        menu.findItem(R.id.messaging_menu_mark_unread).setVisible(anyChecked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.messaging_menu_compose) {
            listener.onCompose();
            return true;
        } else if (itemId == R.id.messaging_menu_refresh) {
            refreshMessages();
            return true;
        } else if (itemId == R.id.messaging_menu_mark_read || itemId == R.id.messaging_menu_mark_unread) {
            List<Long> ids = new ArrayList<>(adapter.getCheckedIds());
            if (!ids.isEmpty()) {
                da.markMessagesRead(ids, itemId == R.id.messaging_menu_mark_read);
                updateMessages();
            }
            return true;
        } else if (itemId == R.id.messaging_menu_delete) {
            if (!adapter.getCheckedIds().isEmpty()) {
                ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(DIALOG_ID_CONFIRM_DELETE,
                        R.string.messaging_delete_confirm, new ArrayList<>(adapter.getCheckedIds()));
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void dialogPositive(int dialogId, Object tag) {
        if (dialogId == DIALOG_ID_CONFIRM_DELETE && tag != null) {
            List<Long> ids = (List<Long>) tag;
            if (!ids.isEmpty()) {
                da.deleteMessages(ids);
                updateMessages();
            }
        }
    }

    @Override
    public void dialogNegative(int dialogId, Object tag) {
    }

    @Override
    public void onResume() {
        super.onResume();
        Module module = (Module) requireActivity().getIntent().getSerializableExtra("module");
        listener.onFragmentResumed(module != null ? module.getName() : getString(R.string.messaging_title), false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
        TransportManager.getInstance().cancelRequest(CANCEL_REFRESH);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_TYPE, listType);
    }

    @Override
    public void onCheckStateChange() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        adapter.getFilter().filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        adapter.getFilter().filter(s);
        return false;
    }

    /**
     * Null until the options menu is created.
     */
    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * Clears the search text and collapses the search view.
     */
    public void clearSearchText() {
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    /**
     * Reloads the list from local data, newest first. Does nothing before the view exists.
     */
    public void updateMessages() {
        if (adapter == null) {
            return;
        }
        adapter.updateList(da.getMessageList(SortOrder.Descending));
        // The search text stays, so the reloaded list is filtered again.
        if (searchView != null && searchView.getQuery().length() > 0) {
            adapter.getFilter().filter(searchView.getQuery());
        }
    }

    private void refreshMessages() {
        swipeLayout.setRefreshing(true);
        TransportManager.getInstance().getCabApiClient().getMessages(CANCEL_REFRESH, new RequestListener() {
            @Override
            public void onRequestError(TransportError error) {
                swipeLayout.setRefreshing(false);
                Utilities.showMessage(context.getApplicationContext(), error.toString());
                if (error.isUnauthroizedOrForbiddenOrGone()) {
                    da.saveLoginError(error);
                    listener.onTransportError();
                }
            }

            @Override
            public void onRequestSuccess(Object obj) {
                swipeLayout.setRefreshing(false);
                updateMessages();
            }

            @Override
            public void onRequestProgress(String progressInfo) {
            }
        }, false);
    }
}
