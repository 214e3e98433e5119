/*
 * Hosts the messaging screens in one container. A root message list is shown, and read and compose
 * fragments are pushed on the back stack as the screens call back through
 * MessagingActivityInterface. Opening without a logged-in session sends the user to MainActivity
 * instead. Back is intercepted twice: leaving a visible compose screen asks for confirmation, and
 * an expanded list search is cleared before Back leaves the list. While resumed, a local broadcast
 * refreshes the list, and on stop a badge-update broadcast is sent.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingListFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.List;

public class MessagingActivity extends BaseActionBarActivity implements MessagingActivityInterface
{

    /**
     * Data access singleton fetched in onCreate; used for the login check and for deleting
     * messages.
     */
    private IDataAccess da;
    private com.sollaren.customappbuilder.models.Module module;
    /**
     * Refreshed from the fragment manager in onCreate so the Back checks still see restored
     * fragments after recreation.
     */
    private MessagingListFragment messagingListFragment;
    private MessagingComposeFragment messagingComposeFragment;
    private MessagingReadFragment messagingReadFragment;
    /**
     * Non-null while the exit confirmation is open; both buttons reset it so that a later Back can
     * build a new dialog.
     */
    private AlertDialog exitAlert;

    /**
     * Registered in onResume and unregistered in onPause; only the list fragment is refreshed,
     * found by its tag.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES", null))
            {
                return;
            }

            MessagingListFragment listFragment = (MessagingListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MessagingListFragment");

            if (listFragment != null)
            {
                listFragment.updateMessages();
            }
        }
    };

    private void addListFragment()
    {
        // Added without a back-stack entry, so the list is the root and Back from it leaves the
        // activity.
        messagingListFragment = MessagingListFragment.newInstance();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.messaging_container, messagingListFragment, "com.sollaren.customappbuilder.ui.fragment.MessagingListFragment");
        transaction.commit();
    }

    /**
     * Compose fragments go on the back stack, so onSent's pop or Back returns to the screen
     * underneath.
     */
    public void addMessageComposeFragment(long id, int sendMode, MessageType messageType)
    {
        messagingComposeFragment = MessagingComposeFragment.newInstance(id, sendMode, messageType);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.messaging_container, messagingComposeFragment, "com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        if(messagingComposeFragment != null && messagingComposeFragment.isVisible())
        {
            // When the dialog is already open, control skips to the normal handling below instead
            // of opening a second dialog.
            if(exitAlert == null || !exitAlert.isShowing())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.form_exit_dialog))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // The keyboard is hidden before popping, since the focused field
                                // belongs to the compose fragment being removed.
                                View view = MessagingActivity.this.getCurrentFocus();
                                if (view != null)
                                {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                                MessagingActivity.super.onBackPressed();
                                exitAlert = null;
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                exitAlert = null;
                                dialogInterface.cancel();
                            }
                        });
                exitAlert = builder.create();
                exitAlert.show();
                return;
            }
        }

        // An expanded search view counts as open; Back clears its text instead of leaving the
        // list.
        if(messagingListFragment != null && messagingListFragment.isVisible()
                && messagingListFragment.getSearchView() != null
                && !messagingListFragment.getSearchView().isIconified())
        {
            messagingListFragment.clearSearchText();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        Utilities.setTheme(this);
        da = DataAccess.getInstance();

        // Both a missing session and a logout in progress redirect. FLAG_ACTIVITY_CLEAR_TOP brings
        // an existing MainActivity to the top and removes the activities above it.
        if (!da.isLoggedIn() || da.isLoggingOut())
        {
            Log.error("Can't display message screen - not logged in or logging out in progress");

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        module = (com.sollaren.customappbuilder.models.Module) getIntent().getSerializableExtra("module");
        messagingListFragment = (MessagingListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MessagingListFragment");

        if (messagingListFragment == null)
        {
            addListFragment();
        }

        // Restored after recreation so the compose exit confirmation still applies.
        messagingComposeFragment = (MessagingComposeFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment");
    }

    @Override
    public void onDeleted(List<Long> messageIds)
    {
        da.deleteMessages(messageIds);
        // Goes through onBackPressed, so the same compose and search checks decide what Back does
        // after the delete.
        onBackPressed();
    }

    @Override
    public void onFragmentResumed(String title, boolean titleCentered)
    {
        // Each fragment sets the action bar title when it resumes and chooses centered or standard
        // placement.
        if(titleCentered)
        {
            Utilities.setTitleCentered(this, title);
        }
        else
        {
            Utilities.setTitle(this, title);
        }
    }

    @Override
    public void onMessageSelected(long messageId, MessageType messageType)
    {
        messagingReadFragment = MessagingReadFragment.newInstance(messageId, messageType);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.messaging_container, messagingReadFragment, "com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Hides the keyboard state and then reuses onBackPressed, so the up button gets the
            // same confirmation and search handling as Back.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            onBackPressed();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onSent()
    {
        View view = getWindow().getDecorView();
        Utilities.hideKeyboard(this, view);
        // Pops the compose fragment after hiding the keyboard from the window's root view.
        fragmentManager.popBackStack();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sent on every stop, whether the activity is finishing or only hidden.
        Broadcast.send(this, "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");
    }

    @Override
    public void onTransportError()
    {
        // Returns to MainActivity and closes this activity.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onCompose()
    {
        // Compose, reply, reply-all and forward differ only in their arguments: a new message
        // passes id -1 with mode 0, while the others pass the selected message's id with mode 1, 2
        // or 4.
        addMessageComposeFragment(-1, 0, MessageType.Incoming);
    }

    @Override
    public void onForward(long messageId, MessageType messageType)
    {
        addMessageComposeFragment(messageId, 4, messageType);
    }

    @Override
    public void onReply(long messageId, MessageType messageType)
    {
        addMessageComposeFragment(messageId, 1, messageType);
    }

    @Override
    public void onReplyAll(long messageId, MessageType messageType)
    {
        addMessageComposeFragment(messageId, 2, messageType);
    }
}
