package com.sollaren.customappbuilder.ui.fragment;

/**
 * Receives the results of calculation and condition fields, keyed by field path.
 */
public interface CalcCondResultsListener {
    void setCalculationResult(String fieldPath, Object result);

    void setConditionResult(String fieldPath, boolean result);
}
