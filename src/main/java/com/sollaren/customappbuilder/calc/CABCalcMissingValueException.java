package com.sollaren.customappbuilder.calc;

/**
 * The field values listener returned no value for a field path.
 */
public class CABCalcMissingValueException extends CABCalcException {
    public CABCalcMissingValueException(String fieldPath) {
        super("Missing value for field " + fieldPath);
    }
}
