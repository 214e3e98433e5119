package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.ui.activity.MessagingActivityInterface;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one message, with reply, reply all, forward and delete. Reply and reply all are offered
 * only for incoming messages.
 */
public class MessagingReadFragment extends BaseFragment implements ConfirmDialogFragment.Listener {

    private static final String MESSAGE_ID = "message_id";
    private static final String MESSAGE_TYPE = "message_type";
    private static final int DIALOG_ID_CONFIRM_DELETE = 1;

    private MessagingActivityInterface listener;
    private IDataAccess da;
    private long messageId;
    private MessageType messageType;
    private Message message;

    public MessagingReadFragment() {
    }

    public static MessagingReadFragment newInstance(long messageId, MessageType messageType) {
        MessagingReadFragment fragment = new MessagingReadFragment();
        Bundle args = new Bundle();
        args.putLong(MESSAGE_ID, messageId);
        args.putSerializable(MESSAGE_TYPE, messageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (MessagingActivityInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        da = DataAccess.getInstance();
        Bundle args = getArguments();
        messageId = args.getLong(MESSAGE_ID);
        messageType = (MessageType) args.getSerializable(MESSAGE_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_messaging_read, container, false);

        message = da.getMessage(messageId, messageType);
        if (message == null) {
            // Deleted meanwhile, for example by a sync from another device.
            Log.warn("MessagingReadFragment: message not found, id={}", messageId);
            ((TextView) rootView.findViewById(R.id.messaging_read_subject)).setText(R.string.messaging_not_found);
            return rootView;
        }

        // A message opened some other way than from the list is marked read here too.
        if (message.getMessageType() == MessageType.Incoming && !message.isRead()) {
            da.markMessageRead(messageId, true);
        }

        ((TextView) rootView.findViewById(R.id.messaging_read_subject)).setText(message.getSubject());
        ((TextView) rootView.findViewById(R.id.messaging_read_from)).setText(
                message.getSender() != null ? message.getSender().getName() : "");
        ((TextView) rootView.findViewById(R.id.messaging_read_to)).setText(
                message.getRecipients() != null && !message.getRecipients().isEmpty()
                        ? message.getRecipients().getNames() : "");
        ((TextView) rootView.findViewById(R.id.messaging_read_date)).setText(
                message.getSentTime() != null
                        ? CustomDateTimeFormatter.getLongDateShortTimeFormatter().print(message.getSentTime()) : "");
        ((TextView) rootView.findViewById(R.id.messaging_read_body)).setText(message.getBody());

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_messaging_read, menu);
        boolean incoming = messageType == MessageType.Incoming;
        menu.findItem(R.id.messaging_read_menu_reply).setVisible(incoming);
        menu.findItem(R.id.messaging_read_menu_reply_all).setVisible(incoming);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (message == null) {
            return super.onOptionsItemSelected(item);
        }
        int itemId = item.getItemId();
        if (itemId == R.id.messaging_read_menu_reply) {
            listener.onReply(messageId, messageType);
            return true;
        } else if (itemId == R.id.messaging_read_menu_reply_all) {
            listener.onReplyAll(messageId, messageType);
            return true;
        } else if (itemId == R.id.messaging_read_menu_forward) {
            listener.onForward(messageId, messageType);
            return true;
        } else if (itemId == R.id.messaging_read_menu_delete) {
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(DIALOG_ID_CONFIRM_DELETE,
                    R.string.messaging_delete_confirm, null);
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void dialogPositive(int dialogId, Object tag) {
        if (dialogId == DIALOG_ID_CONFIRM_DELETE) {
            List<Long> ids = new ArrayList<>();
            ids.add(messageId);
            listener.onDeleted(ids);
        }
    }

    @Override
    public void dialogNegative(int dialogId, Object tag) {
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.onFragmentResumed(getString(messageType == MessageType.Sent
                ? R.string.messaging_sent : R.string.messaging_inbox), false);
    }
}
