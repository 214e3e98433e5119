package com.sollaren.customappbuilder.calc;

/**
 * Marker pushed on the evaluation stack for a missing number (empty or hidden field).
 * CABCalc checks the marker's exact class.
 */
public class CABCalcNullValue {
}
