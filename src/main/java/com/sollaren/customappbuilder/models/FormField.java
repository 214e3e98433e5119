/*
 * Holds one form field's settings and the lookup, condition and calculation data that goes with
 * them, with defaults filled in by the constructor. The add methods build the reference lists and
 * condition maps only on first use and skip duplicates, so their getters return null until
 * something has been added. A field that belongs to a section reaches its sibling fields through
 * the shared FormSection. Equality and hashing use only Index and Caption. Gson reads the
 * annotated members under their SerializedName keys and the other members under their own names.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.calc.CABCalcToken;
import com.sollaren.customappbuilder.calc.CABCalcTokenType;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedHashTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class FormField extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private int Index;
    private String Caption;
    private String Formula;
    private boolean Required;
    private InstanceType Instances;
    private List<String> Values;
    /**
     * Upper bound for checkScanCount; the default of 1 allows a single scan.
     */
    private int EntryLimit = 1;
    private FormSection Section;
    /**
     * Keys are the decimal strings of the integers in LookupKeyOrdering, which is how
     * orderLookupValuesByOrderingKey matches the two.
     */
    private Map<String, String> LookupValues;
    private List<Integer> LookupKeyOrdering;

    private FieldAttribute Attribute;
    private FieldDataType DataType;
    private FieldControlType ControlType;

    private TextEntryType textEntryType;
    private PhoneFormat phoneFormat;
    private Currency Currency;

    private int pageIndex;

    private Map<FormConditionType, String> Conditions;

    /**
     * A non-empty list makes isCalculationField true.
     */
    private List<CABCalcToken> calcTokens;
    private List<String> calcReferences;
    private Map<FormConditionType, List<CABCalcToken>> conditionTokens;
    private Map<FormConditionType, List<String>> conditionReferences;
    private List<String> customListFilterReferences;
    private List<String> customListChildReferences;

    @SerializedName("ApiFieldId")
    private String apiFieldId;

    @SerializedName("CustomListReference")
    private CustomListFormFieldReference customListFormFieldReference; // optional
    @SerializedName("CustomListData")
    private CustomListFormFieldData customListFormFieldData;

    /**
     * Only the first element is used by getDefaultValueAsString, and hasDefaultValue needs at
     * least one element.
     */
    @SerializedName("DefaultValue")
    @JsonAdapter(DefaultValueTypeAdapter.class)
    private List<String> defaultValue;

    private DateTimeParts DateTimeFormat;

    private ScanParameters ScanParameters;

    private boolean EmailCC;

    private boolean HideOnDevice;

    private int MinValue;
    private int MaxValue;

    /**
     * Sets defaults for a single-instance text box: alpha text entry, US phone format,
     * date-and-time format, a fresh Currency, and MinValue and MaxValue of 0 and 60.
     */
    public FormField()
    {
        super();
        Required = false;
        EntryLimit = 1;
        Instances = InstanceType.SingleType;
        DataType = FieldDataType.Text;
        ControlType = FieldControlType.TextBox;
        textEntryType = TextEntryType.Alpha;
        Currency = new Currency();
        phoneFormat = PhoneFormat.US;
        DateTimeFormat = DateTimeParts.DateTime;
        MinValue = 0;
        MaxValue = 60;
    }

    /**
     * Creates the list on first call and ignores a ref already present, compared with equals, so
     * each reference is kept once in the order it was first added.
     */
    public void addCalculationReference(String ref) {
        if(calcReferences == null)
            calcReferences = new ArrayList<>();

        if(!calcReferences.contains(ref))
            calcReferences.add(ref);
    }

    /**
     * Keeps a separate de-duplicated reference list for each condition type and creates the map
     * and each list on first use.
     */
    public void addConditionReference(FormConditionType conditionType, String ref) {
        if(conditionReferences == null)
            conditionReferences = new HashMap<>();

        List<String> references = conditionReferences.get(conditionType);
        if(references == null) {
            references = new ArrayList<>();
            conditionReferences.put(conditionType, references);
        }

        if(!references.contains(ref))
            references.add(ref);
    }

    /**
     * Replaces any tokens already stored for this type. Once any list is stored, even an empty
     * one, isConditionField returns true for that type.
     */
    public void addConditionTokens(FormConditionType conditionType, List<CABCalcToken> tokens) {
        if(conditionTokens == null)
            conditionTokens = new HashMap<>();

        conditionTokens.put(conditionType, tokens);
    }

    public void addCustomListChildReference(String refName) {
        if(customListChildReferences == null)
            customListChildReferences = new ArrayList<>();

        if(!customListChildReferences.contains(refName))
            customListChildReferences.add(refName);
    }

    public void addCustomListFilterReference(String refName) {
        if(customListFilterReferences == null)
            customListFilterReferences = new ArrayList<>();

        if(!customListFilterReferences.contains(refName))
            customListFilterReferences.add(refName);
    }

    @Override
    public boolean equals(Object object){
        if (!(object instanceof FormField))
            return false;
        FormField otherField = (FormField) object;
        return this.Index == otherField.Index && Utilities.areObjectsEqual(this.Caption, otherField.Caption);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Index, Caption);
    }

    /**
     * Returns the first field in this field's section whose index matches. It returns null when no
     * field matches or when this field has no section.
     */
    public FormField findSectionFormField(int formFieldIndex){
        FormField found = null;
        if (isSectionField()){
            for (FormField sectionField: this.Section.getFields()){
                if (sectionField.getIndex() == formFieldIndex){
                    found = sectionField;
                    break;
                }
            }
        }
        return found;
    }

    public String getCondition(FormConditionType conditionType){
        if(Conditions == null)
            return null;
        return Conditions.get(conditionType);
    }

    public List<String> getConditionReferences(FormConditionType conditionType) {
        if(conditionReferences == null)
            return null;
        return conditionReferences.get(conditionType);
    }

    public List<CABCalcToken> getConditionTokens(FormConditionType conditionType) {
        if(conditionTokens != null)
            return conditionTokens.get(conditionType);
        else
            return null;
    }

    /**
     * Returns "" when there is no default and otherwise only the first element, so ["a","b"] gives
     * "a".
     */
    public String getDefaultValueAsString(){
        return this.defaultValue != null && this.defaultValue.size() > 0 ? this.defaultValue.get(0) : "";
    }

    // Attempts to return up to maxSectionFieldCount index numbers separated by comma.
    // This may return less than maxSectionFieldCount values if field is not a section field
    // or if the underlying section does not have that number of properly ordered fields
    public String getSectionFieldIndiciesCsv(int maxSectionFieldCount){
        StringBuilder result = new StringBuilder();
        if (this.isSectionField()) {
            int size = this.Section.getFields().size();

            int currentSectionFieldCount = 0;
            for (int i = 0; currentSectionFieldCount < maxSectionFieldCount && i < size; i++) {
                FormField sectionField = Section.getFields().get(i);
                if (sectionField.getControlType() != FieldControlType.Label) {
                    if (result.length() > 0) {
                        result.append(',');
                    }
                    result.append(sectionField.getIndex());
                    currentSectionFieldCount++;
                }
            }
        }
        return result.toString();
    }

    public boolean hasDefaultValue() {
        return this.defaultValue != null && this.defaultValue.size() > 0;
    }

    /**
     * True only when the last token stored for this condition is the function "not". An absent or
     * empty token list returns false.
     */
    public boolean hasInverseResult(FormConditionType conditionType) {
        List<CABCalcToken> tokens = getConditionTokens(conditionType);
        if (tokens == null)
            return false;

        boolean result = false;

        int size = tokens.size();
        if (size > 0) {
            CABCalcToken token = tokens.get(size - 1);
            if (token.getTokenType() == CABCalcTokenType.Function && token.getTokenValue().equals("not")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Does nothing unless both collections exist and are the same size. For example, ordering
     * [2,1] with values {"1":"A","2":"B"} becomes {"2":"B","1":"A"}.
     */
    public void orderLookupValuesByOrderingKey() {
        if(LookupKeyOrdering == null || (LookupValues == null) || (LookupValues.size() != LookupKeyOrdering.size()))
            return;

        // A linked map keeps the insertion order during iteration, which is what makes the new
        // order visible.
        Map<String, String> orderedLookupValues = new LinkedHashTreeMap<>();
        for(Integer i : LookupKeyOrdering) {
            String key = String.valueOf(i);
            // An ordering value with no matching key is stored with a null value, and keys left
            // out of the ordering are dropped.
            orderedLookupValues.put(key, LookupValues.get(key));
        }
        LookupValues = orderedLookupValues;
    }

    /**
     * Throws NullPointerException when ScanParameters is unset, and also when scanText is null
     * because its length is read first.
     */
    public boolean validateScanText(String scanText) {
        Objects.requireNonNull(this.ScanParameters);

        if(1000 < scanText.length() || scanText.isEmpty()) // throw out values greater than 1000
            return false;

        // A text length of -1 turns off the exact-length check. With 12 set, only 12-character
        // scans pass.
        if (this.ScanParameters.getTextLength() != -1 && scanText.length() != this.ScanParameters.getTextLength()) {
            return false;
        }

        switch(this.ScanParameters.getValidationType()) {
            case StartsWith:
                // The validation-text checks are case-sensitive plain substring tests.
                return scanText.startsWith(this.ScanParameters.getValidationText());
            case EndsWith:
                return scanText.endsWith(this.ScanParameters.getValidationText());
            case Contains:
                return scanText.contains(this.ScanParameters.getValidationText());
            // Any other validation type accepts a scan that passed the length checks above.
            default:
                return true;
        }
    }

    public Map<FormConditionType, List<CABCalcToken>> getConditionTokens() {
        return conditionTokens;
    }

    /**
     * True while scanCount is still below EntryLimit. With the default limit of 1, a count of 0
     * passes and a count of 1 does not.
     */
    public boolean checkScanCount(int scanCount) {
        return EntryLimit > scanCount;
    }

    public String getApiFieldId() {
        return apiFieldId;
    }

    public List<String> getCalcReferences() {
        return calcReferences;
    }

    public List<CABCalcToken> getCalcTokens() {
        return calcTokens;
    }

    public String getCaption() {
        return Caption;
    }

    public Map<FormConditionType, String> getConditions() {
        return Conditions;
    }

    public FieldControlType getControlType() {
        return ControlType;
    }

    public Currency getCurrency() {
        return Currency;
    }

    public List<String> getCustomListChildReferences() {
        return customListChildReferences;
    }

    public List<String> getCustomListFilterReferences() {
        return customListFilterReferences;
    }

    public CustomListFormFieldData getCustomListFormFieldData() {
        return customListFormFieldData;
    }

    public CustomListFormFieldReference getCustomListFormFieldReference() {
        return customListFormFieldReference;
    }

    public FieldDataType getDataType() {
        return DataType;
    }

    public DateTimeParts getDateTimeFormat() { return DateTimeFormat; }

    public List<String> getDefaultValue() { return defaultValue; }

    public int getEntryLimit() {
        return EntryLimit;
    }

    public String getFormula() {
        return Formula;
    }

    public int getIndex() {
        return Index;
    }

    public InstanceType getInstances() {
        return Instances;
    }

    public Map<String, String> getLookupValues() {
        return LookupValues;
    }

    public int getMaxValue() {
        return MaxValue;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public PhoneFormat getPhoneFormat() {
        return phoneFormat;
    }

    public ScanParameters getScanParameters() {
        return ScanParameters;
    }

    public FormSection getSection() {
        return Section;
    }

    public TextEntryType getTextEntryType() {
        return textEntryType;
    }

    public List<String> getValues() {
        return Values;
    }

    public boolean isAttachmentField() {
        return this.getDataType() == FieldDataType.Attachment;
    }

    public boolean isCalculationField() {
        // Needs at least one token; an empty list does not count.
        return calcTokens != null && calcTokens.size() > 0;
    }

    /**
     * True whenever a token list is stored for the type, even an empty one.
     */
    public boolean isConditionField(FormConditionType conditionType) { return getConditionTokens(conditionType) != null; }

    public boolean isCustomListChild() {
        return customListFormFieldReference != null;
    }

    public boolean isDateTimeField() {
        return this.getDataType() == FieldDataType.DateTime;
    }

    public boolean isHideOnDevice() {
        return HideOnDevice;
    }

    public boolean isLabelField() {
        return this.getControlType() == FieldControlType.Label;
    }

    public boolean isPictureField() {
        return this.getDataType() == FieldDataType.Picture;
    }

    public boolean isRequired() {
        return Required;
    }

    public boolean isSectionField(){
        return this.Section != null;
    }

    /**
     * Requires both a section and a minimum instance count above zero.
     */
    public boolean isSectionFieldRequired(){
        return this.isSectionField() && this.Section.getMinInstanceCount() > 0;
    }

    public void setApiFieldId(String apiFieldId) {
        this.apiFieldId = apiFieldId;
    }

    public void setAttribute(FieldAttribute attribute) {
        Attribute = attribute;
    }

    public void setCalcTokens(List<CABCalcToken> calcTokens) {
        this.calcTokens = calcTokens;
    }

    public void setCaption(String caption) {
        Caption = caption;
    }

    public void setControlType(FieldControlType controlType) {
        ControlType = controlType;
    }

    public void setCurrency(Currency currency) { Currency = currency; }

    public void setDataType(FieldDataType dataType) {
        DataType = dataType;
    }

    public void setDateTimeFormat(DateTimeParts dateTimeFormat) { DateTimeFormat = dateTimeFormat; }

    public void setDefaultValue(List<String> val) { this.defaultValue = val; }

    public void setEmailCC(boolean emailCC) {
        EmailCC = emailCC;
    }

    public void setEntryLimit(int entryLimit) {
        EntryLimit = entryLimit;
    }

    public void setFormula(String formula) {
        Formula = formula;
    }

    public void setIndex(int index) {
        Index = index;
    }

    public void setInstances(InstanceType instances) {
        Instances = instances;
    }

    public void setLookupValues(Map<String, String> lookupValues) {
        LookupValues = lookupValues;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPhoneFormat(PhoneFormat phoneFormat) {
        this.phoneFormat = phoneFormat;
    }

    public void setScanParameters(ScanParameters scanParameters) { ScanParameters = scanParameters; }

    public void setSection(FormSection section) {
        Section = section;
    }

    public void setTextEntryType(TextEntryType textEntryType) {
        this.textEntryType = textEntryType;
    }

    @Override
    public String toString() {
        // Formats with a fixed US locale so the index is written the same way on every device
        // locale.
        return String.format(Locale.US, "Index=%d, Caption=%s", Index, Caption);
    }
}
