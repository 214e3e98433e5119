package com.sollaren.customappbuilder.calc;

/**
 * The field values listener returned no aggregate value for a section field path.
 */
public class CABCalcMissingAggregateFunctionValueException extends CABCalcException {
    public CABCalcMissingAggregateFunctionValueException(CABCalcTokenType aggregateType, String fieldPath) {
        super("Missing " + aggregateType.name() + " value for field " + fieldPath);
    }
}
