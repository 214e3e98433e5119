package com.sollaren.customappbuilder.ui.view;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormPage;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One page of a form in the form pager: a scrolling column with the page caption and one
 * FieldView per field of the page, in page order. The only child of the scroll view is that
 * column (a LinearLayout), and the field views are its direct children.
 *
 * Before the fields are built, the page's form data entries are found or created: one for the
 * page and one per field. A form that starts empty (hasSavedData false) gets the field defaults
 * and then the API field values on the first build only (pagesAddedAlready false), so a rebuild
 * never puts back a value the user has changed.
 *
 * A read-only transfer page followed by a transfer page shows at its end who sent the page
 * and when.
 */
public class PageView extends ScrollView {

    private static final Logger Log = LoggerFactory.getLogger(PageView.class);

    private final FormPage page;
    private final int pageNumber;
    private final boolean readOnly;
    /**
     * Keyed by field index.
     */
    private final SparseArray<FieldView> fieldViews = new SparseArray<>();

    /**
     * @param pageNumber          The page's position in the pager.
     * @param hasSavedData        The form data was loaded from a draft or a stored item.
     * @param pagesAddedAlready   The form's pages were built before (a rebuild).
     */
    public PageView(Activity context, FormPage page, String formName, FormData formData, int pageNumber,
                    boolean readOnly, boolean showTransferWidget, TransferSubmission transferSubmission,
                    View.OnClickListener onButtonClickListener,
                    View.OnLongClickListener onButtonLongClickListener,
                    View.OnClickListener onBannerClickListener,
                    View.OnClickListener onButtonBannerTrashClickListener,
                    View.OnClickListener onThumbnailClickListener,
                    View.OnLongClickListener onFieldLongClickListener,
                    View.OnFocusChangeListener focusChangeListener,
                    StateChangeListener stateChangeListener,
                    Form form,
                    CustomListDropDown.CustomListListener customListListener,
                    HashMap<String, String> apiFieldValues,
                    LifecycleOwner lifecycleOwner,
                    boolean hasSavedData,
                    boolean pagesAddedAlready,
                    IDataAccess.BinaryModuleType binaryModuleType) {
        super(context);
        this.page = page;
        this.pageNumber = pageNumber;
        this.readOnly = readOnly;

        setFillViewport(true);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utilities.convertDpToPixels(16, context);
        layout.setPadding(padding, padding, padding, padding);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(layout);

        if (!TextUtils.isEmpty(page.getCaption())) {
            TextView caption = new TextViewRobotoBold(context);
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_fields));
            caption.setTextColor(context.getResources().getColor(R.color.black_90));
            caption.setText(page.getCaption());
            caption.setPadding(0, 0, 0, Utilities.convertDpToPixels(12, context));
            layout.addView(caption);
        }

        boolean newForm = !hasSavedData && !pagesAddedAlready;
        createPageData(formData, newForm, apiFieldValues);

        String formHeaderId = String.valueOf(formData.getFormHeaderId());
        List<FormField> fields = page.getFields();
        if (fields != null) {
            for (FormField field : fields) {
                FormFieldData fieldData = formData.findFieldValue(page.getIndex(), field.getIndex());
                ArrayList<FormFieldData> instances =
                        new ArrayList<>(formData.findInstanceFieldValues(page.getIndex(), field.getIndex()));

                FieldView fieldView = new FieldView(context, formName, field, fieldData, instances, formHeaderId,
                        onButtonClickListener, onButtonLongClickListener, onBannerClickListener,
                        onButtonBannerTrashClickListener, onThumbnailClickListener, onFieldLongClickListener,
                        focusChangeListener, stateChangeListener, form, customListListener, this, readOnly,
                        lifecycleOwner, binaryModuleType);
                fieldViews.put(field.getIndex(), fieldView);
                layout.addView(fieldView);
            }
        }

        if (showTransferWidget && transferSubmission != null) {
            addTransferWidget(context, layout, transferSubmission);
        }
    }

    private void createPageData(FormData formData, boolean newForm, HashMap<String, String> apiFieldValues) {
        if (formData.findPageValue(page.getIndex()) == null) {
            formData.getFieldValues().add(new FormFieldData(page.getIndex()));
        }

        if (page.getFields() == null) {
            return;
        }

        for (FormField field : page.getFields()) {
            FormFieldData fieldData = formData.findFieldValue(page.getIndex(), field.getIndex());
            if (fieldData == null) {
                fieldData = new FormFieldData(page.getIndex(), field.getIndex());
                if (field.getControlType() == FieldControlType.Label) {
                    fieldData.setLabel(true);
                }
                formData.getFieldValues().add(fieldData);
            }

            if (newForm) {
                Form.setDefaultValue(field, fieldData);

                String apiFieldId = field.getApiFieldId();
                if (apiFieldValues != null && !TextUtils.isEmpty(apiFieldId) && apiFieldValues.containsKey(apiFieldId)) {
                    setApiFieldValue(field, fieldData, apiFieldValues.get(apiFieldId));
                }
            }
        }
    }

    /**
     * Stores a value handed in by a deep link the way the field's control stores typed values.
     * The values were checked with FieldView.validateApiFieldValue.
     */
    private static void setApiFieldValue(FormField field, FormFieldData fieldData, String value) {
        Log.debug("setApiFieldValue(): field={}", field.getApiFieldId());

        switch (field.getControlType()) {
            case Number:
                switch (field.getDataType()) {
                    case Int:
                        fieldData.setValue(new BigInteger(value));
                        break;
                    case Decimal:
                        fieldData.setValue(new BigDecimal(value));
                        break;
                    case Currency: {
                        // Currency fields hold BigDecimal; the parser gives a Long or a Double.
                        Number amount = CustomCurrencyField.parseCurrency(value, field);
                        if (amount != null) {
                            fieldData.setValue(amount instanceof BigDecimal ? amount : new BigDecimal(amount.toString()));
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case Email:
                fieldData.setValues(new ArrayList<Object>(Arrays.asList(value.split(","))));
                break;
            default:
                // Text, and date/time values in their ISO form, are stored as given.
                fieldData.setValue(value);
                break;
        }
    }

    private void addTransferWidget(Activity context, LinearLayout layout, TransferSubmission submission) {
        View divider = new View(context);
        divider.setBackgroundResource(R.color.black_20);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_line_height));
        dividerParams.setMargins(0, Utilities.convertDpToPixels(10, context), 0, Utilities.convertDpToPixels(10, context));
        layout.addView(divider, dividerParams);

        TextView statusLabel = new TextViewRobotoRegular(context);
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_fields));
        statusLabel.setTextColor(context.getResources().getColor(R.color.black_90));
        statusLabel.setText(submission.getTransferStatusLabel(context));
        layout.addView(statusLabel);

        TextView submitted = new TextViewRobotoLight(context);
        submitted.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_captions));
        submitted.setTextColor(context.getResources().getColor(R.color.label_color));
        submitted.setText(CustomDateTimeFormatter.getFullDateShortTimeFormatter().print(submission.getSubmitted()));
        layout.addView(submitted);
    }

    public SparseArray<FieldView> getFieldViews() {
        return fieldViews;
    }

    public FormPage getPage() {
        return page;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
