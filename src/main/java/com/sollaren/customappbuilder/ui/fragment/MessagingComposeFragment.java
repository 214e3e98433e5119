package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.ui.activity.MessagingActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomRecipientGroupsAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomRecipientUsersAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Writes a new message, a reply, a reply to all or a forward, to users and groups picked from the
 * messaging recipients, and queues it for sending.
 */
public class MessagingComposeFragment extends BaseFragment {

    public static final int SEND_MODE_NEW = 0;
    public static final int SEND_MODE_REPLY = 1;
    public static final int SEND_MODE_REPLY_ALL = 2;
    public static final int SEND_MODE_FORWARD = 4;

    private static final String MESSAGE_ID = "message_id";
    private static final String SEND_MODE = "send_mode";
    private static final String MESSAGE_TYPE = "message_type";
    private static final String SELECTED_USERS = "selected_users";
    private static final String SELECTED_GROUPS = "selected_groups";

    private MessagingActivityInterface listener;
    private IDataAccess da;
    private long messageId;
    private int sendMode;
    private MessageType messageType;

    private ArrayList<User> selectedUsers = new ArrayList<>();
    private ArrayList<Group> selectedGroups = new ArrayList<>();

    private TextView toView;
    private EditText subjectView;
    private EditText bodyView;

    public MessagingComposeFragment() {
    }

