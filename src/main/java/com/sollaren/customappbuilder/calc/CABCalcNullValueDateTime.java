package com.sollaren.customappbuilder.calc;

/**
 * Marker pushed on the evaluation stack for a missing date-time. CABCalc checks the
 * marker's exact class.
 */
public class CABCalcNullValueDateTime {
}
