/*
 * Stand-in for the card-reader SDK (com.stripe.stripeterminal, 2.x API as this app calls it),
 * which no registry serves; see Terminal.kt (README, "Stand-ins").
 */
package com.stripe.stripeterminal.log;

/** How much Terminal writes to android.util.Log. */
public enum LogLevel {
    NONE, ERROR, VERBOSE
}
