package com.sollaren.customappbuilder.calc;

/**
 * An expression that cannot be evaluated, e.g. an operator applied to unsupported operand types.
 */
public class CABCalcException extends Exception {
    public CABCalcException(String message) {
        super(message);
    }
}
