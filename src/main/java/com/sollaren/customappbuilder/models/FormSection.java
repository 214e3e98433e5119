package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.List;

/**
 * Fields of a repeatable or table field, with the allowed number of items. A MaxInstanceCount of 0
 * means no limit.
 */
public class FormSection implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<FormField> Fields;
    private int MinInstanceCount;
    private int MaxInstanceCount;

    /**
     * True when itemsCount items already reach the maximum, so no further item may be added.
     */
    public boolean exceedsMaximum(int itemsCount)
    {
        return MaxInstanceCount > 0 && itemsCount >= MaxInstanceCount;
    }

    public List<FormField> getFields()
    {
        return Fields;
    }

    public int getMaxInstanceCount()
    {
        return MaxInstanceCount;
    }

    public int getMinInstanceCount()
    {
        return MinInstanceCount;
    }
}
