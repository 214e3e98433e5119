/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.external.models;

/**
 * What a simulated reader reports at connect: no update, an optional one, a required one (installed
 * while connecting), or one of these at random.
 */
public enum SimulateReaderUpdate {
    NONE, UPDATE_AVAILABLE, REQUIRED, RANDOM
}
