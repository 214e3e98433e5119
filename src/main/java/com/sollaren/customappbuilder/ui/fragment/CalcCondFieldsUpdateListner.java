package com.sollaren.customappbuilder.ui.fragment;

import com.sollaren.customappbuilder.models.FormField;

/**
 * Told by a field view that its value changed, so the calculations and conditions that reference
 * the field are evaluated again.
 */
public interface CalcCondFieldsUpdateListner {
    void updateCalculationFields(FormField field, int recurseLevel);

    void updateConditionFields(FormField field, int recurseLevel, boolean forceUpdate);
}