    /**
     * @param messageId   the message replied to or forwarded, or -1 for a new message
     * @param sendMode    SEND_MODE_NEW, _REPLY, _REPLY_ALL or _FORWARD
     * @param messageType the type of the source message
     */
    public static MessagingComposeFragment newInstance(long messageId, int sendMode, MessageType messageType) {
        MessagingComposeFragment fragment = new MessagingComposeFragment();
        Bundle args = new Bundle();
        args.putLong(MESSAGE_ID, messageId);
        args.putInt(SEND_MODE, sendMode);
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
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        da = DataAccess.getInstance();
        Bundle args = getArguments();
        messageId = args.getLong(MESSAGE_ID, -1);
        sendMode = args.getInt(SEND_MODE, SEND_MODE_NEW);
        messageType = (MessageType) args.getSerializable(MESSAGE_TYPE);

        if (savedInstanceState != null) {
            selectedUsers = (ArrayList<User>) savedInstanceState.getSerializable(SELECTED_USERS);
            selectedGroups = (ArrayList<Group>) savedInstanceState.getSerializable(SELECTED_GROUPS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_messaging_compose, container, false);

        toView = rootView.findViewById(R.id.messaging_compose_to);
        subjectView = rootView.findViewById(R.id.messaging_compose_subject);
        bodyView = rootView.findViewById(R.id.messaging_compose_body);

        toView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecipientsDialog();
            }
        });

        // The edit texts restore their own text after recreation, so the source message is copied
        // in only on the first run.
        if (savedInstanceState == null && messageId != -1 && sendMode != SEND_MODE_NEW) {
            fillFromSourceMessage();
        }
        updateRecipientsView();

        return rootView;
    }

    private void fillFromSourceMessage() {
        Message source = da.getMessage(messageId, messageType);
        if (source == null) {
            return;
        }

        String subject = source.getSubject() != null ? source.getSubject() : "";
        String prefix = getString(sendMode == SEND_MODE_FORWARD ? R.string.messaging_forward_prefix : R.string.messaging_reply_prefix);
        // The prefix is not stacked on a subject that already has it.
        if (!subject.toLowerCase(Locale.US).startsWith(prefix.toLowerCase(Locale.US))) {
            subject = prefix + " " + subject;
        }
        subjectView.setText(subject);

        String from = source.getSender() != null ? source.getSender().getName() : "";
        String to = source.getRecipients() != null && !source.getRecipients().isEmpty() ? source.getRecipients().getNames() : "";
        String sent = source.getSentTime() != null
                ? CustomDateTimeFormatter.getLongDateShortTimeFormatter().print(source.getSentTime()) : "";
        bodyView.setText(getString(R.string.messaging_original_message, from, sent, to,
                source.getSubject() != null ? source.getSubject() : "",
                source.getBody() != null ? source.getBody() : ""));

        if (sendMode == SEND_MODE_REPLY || sendMode == SEND_MODE_REPLY_ALL) {
            if (source.getSender() != null) {
                selectedUsers.add(source.getSender());
            }
            if (sendMode == SEND_MODE_REPLY_ALL && source.getRecipients() != null) {
                String myUserId = da.getUserId();
                for (User user : source.getRecipients().getUsers()) {
                    // The user's own id is left out, so a reply to all does not come back.
                    if (!selectedUsers.contains(user) && !String.valueOf(user.getId()).equals(myUserId)) {
                        selectedUsers.add(user);
                    }
                }
                for (Group group : source.getRecipients().getGroups()) {
                    if (!selectedGroups.contains(group)) {
                        selectedGroups.add(group);
                    }
                }
            }
        }
    }

    private void updateRecipientsView() {
        StringBuilder names = new StringBuilder();
        for (Group group : selectedGroups) {
            if (names.length() > 0) names.append(", ");
            names.append(group.getName());
        }
        for (User user : selectedUsers) {
            if (names.length() > 0) names.append(", ");
            names.append(user.getName());
        }
        toView.setText(names.toString());
    }

    /**
     * Picks users and groups, one list at a time, filtered by the search text. Only groups with
     * message routing can be checked (CustomRecipientGroupsAdapter).
     */
    private void showRecipientsDialog() {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_messaging_recipients, null);
        final EditText search = view.findViewById(R.id.messaging_recipients_search);
        final ListView list = view.findViewById(R.id.messaging_recipients_list);
        RadioGroup typeGroup = view.findViewById(R.id.messaging_recipients_type_group);

        final CustomRecipientUsersAdapter usersAdapter = new CustomRecipientUsersAdapter(requireActivity(),
                da.getUserList(ModuleType.Messaging, null), selectedUsers);
        final CustomRecipientGroupsAdapter groupsAdapter = new CustomRecipientGroupsAdapter(requireActivity(),
                da.getGroupList(), selectedGroups);
        list.setAdapter(usersAdapter);

        typeGroup.check(R.id.messaging_recipients_type_users);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                list.setAdapter(checkedId == R.id.messaging_recipients_type_groups ? groupsAdapter : usersAdapter);
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                usersAdapter.getFilter().filter(s);
                groupsAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.messaging_recipients)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedUsers = new ArrayList<>(usersAdapter.getChecked());
                        selectedGroups = new ArrayList<>(groupsAdapter.getChecked());
                        updateRecipientsView();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_messaging_compose, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.messaging_compose_menu_send) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void send() {
        if (selectedUsers.isEmpty() && selectedGroups.isEmpty()) {
            Utilities.showMessage(requireContext(), getString(R.string.messaging_no_recipients));
            return;
        }

        Message message = new Message();
        message.setSubject(subjectView.getText().toString());
        message.setBody(bodyView.getText().toString());
        message.setSentTime(CustomDateTime.now());
        message.setRead(true);
        message.getRecipients().getUsers().addAll(selectedUsers);
        message.getRecipients().getGroups().addAll(selectedGroups);

        // submitMessage gives the message its id and queues it as Sent and Pending.
        da.submitMessage(message);
        listener.onSent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SELECTED_USERS, selectedUsers);
        outState.putSerializable(SELECTED_GROUPS, selectedGroups);
    }

    @Override
    public void onResume() {
        super.onResume();
        int titleId;
        switch (sendMode) {
            case SEND_MODE_REPLY:
            case SEND_MODE_REPLY_ALL:
                titleId = R.string.messaging_reply;
                break;
            case SEND_MODE_FORWARD:
                titleId = R.string.messaging_forward;
                break;
            default:
                titleId = R.string.messaging_new_message;
                break;
        }
        listener.onFragmentResumed(getString(titleId), false);
    }
}
