/*
 * Holds a set of translations for a form and applies them in place. Translations is keyed by
 * position strings built from page, field and section-field indexes. translateForm walks every
 * page, then every field and each field's section fields, looks up each key and replaces captions
 * and lookup values where the entry has them. Where an entry or its content is missing, it logs an
 * error and leaves the text as it was. Translations must be set before translateForm is called.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguagePack extends BaseModel
{
    private static final Logger Log = LoggerFactory.getLogger(LanguagePack.class);
    private long CompanyModuleId;
    private long ModifiedTimestamp;
    private String Culture;
    private String Version;
    private String Caption;
    private String Description;
    private Map<String, LanguagePackItem> Translations;
    private boolean NotDownloaded;

    /**
     * Builds a key such as P:2;F:5 for field 5 on page 2. A fieldIndex of -1 leaves the field part
     * out, giving P:2 for the page itself.
     */
    private String constructFormFieldPath(int pageIndex, int fieldIndex)
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("P:").append(pageIndex);

        if (fieldIndex != -1)
            stringBuilder.append(";F:").append(fieldIndex);

        return stringBuilder.toString();
    }

    private String constructFormFieldPath(int pageIndex)
    {
        return constructFormFieldPath(pageIndex, -1);
    }

    /**
     * Appends the section field to the field key, so page 2, field 5, section field 1 gives
     * P:2;F:5;SF:1.
     */
    private String constructSectionFieldPath(int pageIndex, int fieldIndex, int sectionFieldIndex)
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(constructFormFieldPath(pageIndex, fieldIndex)).append(";").append("SF:").append(sectionFieldIndex);

        return stringBuilder.toString();
    }

    /**
     * A field with no entry keeps its text. An empty caption is not applied. Lookup values are
     * replaced only when the entry has at least one; their absence is logged only for drop-down,
     * check box and radio button controls.
     */
    private void translateFormField(FormField formField, String fieldPath)
    {
        LanguagePackItem languagePackItem = this.Translations.get(fieldPath);

        if (languagePackItem != null) {
            String caption = languagePackItem.getCaption();

            if (!TextUtils.isEmpty(caption))
                formField.setCaption(languagePackItem.getCaption());
            else
                Log.error("Language pack item caption is empty - field path: {}", fieldPath);

            if (languagePackItem.getLookupValues() != null && languagePackItem.getLookupValues().size() > 0)
                formField.setLookupValues(languagePackItem.getLookupValues());
            else if (formField.getControlType() == FieldControlType.DynamicDropDown ||
                    formField.getControlType() == FieldControlType.StaticDropDown ||
                    formField.getControlType() == FieldControlType.CheckBox ||
                    formField.getControlType() == FieldControlType.RadioButton)
                Log.error("Language pack item lookup values is empty - field path: {}", fieldPath);
        }
        else
            Log.error("Language pack item not found - field path: {}", fieldPath);
    }

    /**
     * Section fields are keyed under their parent field's page and index, and are looked up only
     * when the parent has a section. A container with no field list is only logged.
     */
    private void translateFormFieldContainer(FieldsContainer formFieldContainer)
    {
        if (formFieldContainer.getFields() != null) {
            for (FormField formField : formFieldContainer.getFields()) {
                String formFieldPath = constructFormFieldPath(formFieldContainer.getIndex(), formField.getIndex());

                translateFormField(formField, formFieldPath);

                if (formField.getSection() != null) {
                    for (FormField sectionFormField : formField.getSection().getFields()) {
                        String sectionFormFieldPath = constructSectionFieldPath(formFieldContainer.getIndex(),
                                formField.getIndex(),
                                sectionFormField.getIndex());

                        translateFormField(sectionFormField, sectionFormFieldPath);
                    }
                }
            }
        }
        else
            Log.debug("No field for language pack to translate");
    }

    public void translateForm(Form form)
    {
        // Each page's caption is translated before its fields. A missing or empty entry leaves the
        // page caption unchanged.
        for (FieldsContainer formFieldContainer : form.getPages()) {
            String formFieldContainerPath = constructFormFieldPath(formFieldContainer.getIndex());
            LanguagePackItem languagePackItem = this.Translations.get(formFieldContainerPath);

            if (languagePackItem != null) {
                String caption = this.Translations.get(formFieldContainerPath).getCaption();

                if (!TextUtils.isEmpty(caption))
                    formFieldContainer.setCaption(this.Translations.get(formFieldContainerPath).getCaption());
                else
                    Log.error("Language pack item caption is empty - page path: {}", formFieldContainerPath);
            }
            else
                Log.error("Language pack item not found - page path: {}", formFieldContainerPath);

            translateFormFieldContainer(formFieldContainer);
        }
    }

    public String getCaption()
    {
        return Caption;
    }

    public long getCompanyModuleId()
    {
        return CompanyModuleId;
    }

    public String getDescription()
    {
        return Description;
    }

    public Map<String, LanguagePackItem> getTranslations()
    {
        return Translations;
    }

    public String getVersion()
    {
        return Version;
    }

    public boolean isNotDownloaded()
    {
        return NotDownloaded;
    }

    public void setCaption(String caption)
    {
        Caption = caption;
    }

    public void setCompanyModuleId(long companyModuleId)
    {
        CompanyModuleId = companyModuleId;
    }

    public void setCulture(String culture)
    {
        Culture = culture;
    }

    public void setDescription(String description)
    {
        Description = description;
    }

    public void setModifiedTimestamp(long modifiedTimestamp)
    {
        ModifiedTimestamp = modifiedTimestamp;
    }

    public void setNotDownloaded(boolean notDownloaded)
    {
        NotDownloaded = notDownloaded;
    }

    public void setTranslations(Map<String, LanguagePackItem> translations)
    {
        Translations = translations;
    }

    public void setVersion(String version)
    {
        Version = version;
    }
}
