/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

import java.util.ArrayList;
import java.util.List;

/** The ways the reader is ready to take a card. */
public class ReaderInputOptions {
    public enum ReaderInputOption {
        INSERT("Insert"), SWIPE("Swipe"), TAP("Tap");

        private final String text;

        ReaderInputOption(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final List<ReaderInputOption> options;

    public ReaderInputOptions(List<ReaderInputOption> options) {
        this.options = new ArrayList<>(options);
    }

    public List<ReaderInputOption> getOptions() {
        return options;
    }

    /** For example "Insert / Swipe / Tap". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (ReaderInputOption option : options) {
            text.append(text.length() > 0 ? " / " : "").append(option);
        }
        return text.toString();
    }
}
