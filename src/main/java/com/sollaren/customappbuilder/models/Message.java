/*
 * A message that round-trips through JSON with Gson. toJson goes through
 * MessageTypeAdapterFactory's writer, which emits only the id, sent time, recipient ids, subject
 * and body, and then passes the text through Utilities.encodeUtf8. fromJson reads through the same
 * factory, which hands the object to Gson's next adapter for Message. equals compares all ten
 * fields, while hashCode uses a subset of them.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;

/**
 * A message. This class provides a Gson object which uses the {@link MessageTypeAdapterFactory}
 * and an ISO date-time adapter for {@link Date} values. Messages are converted to JSON using
 * the {@link Message#toJson()} method.
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    private String Body;
    private String Error;
    /**
     * Stores the message identifier. Set to -1 by default to indicate that a message id
     * hasn't been assigned yet.
     */
    private long MessageId = -1;
    private MessageType MessageType;
    private boolean Read;
    /**
     * Starts as an empty Recipients so that a new message can be written; the factory's writer
     * reads its users and groups without checking for null.
     */
    private Recipients Recipients = new Recipients();
    private User Sender;
    private CustomDateTime SentTime;
    private String Status;
    private String Subject;

    /**
     * Builds a new Gson on every call, so each toJson or fromJson call gets its own configured
     * instance.
     */
    static private Gson getGson() {
        /**
         * We need to set the message type adapter factory and the custom date time serializer/deserializer
         */
        return new GsonBuilder().registerTypeAdapterFactory(new MessageTypeAdapterFactory())
                                .registerTypeAdapter(Date.class, new ISODateTimeTypeAdapter())
                                .create();
    }

    @Override
    public boolean equals(Object aThat) {
        if (!(aThat instanceof Message)) {
            return false;
        }
        Message that = (Message) aThat;

        // Each object field matches when both sides are null or both are equal. MessageId, Read
        // and MessageType are compared with ==.
        if (this.MessageId == that.MessageId &&
            ((this.SentTime != null && that.SentTime != null && this.SentTime.equals(that.SentTime)) ||
             (this.SentTime == null && that.SentTime == null)) &&
            this.Read == that.Read &&
            this.MessageType == that.MessageType &&
            ((this.Sender != null && that.Sender != null && this.Sender.equals(that.Sender)) ||
             (this.Sender == null && that.Sender == null)) &&
            ((this.Recipients != null && that.Recipients != null && this.Recipients.equals(that.Recipients)) ||
             (this.Recipients == null && that.Recipients == null)) &&
            ((this.Subject != null && that.Subject != null && this.Subject.equals(that.Subject)) ||
             (this.Subject == null && that.Subject == null)) &&
            ((this.Body != null && that.Body != null && this.Body.equals(that.Body)) ||
             (this.Body == null && that.Body == null)) &&
            ((this.Status != null && that.Status != null && this.Status.equals(that.Status)) ||
             (this.Status == null && that.Status == null)) &&
            ((this.Error != null && that.Error != null && this.Error.equals(that.Error)) ||
             (this.Error == null && that.Error == null))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves. For the unassigned
        // id -1, 0xFFFFFFFFFFFFFFFF XOR 0x00000000FFFFFFFF leaves 0xFFFFFFFF00000000, which
        // truncates to 0. Every field mixed in here is also compared by equals, so equal messages
        // hash alike.
        int result = (int) (MessageId ^ (MessageId >>> 32));
        result = 31 * result + (Read ? 1 : 0);
        result = 31 * result + (MessageType != null ? MessageType.hashCode() : 0);
        result = 31 * result + (Subject != null ? Subject.hashCode() : 0);
        result = 31 * result + (Body != null ? Body.hashCode() : 0);
        result = 31 * result + (Status != null ? Status.hashCode() : 0);
        result = 31 * result + (Error != null ? Error.hashCode() : 0);
        return result;
    }

    public String toJson() {
        // The runtime class is passed as the type, and the factory matches only the exact Message
        // class, so the reduced writer applies to plain Message instances.
        String jsonString = Message.getGson().toJson(this, this.getClass());
        return Utilities.encodeUtf8(jsonString);
    }

    static public Message fromJson(String jsonString) {
        // Unlike writing, reading goes through the delegate adapter, so every field present in the
        // JSON is filled. A JSON null literal yields null.
        return Message.getGson().fromJson(jsonString, Message.class);
    }

    public String getBody() {return Body;}

    public String getError() {return Error;}

    public long getMessageId() {
        return MessageId;
    }

    public MessageType getMessageType() {return MessageType;}

    public Recipients getRecipients() {return Recipients;}

    public User getSender() {return Sender;}

    public CustomDateTime getSentTime() {return SentTime;}

    public String getStatus() {return Status;}

    public String getSubject() {return Subject;}

    public boolean isRead() {return Read;}

    public void setBody(String body) {Body = body;}

    public void setError(String error) {Error = error;}

    public void setMessageId(long messageId) {MessageId = messageId;}

    public void setMessageType(MessageType messageType) {MessageType = messageType;}

    public void setRead(boolean read) {Read = read;}

    public void setRecipients(Recipients recipients) {Recipients = recipients;}

    public void setSender(User sender) {Sender = sender;}

    public void setSentTime(CustomDateTime sentTime) {SentTime = sentTime;}

    public void setStatus(String status) {Status = status;}

    public void setSubject(String subject) {Subject = subject;}
}
