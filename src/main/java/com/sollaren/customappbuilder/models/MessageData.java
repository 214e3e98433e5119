/*
 * Holds a list of messages plus three lists of message ids: deleted, read and unread. The two
 * scanning methods walk Messages in order and collect distinct group ids or user ids. Each returns
 * them as a comma-separated string, in order of first appearance, together with their count. The
 * results come back in the nested holder types, whose private fields only this outer class
 * assigns.
 */
package com.sollaren.customappbuilder.models;

import java.util.ArrayList;
import java.util.List;

public class MessageData
{
    /**
     * A list of message object.
     */
    private List<Message> Messages;

    /**
     * A list of deleted messages.
     */
    private List<Long> DeletedMessages;

    /**
     * A list of read messages.
     */
    private List<Long> ReadMessages;

    /**
     * A list of unread messages.
     */
    private List<Long> UnreadMessages;

    /**
     * Deduplicates with ArrayList.contains, which keeps first-seen order at the cost of a linear
     * search per id. The loop expects getGroups() to return a list for every message that has
     * recipients. For example, messages with groups {5,7} and {7,9} give "5,7,9" with a count of
     * 3.
     */
    public UniqueGroupIdsInfo getUniqueGroupsIdsCsv() {
        StringBuilder stringBuilder = new StringBuilder();
        List<Long> uniqueIds = new ArrayList<>();

        if (Messages != null) {
            for (Message message : Messages) {
                if (message.getRecipients() != null) {
                    for (Group group : message.getRecipients().getGroups()) {
                        long groupId = group.getGroupId();

                        if (!uniqueIds.contains(groupId)) {
                            uniqueIds.add(groupId);
                            stringBuilder.append(groupId).append(',');
                        }
                    }
                }
            }

            if (stringBuilder.length() > 0) {
                // Drops the comma that follows the last id. The length check leaves the empty case
                // as "".
                stringBuilder.setLength(stringBuilder.length() - 1);
            }
        }

        // When Messages is null, the loop is skipped and the result is an empty string with a
        // count of 0.
        UniqueGroupIdsInfo result = new UniqueGroupIdsInfo();
        result.count = uniqueIds.size();
        result.groupIdsCsv = stringBuilder.toString();

        return result;
    }

    /**
     * Senders and recipients share one uniqueIds list, so a person who sends and also receives is
     * listed once. The int id autoboxes to an Integer for contains and add. For example, sender 3
     * with recipients {3,4} gives "3,4" with a count of 2.
     */
    public UniqueUserIdsInfo getUniqueUserIdsCsv() {
        StringBuilder stringBuilder = new StringBuilder();
        List<Integer> uniqueIds = new ArrayList<>();

        if (Messages != null) {
            for (Message message : Messages) {
                // Get the UserIds for the Sender.
                if (message.getSender() != null) {
                    int userId = message.getSender().getId();

                    if (!uniqueIds.contains(userId)) {
                        uniqueIds.add(userId);
                        stringBuilder.append(userId).append(',');
                    }
                }
                // get the UserIds for the Recipients
                if (message.getRecipients() != null) {
                    for (User user : message.getRecipients().getUsers()) {
                        int userId = user.getId();

                        if (!uniqueIds.contains(userId)) {
                            uniqueIds.add(userId);
                            stringBuilder.append(userId).append(',');
                        }
                    }
                }
            }

            if (stringBuilder.length() > 0) {
                // Trims the trailing comma exactly as the group version does.
                stringBuilder.setLength(stringBuilder.length() - 1);
            }
        }

        UniqueUserIdsInfo result = new UniqueUserIdsInfo();
        result.count = uniqueIds.size();
        result.userIdsCsv = stringBuilder.toString();

        return result;
    }

    public List<Long> getDeletedMessages() {
        return DeletedMessages;
    }

    public List<Message> getMessages() {
        return Messages;
    }

    public List<Long> getReadMessages() {
        return ReadMessages;
    }

    public List<Long> getUnreadMessages() {
        return UnreadMessages;
    }

    /**
     * Its fields have no setters; getUniqueGroupsIdsCsv assigns them directly, which Java allows
     * for a nested class.
     */
    public static class UniqueGroupIdsInfo {
        /**
         * Stores the unique group ids as comma-separated values
         */
        private String groupIdsCsv;

        /**
         * Stores the count of unique group ids
         */
        private int count;

        public int getCount() {
            return count;
        }

        public String getGroupIdsCsv() {
            return groupIdsCsv;
        }
    }

    /**
     * Filled directly by getUniqueUserIdsCsv in the same way as the group holder.
     */
    public static class UniqueUserIdsInfo {
        /**
         * Stores the unique user ids as comma-separated values
         */
        private String userIdsCsv;

        /**
         * Stores the count of unique user ids
         */
        private int count;

        public int getCount() {
            return count;
        }

        public String getUserIdsCsv() {
            return userIdsCsv;
        }
    }
}
