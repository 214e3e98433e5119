/*
 * Holds a form's pages of field definitions and runs its calculations and hide conditions.
 * buildCalculations scans every formula and condition for bracketed field references, records on
 * each referenced field the path of the field or page that depends on it, and compiles the
 * expression into tokens. When a field changes, updateCalculationFields and updateConditionFields
 * follow those recorded paths, re-evaluate through cabCalc with this Form as the value source, and
 * write results into formData and calcCondResultListener, cascading up to a fixed depth. A Form
 * built by createFromSection stands for one repeatable or table section: it has a single page,
 * reads non-section paths from the main form and its data, and is fed stored section items one at
 * a time. Pages and engine version must be set and buildCalculations run before evaluation, and
 * formData (plus dataAccess for section work) must be set before createFormFieldData,
 * initCalcCondFieldValues or any update method.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollaren.customappbuilder.calc.CABCalc;
import com.sollaren.customappbuilder.calc.CABCalcException;
import com.sollaren.customappbuilder.calc.CABCalcParseException;
import com.sollaren.customappbuilder.calc.CABCalcParser;
import com.sollaren.customappbuilder.calc.CABCalcTokenType;
import com.sollaren.customappbuilder.calc.FieldValuesListener;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.ui.fragment.CalcCondResultsListener;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Form extends BaseModel implements FieldValuesListener, CalcCondFieldsUpdateListner {
    private static final Logger Log = LoggerFactory.getLogger(Form.class);
    /**
     * Index given to the single page of a section Form; section sub-field paths are always looked
     * up on this page.
     */
    public static final int DEFAULT_SECTION_PAGE_INDEX = 1;
    /**
     * isEngineVersionSupported compares against this, so a form with a higher engine version gets
     * no references or compiled tokens.
     */
    public static final int SUPPORTED_ENGINE_VERSION = 17;
    /**
     * Depth cap for cascading updates: each cascade step raises recurseLevel by one, and a call
     * made at this level updates its own target but logs an error instead of cascading further.
     */
    private final static int MAX_CALC_COND_RECURSION_LIMIT = 10;
    /**
     * filterReferencesHaveData recurses while its level is below this, so it can examine
     * dependents one level deeper than the calculation and condition cascade.
     */
    private final static int MAX_CUSTOM_LIST_RECURSION_LIMIT = MAX_CALC_COND_RECURSION_LIMIT + 1;

    /**
     * Main form of a section Form, used to resolve paths that do not name a section sub-field;
     * null for a main form.
     */
    private Form mainForm;
    /**
     * Cleared only by createFromSection; it decides whether paths resolve on this form's own pages
     * or split between the section page and the main form.
     */
    private boolean isMainForm = true;
    private IDataAccess dataAccess;
    /**
     * Page and field index, in the main form, of the section field this Form represents;
     * buildCalculations uses them to register three-part calculation references.
     */
    private int mainFormSectionFieldIndex;
    private int mainFormSectionFieldPageIndex;
    private int EngineVersion;
    private List<FormPage> Pages;
    /**
     * One evaluator per Form, shared by calculateField and evaluateCondition.
     */
    private CABCalc cabCalc = new CABCalc();
    /**
     * Receives every calculation and condition result this form writes; may be null, and every use
     * checks for that.
     */
    private CalcCondResultsListener calcCondResultListener;
    /**
     * Values the calculations read and write; lookups here assume it has been set through
     * setFormData.
     */
    private FormData formData;
    /**
     * Values of the main form, read by a section Form when a path points outside the section.
     */
    private FormData mainFormData;
    @SerializedName("PaymentFieldPath")
    private String paymentFieldPath;


    /**
     * Records the page index on the field, then links custom lists: a custom list field with
     * filters registers itself on the fields its filters read, while any other top-level field
     * that points at a custom list field registers itself as that field's child. isSection is true
     * for sub-fields of a section, and for those the child link is skipped.
     */
    private void attemptBuildCustomListReferences(int pageIndex, int fieldIndex, FormField field, boolean isSection) {

        field.setPageIndex(pageIndex);

        if (field.getControlType() == FieldControlType.CustomList) {
            if (field.getCustomListFormFieldData() != null && field.getCustomListFormFieldData().getFilter() != null) {
                buildCustomListFilterReferences(pageIndex, fieldIndex, field, isSection);
            }
        } else {
            if (!isSection) {
                if (field.getCustomListFormFieldReference() != null && field.getCustomListFormFieldReference().getFieldPath() != null) {
                    buildCustomListChildReferences(pageIndex, field);
                }
            }
        }
    }

    /**
     * Handles the conditions of a page when formField is null, or of a field otherwise; pathPrefix
     * is the owner's own path. Every bracketed reference in a non-empty condition leads to the
     * referenced field, which gets the owner's path as a condition reference of the same type, so
     * a change to it re-evaluates the owner. The whole condition is then compiled; a parse error
     * propagates to buildCalculations, which stops building the remaining pages.
     */
    private void buildConditions(FieldsContainer page, FormField formField, Pattern conditionPagePattern, CABCalcParser calcParser) throws CABCalcParseException {
        String pathPrefix;
        if (formField == null) {
            pathPrefix = FieldPathUtils.buildPath(page.getIndex());
        } else {
            pathPrefix = FieldPathUtils.buildPath(page.getIndex(), formField.getIndex());
        }

        // The only caller checks that this map is non-null and non-empty before calling.
        Map<FormConditionType, String> conditions = formField != null ? formField.getConditions() : page.getConditions();

        for (Map.Entry<FormConditionType, String> entry : conditions.entrySet()) {
            FormConditionType conditionType = entry.getKey();
            String condition = entry.getValue();

            if (TextUtils.isEmpty(condition)) {
                continue;
            }

            Matcher matcher = conditionPagePattern.matcher(condition);

            while (matcher.find()) {
                FormField conditionField = null;

                // Parses only the bracketed text the matcher found, not the surrounding
                // expression.
                FieldPathUtils.PathValues startPathValues = FieldPathUtils.parsePath(condition.substring(matcher.start(), matcher.end()));
                // A main form resolves the reference on its own pages; a section Form resolves
                // section sub-field paths on its single page and everything else on the main form,
                // and a reference it cannot resolve is skipped without error.
                if (isMainForm()) {
                    conditionField = findFormField(startPathValues.getPageIndex(), startPathValues.getFieldIndex());
                } else {
                    if (startPathValues.isSectionFieldPath()) {
                        conditionField = findFormField(DEFAULT_SECTION_PAGE_INDEX, startPathValues.getSectionFieldIndex());
                    } else {
                        if (mainForm != null) {
                            conditionField = mainForm.findFormField(startPathValues.getPageIndex(), startPathValues.getFieldIndex());
                        }
                    }
                }
                if (conditionField != null) {
                    conditionField.addConditionReference(conditionType, pathPrefix);
                }
            }
            // Compiled tokens are stored per condition type, so a page or field can carry several
            // independent conditions.
            if (formField == null) {
                page.addConditionTokens(conditionType, calcParser.parseInfixExpression(condition));
            } else {
                formField.addConditionTokens(conditionType, calcParser.parseInfixExpression(condition));
            }
        }
    }

    /**
     * A section path is first reduced to its section part by extractSectionPath before lookup; the
     * field found then lists this field's two-part path as a custom list child, which
     * filterReferencesHaveData reads.
     */
    private void buildCustomListChildReferences(int pageIndex, FormField field) {

        String mainFormFieldPath = field.getCustomListFormFieldReference().getFieldPath();
        String path = FieldPathUtils.isSectionFieldPath(mainFormFieldPath) ? FieldPathUtils.extractSectionPath(mainFormFieldPath) : mainFormFieldPath;
        FormField mainFormField = findFormField(path);
        if (mainFormField != null) {
            mainFormField.addCustomListChildReference(FieldPathUtils.buildPath(pageIndex, field.getIndex()));
        }
        field.setPageIndex(pageIndex);
    }

    /**
     * Each filter definition names the field that supplies the filter value, and that field gets
     * the path of the filtered list: two-part for a top-level list, three-part (page, section
     * field, sub-field index) for a list inside a section.
     */
    private void buildCustomListFilterReferences(int pageIndex, int fieldIndex, FormField formField, boolean isSection) {

        for (CustomListFilterDefinition filterDef : formField.getCustomListFormFieldData().getFilter()) {
            String fieldDefPath = filterDef.getFilterValueFieldReference();
            boolean isSectionFilter = FieldPathUtils.isSectionFieldPath(fieldDefPath);

            // A section Form skips filters that read main-form fields, since it only resolves
            // section paths on its own page; section filter paths are reduced before lookup.
            if (!isMainForm() && !isSectionFilter) {
                continue;
            } else if (isSectionFilter) {
                fieldDefPath = FieldPathUtils.extractSectionPath(fieldDefPath);
            }

            FormField referencedField = findFormField(fieldDefPath);
            if (referencedField != null) {
                referencedField.addCustomListFilterReference(!isSection ? FieldPathUtils.buildPath(pageIndex, fieldIndex) : FieldPathUtils.buildPath(pageIndex, fieldIndex, formField.getIndex()));
            }
        }
    }

    /**
     * Builds a one-page Form at DEFAULT_SECTION_PAGE_INDEX holding the section's fields and
     * compiles its calculations at once. EngineVersion stays at the int default of 0, which always
     * passes isEngineVersionSupported. If formSection is null the page has no field list, which
     * buildCalculations tolerates. The caller still has to set formData, and dataAccess where
     * needed, before evaluating.
     */
    public static Form createFromSection(int formFieldSectionPageIndex, int formFieldSectionFieldIndex, FormSection formSection, Form mainForm, FormData mainFormData) {
        Form section = new Form();

        FormPage sectionPage = new FormPage();
        sectionPage.setIndex(DEFAULT_SECTION_PAGE_INDEX);
        if (formSection != null) {
            sectionPage.setFields(formSection.getFields());
        }

        section.Pages = new ArrayList<>();
        section.Pages.add(sectionPage);
        section.isMainForm = false;
        section.mainFormSectionFieldPageIndex = formFieldSectionPageIndex;
        section.mainFormSectionFieldIndex = formFieldSectionFieldIndex;
        section.mainForm = mainForm;
        section.mainFormData = mainFormData;
        section.buildCalculations();
        return section;
    }

    /**
     * The pattern matches "[P" followed by one or more characters other than "]" and a closing
     * "]", so each such bracket in a formula or condition is treated as one field reference. One
     * parser instance serves every page; a parse error in any page is logged and leaves later
     * pages without references or tokens.
     */
    public void buildCalculations() {
        try {
            if (isEngineVersionSupported()) {
                Pattern fieldPattern = Pattern.compile("\\[P([^]]+)\\]");

                CABCalcParser calcParser = new CABCalcParser();
                for (FieldsContainer fieldsContainer : this.Pages) {
                    buildCalculations(fieldsContainer, fieldPattern, calcParser);
                }
            } else {
                Log.error("buildCalculations(): Won't build form calcs due to form engine version not supported - {}", getEngineVersionsStr());
            }
        } catch (CABCalcParseException e) {
            Log.error("buildCalculations(): ", e);
        }
    }

    /**
     * Returns null when the field has no compiled tokens, either because it has no formula or
     * because buildCalculations did not compile it; evaluation passes false as the flag
     * evaluateCondition passes as true.
     */
    public Object calculateField(FormField formField, FieldValuesListener fieldValuesListener) throws CABCalcException {

        if (formField.getCalcTokens() != null) {
            return this.cabCalc.evaluateCompiledExpression(formField.getCalcTokens(), fieldValuesListener, false);
        }

        return null;
    }

    /**
     * Makes sure formData has one entry per page and per field, creating only the entries find
     * does not already return, so repeated calls keep existing values. A page with no fields still
     * gets its page entry.
     */
    public void createFormFieldData(boolean isSectionHiddenIfEmpty, List<Integer> persistedPageIndexes, boolean isCardReader) {

        Log.debug("createFormFieldData(): Enter");

        for (FieldsContainer page : Pages) {
            if (formData.findPageValue(page.getIndex()) == null) {
                Log.debug("createFormFieldData(): Creating FormFieldData for page {}", page.getIndex());
                FormFieldData fieldData = new FormFieldData(page.getIndex());
                formData.getFieldValues().add(fieldData);
            }

            boolean isPersisted = persistedPageIndexes != null && persistedPageIndexes.contains(page.getIndex());

            if (page.getFields() == null || page.getFields().size() <= 0) {
                continue;
            }

            for (FormField field : page.getFields()) {
                FormFieldData fieldData = formData.findFieldValue(page.getIndex(), field.getIndex());
                if (fieldData == null) {
                    Log.debug("createFormFieldData(): Creating FormFieldData for field P:{};F:{}", page.getIndex(), field.getIndex());
                    fieldData = new FormFieldData(page.getIndex(), field.getIndex());

                    if (field.getControlType() == FieldControlType.Label) {
                        fieldData.setLabel(true);
                    }

                    formData.getFieldValues().add(fieldData);
                }

                // Defaults are applied only for pages not in persistedPageIndexes and only when
                // neither flag is set; setDefaultValue further limits this to data that is still
                // empty.
                if (!isPersisted && !isSectionHiddenIfEmpty && !isCardReader) {
                    Form.setDefaultValue(field, fieldData);
                }
            }
        }
    }

    /**
     * Two forms are equal when their engine versions match and Utilities.areListsEqual accepts
     * their page lists; data, listeners and section links are not compared.
     */
    @Override
    public boolean equals(Object object) {

        boolean isEqual = false;
        Form form = (Form) object;

        if (this.EngineVersion != form.EngineVersion) {
            return isEqual;
        }

        if (Utilities.areListsEqual(this.Pages, form.Pages)) {
            isEqual = true;
        }

        return isEqual;
    }

    /**
     * Picks the page's tokens when formField is null, otherwise the field's; a true result means
     * hide, and a page or field with no tokens for the type yields false.
     */
    public boolean evaluateCondition(FormConditionType type, FieldsContainer page, FormField formField, FieldValuesListener fieldValuesListener) throws CABCalcException {

        List compiledExpression;

        if (formField == null) {
            compiledExpression = page.getConditionTokens(type);
        } else {
            compiledExpression = formField.getConditionTokens(type);
        }
        if (compiledExpression != null) {
            return (Boolean) this.cabCalc.evaluateCompiledExpression(compiledExpression, fieldValuesListener, true);
        }
        return false;
    }

    /**
     * Reports whether a field, or any field whose custom list it filters, directly or through
     * further filters, holds visible data. At level 0 the starting field's own data is not
     * checked, only its filter dependents. At deeper levels a main-form section field with stored
     * items counts, as does a non-empty value that is not hidden, or such a value on any custom
     * list child. Starting at 0, dependents are checked through level 11; at that level each
     * remaining reference logs an error instead.
     */
    public boolean filterReferencesHaveData(String path, int recurseLevel) {

        FormField filterField = findFormField(path);
        FormFieldData filterFieldData = formData.findFieldValue(path);

        if (filterField != null && filterFieldData != null) {

            if (recurseLevel > 0) {

                // dataAccess must be set for this count of stored section items to be read.
                if (isMainForm && filterField.isSectionField()) {
                    FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);
                    if (dataAccess.getSectionFormItemsCount(formData.getFormHeaderId(), pathValues.getPageIndex(), pathValues.getFieldIndex()) > 0) {
                        return true;
                    }
                }

                if (!filterFieldData.isEmpty() && !filterFieldData.isHidden()) {
                    return true;
                }

                if (filterField.getCustomListChildReferences() != null) {
                    for (String childPath : filterField.getCustomListChildReferences()) {
                        FormFieldData childFilterFieldData = formData.findFieldValue(childPath);
                        if (childFilterFieldData != null && !childFilterFieldData.isEmpty() && !childFilterFieldData.isHidden()) {
                            return true;
                        }
                    }
                }
            }

            List<String> filterRefs = filterField.getCustomListFilterReferences();

            if (filterRefs != null) {
                for (String ref : filterRefs) {
                    if (recurseLevel < MAX_CUSTOM_LIST_RECURSION_LIMIT) {
                        if (filterReferencesHaveData(ref, recurseLevel + 1)) {
                            return true;
                        }
                    } else {
                        Log.error("filterReferencesHaveData(): To many recursion levels (limit={}): {}", MAX_CUSTOM_LIST_RECURSION_LIMIT, recurseLevel);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans top-level fields and the sub-fields of Repeatable and Table fields, with -1 filling
     * the path parts that do not apply. A Repeatable or Table field that itself matches is added
     * and its sub-fields are not scanned. Each page is expected to have a field list.
     */
    public List<FieldPathUtils.PathValues> findFieldPathsByControlType(FieldControlType fieldControlType) {
        List<FieldPathUtils.PathValues> valuesList = new ArrayList<>();
        for (FieldsContainer page : this.Pages) {
            for (FormField field : page.getFields()) {
                if (field.getControlType() == fieldControlType) {
                    valuesList.add(FieldPathUtils.buildPathValues(page.getIndex(), field.getIndex(), -1, -1, -1));
                } else if (field.getControlType() == FieldControlType.Repeatable || field.getControlType() == FieldControlType.Table) {
                    for (FormField sectionField : field.getSection().getFields()) {
                        if (sectionField.getControlType() == fieldControlType) {
                            valuesList.add(FieldPathUtils.buildPathValues(page.getIndex(), field.getIndex(), -1, sectionField.getIndex(), -1));
                        }
                    }
                }
            }
        }
        return valuesList;
    }

    /**
     * Same scan as findFieldPathsByControlType, matching on data type and, when dateTimeParts is
     * given, also on the date-time format; a null dateTimeParts matches any format.
     */
    @NonNull
    public List<FieldPathUtils.PathValues> findFieldPathsByDataType(@NonNull FieldDataType fieldDataType, @Nullable DateTimeParts dateTimeParts) {
        List<FieldPathUtils.PathValues> valuesList = new ArrayList<>();
        for (FieldsContainer page : Pages) {
            for (FormField field : page.getFields()) {
                if (field.getDataType() == fieldDataType && (dateTimeParts == null || field.getDateTimeFormat() == dateTimeParts)) {
                    valuesList.add(FieldPathUtils.buildPathValues(page.getIndex(), field.getIndex(), -1, -1, -1));
                } else if (field.getControlType() == FieldControlType.Repeatable || field.getControlType() == FieldControlType.Table) {
                    for (FormField sectionField : field.getSection().getFields()) {
                        if (sectionField.getDataType() == fieldDataType && (dateTimeParts == null || sectionField.getDateTimeFormat() == dateTimeParts)) {
                            valuesList.add(FieldPathUtils.buildPathValues(page.getIndex(), field.getIndex(), -1, sectionField.getIndex(), -1));
                        }
                    }
                }
            }
        }
        return valuesList;
    }

    /**
     * In a main form the sub-field index of the path is ignored and the top-level field is
     * returned; in a section Form it selects the sub-field on the page.
     */
    public FormField findFormField(String path) {
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);
        return findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex(), pathValues.getSectionFieldIndex());
    }

    /**
     * Returns the first top-level field whose API id is non-empty and equal to the argument;
     * section sub-fields are not searched, and a null or empty argument never matches.
     */
    public FormField findFormFieldByApiFieldId(String apiFieldId) {
        for (FieldsContainer fieldsContainer : Pages) {
            for (FormField field : fieldsContainer.getFields()) {
                String fieldApiId = field.getApiFieldId();
                if (!TextUtils.isEmpty(fieldApiId) && fieldApiId.equals(apiFieldId)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Only the page index of the path is used, so a field path returns the page that holds the
     * field.
     */
    public FieldsContainer findFormPage(String path) {

        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);

        for (FieldsContainer fieldsContainer : Pages) {

            if (fieldsContainer.getIndex() == pathValues.getPageIndex()) {
                return fieldsContainer;
            }
        }
        return null;
    }

    /**
     * Aggregate over one sub-field of a section, read from stored section items through the
     * section field's data and dataAccess. The section field is found on this form and then its
     * sub-field definition, whose data type decides the empty result. A token type other than the
     * five aggregates returns null.
     */
    @Override
    public Object getAggregateValue(CABCalcTokenType aggregateType, String path, boolean nullIfEmpty) {

        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);

        int sectionFieldIndex = pathValues.getSectionFieldIndex();

        FormField formField = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
        formField = formField.findSectionFormField(sectionFieldIndex);

        FormFieldData formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());

        int calcType;

        switch (aggregateType) {
            case Sum:
                calcType = IDataAccess.SECTION_FORM_AGGREGATE_TYPE_SUM;
                break;
            case Max:
                calcType = IDataAccess.SECTION_FORM_AGGREGATE_TYPE_MAX;
                break;
            case Min:
                calcType = IDataAccess.SECTION_FORM_AGGREGATE_TYPE_MIN;
                break;
            case Avg:
                calcType = IDataAccess.SECTION_FORM_AGGREGATE_TYPE_AVG;
                break;
            case Count:
                calcType = IDataAccess.SECTION_FORM_AGGREGATE_TYPE_COUNT;
                break;
            default:
                return null;
        }

        Object aggregateValue = formFieldData.getAggregateValue(calcType, formData.getFormHeaderId(), sectionFieldIndex, dataAccess);

        // Hidden section or no aggregate: with nullIfEmpty this gives NullValue; otherwise a
        // Duration sub-field gives NullValueDuration unless calcType is 4, and anything else gives
        // BigInteger.ZERO, so a hidden Sum over an Int sub-field evaluates as 0.
        if (nullIfEmpty) {
            return formFieldData.isHidden() || aggregateValue == null ? FieldValuesListener.NullValue : aggregateValue;
        } else if (formFieldData.isHidden() || aggregateValue == null) {
            return formField.getDataType() == FieldDataType.Duration && calcType != 4 ? FieldValuesListener.NullValueDuration : BigInteger.ZERO;
        } else {
            return aggregateValue;
        }
    }

    /**
     * Value source for cabCalc during evaluation. Paths resolve on this form, or for a section
     * Form on its page for section paths and on the main form and its data otherwise, which needs
     * mainForm and mainFormData set. A missing field or data entry logs and returns null.
     */
    @Override
    public Object getFieldValue(String path, boolean nullIfEmpty) {

        FormField formField;
        FormFieldData formFieldData;
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);

        if (isMainForm()) {
            formField = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
            formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
        } else {
            if (pathValues.isSectionFieldPath()) {
                formField = findFormField(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
                formFieldData = formData.findFieldValue(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
            } else {
                formField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                formFieldData = mainFormData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
            }
        }

        if (formField == null) {
            Log.error("getFieldValue(): Could not find form field with path: {}", path);
            return null;
        } else if (formFieldData == null) {
            Log.error("getFieldValue(): Could not find form field data with path: {}", path);
            return null;
        }

        List<Object> values = formFieldData.getValues();

        // A list is returned whenever the field is array-typed or the data already holds a list;
        // with nullIfEmpty a hidden or missing list becomes EmptyArray, while without it the list
        // is returned even if the field is hidden.
        if (formField.getInstances() == InstanceType.ArrayType || values != null) {

            if (nullIfEmpty && (formFieldData.isHidden() || values == null)) {
                return FieldValuesListener.EmptyArray;
            } else {
                return values;
            }
        } else if (formField.getInstances() == InstanceType.SingleType) {

            Object value = formFieldData.getValue();

            // With nullIfEmpty, hidden or missing values become NullValue; otherwise they become a
            // typed empty value (NullValueDateTime, NullValueDuration or BigInteger.ZERO) so
            // arithmetic can proceed. DateTime values are stored as strings and parsed into
            // date-time objects before use.
            if (nullIfEmpty) {
                return formFieldData.isHidden() || value == null ? FieldValuesListener.NullValue : formField.getDataType() == FieldDataType.DateTime ? CustomDateTimeFormatter.getIsoNoMsDateOptionalLocalDateTimeFormatter().parseDateTime(value.toString()) : value;
            } else if (formFieldData.isHidden() || value == null) {
                return formField.getDataType() == FieldDataType.DateTime ? NullValueDateTime : formField.getDataType() == FieldDataType.Duration ? NullValueDuration : BigInteger.ZERO;
            } else if (formField.getDataType() == FieldDataType.DateTime) {
                String dateTimeVal = value.toString();
                return CustomDateTimeFormatter.getIsoNoMsDateOptionalLocalDateTimeFormatter().parseDateTime(dateTimeVal);
            }

            return value;
        }

        // Reached only for an instance type that is neither array nor single.
        return null;
    }

    /**
     * Returns null when the page list is empty.
     */
    public List<FormField> getFirstPageFields() {
        return Pages.size() >= 1 ? Pages.get(0).getFields() : null;
    }

    /**
     * Recomputes every condition and calculation from scratch with forced updates, so stored
     * hidden flags are rewritten even when unchanged. For each page the page's Hidden condition
     * runs first, then its fields; the first page in list order never has its page condition
     * applied here.
     */
    public void initCalcCondFieldValues() {

        Log.debug("initCalcCondFieldValues(): Enter");

        int itr = 0;
        for (FieldsContainer page : Pages) {

            if (itr > 0) { //Skip the first page...

                String path = FieldPathUtils.buildPath(page.getIndex());
                FormConditionType conditionType = FormConditionType.Hidden;

                if (page.isConditionPage(conditionType)) {
                    updateConditionPage(conditionType, path, 0, true);
                }
            }

            initCalcCondFieldValues(page);

            itr++;
        }
    }

    /**
     * Recomputes one calculation field and stores the result, then cascades to the fields whose
     * conditions and calculations read it. A section path resolves to the section page; in a main
     * form, updateCalculationFields routes section paths elsewhere, so they reach here only in a
     * section Form. Parse-less or failed calculations store an empty string, and a Duration with
     * no result stores null.
     */
    public void updateCalculationField(String path, int recurseLevel) {

        FormField field;
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);

        if (pathValues.isSectionFieldPath()) {
            field = findFormField(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
        } else {
            field = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
        }

        if (field == null) {
            Log.error("updateCalculationField(): Could not find field using path: {}", path);
            return;
        }

        Log.debug("updateCalculationField(): path: {} - field: {} - formula: {}", path, BuildConfigUtils.isCabInternal() ? field.getCaption() : "HIDDEN", field.getFormula());

        Object calcResultValue;
        try {
            calcResultValue = calculateField(field, this);
            // A formula that could not be parsed has no tokens, and its null result is stored as a
            // failed calculation's is.
            if (calcResultValue == null) {
                calcResultValue = "";
            }
        } catch (ArithmeticException | CABCalcException e) {
            Log.error("updateCalculationField(): Calculation result error: {} ", e.getMessage());
            calcResultValue = "";
        }

        String loggingCalcValue;
        if (calcResultValue instanceof BigDecimal) {
            loggingCalcValue = ((BigDecimal) calcResultValue).toPlainString();
        } else if (calcResultValue instanceof FormFieldDuration) {
            FormFieldDuration formFieldDuration = ((FormFieldDuration) calcResultValue);
            if (formFieldDuration.getNoResult()) {
                calcResultValue = null;
                loggingCalcValue = "No result";
            } else {
                loggingCalcValue = formFieldDuration.toFormattedStr();
            }
        } else {
            // Cannot be null here, since a null result was already replaced by an empty string.
            loggingCalcValue = calcResultValue.toString();
        }

        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("updateCalculationField(): Calculation result: {}", loggingCalcValue);
        } else {
            Log.debug("updateCalculationField(): Calculation result computed ");
        }

        FormFieldData formFieldData;

        // Only a section Form maps section paths onto its own page; otherwise the top-level page
        // and field indexes are used.
        if (pathValues.isSectionFieldPath() && !isMainForm) {
            formFieldData = formData.findFieldValue(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
        } else {
            formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
        }

        if (formFieldData != null) {
            // A read-only entry keeps its value and the listener is not told, but the cascade
            // below still runs.
            if (!formFieldData.isReadOnly()) {
                formFieldData.setValue(calcResultValue);

                if (calcCondResultListener != null) {
                    calcCondResultListener.setCalculationResult(path, calcResultValue);
                }

            } else {
                Log.error("updateCalculationField(): Field is read only - won't update: {}", path);
            }
        } else {
            Log.error("updateCalculationField(): Could not find field data using path: {}", path);
        }

        // Starting from level 0, cascades run at levels 1 through 10; a call at level 10 stores
        // its result and stops.
        if (recurseLevel >= MAX_CALC_COND_RECURSION_LIMIT) {
            Log.error("updateCalculationField(): To many recursion levels (limit={}): {}", MAX_CALC_COND_RECURSION_LIMIT, recurseLevel);
        } else {
            recurseLevel++;

            updateConditionFields(field, recurseLevel, false);
            updateCalculationFields(field, recurseLevel);
        }


    }

    /**
     * Walks the calculation references registered on the changed field. In a main form a
     * three-part section path means a calculation inside a section reads this field, so every
     * stored item of that section is recalculated; any other path recalculates one field. The
     * level is passed on unchanged because callers have already raised it.
     */
    @Override
    public void updateCalculationFields(FormField field, int recurseLevel) {
        if (field.getCalcReferences() != null) {
            Log.debug("updateCalculationFields(): Referenced calculation field change: index: {} - caption: {} - recurse level: {}", field.getIndex(), field.getCaption(), recurseLevel);
            for (String path : field.getCalcReferences()) {
                if (isMainForm && FieldPathUtils.isSectionFieldPath(path)) {
                    updateSectionFieldItems(path, recurseLevel);
                } else {
                    updateCalculationField(path, recurseLevel);
                }
            }
        }
    }

    /**
     * Re-evaluates one field's condition and sets its hidden flag to the result, so true hides the
     * field. An evaluation error falls back to the field's hasInverseResult value. The state
     * changes only when the result differs from the current one or the update is forced, which
     * also ends cascades through conditions that leave nothing changed.
     */
    public void updateConditionField(FormConditionType conditionType, String path, int recurseLevel, boolean forceUpdate) {

        FormField formField = findFormField(path);

        if (formField == null) {
            Log.error("updateConditionField(): Could not find field using path: {}", path);
            return;
        }

        Log.debug("updateConditionField(): path: {} - field: {} - type: {} - condition: {}", path, BuildConfigUtils.isCabInternal() ? formField.getCaption() : "HIDDEN", conditionType, formField.getCondition(conditionType));

        Boolean conditionResult;
        try {
            conditionResult = evaluateCondition(conditionType, null, formField, this);
        } catch (ArithmeticException | CABCalcException e) {
            Log.error("updateConditionField(): Condition result error: {}", e.getMessage());
            conditionResult = formField.hasInverseResult(conditionType);
        }

        Log.debug("updateConditionField(): Condition result: {}={}", conditionType, conditionResult);

        boolean isFieldShowing;
        boolean isPageShowing = true;

        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);
        FormFieldData formPageData = formData.findPageValue(pathValues.getPageIndex());

        // A main form without the page entry cannot update; a section Form tolerates a missing
        // page entry and treats the page as showing.
        if (isMainForm() && formPageData == null) {
            Log.debug("updateConditionField(): formPageData is null for path={}", path);
            return;
        }

        FormFieldData formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());

        if (formFieldData == null) {
            Log.debug("updateConditionField(): formFieldData is null for path={}", path);
            return;
        }

        if (isMainForm() && formPageData.isHidden()) {
            isPageShowing = false;
        }

        isFieldShowing = !formFieldData.isHidden();

        if ((conditionResult && isFieldShowing) || (!conditionResult && !isFieldShowing) || forceUpdate) {

            // A field on a hidden page stays hidden even when its own condition would show it.
            if (!isPageShowing && !conditionResult) {
                Log.warn("updateConditionField(): Page for field is hidden - forcing field hidden");
                conditionResult = true;
            }

            formFieldData.setHidden(conditionResult);

            // These capture controls have extra per-instance data entries, which are hidden or
            // shown together with the field.
            if (formField.getControlType() == FieldControlType.Camera
                    || formField.getControlType() == FieldControlType.Signature
                    || formField.getControlType() == FieldControlType.Audio
                    || formField.getControlType() == FieldControlType.Scan
                    || formField.getControlType() == FieldControlType.NFC) {
                List<FormFieldData> instances = formData.findInstanceFieldValues(pathValues.getPageIndex(), pathValues.getFieldIndex());
                if (instances != null) {
                    for (FormFieldData instance : instances) {
                        instance.setHidden(conditionResult);
                    }
                }
            }

            if (calcCondResultListener != null) {
                calcCondResultListener.setConditionResult(path, conditionResult);
            }

            // Cascades to dependents at the next level; at MAX_CALC_COND_RECURSION_LIMIT the field
            // is still updated but nothing further is.
            if (recurseLevel >= MAX_CALC_COND_RECURSION_LIMIT) {
                Log.error("updateConditionField(): To many recursion levels (limit={}): {}", MAX_CALC_COND_RECURSION_LIMIT, recurseLevel);
            } else {
                recurseLevel++;
                updateConditionFields(formField, recurseLevel, forceUpdate);
                updateCalculationFields(formField, recurseLevel);
            }
        }
    }

    /**
     * Only Hidden condition references are followed; a field path re-evaluates one field's
     * condition and any other path re-evaluates a whole page.
     */
    @Override
    public void updateConditionFields(FormField field, int recurseLevel, boolean forceUpdate) {
        if (field.getConditionReferences(FormConditionType.Hidden) != null) {
            Log.debug("updateConditionFields(): Referenced condition field change: index: {} - caption: {} - recurse level: {}", field.getIndex(), field.getCaption(), recurseLevel);
            for (String path : field.getConditionReferences(FormConditionType.Hidden)) {
                if (FieldPathUtils.isFieldPath(path)) { //If the condition references a field...
                    updateConditionField(FormConditionType.Hidden, path, recurseLevel, forceUpdate);
                } else { //If the condition references an entire page...
                    updateConditionPage(FormConditionType.Hidden, path, recurseLevel, forceUpdate);
                }
            }
        }
    }

    /**
     * Re-evaluates a page's condition and, when the result differs from the page's current state
     * or the update is forced, applies it to the page and then to each field. When the page
     * becomes visible, fields with their own condition of this type are re-evaluated instead of
     * shown outright; otherwise each field simply takes the page's state. Each field's dependents
     * are then cascaded one level deeper.
     */
    public void updateConditionPage(FormConditionType conditionType, String path, int recurseLevel, boolean forceUpdate) {

        FieldsContainer conditionPage = findFormPage(path);

        if (conditionPage == null) {
            Log.error("updateConditionPage(): Could not find page using path: {}", path);
            return;
        }

        Log.debug("updateConditionPage(): page: {} - type: {} - condition: {}", conditionPage.getCaption(), conditionType, conditionPage.getCondition(conditionType));

        Boolean conditionResult;
        try {
            conditionResult = evaluateCondition(conditionType, conditionPage, null, this);
        } catch (ArithmeticException | CABCalcException e) {
            Log.error("updateConditionPage(): Condition result error: {}", e.getMessage());
            conditionResult = conditionPage.hasInverseResult(conditionType);
        }

        Log.debug("updateConditionPage(): Condition result: {}={}", conditionType, conditionResult);

        boolean isPageShowing = true;

        FormFieldData formPageData = formData.findPageValue(conditionPage.getIndex());
        if (formPageData == null) {
            Log.debug("updateConditionPage(): formPageData is null for index={}", conditionPage.getIndex());
            return;
        }

        isPageShowing = !formPageData.isHidden();

        // As for fields, an unchanged, unforced result leaves the page and its fields untouched.
        if ((conditionResult && isPageShowing) || (!conditionResult && !isPageShowing) || forceUpdate) {

            formPageData.setHidden(conditionResult);

            if (calcCondResultListener != null) {
                calcCondResultListener.setConditionResult(path, conditionResult);
            }

            for (int ii = 0; ii < conditionPage.getFields().size(); ii++) {

                FormField pageField = conditionPage.getFields().get(ii);

                FormFieldData formFieldData = formData.findFieldValue(conditionPage.getIndex(), pageField.getIndex());
                if (formFieldData == null) {
                    Log.debug("updateConditionPage(): formFieldData is null for page={},index={}", conditionPage.getIndex(), pageField.getIndex());
                    return;
                }
                final String fieldPath = FieldPathUtils.buildPath(conditionPage.getIndex(), pageField.getIndex());
                if (!conditionResult && pageField.isConditionField(conditionType)) {
                    // This re-evaluation starts at level 0 rather than at the page's level, with
                    // the same force flag as the page.
                    updateConditionField(conditionType, fieldPath, 0, forceUpdate);
                } else {
                    formFieldData.setHidden(conditionResult);

                    if (pageField.getControlType() == FieldControlType.Camera
                            || pageField.getControlType() == FieldControlType.Signature
                            || pageField.getControlType() == FieldControlType.Audio
                            || pageField.getControlType() == FieldControlType.Scan
                            || pageField.getControlType() == FieldControlType.NFC) {
                        List<FormFieldData> instances = formData.findInstanceFieldValues(conditionPage.getIndex(), pageField.getIndex());
                        if (instances != null) {
                            for (FormFieldData instance : instances) {
                                instance.setHidden(conditionResult);
                            }
                        }
                    }

                    if (calcCondResultListener != null) {
                        calcCondResultListener.setConditionResult(fieldPath, conditionResult);
                    }
                }

                if (recurseLevel >= MAX_CALC_COND_RECURSION_LIMIT) {
                    Log.error("updateConditionPage(): To many recursion levels (limit={}): {}", MAX_CALC_COND_RECURSION_LIMIT, recurseLevel);
                } else {
                    updateConditionFields(pageField, recurseLevel + 1, false);
                    updateCalculationFields(pageField, recurseLevel + 1);
                }
            }
        }
    }

    /**
     * Recalculates every stored item of a main-form section field after a main-form value it reads
     * has changed. With no stored items nothing happens, not even a cascade. One section Form is
     * built and reused: items numbered 1 to the count, for example 1, 2 and 3 for a count of 3,
     * are each loaded, run through initCalcCondFieldValues and saved back, while empty items are
     * skipped.
     */
    public void updateSectionFieldItems(String path, int recurseLevel) {
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);
        FormField field = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());

        Log.debug("updateSectionFieldItems(): path: {} - field: {} - formula: {}", path, BuildConfigUtils.isCabInternal() ? field.getCaption() : "HIDDEN", field.getFormula());

        long formHeaderId = formData.getFormHeaderId();
        int sectionFieldItemCount = dataAccess.getSectionFormItemsCount(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex());
        if (sectionFieldItemCount > 0) {
            Log.debug("updateSectionFieldItems(): Updating calculation on {} section items", sectionFieldItemCount);

            // The section's formulas are compiled again on each call, since the section Form is
            // built here rather than kept.
            Form section = createFromSection(pathValues.getPageIndex(), pathValues.getFieldIndex(), field.getSection(), this, formData);
            section.setDataAccess(dataAccess);

            for (int ii = 1; ii <= sectionFieldItemCount; ii++) {
                FormData sectionItem = dataAccess.getSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(), ii);
                if (!sectionItem.isEmpty()) {
                    section.setFormData(sectionItem);
                    section.initCalcCondFieldValues();
                    dataAccess.saveSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(), ii, sectionItem);
                }
            }

            // The aggregate cache is cleared after saving so that later aggregates over this
            // section read the recalculated items.
            FormFieldData fieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
            fieldData.clearAggregatValuesCache();

            Log.debug("updateSectionFieldItems(): Updating section items finished");

            // Only calculation dependents of the section field are cascaded here, not its
            // condition dependents.
            if (recurseLevel >= MAX_CALC_COND_RECURSION_LIMIT) {
                Log.error("updateSectionFieldItems(): To many recursion levels (limit={}): {}", MAX_CALC_COND_RECURSION_LIMIT, recurseLevel);
            } else {
                recurseLevel++;
                updateCalculationFields(field, recurseLevel);
            }
        }
    }

    /**
     * -1 means no sub-field, so the top-level field with this index is returned.
     */
    public FormField findFormField(int pageIndex, int fieldIndex) {
        return findFormField(pageIndex, fieldIndex, -1);
    }

    /**
     * Finds the page by index, then matches fieldIndex in a main form or when sectionFieldIndex is
     * -1, and sectionFieldIndex otherwise. For example, in a section Form findFormField(1, 5, 2)
     * returns the field with index 2 on page 1, and the 5 is ignored.
     */
    public FormField findFormField(int pageIndex, int fieldIndex, int sectionFieldIndex) {
        FieldsContainer page = null;

        for (FieldsContainer fieldsContainer : this.Pages) {
            if (fieldsContainer.getIndex() == pageIndex) {
                page = fieldsContainer;
                break;
            }
        }

        if (page != null) {
            if (isMainForm() || sectionFieldIndex == -1) {
                for (FormField formField : page.getFields()) {
                    if (formField.getIndex() == fieldIndex) {
                        return formField;
                    }
                }
            } else {
                for (FormField formField : page.getFields()) {
                    if (formField.getIndex() == sectionFieldIndex) {
                        return formField;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Page conditions are handled first, then each top-level field's formula, conditions and
     * custom list links. Only top-level fields are scanned for formulas here; a section's
     * sub-field formulas are compiled in the Form that createFromSection builds.
     */
    private void buildCalculations(FieldsContainer page, Pattern fieldPattern, CABCalcParser calcParser) throws CABCalcParseException {
        if (page.getConditions() != null && page.getConditions().size() > 0) {
            buildConditions(page, null, fieldPattern, calcParser);
        }

        if (page.getFields() != null && page.getFields().size() > 0) {
            for (int ii = 0; ii < page.getFields().size(); ii++) {
                FormField field = page.getFields().get(ii);
                String formula = field.getFormula();

                if (!TextUtils.isEmpty(formula)) {
                    String mainFormField;
                    // A section Form registers the three-part path of its sub-field, so a
                    // main-form field read by a section formula carries a section path, and
                    // updateCalculationFields in the main form then recalculates the stored
                    // section items.
                    if (isMainForm()) {
                        mainFormField = FieldPathUtils.buildPath(page.getIndex(), field.getIndex());
                    } else {
                        mainFormField = FieldPathUtils.buildPath(this.mainFormSectionFieldPageIndex, this.mainFormSectionFieldIndex, field.getIndex());
                    }

                    Matcher matcher = fieldPattern.matcher(formula);
                    while (matcher.find()) {

                        FormField formalaField = null;
                        // Reference lookup follows the same split as in buildConditions;
                        // references that resolve nowhere are skipped.
                        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(formula.substring(matcher.start(), matcher.end()));

                        if (isMainForm()) {
                            formalaField = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                        } else if (pathValues.isSectionFieldPath()) {
                            formalaField = findFormField(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
                        } else {
                            if (mainForm != null) {
                                formalaField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                            }
                        }


                        if (formalaField != null) {
                            formalaField.addCalculationReference(mainFormField);
                        }
                    }

                    // Tokens are compiled after the references are recorded; a parse error here
                    // propagates and leaves later fields unbuilt.
                    field.setCalcTokens(calcParser.parseInfixExpression(formula));
                }

                if (field.getConditions() != null && field.getConditions().size() > 0) {
                    buildConditions(page, field, fieldPattern, calcParser);
                }

                // For a section field each sub-field is linked with isSection true, so filter
                // references get three-part paths and child links are skipped.
                if (field.isSectionField()) {
                    for (FormField sectionField : field.getSection().getFields()) {
                        attemptBuildCustomListReferences(page.getIndex(), field.getIndex(), sectionField, true);
                    }
                } else {
                    attemptBuildCustomListReferences(page.getIndex(), field.getIndex(), field, false);
                }
            }
        }
    }

    /**
     * For each field with a Hidden condition the condition is forced first, then any calculation
     * runs; both start at level 0 and may cascade into other fields.
     */
    public void initCalcCondFieldValues(FieldsContainer page) {

        Log.debug("initCalcCondFieldValues(): page={}", page.getIndex());

        if (page.getFields() != null && page.getFields().size() > 0) {
            for (FormField field : page.getFields()) {

                String path = FieldPathUtils.buildPath(page.getIndex(), field.getIndex());
                FormConditionType conditionType = FormConditionType.Hidden;

                if (field.isConditionField(conditionType)) {
                    updateConditionField(conditionType, path, 0, true);
                }

                if (field.isCalculationField()) {
                    updateCalculationField(path, 0);
                }
            }
        }
    }

    /**
     * Plain lookup resolved like the listener variant: returns null for a hidden field or a
     * missing field or data entry, otherwise the raw stored value with no date parsing, list
     * handling or typed empty values.
     */
    public Object getFieldValue(String path) {

        FormField formField;
        FormFieldData formFieldData;
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);

        if (isMainForm()) {
            formField = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
            formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
        } else {
            if (pathValues.isSectionFieldPath()) {
                formField = findFormField(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
                formFieldData = formData.findFieldValue(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
            } else {
                formField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                formFieldData = mainFormData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
            }
        }

        if (formField == null) {
            Log.error("getFieldValue(): Could not find form field with path: {}", path);
            return null;
        } else if (formFieldData == null) {
            Log.error("getFieldValue(): Could not find form field data with path: {}", path);
            return null;
        }

        return formFieldData.isHidden() ? null : formFieldData.getValue();
    }

    public int getEngineVersion() {
        return this.EngineVersion;
    }

    /**
     * Used in log messages when the engine version check fails.
     */
    public String getEngineVersionsStr() {
        return String.format("Supported: %d Actual: %d", SUPPORTED_ENGINE_VERSION, EngineVersion);
    }

    public Form getMainForm() {
        return this.mainForm;
    }

    public List<FormPage> getPages() {
        return this.Pages;
    }

    public String getPaymentFieldPath() {
        return this.paymentFieldPath;
    }

    /**
     * True for a null page list as well as an empty one.
     */
    public boolean isEmpty() {
        return this.Pages == null || this.Pages.size() == 0;
    }

    /**
     * An unset version of 0 counts as supported.
     */
    public boolean isEngineVersionSupported() {
        return EngineVersion <= SUPPORTED_ENGINE_VERSION;
    }

    public boolean isMainForm() {
        return this.isMainForm;
    }

    public void setCalcCondResultListener(CalcCondResultsListener calcCondResultsListener) {
        calcCondResultListener = calcCondResultsListener;
    }

    public void setDataAccess(IDataAccess mDataAccess) {
        dataAccess = mDataAccess;
    }

    public void setEngineVersion(int engineVersion) {
        this.EngineVersion = engineVersion;
    }

    /**
     * A section Form swaps in each stored item through this before recalculating it.
     */
    public void setFormData(FormData formData) {
        this.formData = formData;
    }

    public void setPages(List<FormPage> pages) {
        this.Pages = pages;
    }

    public void setPaymentFieldPath(String paymentFieldPath) {
        this.paymentFieldPath = paymentFieldPath;
    }

    /**
     * Fills a field's data from its default only when the data is empty and a default exists.
     * Array fields get each default added in order. Single Number fields parse the default string
     * into BigInteger for Int or BigDecimal for Decimal and Currency, and those constructors throw
     * NumberFormatException on a non-numeric string; a Number field of any other data type gets
     * nothing. Other single fields get the default as a string, and other instance types are left
     * unchanged.
     */
    public static void setDefaultValue(FormField formField, FormFieldData formFieldData) {

        //Set default values only if they have not yet been set
        if (formFieldData.isEmpty() && formField.hasDefaultValue()) {
            if (formField.getInstances() == InstanceType.ArrayType) {
                formField.getDefaultValue().forEach(defaultValue -> formFieldData.addValue(defaultValue));
            } else if (formField.getInstances() == InstanceType.SingleType) {
                if (formField.getControlType() == FieldControlType.Number) {
                    if (formField.getDataType() == FieldDataType.Int) {
                        formFieldData.setValue(new BigInteger(formField.getDefaultValueAsString()));
                    } else if (formField.getDataType() == FieldDataType.Decimal) {
                        formFieldData.setValue(new BigDecimal(formField.getDefaultValueAsString()));
                    } else if (formField.getDataType() == FieldDataType.Currency) {
                        formFieldData.setValue(new BigDecimal(formField.getDefaultValueAsString()));
                    }
                } else {
                    formFieldData.setValue(formField.getDefaultValueAsString());
                }
            }
        }
    }
}
