/*
 * Shows each FormData entry as one list row of caption/value pairs, one pair for each of the first
 * numFieldsToDisplay form fields whose control type is not Label. getView inflates a row layout
 * only when no recycled view is given. It then builds a ViewHolder that adds the field containers
 * to that row, stacked top to bottom to the left of the delete icon, and fills in the values for
 * the current position through setRowData. Each value is turned into text by one of two
 * getDisplayValue overloads: one for a single field value, one for a list of instance values. A
 * tap on the delete icon reports the row position stored in the icon's tag to the
 * SectionItemDeleteListener, and removeItem and setItems change the backing list and refresh the
 * list.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldDuration;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.models.NfcScan;
import com.sollaren.customappbuilder.models.PhoneFormat;
import com.sollaren.customappbuilder.ui.view.CustomCurrencyField;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSectionItemsListAdapter extends BaseAdapter {

    private static final Logger Log = LoggerFactory.getLogger(CustomSectionItemsListAdapter.class);

    private Context context;
    private List<FormField> formFields;
    private List<FormData> formDataList;
    /**
     * Caps the number of caption/value pairs built per row. Label fields are skipped and do not
     * count toward this number.
     */
    private int numFieldsToDisplay;
    /**
     * When true, the delete icon is hidden and no click listener is attached, so rows cannot be
     * deleted from the list.
     */
    private boolean readOnly;
    private SectionItemDeleteListener sectionItemDeleteListener;

    private CustomDateTimeFormatter dateFormatter;
    private CustomDateTimeFormatter dateTimeFormatter;
    /**
     * Parsing formatters, tried in order in getDisplayValue: ISO without a zone first, then ISO
     * with a zone.
     */
    private CustomDateTimeFormatter dateTimeFormatterISONoTz;
    private CustomDateTimeFormatter dateTimeFormatterISO;
    private CustomDateTimeFormatter timeFormatter;
    /**
     * Last parse fallback for plain 24-hour times such as 14:30:00.
     */
    private CustomDateTimeFormatter timeFormatter24;

    /**
     * One listener shared by every row. It relies on setRowData having stored the row position as
     * the icon's tag, and it ignores the tap when no delete listener was supplied.
     */
    private View.OnClickListener trashIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            if (sectionItemDeleteListener != null)
                sectionItemDeleteListener.onItemDeleted(position);
        }
    };

    /**
     * All formatters are created once here and reused for every row that getView binds.
     */
    public CustomSectionItemsListAdapter(Context context, List<FormField> formFields, List<FormData> formDataList, int numFieldsToDisplay, boolean readOnly, SectionItemDeleteListener sectionItemDeleteListener) {
        this.context = context;
        this.numFieldsToDisplay = numFieldsToDisplay;
        this.formFields = formFields;
        this.formDataList = formDataList;
        this.sectionItemDeleteListener = sectionItemDeleteListener;
        this.readOnly = readOnly;

        dateTimeFormatterISONoTz = CustomDateTimeFormatter.getIsoNoMsLocalDateTimeFormatter();
        dateTimeFormatterISO = CustomDateTimeFormatter.getIsoNoMsDateTimeFormatter();
        dateFormatter = CustomDateTimeFormatter.getShortDateFormatter();
        dateTimeFormatter = CustomDateTimeFormatter.getShortDateTimeFormatter();
        timeFormatter24 = CustomDateTimeFormatter.forPattern("HH:mm:ss");
        timeFormatter = CustomDateTimeFormatter.getShortTimeFormatter(context);
    }

    /**
     * Caption and value views are built only when a row is first inflated. A recycled row keeps
     * its ViewHolder, and setRowData rewrites every value text and the delete tag, so old values
     * are replaced.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_section_items_list, null);
            View trashIconContainer = convertView.findViewById(R.id.list_row_section_items_delete);
            if (readOnly) {
                trashIconContainer.setVisibility(View.GONE);
            } else {
                trashIconContainer.setOnClickListener(trashIconClickListener);
            }
            // The holder adds its field containers straight into convertView and gives them
            // RelativeLayout params, so the inflated row root must be a ViewGroup that lays out
            // RelativeLayout rules.
            viewHolder = new ViewHolder(formFields, numFieldsToDisplay, convertView, trashIconContainer);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FormData rowData = (FormData) CustomSectionItemsListAdapter.this.getItem(position);
        // With a null entry the holder is not rebound, and the row keeps whatever texts the
        // recycled view already had.
        if (rowData != null) {
            viewHolder.setRowData(position, rowData);
        }

        return convertView;
    }

    /**
     * Removes from the same list object the adapter holds, which is the caller's list. An
     * out-of-range index throws IndexOutOfBoundsException before notifyDataSetChanged runs.
     */
    public void removeItem(int index) {
        formDataList.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Swaps the list reference. Rows already built keep their field layout, because that depends
     * only on formFields.
     */
    public void setItems(List<FormData> items) {
        this.formDataList = items;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return formDataList.size();
    }

    @Override
    public Object getItem(int i) {
        return formDataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    /**
     * Keeps the views built for one row. fieldContainers, captionFields, valueFields and
     * displayedFormFields are parallel lists: index i in each refers to the same displayed field.
     */
    private class ViewHolder {
        private List<LinearLayout> fieldContainers = new ArrayList<>();
        private List<TextView> captionFields = new ArrayList<>();
        private List<TextView> valueFields = new ArrayList<>();

        private View trashIcon;
        private List<FormField> displayedFormFields = new ArrayList<>();

        public ViewHolder(List<FormField> formFields, int numFieldsToDisplay, View parent, View trashIcon) {
            this.trashIcon = trashIcon;
            createFields(formFields, numFieldsToDisplay, parent, trashIcon);
        }

        /**
         * Builds one horizontal caption/value container and records its views in the holder's
         * lists. The container is pinned to the top of the parent for the first field, or below
         * fieldAbove after that, and always left of the delete icon. A generated id is set because
         * the next field's BELOW rule points at this container's id.
         */
        private LinearLayout createField(String caption, LinearLayout fieldAbove, View trashIcon, int captionMaxWidth) {
            final RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (fieldAbove == null) {
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                containerParams.addRule(RelativeLayout.BELOW, fieldAbove.getId());
            }
            containerParams.addRule(RelativeLayout.LEFT_OF, trashIcon.getId());

            final LinearLayout fieldContainer = new LinearLayout(context);
            int id = Utilities.generateViewId();
            fieldContainer.setId(id);
            fieldContainer.setOrientation(LinearLayout.HORIZONTAL);
            fieldContainer.setLayoutParams(containerParams);
            fieldContainers.add(fieldContainer);

            final LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final TextView captionField = new TextViewRobotoBold(context);
            captionField.setLayoutParams(captionParams);
            captionField.setFocusable(false);
            captionField.setEllipsize(TextUtils.TruncateAt.END);
            captionField.setLines(1);
            captionField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            captionField.setText(caption);
            captionFields.add(captionField);
            fieldContainer.addView(captionField);


            // Limit the caption width so the value stays visible
            captionField.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // If the caption is too wide, its width is fixed to the cap, and the single-line END
            // ellipsize then shortens the text with an ellipsis.
            if (captionField.getMeasuredWidth() > captionMaxWidth) {
                captionParams.width = captionMaxWidth;
            }

            final LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final TextView valueField = new TextViewRobotoRegular(context);
            valueField.setLayoutParams(valueParams);
            valueField.setFocusable(false);
            valueField.setEllipsize(TextUtils.TruncateAt.END);
            valueField.setLines(1);
            valueField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            valueField.setTextColor(context.getResources().getColor(R.color.black_50));
            valueFields.add(valueField);
            fieldContainer.addView(valueField);

            return fieldContainer;
        }

        /**
         * The delete icon is measured before layout so its width can be taken out of the screen
         * width when working out the caption cap.
         */
        private void createFields(List<FormField> formFields, int numFieldsToDisplay, View parent, View trashIcon) {
            trashIcon.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int trashIconWidth = trashIcon.getMeasuredWidth();
            // Captions may use at most half of the width left over beside the icon. For example, a
            // 1080 px screen and a 120 px icon give (1080 - 120) / 2 = 480 px.
            int captionMaxWidth = (Utilities.getScreenWidth(context) - trashIconWidth) / 2;

            int formFieldsSize = formFields.size();
            int numFieldsCreated = 0;
            LinearLayout fieldAbove = null;

            // Stops when enough fields are built or the form fields run out. For example, with
            // fields [Label, Text, Label, Date, Phone] and numFieldsToDisplay 2, only Text and
            // Date are shown.
            for (int i = 0; numFieldsCreated < numFieldsToDisplay && i < formFieldsSize; ++i) {
                FormField formField = formFields.get(i);
                if (formField.getControlType() == FieldControlType.Label) {
                    continue;
                }
                // Each new container becomes fieldAbove for the next one, which chains them
                // vertically.
                fieldAbove = createField(formField.getCaption(), fieldAbove, trashIcon, captionMaxWidth);
                ((ViewGroup) parent).addView(fieldAbove);
                displayedFormFields.add(formField);
                ++numFieldsCreated;
            }

        }

        /**
         * Turns one field value into text according to the field's control type. A hidden value
         * returns null, which setRowData shows as a bare ":". Whenever a case leaves displayValue
         * null, the raw value's toString is used instead.
         */
        private String getDisplayValue(FormField configField, FormFieldData data) {
            if (data.isHidden()) return null;
            String displayValue = null;

            String value = null;

            if (data.getValue() != null)
                value = data.getValue().toString();

            switch (configField.getControlType()) {
                // Joins the selected values with commas, mapping each one through the lookup
                // values when the field has them. A null entry adds nothing but still gets its
                // comma, so [a, null, b] becomes "a,,b" before any mapping.
                case CheckBox:
                    if (data.getValues() != null) {
                        StringBuilder sb = new StringBuilder();
                        for (Object o : data.getValues()) {
                            if (o != null) {
                                if (configField.getLookupValues() != null)
                                    sb.append(configField.getLookupValues().get(o));
                                else
                                    sb.append(o.toString());
                            }
                            sb.append(',');
                        }
                        // Drops the trailing comma. An empty values list gives "", which is not
                        // null, so no raw-value fallback happens.
                        if (sb.length() > 0) {
                            sb.setLength(sb.length() - 1);
                        }
                        displayValue = sb.toString();
                    }
                    break;
                case DateTime:
                    if (value != null) {
                        CustomDateTimeFormatter formatter;

                        switch (configField.getDateTimeFormat()) {
                            case Date:
                                formatter = dateFormatter;
                                break;
                            case Time:
                                formatter = timeFormatter;
                                break;
                            default:
                                formatter = dateTimeFormatter;
                        }

                        CustomDateTime parsedValue;
                        // Input is tried as ISO without a zone, then ISO with a zone, then
                        // HH:mm:ss. If the last parse also fails, its DateTimeParseException
                        // escapes getView.
                        try {
                            parsedValue = dateTimeFormatterISONoTz.parseDateTime(value);
                        } catch (DateTimeParseException e) {
                            try {
                                parsedValue = dateTimeFormatterISO.parseDateTime(value);
                            } catch (DateTimeParseException e2) {
                                parsedValue = timeFormatter24.parseDateTime(value);
                            }
                        }
                        displayValue = formatter.print(parsedValue);
                    }
                    break;
                case DynamicDropDown:
                case StaticDropDown:
                    // Shows the lookup label for the stored key. Without lookup values, or when
                    // the lookup gives null, the raw value is shown.
                    if (value != null) {
                        if (configField.getLookupValues() != null) {
                            displayValue = configField.getLookupValues().get(value);
                        }
                    }
                    break;
                case Phone:
                    // Only US-format phone numbers are reformatted. Numbers in any other format
                    // are shown as stored.
                    if (configField.getPhoneFormat() == PhoneFormat.US) {
                        if (value != null)
                            displayValue = PhoneNumberUtils.formatNumber(value);
                    }
                    break;
                case Email:
                    if (data.getValues() != null) {
                        StringBuilder sb = new StringBuilder();
                        if (data.getValues() != null) {
                            // Assumes every entry is a String. The unchecked cast means a
                            // non-String element fails with ClassCastException inside the loop.
                            for (String s : (List<String>) (List) data.getValues()) {
                                sb.append(s);
                                sb.append(",");
                            }
                            if (sb.length() > 0) {
                                sb.setLength(sb.length() - 1);
                            }
                            displayValue = sb.toString();
                        }
                    }
                    break;
                case RadioButton:
                    if (configField.getLookupValues() != null) {
                        if (value != null)
                            displayValue = configField.getLookupValues().get(value);
                    }
                    break;
                case Number:
                    // Only currency numbers are formatted here, and formatCurrency gets the
                    // original value object rather than its string. Other numbers fall back to the
                    // raw string.
                    if (configField.getDataType() == FieldDataType.Currency) {
                        if (data.getValue() != null)
                            displayValue = CustomCurrencyField.formatCurrency(data.getValue(), configField, null);
                    }
                    break;
                case Duration:
                    if (value != null) {
                        // A non-null value is assumed to be a FormFieldDuration.
                        FormFieldDuration duration = (FormFieldDuration) data.getValue();
                        displayValue = duration.toFormattedStr();
                    }
                    break;
            }
            if (displayValue == null) {
                displayValue = value;
            }
            return displayValue;
        }

        /**
         * Summarizes fields stored as several instance values. Hidden status is read from the
         * first entry only, and control types not listed here return null.
         */
        private String getDisplayValue(FormField formField, List<FormFieldData> fieldDataList) {
            if (fieldDataList.size() > 0 && fieldDataList.get(0).isHidden()) return null;
            String displayValue = null;

            switch (formField.getControlType()) {
                case Camera:
                    displayValue = context.getString(R.string.pictures_count, fieldDataList.size());
                    break;
                case Signature:
                    displayValue = context.getString(R.string.signature_count, fieldDataList.size());
                    break;
                case Audio:

                    // The first entry's duration in seconds is split into mm:ss. For example, 125
                    // seconds gives minutes 2 and seconds 5, so "Audio duration 02:05".
                    if (fieldDataList.size() > 0) {
                        FormFieldBinaryData fileData = (FormFieldBinaryData) fieldDataList.get(0).getValue();
                        int minutes = fileData.getDurationSeconds() / 60;
                        int seconds = fileData.getDurationSeconds() % 60;
                        displayValue = String.format("Audio duration %02d:%02d", minutes, seconds);
                    }

                    break;
                case Scan:
                    // A single scan shows its scanned value. Zero scans or more than one scan show
                    // the count string instead. NFC below follows the same rule.
                    if (fieldDataList.size() == 1) {
                        FormFieldScanData scanData = (FormFieldScanData) fieldDataList.get(0).getValue();
                        displayValue = scanData.getScanValue();
                    } else {
                        displayValue = context.getString(R.string.banner_scans, fieldDataList.size());
                    }
                    break;
                case NFC:
                    if (fieldDataList.size() == 1) {
                        NfcScan nfcData = (NfcScan) fieldDataList.get(0).getValue();
                        displayValue = nfcData.getPayload();
                    } else {
                        displayValue = context.getString(R.string.banner_nfc, fieldDataList.size());
                    }
                    break;
                case Attachment:
                    displayValue = context.getString(R.string.attachments_count, fieldDataList.size());
                    break;
            }

            return displayValue;
        }

        /**
         * Binds one FormData entry to the holder's prebuilt views. The position is stored on the
         * delete icon for the shared click listener.
         */
        private void setRowData(int index, FormData rowData) {
            trashIcon.setTag(index);
            int size = displayedFormFields.size();
            for (int i = 0; i < size; ++i) {
                TextView valueField = valueFields.get(i);
                FormField configField = displayedFormFields.get(i);

                String displayValue = null;
                // A single value is looked up first. Only if there is none are the instance values
                // tried, both with the field's index and a first argument of 1.
                FormFieldData data = rowData.findFieldValue(1, configField.getIndex());

                if (data == null) {
                    List<FormFieldData> fieldDataList = rowData.findInstanceFieldValues(1, configField.getIndex());
                    if (fieldDataList != null) {
                        displayValue = getDisplayValue(configField, fieldDataList);
                    }
                } else {
                    displayValue = getDisplayValue(configField, data);
                }

                // Values are shown after ": ". Null or empty text leaves just the colon, so the
                // caption always has a separator.
                if (!TextUtils.isEmpty(displayValue))
                    valueField.setText(": " + displayValue);
                else
                    valueField.setText(":");

            }
        }

    }

}
