package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.MessageType;

import java.util.List;

/**
 * Callbacks from the messaging fragments (list, read, compose) to their host activity.
 */
public interface MessagingActivityInterface
{
    /**
     * The read screen deleted these messages; the host deletes them and goes back to the list.
     */
    void onDeleted(List<Long> messageIds);

    /**
     * Each messaging screen reports its title when it resumes.
     */
    void onFragmentResumed(String title, boolean titleCentered);

    void onMessageSelected(long messageId, MessageType messageType);

    /**
     * The compose screen queued its message for sending.
     */
    void onSent();

    /**
     * A refresh failed with an unauthorized, forbidden or gone error.
     */
    void onTransportError();

    void onCompose();

    void onForward(long messageId, MessageType messageType);

    void onReply(long messageId, MessageType messageType);

    void onReplyAll(long messageId, MessageType messageType);
}
