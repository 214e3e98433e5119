/*
 * Builds and runs the on-screen control for one form field, as a vertical layout that holds a
 * caption, an input or banner, and sometimes a thumbnail row or email list. init picks one of two
 * builders from the readOnly flag: buildField creates an editable control for the field's control
 * type, and buildFieldReadOnly creates a formatted display ending in a divider line. Either
 * builder stores its main control in `view`. Many later methods cast `view` to the class they
 * expect for the control type, so that class must match what the builder made. User input reaches
 * the shared formFieldData or formFieldDataList through the text, check, radio, drop-down and
 * focus callbacks, which then ask calcCondFieldsUpdateListener to refresh condition and
 * calculation fields. Callers push changes back in through setValue, clearCustomListValue and the
 * add and remove methods, which keep the data and the banners in step.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.sollaren.customappbuilder.calc.CABCalc;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.CustomListDataRow;
import com.sollaren.customappbuilder.models.CustomListDataValue;
import com.sollaren.customappbuilder.models.DateTimeParts;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldDuration;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.models.NfcScan;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.LinkifyManager;
import com.sollaren.customappbuilder.utilities.NfcManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements several listener interfaces so the child controls it creates can call straight back
 * into this view. The CustomListListener query methods are forwarded to the customListListener
 * passed to the constructor.
 */
