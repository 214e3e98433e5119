/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

import java.util.Date;

/** A software update for a reader. */
public class ReaderSoftwareUpdate {
    public enum UpdateTimeEstimate {
        LESS_THAN_ONE_MINUTE("Less than 1 minute"),
        ONE_TO_TWO_MINUTES("1-2 minutes"),
        TWO_TO_FIVE_MINUTES("2-5 minutes"),
        FIVE_TO_FIFTEEN_MINUTES("5-15 minutes");

        private final String description;

        UpdateTimeEstimate(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private final String version;
    private final UpdateTimeEstimate timeEstimate;
    private final Date requiredAt;

    public ReaderSoftwareUpdate(String version, UpdateTimeEstimate timeEstimate, Date requiredAt) {
        this.version = version;
        this.timeEstimate = timeEstimate;
        this.requiredAt = requiredAt;
    }

    public String getVersion() {
        return version;
    }

    public UpdateTimeEstimate getTimeEstimate() {
        return timeEstimate;
    }

    /** From this time on the reader cannot be used without the update. */
    public Date getRequiredAt() {
        return requiredAt;
    }

    @Override
    public String toString() {
        return "ReaderSoftwareUpdate(version=" + version + ", timeEstimate=" + timeEstimate + ", requiredAt=" + requiredAt + ")";
    }
}
