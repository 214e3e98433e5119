package com.sollaren.customappbuilder.models;

/**
 * Submission history details of a form: the value of its first field, e.g. the employee number on
 * a driver punch form.
 */
public class FormExtraInfo extends BaseModel
{
    private String FirstFieldValue;

    /**
     * The first field is the lowest page index, then field index, that is neither a page entry, a
     * label nor a section field. Its value is kept as text, or null when it has none.
     */
    public static FormExtraInfo fromForm(FormData formData)
    {
        FormFieldData first = null;
        for (FormFieldData fieldData : formData.getFieldValues()) {
            if (fieldData.getFieldIndex() < 0 || fieldData.isLabel() || fieldData.isSectionField()) {
                continue;
            }
            if (first == null || fieldData.getPageIndex() < first.getPageIndex()
                    || (fieldData.getPageIndex() == first.getPageIndex() && fieldData.getFieldIndex() < first.getFieldIndex())) {
                first = fieldData;
            }
        }

        FormExtraInfo info = new FormExtraInfo();
        if (first != null && first.getValue() != null) {
            info.FirstFieldValue = first.getValue().toString();
        }
        return info;
    }

    public String getFirstFieldValue()
    {
        return FirstFieldValue;
    }
}