@SuppressWarnings("ALL")
public class FieldView extends LinearLayout implements TextWatcher,
        CustomCheckBox.CheckChangedListener, RadioGroup.OnCheckedChangeListener,
        MapItemSelectedListener, View.OnFocusChangeListener, CustomListDropDown.CustomListListener {

    /**
     * Static so that the static validateApiFieldValue can also log.
     */
    private static final Logger Log = LoggerFactory.getLogger(FieldView.class);

    private Context context;
    private String formName;
    /**
     * Field definition that drives every build and update decision. Replacing it through
     * setFormField does not rebuild the child views.
     */
    private FormField formField;
    /**
     * Holds the field's single value (getValue) or its multi-value list (getValues, used by
     * checkbox and email). The listeners below change it in place.
     */
    private FormFieldData formFieldData;
    /**
     * One entry per captured item for image, signature, audio, attachment, scan and NFC fields.
     * This is the caller's own list: add, remove and clear change it directly, and
     * getFormFieldDataList returns the same object.
     */
    private ArrayList<FormFieldData> formFieldDataList;
    private String formHeaderId;
    /**
     * Main control made by the builders. It stays null for read-only Label and default fields, and
     * for NFC fields on devices without NFC.
     */
    private View view;
    /**
     * Row of thumbnails. Only addImageContainer creates it, so the thumbnail methods need a Camera
     * or Signature field that has already been built.
     */
    private LinearLayout imageContainer;
    /**
     * Holds one CustomEmailButton per stored address, in the order the addresses were added. Only
     * the non-custom-list Email branch of buildField creates it.
     */
    private LinearLayout emailLayout;
    /**
     * Formatted text shown by the read-only default branch. getValue falls back to it when `view`
     * is not an edit field.
     */
    private String readOnlyValue;
    //For Custom list data syncing
    private String previousTextValue;
    private View.OnClickListener onButtonClickListener;
    private View.OnLongClickListener onButtonLongClickListener;
    private View.OnClickListener onButtonBannerTrashClickListener;
    private View.OnClickListener onBannerClickListener;
    private View.OnClickListener onThumbnailClickListener;
    private View.OnLongClickListener onFieldLongClickListener;
    private View.OnFocusChangeListener focusChangeListener;
    private StateChangeListener stateChangeListener;
    private CalcCondFieldsUpdateListner calcCondFieldsUpdateListener;
    private CustomListDropDown.CustomListListener customListListener;
    private PageView pageView;
    /**
     * Chooses the build path in init and, through updateScanBanner, hides the trash can on a
     * single-scan banner.
     */
    private boolean readOnly;
    private LifecycleOwner lifecycleOwner;
    private IDataAccess.BinaryModuleType binaryModuleType;

    /**
     * Cap on stored addresses checked by hasMaxEmailAddresses: with 50 addresses stored, a 51st is
     * refused.
     */
    private static final int EMAIL_ADDRESS_LIMIT = 50;
    /**
     * Tag that lets addNoDataLabel and hideNoDataLabel find the label among the children without
     * keeping a field for it.
     */
    private static final String NO_DATA_LABEL_TAG = "no_data_label_tag";

    /**
     * Leaves formField and every other field null and never calls init, so no children are built.
     * Methods that read formField need the full constructor.
     */
    public FieldView(Context context) {
        super(context);
    }

    public FieldView(Context context, String formName, FormField formField,
                     FormFieldData formFieldData,
                     ArrayList<FormFieldData> formFieldDataList, String formHeaderId,
                     View.OnClickListener onButtonClickListener,
                     View.OnLongClickListener onButtonLongClickListener,
                     View.OnClickListener onBannerClickListener,
                     View.OnClickListener onButtonBannerTrashClickListener,
                     View.OnClickListener onThumbnailClickListener,
                     View.OnLongClickListener onFieldLongClickListener,
                     View.OnFocusChangeListener focusChangeListener,
                     StateChangeListener stateChangeListener,
                     CalcCondFieldsUpdateListner calcCondFieldsUpdateListener,
                     CustomListDropDown.CustomListListener customListListener,
                     PageView pageView,
                     boolean readOnly,
                     LifecycleOwner lifecycleOwner,
                     IDataAccess.BinaryModuleType binaryModuleType) {
        super(context);
        this.context = context;
        this.formName = formName;
        this.formField = formField;
        this.formFieldData = formFieldData;
        this.formFieldDataList = formFieldDataList;
        this.formHeaderId = formHeaderId;
        this.onButtonClickListener = onButtonClickListener;
        this.onButtonLongClickListener = onButtonLongClickListener;
        this.onButtonBannerTrashClickListener = onButtonBannerTrashClickListener;
        this.onBannerClickListener = onBannerClickListener;
        this.onThumbnailClickListener = onThumbnailClickListener;
        this.onFieldLongClickListener = onFieldLongClickListener;
        this.focusChangeListener = focusChangeListener;
        this.stateChangeListener = stateChangeListener;
        this.calcCondFieldsUpdateListener = calcCondFieldsUpdateListener;
        this.customListListener = customListListener;
        this.pageView = pageView;
        this.readOnly = readOnly;
        this.lifecycleOwner = lifecycleOwner;
        this.binaryModuleType = binaryModuleType;

        // Runs last, because both builders read the listeners, data and flags assigned above.
        init();
    }

    /**
     * Creates the caption and appends it as the next child. It returns the caption so buildField
     * can remove it for button-style fields or change its text for unsupported NFC.
     */
    private TextView addCaption() {
        TextView caption = new TextViewRobotoLight(context);
        caption.setIncludeFontPadding(false);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_captions));
        caption.setTextColor(context.getResources().getColor(R.color.label_color));

        // Only Label captions get clickable web links, because a Label has no separate value view
        // that could carry them.
        if(formField.getControlType() == FieldControlType.Label) {
            caption.setLinkTextColor(context.getColor(R.color.link_color));
            caption.setAutoLinkMask(Linkify.WEB_URLS);
            caption.setLinksClickable(true);
        }

        // A required field shows an asterisk drawable to the left of its caption text.
        if(formField.isRequired()) {
            caption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.asterisk, 0, 0, 0);
        }

        caption.setText(formField.getCaption());

        addView(caption);

        return caption;
    }

    /**
     * Updates the data first and then the UI, so stored values and buttons stay in the same order.
     */
    public void addEmail(String email) {
        formFieldData.addValue(email);
        addEmailButton(email);
    }

    /**
     * Changes the UI only. buildField uses it to redraw addresses that are already stored without
     * adding them to the data twice. The remove listener later reads the address back from the
     * clicked view's tag.
     */
    public void addEmailButton(String email) {
        CustomEmailButton button = new CustomEmailButton(context, email);
        button.getButton().setOnClickListener(removeEmailClickListener);
        emailLayout.addView(button);
    }

    /**
     * Draws an editable thumbnail, then appends the item to the shared list. sigThumb selects the
     * signature style of thumbnail.
     */
    public void addImage(FormFieldData formFieldData, boolean sigThumb) {
        addThumbnail(formFieldData, false, sigThumb);

        formFieldDataList.add(formFieldData);
    }

    /**
     * Delegates to ThumbnailHelper, which places the thumbnail in imageContainer. readOnlyForm and
     * signatureForm choose how the thumbnail is drawn and handled.
     */
    public void addThumbnail(FormFieldData formFieldData, boolean readOnlyForm, boolean signatureForm) {
        ThumbnailHelper.INSTANCE.addThumbnail(formField.getControlType(),
                formFieldData,
                readOnlyForm,
                signatureForm,
                onThumbnailClickListener,
                imageContainer,
                formHeaderId,
                context,
                binaryModuleType);
    }

    /**
     * Records the clip only. The banner duration is set separately through
     * setAudioFieldBannerRecordingDuration.
     */
    public void addAudio(FormFieldData formFieldData) {
        formFieldDataList.add(formFieldData);
    }

    /**
     * Records a scan or NFC value and refreshes the banner that shows it.
     */
    public void addScan(FormFieldData formFieldData) {
        formFieldDataList.add(formFieldData);
        // The banner text depends on the list size, so it must be refreshed after the add.
        updateScanBanner();
    }

    /**
     * Wraps the thumbnail row in a horizontal scroller so any number of images sit in one
     * scrollable row. The inner row gets FrameLayout params because HorizontalScrollView is a
     * FrameLayout.
     */
    private void addImageContainer() {
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        imageContainer = new LinearLayout(context);
        imageContainer.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imageContainer.setLayoutParams(params);

        scrollView.addView(imageContainer);
        addView(scrollView);
    }

    public void addNoDataLabel() {
        addNoDataLabel(false);
    }

    /**
     * The tag lookup stops a second label from being added on repeated calls. If a label already
     * exists, even one hidden by hideNoDataLabel, this does nothing and leaves it as it is.
     */
    public void addNoDataLabel(boolean noTopMargin) {
        View view = findViewWithTag(NO_DATA_LABEL_TAG);

        if(view == null) {
            TextView noDataLabel = new TextViewRobotoLight(context);
            noDataLabel.setTag(NO_DATA_LABEL_TAG);
            noDataLabel.setIncludeFontPadding(false);
            noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_fields));
            noDataLabel.setTextColor(context.getResources().getColor(R.color.transfer_no_data_color));
            noDataLabel.setText(R.string.no_date_entered);

            if(!noTopMargin) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                // The 3dp top margin separates the label from the caption or banner above it. The
                // read-only default branch passes noTopMargin to skip it.
                params.setMargins(0, Utilities.convertDpToPixels(3, context), 0, 0);
                noDataLabel.setLayoutParams(params);
            }

            addView(noDataLabel);
        }
    }

    /**
     * Left empty: the data is written in onTextChanged instead.
     */
    @Override
    public void afterTextChanged(Editable s) {}

    /**
     * Takes a snapshot of the text before each change so restorePreviousTextValue can undo the
     * latest edit.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (customListListener != null) {
            previousTextValue = s.toString();
        }
    }

    /**
     * Adds the caption first so it is the top child. Button-style types remove it again and let
     * their CustomButtonField head the field.
     */
    private void buildField() {
        // The 10dp bottom padding separates this field from the next one.
        setPadding(0, 0, 0, Utilities.convertDpToPixels(10, context));

        TextView caption = addCaption();

        switch (formField.getControlType()) {
            // The text is set before this watcher is attached, so filling in the stored value does
            // not write back through onTextChanged. The cursor is placed at the end of the text.
            case TextBox:
                view = new CustomEditText(context, formField);
                ((CustomEditText) view).setText((CharSequence) formFieldData.getValue());
                ((CustomEditText) view).setSelection(((CustomEditText) view).getText().length());
                ((CustomEditText) view).addTextChangedListener(this);
                view.setLongClickable(true);
                view.setOnLongClickListener(onFieldLongClickListener);
                view.setOnFocusChangeListener(focusChangeListener);
                addView(view);

                // For custom-list children, linkification runs through LinkifyManager tied to
                // lifecycleOwner. The result comes back through setLinkifyResult.
                if (formField.isCustomListChild()) {
                    LinkifyManager.Companion.requestLinkify(getValue(), lifecycleOwner, this::setLinkifyResult);
                }
                break;
            case Number:
                switch (formField.getDataType()) {
                    case Int:
                        view = new CustomEditText(context, formField);

                        // The stored value may be a BigInteger or BigDecimal written by
                        // onTextChanged. When it is null, the field stays blank.
                        Object value = formFieldData.getValue();

                        if (value != null) {
                            ((CustomEditText) view).setText(value.toString());
                            ((CustomEditText) view).setSelection(((CustomEditText) view).getText().length());
                        }
                        break;
                    case Decimal:
                        view = new CustomEditText(context, formField);

                        value = formFieldData.getValue();

                        if (value != null) {
                            ((CustomEditText) view).setText(value.toString());
                            ((CustomEditText) view).setSelection(((CustomEditText) view).getText().length());
                        }
                        break;
                    case Currency:
                        view = new CustomCurrencyField(context, formField, formFieldData, calcCondFieldsUpdateListener);
                        break;
                }

                //The Custom Currency field sets and removes its own text change listener,
                // so we don't want to add this one because we wind up calling it twice when it triggers.
                if (formField.getDataType() != FieldDataType.Currency) {
                    ((TextView) view).addTextChangedListener(this);
                }
                // Number fields use this class as their focus listener rather than the host's, so
                // losing focus first refreshes conditions and calculations. onFocusChange then
                // forwards the event to the host.
                view.setOnFocusChangeListener(this);
                addView(view);
                break;
            case Phone:
                view = new CustomEditText(context, formField);
                ((CustomEditText) view).setText((CharSequence) formFieldData.getValue());
                ((CustomEditText) view).setSelection(((CustomEditText) view).getText().length());
                ((CustomEditText) view).addTextChangedListener(this);
                view.setOnFocusChangeListener(focusChangeListener);
                addView(view);
                break;
            // setDateTimeValue formats the stored string for display according to the field's
            // DateTimeParts.
            case DateTime:
                view = new CustomEditText(context, formField);
                ((CustomEditText) view).setDateTimeValue(formField.getDateTimeFormat(),
                        (String) formFieldData.getValue());

                // For time-only fields, the stored value is rewritten at once to the view's ISO
                // form. It then matches what onTextChanged stores after a later edit.
                if(formField.getDateTimeFormat() == DateTimeParts.Time && !formFieldData.isEmpty()) {
                    formFieldData.setValue(((CustomEditText)view).getISOFormattedString());
                }

                ((CustomEditText) view).addTextChangedListener(this);
                view.setOnFocusChangeListener(this);
                ((CustomEditText) view).setStateChangeListener(stateChangeListener);
                addView(view);
                break;
            // A custom-list Email child becomes a single edit text showing the formatted list. It
            // gets no email buttons and no emailLayout, so emailLayout stays null for that field.
            case Email: {
                if(formField.isCustomListChild()) {
                    CustomEditText text = new CustomEditText(context, formField);
                    text.setText(FormFieldDataFormatter.getInstance(context).getFormattedValue(formField,
                            formFieldData,
                            null,
                            false));
                    addView(text);
                    view = text;
                    LinkifyManager.Companion.requestLinkify(getValue(), lifecycleOwner, this::setLinkifyResult);
                    break;
                }

                emailLayout = new LinearLayout(context);
                emailLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                emailLayout.setLayoutParams(params);

                // The address input. An address is committed by Done or Enter
                // (editorActionListener), by losing focus (emailFocusChangeListener), or by the
                // D-pad centre key below.
                view = new CustomEmailField(context, formField.getIndex(), onButtonClickListener);

                ((CustomEmailField) view).getEditText().setOnEditorActionListener(editorActionListener);
                ((CustomEmailField) view).getEditText().setOnFocusChangeListener(emailFocusChangeListener);
                ((CustomEmailField) view).getEditText().setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Acts only on ACTION_DOWN, so one press commits once. It returns true to
                        // consume the key.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                            updateEmailField();
                            return true;
                        }
                        return false;
                    }
                });

                // Redraws buttons for the stored addresses with addEmailButton rather than
                // addEmail, so the data is not changed. The double cast treats the stored
                // List<Object> as strings.
                if (formFieldData.getValues() != null) {
                    if (formFieldData.getValues().size() > 0) {
                        for (String email : (List<String>) (List) formFieldData.getValues()) {
                            addEmailButton(email);
                        }
                    }
                }

                addView(view);
                addView(emailLayout);
                break;
            }
            // The lookup values are sorted by ordering key before the control is built, so the
            // options appear in that order. A checkbox gets the values list, a radio group gets
            // the single value.
            case CheckBox:
                formField.orderLookupValuesByOrderingKey();
                view = new CustomCheckBox(context, formField, this, formFieldData.getValues());
                addView(view);
                break;
            case RadioButton:
                formField.orderLookupValuesByOrderingKey();
                view = new CustomRadioGroup(context, formField, this, formFieldData.getValue());
                addView(view);
                break;
            // The stored value is a lookup key and the shown text is the label found for it. For
            // example, a stored "2" with a lookup entry "2" to "Medium" displays "Medium".
            case StaticDropDown:
            case DynamicDropDown:
                formField.orderLookupValuesByOrderingKey();
                view = new CustomDropDown(context, formField);
                ((CustomDropDown) view).setMapItemSelectedListener(this);

                if (formFieldData.getValue() != null) {
                    String dropDownTextValue = formFieldData.getValue().toString();
                    String val = formField.getLookupValues().get(dropDownTextValue);
                    ((CustomDropDown) view).setText(val);
                }

                addView(view);
                break;
            // The stored text is shown as it is. Selections come back through
            // onCustomListItemSelected.
            case CustomList:
                view = new CustomListDropDown(context, formField, formName);
                ((CustomListDropDown) view).setItemSelectedListener(this);

                if (formFieldData.getValue() != null) {
                    String dropDownTextValue = formFieldData.getValue().toString();
                    ((CustomListDropDown) view).setText(dropDownTextValue);
                }

                addView(view);
                break;
            // Existing images are drawn as editable, non-signature thumbnails below the button.
            case Camera:
                removeView(caption);
                view = new CustomButtonField(context, formField, onButtonClickListener,
                        onButtonLongClickListener, null, null);
                addView(view);
                addImageContainer();

                for (FormFieldData tempFormFieldData : formFieldDataList) {
                    addThumbnail(tempFormFieldData, false, false);
                }
                break;
            // Same layout as Camera, but with no long-click listener and with signature-style
            // thumbnails.
            case Signature:
                removeView(caption);
                view = new CustomButtonField(context, formField, onButtonClickListener,
                        null, null, null);
                addView(view);
                addImageContainer();

                for (FormFieldData tempFormFieldData : formFieldDataList) {
                    addThumbnail(tempFormFieldData, false, true);
                }
                break;
            // The banner count is filled in later by setSectionFieldBannerEntriesCount.
            case Repeatable:
            case Table:
                removeView(caption);
                view = new CustomButtonField(context, formField, onButtonClickListener,
                        null, onBannerClickListener, null);
                addView(view);
                break;
            // Only the first list entry is read, and its duration is shown on the banner when its
            // value is a FormFieldBinaryData.
            case Audio:
                removeView(caption);
                view = new CustomButtonField(context, formField, onButtonClickListener,
                        null, onBannerClickListener, null);
                addView(view);
                if (formFieldDataList != null && formFieldDataList.size() > 0) {
                    FormFieldData tempFormFieldData = formFieldDataList.get(0);
                    if (tempFormFieldData.getValue() != null && tempFormFieldData.getValue() instanceof FormFieldBinaryData) {
                        int durationSeconds = ((FormFieldBinaryData) tempFormFieldData.getValue()).getDurationSeconds();
                        setAudioFieldBannerRecordingDuration(durationSeconds);
                    }
                }
                break;
            // updateScanBanner runs after addView, because it casts and updates the button field
            // just created.
            case Scan:
                removeView(caption);
                view = new CustomButtonField(context, formField, onButtonClickListener,
                        null, onBannerClickListener, onButtonBannerTrashClickListener);
                addView(view);
                updateScanBanner();
                break;
            // On devices without NFC, only the caption remains, with its text replaced by a
            // notice, and `view` is left unset.
            case NFC:
                if (!NfcManager.nfcNotSupported(context)) {
                    removeView(caption);
                    view = new CustomButtonField(context, formField, onButtonClickListener,
                            null, onBannerClickListener, onButtonBannerTrashClickListener);
                    addView(view);
                    updateScanBanner();
                } else {
                    caption.setText(R.string.nfc_not_supported);
                }
                break;
            // No text watcher or focus listener is attached, so typing here does not reach
            // formFieldData through this class.
            case Duration:
                CustomEditText durationField = new CustomEditText(context, formField);
                if(!formFieldData.isEmpty()) {
                    durationField.setText( ( (FormFieldDuration)formFieldData.getValue()).toFormattedStr());
                }
                addView(durationField);
                view = durationField;
                break;
            default:
                break;
        }
    }

    /**
     * The read-only layout passes no add-button listeners. Banners keep their tap handling where a
     * listener is given, and every case ends with the divider below.
     */
    private void buildFieldReadOnly() {
        switch (formField.getControlType()) {
            // A Label is just its caption, with links enabled in addCaption.
            case Label:
                addCaption();
                break;
            // Attachments appear only in read-only mode. The banner shows the item count, or the
            // no-data label appears when there are no items.
            case Attachment:
                view = new CustomButtonField(context, formField, null, null,
                        onBannerClickListener, onButtonBannerTrashClickListener);
                addView(view);

                if (formFieldDataList != null && formFieldDataList.size() > 0) {
                    updateAttachmentBanner(formFieldDataList.size());
                } else {
                    addNoDataLabel();
                }
                break;
            // The thumbnail row is created only when there is data. Thumbnails are drawn read-only
            // and as non-signature thumbnails for both types.
            case Camera: // Same as Signature
            case Signature:
                view = new CustomButtonField(context, formField, null, null,
                        null, null);
                addView(view);

                if (formFieldDataList != null && formFieldDataList.size() > 0) {
                    addImageContainer();
                    for (FormFieldData cameraFormFieldData : formFieldDataList) {
                        addThumbnail(cameraFormFieldData, true, false);
                    }
                } else {
                    addNoDataLabel();
                }
                break;
            // Always adds the no-data label. hideNoDataLabel can hide it later.
            case Repeatable:
            case Table:
                view = new CustomButtonField(context, formField, onButtonClickListener, null,
                        onBannerClickListener, null);
                addView(view);

                addNoDataLabel();
                break;
            case Audio:
                view = new CustomButtonField(context, formField, onButtonClickListener, null,
                        onBannerClickListener, null);
                addView(view);
                if (formFieldDataList != null && formFieldDataList.size() > 0) {
                    FormFieldData formFieldData = formFieldDataList.get(0);
                    if (formFieldData.getValue() != null && formFieldData.getValue() instanceof FormFieldBinaryData) {
                        int durationSeconds = ((FormFieldBinaryData) formFieldData.getValue()).getDurationSeconds();
                        setAudioFieldBannerRecordingDuration(durationSeconds);
                    }
                } else {
                    addNoDataLabel();
                }
                break;
            // readOnly is true here, so a single-value banner keeps its trash can hidden.
            case Scan:
            case NFC:
                view = new CustomButtonField(context, formField, null, null,
                        onBannerClickListener, onButtonBannerTrashClickListener);
                addView(view);
                if (formFieldDataList != null && formFieldDataList.size() > 0) {
                    updateScanBanner();
                } else {
                    addNoDataLabel();
                }
                break;
            // Shows the caption and the formatted value with clickable web links. The shown text
            // is kept in readOnlyValue so getValue can return it.
            default:
                TextView caption = addCaption();
                if (!formFieldData.isEmpty()) {
                    TextView value = new TextViewRobotoLight(context);
                    value.setIncludeFontPadding(false);
                    value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_fields));
                    value.setTextColor(context.getResources().getColor(R.color.sub_title_color));

                    value.setAutoLinkMask(Linkify.WEB_URLS);
                    value.setLinkTextColor(context.getColor(R.color.link_color));
                    value.setLinksClickable(true);

                    String valueText = FormFieldDataFormatter.getInstance(context).getFormattedValue(formField,
                            formFieldData, null, false);
                    value.setText(valueText);
                    readOnlyValue = value.getText().toString();
                    addView(value);
                } else {
                    addNoDataLabel(true);
                }
                break;
        }

        // Add divider line
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(context.getResources().getColor(R.color.black_15));
        int dimenInPixels = getResources().getDimensionPixelSize(R.dimen.divider_line_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimenInPixels);
        params.setMargins(0, Utilities.convertDpToPixels(10, context), 0, Utilities.convertDpToPixels(10, context));
        frame.setLayoutParams(params);
        addView(frame);
    }

    /**
     * Shows a count banner with its trash can hidden and its tap message shown. For example, three
     * NFC reads format banner_nfc with 3, and three scans format banner_scans with 3.
     */
    private void setScanCount(int count) {
        int res = formField.getControlType() == FieldControlType.NFC
                ? R.string.banner_nfc
                : R.string.banner_scans;
        String text = getContext().getString(res, count);
        ((CustomButtonField) view).setBannerMessage(text);
        ((CustomButtonField) view).hideTrashCan(true);
        ((CustomButtonField) view).hideTapMessage(false);
    }

    /**
     * Shows one scanned value directly. The trash can appears unless readonly is set, and the tap
     * message is hidden.
     */
    private void setScanValue(String text, boolean readonly) {
        ((CustomButtonField) view).setBannerMessage(text);
        ((CustomButtonField) view).hideTrashCan(readonly);
        ((CustomButtonField) view).hideTapMessage(true);
    }

    /**
     * Checks the list size but formats the count argument. The only caller passes the list size,
     * so both agree.
     */
    private void updateAttachmentBanner(int count) {
        if (formFieldDataList.size() == 0) {
            ((CustomButtonField) view).setBannerMessage(null);
        } else {
            String text = getContext().getString(R.string.attachments_count, count);
            ((CustomButtonField) view).setBannerMessage(text);
            ((CustomButtonField) view).hideTrashCan(true);
            ((CustomButtonField) view).hideTapMessage(false);
        }
    }

    /**
     * Scan with an entry limit of 1 shows the value only when exactly one item exists, and
     * otherwise clears the banner. Scan with any other limit shows a count, so a limit of 5 with
     * one item shows "1" rather than the value. NFC ignores the limit: zero items clear the
     * banner, one shows the payload, and more show a count.
     */
    private void updateScanBanner() {
        if (formField.getControlType() == FieldControlType.Scan) {
            if (formField.getEntryLimit() == 1) {
                if (formFieldDataList.size() == 1) {
                    String scanValue = ((FormFieldScanData) formFieldDataList.get(0).getValue()).getScanValue();
                    setScanValue(scanValue, readOnly);
                } else {
                    ((CustomButtonField) view).setBannerMessage(null);
                }
            } else {
                if (formFieldDataList.size() > 0) {
                    setScanCount(formFieldDataList.size());
                } else {
                    ((CustomButtonField) view).setBannerMessage(null);
                }
            }
        } else if (formField.getControlType() == FieldControlType.NFC) {
            if (formFieldDataList.size() == 0) {
                ((CustomButtonField) view).setBannerMessage(null);
            } else if (formFieldDataList.size() == 1) {
                String nfcScanValue = ( (NfcScan)formFieldDataList.get(0).getValue()).getPayload();
                setScanValue(nfcScanValue, readOnly);
            } else {
                setScanCount(formFieldDataList.size());
            }
        }
    }

    /**
     * Empties the control and the data together. Edit-text views have their watcher detached while
     * they are cleared, so the clearing is not written back through onTextChanged. The data is
     * then cleared explicitly and the watcher attached again. Currency fields use their own
     * watcher, and custom-list drop-downs clear themselves.
     */
    public void clearCustomListValue() {
        if(formField.getControlType() == FieldControlType.Email) {
            ((CustomEditText)view).setText("");
            formFieldData.clear();
        } else if (view instanceof EditText) {
            TextWatcher textWatcher;

            if (view instanceof CustomCurrencyField) {
                textWatcher = ((CustomCurrencyField) view).getTextChangeListener();
            } else {
                textWatcher = this;
            }

            ((EditText) view).removeTextChangedListener(textWatcher);

            switch (formField.getDataType()) {
                case Currency:
                    ( (CustomCurrencyField) view ).setText("");
                    break;
                case DateTime:
                    ( (CustomEditText) view ).clearDateTimeValue();
                    break;
                default:
                    // Goes through setValue's control-type switch. For a TextBox, for example, it
                    // sets "" on the edit text.
                    setValue("");
                    break;
            }

            formFieldData.clear();
            ((EditText) view).addTextChangedListener(textWatcher);
        } else if(view instanceof CustomListDropDown) {
            ((CustomListDropDown)view).clearValue();
        }
    }

    public void enableNoValueInListLabel(boolean enabled) {
        if(view instanceof CustomEditText) {
            ( (CustomEditText) view ).enableNoDataInListLabel(enabled);
        } else if(view instanceof CustomCurrencyField) {
            ( (CustomCurrencyField) view ).enableNoDataInListLabel(enabled);
        }
    }

    /**
     * Returns the current edit-text content, else the read-only formatted text, else null. An
     * empty readOnlyValue also gives null.
     */
    public String getValue() {
        String value = null;

        if (view instanceof CustomEditText) {
            value = ((CustomEditText) view).getText().toString();
        } else if (view instanceof CustomCurrencyField) {
            value = ((CustomCurrencyField) view).getText().toString();
        } else if(!TextUtils.isEmpty(readOnlyValue)) {
            value = readOnlyValue;
        }

        return value;
    }

    /**
     * Generates a view id for each instance, then builds. A field hidden on the device is still
     * fully built, and only its visibility is set to GONE.
     */
    private void init() {
        setOrientation(VERTICAL);
        setId(Utilities.generateViewId());

        if (readOnly) {
            buildFieldReadOnly();
        } else {
            buildField();
        }

        if(formField.isHideOnDevice()) {
            setVisibility(View.GONE);
        }
    }

    public boolean hasMaxEmailAddresses() {
        return formFieldData.getValues() != null && formFieldData.getValues().size() >= EMAIL_ADDRESS_LIMIT;
    }

    /**
     * Hides rather than removes the label, so addNoDataLabel will not add another one or show it
     * again.
     */
    public void hideNoDataLabel() {
        View view = findViewWithTag(NO_DATA_LABEL_TAG);

        if(view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Only TextBox fields move the cursor. The call does nothing for other types.
     */
    public void moveCursorToEndOfData() {
        if(formField.getControlType() == FieldControlType.TextBox) {
            ((CustomEditText) view).setSelection(((CustomEditText) view).getText().length());
        }
    }

    /**
     * Replaces the whole selection list, refreshes the condition fields, then reports a focus gain
     * on the button to the host listener.
     */
    @Override
    public void onCheckedChange(CompoundButton button, List<Object> selectionList) {
        formFieldData.setValues(selectionList);
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
        focusChangeListener.onFocusChange(button, true);
    }

    /**
     * Goes from the checked id to the child index and then to the button itself. The button's tag
     * holds the value stored for that option. The i parameter is not used.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        int radioButtonId = radioGroup.getCheckedRadioButtonId();
        View radioButton = radioGroup.findViewById(radioButtonId);
        int index = radioGroup.indexOfChild(radioButton);
        RadioButton btn = (RadioButton) radioGroup.getChildAt(index);
        String selection = btn.getTag().toString();
        formFieldData.setValue(selection);
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
        focusChangeListener.onFocusChange(radioGroup, true);
    }

    /**
     * Reads the cell at the column index configured on the formField argument. An empty cell
     * leaves the stored value and the conditions unchanged, while a null row clears the data. In
     * every case the selection is then passed on to customListListener.
     */
    @Override
    public void onCustomListItemSelected(FormField formField, CustomList customList, CustomListDataRow customListDataRow) {
        if(customListDataRow != null) {
            CustomListDataValue customListDataValue = customListDataRow.getValueByIndex(formField.getCustomListFormFieldData().getColumnIndex());
            if(customListDataValue != null) {
                String value = customListDataValue.getValue();
                if(!TextUtils.isEmpty(value)) {
                    formFieldData.setValue(value);
                    calcCondFieldsUpdateListener.updateConditionFields(this.formField, 0, false);
                }
            }
        } else {
            formFieldData.clear();
            calcCondFieldsUpdateListener.updateConditionFields(this.formField, 0, false);
        }

        customListListener.onCustomListItemSelected(formField, customList, customListDataRow);
    }

    /**
     * On blur, condition fields are refreshed. Calculations are refreshed too unless this field is
     * itself a calculation field. The event is always forwarded to the host listener when one is
     * set.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
            calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);

            if(!formField.isCalculationField()) {
                calcCondFieldsUpdateListener.updateCalculationFields(formField, 0);
            }
        }

        if(focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    /**
     * Stores the text the drop-down reports for the chosen item, then refreshes the condition
     * fields.
     */
    @Override
    public void onMapItemSelected(View view, String text) {
        formFieldData.setValue(text);
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(BuildConfigUtils.isCabInternal()) {
            Log.debug("onTextChanged(): {}", s.toString());
        }

        switch (formField.getControlType()) {
            // After storing the text, if custom-list references under this field's path already
            // hold data, the host is asked to confirm deleting them.
            case TextBox: {
                formFieldData.setValue(s.toString());
                if (customListListener != null) {
                    String fieldPath = FieldPathUtils.buildPath(formField);

                    if(customListListener.getReferencesHaveData(fieldPath)) {
                        customListListener.showDeleteReferenceDataConfirmDialog(fieldPath);
                    }
                }
                break;
            }
            case Number: {
                switch (formField.getDataType()) {
                    // A lone "+" or "-" counts as no value. For example, "-12" stores BigInteger
                    // -12 and "" stores null.
                    case Int: {
                        String str = s.toString();
                        if((str.length() > 0) && !str.equals("+") && !str.equals("-")) {
                            BigInteger intVal = new BigInteger(str);
                            formFieldData.setValue(intVal);
                        }
                        else {
                            formFieldData.setValue(null);
                        }
                        break;
                    }
                    // For example, "." becomes "0." and stores 0, "-" and "-." store null, and
                    // "3.5" stores 3.5.
                    case Decimal: {
                        String str = s.toString();

                        // A lone "." is treated as "0.".
                        if( str.length() == 1 && str.charAt(0) == '.' ) {
                            str = "0.";
                        }

                        if((str.length() > 0) && !str.equals("-") && !str.equals("-.")) {
                            BigDecimal decVal = new BigDecimal(str);
                            formFieldData.setValue(decVal);
                        } else {
                            formFieldData.setValue(null);
                        }
                        break;
                    }

                    case Currency:
                        // Don't use this on currency fields. Instead, handle it
                        // in its separate Text Change Listener.
                        break;
                }
                break;
            }
            // Stores the view's ISO string rather than the raw typed text.
            case DateTime:
                formFieldData.setValue(((CustomEditText) view).getISOFormattedString());
                break;
            case Phone:
                formFieldData.setValue(s.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Empties the caller's list and resets the banner.
     */
    public void removeAllScans() {
        formFieldDataList.clear();
        updateScanBanner();
    }

    /**
     * Removes the address from the data and the first button showing the same address.
     */
    public void removeEmail(String email) {
        formFieldData.removeValue(email);

        for (int i = 0; i < emailLayout.getChildCount(); i++) {
            String value = ((CustomEmailButton) emailLayout.getChildAt(i)).getEmail();
            if (value.equals(email)) {
                emailLayout.removeViewAt(i);
                break;
            }
        }
    }

    /**
     * Removes the item by equality and updates the banner to match.
     */
    public void removeScan(FormFieldData formFieldData) {
        formFieldDataList.remove(formFieldData);
        updateScanBanner();
    }

    /**
     * Detaches the watcher so the restore is not written back through onTextChanged, then sets the
     * data directly. It depends on beforeTextChanged having recorded a value first, and resets
     * that value to "" afterwards.
     */
    public void restorePreviousTextValue() {
        Log.debug("restorePreviousTextValue(): Enter");
        ((TextView) view).removeTextChangedListener(this);
        setValue(previousTextValue);
        ((EditText) view).setSelection(previousTextValue.length());
        formFieldData.setValue(previousTextValue);
        previousTextValue = "";
        ((TextView) view).addTextChangedListener(this);
    }

    /**
     * For example, 125 seconds gives 2 minutes and 5 seconds, shown as "02:05", and 3600 seconds
     * gives "60:00" because minutes are not capped. Locale.US keeps the digits ASCII. Zero or
     * negative values clear the banner.
     */
    public void setAudioFieldBannerRecordingDuration(int durationSeconds) {
        if (view instanceof CustomButtonField) {
            if (durationSeconds > 0) {
                long minutes = durationSeconds / 60;
                long seconds = (durationSeconds) % 60;
                String durationStr = String.format(Locale.US, "%02d:%02d", minutes, seconds);
                String text = getContext().getString(R.string.duration, durationStr);
                ((CustomButtonField) view).setBannerMessage(text);
            } else {
                ((CustomButtonField) view).setBannerMessage(null);
            }
        }
    }

    /**
     * Shows the entry count on the button banner, or clears the banner when there are no entries.
     * It does nothing when `view` is not a CustomButtonField.
     */
    public void setSectionFieldBannerEntriesCount(int entriesCount) {
        if (view instanceof CustomButtonField) {
            if (entriesCount > 0) {
                String text = context.getResources().getString(R.string.entries, entriesCount);
                ((CustomButtonField) view).setBannerMessage(text);
            } else {
                ((CustomButtonField) view).setBannerMessage(null);
            }
        }
    }

    /**
     * Writes a value into the control, formatted for its type. Apart from Email, formFieldData is
     * not changed here. When this class's watcher is attached, the text change flows back through
     * onTextChanged instead.
     */
    public void setValue(Object value) {
        switch (formField.getControlType()) {
            case Number:
                switch (formField.getDataType()) {
                    // A BigDecimal is rounded to zero decimal places with CABCalc.ROUND_MODE, so
                    // 7.00 shows "7". Any other value uses toString.
                    case Int: {
                        String formattedVal;

                        if(value instanceof BigDecimal) {
                            formattedVal =
                                    String.valueOf( ( (BigDecimal) value).setScale(0, CABCalc.ROUND_MODE).stripTrailingZeros().longValue() );
                        } else {
                            formattedVal = value.toString();
                        }

                        if (BuildConfigUtils.isCabInternal()) {
                            Log.debug("setValue(): {}", formattedVal);
                        } else {
                            Log.debug("setValue(): Int");
                        }

                        ((TextView) view).setText(formattedVal);
                        break;
                    }
                    // Currency formatting is left to the currency field's setCalcValue.
                    case Currency: {
                        if (BuildConfigUtils.isCabInternal()) {
                            Log.debug("setValue(): {}", value.toString());
                        } else {
                            Log.debug("setValue(): Currency");
                        }
                        ((CustomCurrencyField) view).setCalcValue(value);
                        break;
                    }
                    // Limits the value to MAX_FRACTION_PART_LEN decimals and drops trailing zeros.
                    // toPlainString avoids exponent form, so 1.500 shows "1.5" and 1E+3 shows
                    // "1000".
                    default: {
                        if (value instanceof BigDecimal) {
                            BigDecimal bigVal = ( (BigDecimal) value).setScale(CustomEditText.MAX_FRACTION_PART_LEN, CABCalc.ROUND_MODE).stripTrailingZeros();
                            String sciStr = bigVal.toPlainString();

                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("setValue(): {}", sciStr);
                            } else {
                                Log.debug("setValue(): Big Decimal");
                            }

                            ((TextView) view).setText(sciStr);
                        } else {
                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("setValue(): {}", value.toString());
                            }
                            ((TextView) view).setText(value.toString());
                        }
                        break;
                    }
                }
                break;
            // A List replaces all stored addresses, while any other value is appended. The edit
            // text then shows the formatted full list.
            case Email: {
                if (value instanceof List) {
                    formFieldData.setValues((List) value);
                } else {
                    formFieldData.addValue(value);
                }

                String formattedEmailValue = FormFieldDataFormatter.getInstance(context)
                        .getFormattedValue(formField, formFieldData, null, false);
                ((CustomEditText) view).setText(formattedEmailValue);
                break;
            }
            case DateTime:
                ((CustomEditText) view).setDateTimeValue(formField.getDateTimeFormat(), value.toString());
                break;
            // Any value that is not a FormFieldDuration blanks the field.
            case Duration: {
                if(value instanceof FormFieldDuration) {
                    String formattedDuration = ((FormFieldDuration)value).toFormattedStr();

                    if (BuildConfigUtils.isCabInternal()) {
                        Log.debug("setValue(): {}", formattedDuration);
                    }
                    ((CustomEditText)view).setText(formattedDuration);
                } else {
                    ((CustomEditText)view).setText("");
                }
                break;
            }
            default:
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("setValue(): {}", value.toString());
                } else {
                    Log.debug("setValue: default/string");
                }
                ((TextView) view).setText(value.toString());
                break;
        }
    }

    /**
     * Shows the search screen for a custom list field.
     */
    public void showCustomListSearchScreen() {
        if (view instanceof CustomListDropDown) {
            ((CustomListDropDown) view).showCustomListSearchScreen();
        }
    }

    /**
     * Checks a string against the field's expected format without needing an instance. Null or
     * empty always fails. Otherwise it starts valid and any failed check sets it false. A TextBox
     * accepts any non-empty text, and unlisted control types fail.
     */
    public static boolean validateApiFieldValue(String fieldValue, FormField formField) {
        boolean validFlag = false;

        Log.debug("validateApiFieldValue(): value={}, control type={}, data type={}, date time format={}",
                fieldValue,
                formField.getControlType(),
                formField.getDataType(),
                formField.getDateTimeFormat());

        if (!TextUtils.isEmpty(fieldValue)) {
            validFlag = true; // Optimism

            switch (formField.getControlType()) {
                case TextBox:
                    break;
                case Number:
                    switch (formField.getDataType()) {
                        case Int:
                            try {
                                // Integer.parseInt limits the accepted range to 32-bit, so
                                // "3000000000" is rejected.
                                Integer.parseInt(fieldValue);
                            } catch (NumberFormatException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validFlag = false;
                            }
                            break;
                        case Decimal:
                            try {
                                Double.parseDouble(fieldValue);
                            } catch (NumberFormatException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validFlag = false;
                            }
                            break;
                        case Currency:
                            // Valid when CustomCurrencyField.parseCurrency returns a number.
                            Number currencyVal = CustomCurrencyField.parseCurrency(fieldValue, formField);

                            if (currencyVal == null) {
                                validFlag = false;
                            }
                            break;
                        default:
                            Log.debug("validateApiFieldValue(): Unsupported data type");
                            validFlag = false;
                            break;
                    }
                    break;
                case Email:
                    String[] addresses = fieldValue.split(",");
                    for (String addr : addresses) {
                        if (!Utilities.isEmailValid(addr)) {
                            Log.debug("validateApiFieldValue(): {} is not valid", addr);
                            validFlag = false;
                        }
                    }

                  break;
                case DateTime:
                    // Each DateTimeParts value has one fixed pattern: "HH:mm:ss" for Time,
                    // "yyyy-MM-dd" for Date, and the two joined by a literal T for DateTime.
                    switch (formField.getDateTimeFormat()) {
                        case Time:
                            try {
                                CustomDateTimeFormatter fmt = CustomDateTimeFormatter.forPattern("HH:mm:ss");
                                fmt.parseDateTime(fieldValue);

                            } catch (IllegalArgumentException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validFlag = false;
                            }
                            break;
                        case Date:
                            try {
                                CustomDateTimeFormatter fmt = CustomDateTimeFormatter.forPattern("yyyy-MM-dd");
                                fmt.parseDateTime(fieldValue);

                            } catch (IllegalArgumentException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validFlag = false;
                            }
                            break;
                        case DateTime:
                            try {
                                CustomDateTimeFormatter fmt = CustomDateTimeFormatter.forPattern("yyyy-MM-dd'T'HH:mm:ss");
                                fmt.parseDateTime(fieldValue);

                            } catch (IllegalArgumentException e) {
                                Log.debug("validateApiFieldValue(): ", e);
                                validFlag = false;
                            }
                            break;
                        default:
                            Log.debug("validateApiFieldValue(): Unsupported date time format");
                            validFlag = false;
                    }
                    break;
                default:
                    Log.debug("validateApiFieldValue(): Unsupported control type");
                    validFlag = false;
                    break;
            }
        } else {
            Log.debug("validateApiFieldValue(): Value is empty");
        }

        return validFlag;
    }


    /**
     * Commits the typed address. Empty input is ignored. At the limit, a message is shown. A valid
     * address is stored and the input cleared. An invalid one shows a message and asks for focus
     * back through post, so the request runs after the current focus change has finished.
     */
    public void updateEmailField() {
        CustomEmailField emailField = (CustomEmailField) view;

        if(!emailField.isEmpty()) {
            if (hasMaxEmailAddresses()) {
                Utilities.showMessage(context,
                        getResources().getString(R.string.max_email_address_limit));
            } else if(emailField.isValid()) {
                addEmail(emailField.getEmail());
                emailField.clearField();
            } else {
                Utilities.showMessage(context,
                        getResources().getString(R.string.invalid_email));

                view.post(new Runnable() {
                    @Override
                    public void run() {
                        emailField.getEditText().requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Forwards the event first, then commits the entry when the input loses focus.
     */
    private OnFocusChangeListener emailFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            focusChangeListener.onFocusChange(v, hasFocus);

            if (!hasFocus) {
                updateEmailField();
            }
        }
    };

    /**
     * Commits on Done, IME_NULL or the Enter key. It returns false so the default editor handling
     * still runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                updateEmailField();
            }

            return false;
        }
    };

    /**
     * The clicked view's tag holds the address to remove.
     */
    private OnClickListener removeEmailClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = (String) v.getTag();
            removeEmail(email);
        }
    };

    public FormField getFormField() {
        return formField;
    }

    public FormFieldData getFormFieldData() {
        return formFieldData;
    }

    public ArrayList<FormFieldData> getFormFieldDataList() {
        return formFieldDataList;
    }

    /**
     * Treats a null list as size 0.
     */
    public int getFormFieldDataListSize() {
        return formFieldDataList != null ? formFieldDataList.size() : 0;
    }

    /**
     * Reads the FormFieldScanData value for Scan fields and the NfcScan payload for NFC fields.
     * Other types give "".
     */
    public String getScanValue(int index) {
        if(formField.getControlType() == FieldControlType.Scan) {
            return ((FormFieldScanData) formFieldDataList.get(index).getValue()).getScanValue();
        } else if(formField.getControlType() == FieldControlType.NFC) {
            return ((NfcScan) formFieldDataList.get(index).getValue()).getPayload();
        } else {
            return "";
        }
    }

    public View getView() {
        return view;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * The index is 1-based: removeAudio(1) removes element 0.
     */
    public void removeAudio(int index) {
        formFieldDataList.remove(index - 1);
    }

    /**
     * Replaces the definition only. Views that were already built are not changed.
     */
    public void setFormField(FormField formField) {
        this.formField = formField;
    }

    public void setFormFieldData(FormFieldData formFieldData) {
        this.formFieldData = formFieldData;
    }

    /**
     * Forwards the query to customListListener.
     */
    @Override
    public boolean getReferencesHaveData(String fieldPath) {
        return customListListener.getReferencesHaveData(fieldPath);
    }

    @Override
    public String getFormFieldValue(String fieldPath) {
        return customListListener.getFormFieldValue(fieldPath);
    }

    @Override
    public void showDeleteReferenceDataConfirmDialog(String fieldPath) {
        customListListener.showDeleteReferenceDataConfirmDialog(fieldPath);
    }

    /**
     * Applies the linkified text to `view`, which it casts to a TextView.
     */
    public void setLinkifyResult(Spannable result) {
        LinkifyManager.Companion.applyLinkifyResult((TextView)view, result);
    }

    public void setView(View view) { this.view = view; }

    /**
     * Delegates to ThumbnailHelper, passing the shared list and the thumbnail row.
     */
    public void updateThumbnail(BinaryTag bt, boolean readOnlyForm) {
        ThumbnailHelper.INSTANCE.updateThumbnail(bt, readOnlyForm, formFieldDataList, imageContainer, formHeaderId, context);
    }
}
