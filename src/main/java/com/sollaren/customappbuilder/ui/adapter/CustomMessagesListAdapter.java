package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.ui.fragment.MessagingCheckBoxListener;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits messages into inbox, unread and sent lists, shows one of them by type, tracks checked
 * message ids, and filters the shown list by text.
 */
public class CustomMessagesListAdapter extends BaseAdapter implements Filterable
{
    private ArrayList<Message>                  inbox = new ArrayList<>();
    private ArrayList<Message>                  unread = new ArrayList<>();
    private ArrayList<Message>                  sent = new ArrayList<>();

    /**
     * The list on screen. It is either one of the three lists by reference or a filter result.
     */
    private ArrayList<Message>                  currentMessages = new ArrayList<>();
    /**
     * Ids of checked messages. setCheckedIds replaces the whole list, and it is cleared on a type
     * change and on updateList.
     */
    private ArrayList<Long>                     checkedIds;

    private Context                             context;
    private Resources                           res;
    private MessagingCheckBoxListener           listener;
    private MessageFilter                       messageFilter;
    private CustomDateTimeFormatter             dateTimeFormatter;
    // 0 = inbox, 1 = unread, 2 = sent
    private int                                 type;

    private int                                 textColorLight;
    private int                                 textColorDark;


    public CustomMessagesListAdapter(Context context, List<Message> messages)
    {
        this.context = context;

        dateTimeFormatter = CustomDateTimeFormatter.getLongDateShortTimeFormatter();
        messageFilter = new MessageFilter();
        res = context.getResources();
        type = 0;
        checkedIds = new ArrayList<>();

        // Message text colors
        textColorDark = res.getColor(R.color.black_100);
        textColorLight = res.getColor(R.color.black_40);

        // updateList calls clearCheckedIds, so checkedIds must exist before this call. The
        // listener is still null here, so no callback fires.
        updateList(messages);
    }

    /**
     * Clears checks and tells the listener, even when nothing was checked.
     */
    private void clearCheckedIds()
    {
        if(checkedIds != null)
        {
            checkedIds.clear();
            this.notifyDataSetChanged();
        }

        if(listener != null)
            listener.onCheckStateChange();
    }
    
    private ArrayList<Message> getCurrentMessages()
    {
        switch (type)
        {
            case 0:
                return inbox;
            case 1:
                return unread;
            case 2:
                return sent;
            // Unknown types fall back to the inbox.
            default:
                return inbox;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        ViewHolder viewHolder;

        if(view == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_row_messging, null);

            viewHolder.sender = (TextView)view.findViewById(R.id.list_row_messaging_sender);
            viewHolder.subject = (TextView)view.findViewById(R.id.list_row_messaging_subject);
            viewHolder.date = (TextView)view.findViewById(R.id.list_row_messaging_date);
            viewHolder.checkBox = (CheckBox)view.findViewById(R.id.list_row_messaging_checkbox);

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }

        Message message = (Message)getItem(position);
        if(message != null)
        {
            // Sent messages show their recipients in the sender slot. Other messages show the
            // sender's name.
            if(type == 2)
            {
                if(!message.getRecipients().isEmpty())
                    viewHolder.sender.setText(message.getRecipients().getNames());
            }
            else
            {
                if(message.getSender() != null)
                    viewHolder.sender.setText(message.getSender().getName());
            }

            viewHolder.subject.setText(message.getSubject());

            viewHolder.date.setText(dateTimeFormatter.print(message.getSentTime()));
        }

        // Set checkbox state and listener
        viewHolder.checkBox.setTag(message.getMessageId());
        // The id tag is set just above, before setChecked, so a listener fired by setChecked on a
        // recycled row reads this message's id.
        viewHolder.checkBox.setChecked(checkedIds.contains(message.getMessageId()));

        // Sent rows hide the checkbox, so sent messages cannot be checked from this list.
        if(type == 2)
            viewHolder.checkBox.setVisibility(View.GONE);
        else
        {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The id is read from the tag at change time, since one recycled checkbox
                    // serves many messages.
                    long tag = (Long)buttonView.getTag();

                    if(isChecked)
                        checkedIds.add(tag);
                    else
                        checkedIds.remove(tag);

                    // Called without a null check, so setListener must run before any box can be
                    // checked.
                    listener.onCheckStateChange();
                }
            });
        }

        // Sent messages and read incoming messages use the light color. Unread incoming messages
        // use the dark one.
        switch (message.getMessageType())
        {
            case Sent:
                viewHolder.sender.setTextColor(textColorLight);
                viewHolder.subject.setTextColor(textColorLight);
                break;
            case Incoming:
                if (message.isRead())
                {
                    viewHolder.sender.setTextColor(textColorLight);
                    viewHolder.subject.setTextColor(textColorLight);
                }
                else
                {
                    viewHolder.sender.setTextColor(textColorDark);
                    viewHolder.subject.setTextColor(textColorDark);
                }
                break;
            default:
                break;
        }

        return view;
    }

    public void setCheckedIds(ArrayList<Long> ids)
    {
        this.checkedIds = ids;
        this.notifyDataSetChanged();
    }

    public void setType(int newType)
    {
        // Selecting the same type returns early, keeping the checks and any active filter result.
        if(type == newType) return;

        type = newType;
        clearCheckedIds();

        // Replaces any filter result with the full list for the new type.
        currentMessages = getCurrentMessages();
        notifyDataSetChanged();
    }

    private class ViewHolder
    {
        private TextView sender;
        private TextView subject;
        private TextView date;
        private CheckBox checkBox;
    }

    public void updateList(List<Message> messages)
    {
        // Rebuilds all three lists. An unread incoming message goes into both inbox and unread.
        inbox.clear();
        unread.clear();
        sent.clear();

        clearCheckedIds();
        for (Message message: messages)
        {
            switch(message.getMessageType())
            {
                case Incoming:
                    inbox.add(message);
                    if(!message.isRead())
                        unread.add(message);
                    break;

                case Sent:
                    sent.add(message);
                    break;

                default:
                    break;
            }
        }

        currentMessages = getCurrentMessages();
        notifyDataSetChanged();
    }

    public ArrayList<Long> getCheckedIds() {
        return checkedIds;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return currentMessages.get(position);
    }

    @Override
    public int getCount()
    {
        return currentMessages.size();
    }

    public void setListener(MessagingCheckBoxListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Filter getFilter() {
        return messageFilter;
    }

    private class MessageFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results = new FilterResults();
            // Both sides are lowered with Locale.US so matching ignores case and does not change
            // with the device locale.
            String text = constraint.toString().toLowerCase(Locale.US);

            // An empty constraint leaves results.values null, which publishResults treats as "show
            // the full current list".
            if(!TextUtils.isEmpty(text))
            {
                List<Message> tempList = new ArrayList<>();

                // Searches the full list for the current type, not the previous result, so both
                // narrowing and widening the text work.
                for (Message message: getCurrentMessages())
                {
                    // Sender, subject and formatted date are joined and searched as one string. A
                    // subject of "Gate Report" matches "gate".
                    String convo = message.getSender() + message.getSubject()
                            + dateTimeFormatter.print(message.getSentTime());
                    convo = convo.toLowerCase(Locale.US);

                    if(convo.contains(text))
                        tempList.add(message);
                }

                results.values = tempList;
                results.count = tempList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so currentMessages is replaced only here.
            if (results.values != null)
                currentMessages = (ArrayList<Message>)results.values;
            else
                currentMessages = getCurrentMessages();

            notifyDataSetChanged();
        }
    }
}
