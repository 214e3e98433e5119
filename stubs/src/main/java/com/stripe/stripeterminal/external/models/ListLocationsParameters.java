/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

/** Parameters of Terminal.listLocations. */
public class ListLocationsParameters {
    private final Integer limit;

    private ListLocationsParameters(Integer limit) {
        this.limit = limit;
    }

    /** At most this many locations; null for the default of 10. */
    public Integer getLimit() {
        return limit;
    }

    public static class Builder {
        private Integer limit;

        public Integer getLimit() {
            return limit;
        }

        public void setLimit(Integer limit) {
            this.limit = limit;
        }

        public ListLocationsParameters build() {
            return new ListLocationsParameters(limit);
        }
    }
}
