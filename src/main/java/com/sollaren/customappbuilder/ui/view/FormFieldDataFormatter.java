/*
 * Turns a form field's stored data into display text according to the field's control type. It is
 * a process-wide singleton: the first getInstance call builds the date and time formatters,
 * including one that depends on the context passed, and later contexts are ignored.
 * getFormattedValue can first remap the control type from the data type, then formats the value in
 * a type-specific branch. When no branch produces text, it falls back to the raw value's string
 * form and finally to the caller's default.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.sollaren.customappbuilder.calc.CABCalc;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldDuration;
import com.sollaren.customappbuilder.models.PhoneFormat;

import java.math.BigDecimal;
import java.time.format.DateTimeParseException;
import java.util.List;

public class FormFieldDataFormatter {

    // =============================================================================================
    // Fields
    // =============================================================================================

    private static FormFieldDataFormatter instance;

    /**
     * Parses ISO date-times without an offset; it is the first parser tried for stored values.
     */
    private CustomDateTimeFormatter dateTimeFormatterISONoTz;
    private CustomDateTimeFormatter dateTimeFormatterISO;
    private CustomDateTimeFormatter dateTimeFormatter;
    private CustomDateTimeFormatter dateFormatter;
    private CustomDateTimeFormatter timeFormatter;
    private CustomDateTimeFormatter timeFormatter24;


    // =============================================================================================
    // Constructors
    // =============================================================================================

    private FormFieldDataFormatter(Context context) {
        dateTimeFormatterISONoTz = CustomDateTimeFormatter.getIsoNoMsLocalDateTimeFormatter();
        dateTimeFormatterISO = CustomDateTimeFormatter.getIsoNoMsDateTimeFormatter();
        dateFormatter = CustomDateTimeFormatter.getShortDateFormatter();
        dateTimeFormatter = CustomDateTimeFormatter.getShortDateTimeFormatter();
        timeFormatter24 = CustomDateTimeFormatter.forPattern("HH:mm:ss");
        // The short time format comes from the first caller's context and is fixed from then on.
        timeFormatter = CustomDateTimeFormatter.getShortTimeFormatter(context);
    }


    // =============================================================================================
    // Methods
    // =============================================================================================

    public static synchronized FormFieldDataFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new FormFieldDataFormatter(context);
        }

        return instance;
    }

    /**
     * When byDataType is true, Int, Currency and Decimal data are formatted as numbers and
     * DateTime data as a date-time, whatever the control type; all other data types keep their
     * control type.
     */
    public String getFormattedValue(FormField formField, FormFieldData formFieldData, String defaultValue, boolean byDataType) {
        FieldControlType controlType = formField.getControlType();

        if (byDataType) {
            switch (formField.getDataType()) {
                case Int:
                    controlType = FieldControlType.Number;
                    break;
                case Currency:
                    controlType = FieldControlType.Number;
                    break;
                case Decimal:
                    controlType = FieldControlType.Number;
                    break;
                case DateTime:
                    controlType = FieldControlType.DateTime;
                    break;
            }
        }

        String result = null;
        // String form of the single value, which is also the fallback result.
        String fieldValue = formFieldData.getValue() != null ? formFieldData.getValue().toString() : null;

        switch (controlType) {
            case Email:
                if (formFieldData.getValues() != null) {
                    StringBuilder stringBuilder = new StringBuilder();

                    if (formFieldData.getValues() != null) {
                        // The double cast means each entry must really be a String, or the loop
                        // throws ClassCastException.
                        for (String entry : (List<String>) (List) formFieldData.getValues()) {
                            stringBuilder.append(entry);
                            stringBuilder.append(", ");
                        }

                        if (stringBuilder.length() > 0) {
                            stringBuilder.setLength(stringBuilder.length() - 2); //remove last two chars: comma and space
                        }

                        result = stringBuilder.toString();
                    }
                }
                break;
            case Number:
                if (formFieldData.getValue() != null) {
                    if (formField.getDataType() == FieldDataType.Currency) {
                        result = CustomCurrencyField.formatCurrency(formFieldData.getValue(), formField, null);

                    } else if (formField.getDataType() == FieldDataType.Int) {
                        Object numValue = formFieldData.getValue();
                        if (numValue instanceof BigDecimal) {
                            // Rounds to a whole number with the calculator's rounding mode; for
                            // example, 12.00 becomes "12". A value that is not a BigDecimal leaves
                            // result null and falls back to its toString.
                            long longValue = ((BigDecimal)numValue).setScale(0, CABCalc.ROUND_MODE).stripTrailingZeros().longValue();
                            result = String.valueOf(longValue);
                        }

                    } else {
                        Object numValue = formFieldData.getValue();
                        if (numValue instanceof BigDecimal) {
                            // Caps the fraction digits, strips zeros and prints without an
                            // exponent; for example, 1.50 becomes "1.5", and 100 becomes 1E+2
                            // after stripping but prints as "100".
                            result = ((BigDecimal)numValue).setScale(CustomEditText.MAX_FRACTION_PART_LEN, CABCalc.ROUND_MODE).stripTrailingZeros().toPlainString();
                        }
                    }
                }
                break;
            case Phone:
                // Only US-format numbers are reformatted; other formats fall back to the raw
                // value.
                if (fieldValue != null && formField.getPhoneFormat() == PhoneFormat.US) {
                    result = PhoneNumberUtils.formatNumber(fieldValue);
                }
                break;
            case CheckBox:
                if (formFieldData.getValues() != null) {
                    StringBuilder stringBuilder = new StringBuilder();

                    // Entries are joined with a bare comma, and a null entry still adds its comma;
                    // for example, [a, null, b] gives "a,,b". With a lookup map, each entry is
                    // replaced by its label.
                    for (Object entry : formFieldData.getValues()) {
                        if (entry != null) {
                            if (formField.getLookupValues() != null) {
                                stringBuilder.append((String) formField.getLookupValues().get(entry));
                            } else {
                                stringBuilder.append(entry.toString());
                            }
                        }

                        stringBuilder.append(',');
                    }

                    if (stringBuilder.length() > 0) {
                        stringBuilder.setLength(stringBuilder.length() - 1); //remove last char: comma
                    }

                    result = stringBuilder.toString();
                }
                break;
            case DynamicDropDown:
            case StaticDropDown:
                if (fieldValue != null) {
                    // Int dropdowns store a lookup key and show its label; a missing key leaves
                    // result null, so the raw key is shown.
                    if (formField.getDataType() == FieldDataType.Int) {
                        if (formField.getLookupValues() != null) {
                            result = (String) formField.getLookupValues().get(fieldValue);
                        }

                    } else {
                        result = fieldValue;
                    }
                }
                break;
            case DateTime:
                if (fieldValue != null) {
                    CustomDateTimeFormatter dateTimeFormatter;
                    // Date and Time formats get their own display formatters, and every other
                    // format uses the combined date-time formatter.
                    switch (formField.getDateTimeFormat()) {
                        case Date:
                            dateTimeFormatter = dateFormatter;
                            break;
                        case Time:
                            dateTimeFormatter = timeFormatter;
                            break;
                        default:
                            dateTimeFormatter = this.dateTimeFormatter;
                            break;
                    }

                    CustomDateTime customDateTime;
                    // Parsing tries ISO without an offset, then ISO with an offset, then HH:mm:ss;
                    // if the last attempt fails, its DateTimeParseException propagates to the
                    // caller.
                    try {
                        customDateTime = dateTimeFormatterISONoTz.parseDateTime(fieldValue);
                    } catch (DateTimeParseException e) {
                        try {
                            customDateTime = dateTimeFormatterISO.parseDateTime(fieldValue);
                        } catch (DateTimeParseException e1) {
                            customDateTime = timeFormatter24.parseDateTime(fieldValue);
                        }
                    }

                    result = dateTimeFormatter.print(customDateTime);
                }
                break;
            case Duration:
                if (formFieldData.getValue() != null) {
                    // The value must be a FormFieldDuration, or the cast throws.
                    result = ((FormFieldDuration) formFieldData.getValue()).toFormattedStr();
                }
                break;
            case RadioButton:
                // Radio buttons show the label for the stored key; without a lookup map, the raw
                // value is used through the fallback below.
                if (fieldValue != null && formField.getLookupValues() != null) {
                    result = (String) formField.getLookupValues().get(fieldValue);
                }
                break;
        }

        // Any branch that produced nothing, including control types with no case, shows the raw
        // value's string form.
        if (result == null && fieldValue != null) {
            result = fieldValue;
        }

        return (result != null) ? result : defaultValue;
    }
}
