package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.List;

/**
 * Field values of an order status form.
 */
public class OrderFormData extends BaseModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<FormFieldData> FieldValues;

    public OrderFormData(List<FormFieldData> fieldValues)
    {
        FieldValues = fieldValues;
    }
}
