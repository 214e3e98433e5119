/*
 * Declares callbacks that return a value for a field path, either singly or aggregated under a
 * token type, plus shared constants for several kinds of null value and an empty list.
 */
package com.sollaren.customappbuilder.calc;

import java.util.ArrayList;
import java.util.List;

public interface FieldValuesListener {
    public CABCalcNullValue             NullValue = new CABCalcNullValue();
    public CABCalcNullValueDateTime     NullValueDateTime = new CABCalcNullValueDateTime();
    public CABCalcNullValueDuration     NullValueDuration = new CABCalcNullValueDuration();
    public List EmptyArray = new ArrayList();

    Object getAggregateValue(CABCalcTokenType operator, String fieldPath, boolean returnId);
    Object getFieldValue(String fieldPath, boolean returnId);
}
