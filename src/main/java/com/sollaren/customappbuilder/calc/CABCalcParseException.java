package com.sollaren.customappbuilder.calc;

/**
 * A formula or condition that CABCalcParser cannot tokenize. The message names the problem, the
 * character position where it was found and, when given, the text read there.
 */
public class CABCalcParseException extends Exception {
    public CABCalcParseException(String message, int position, String text) {
        super(message + " at position " + position + (text != null ? ": " + text : ""));
    }
}
