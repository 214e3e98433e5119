/*
 * Describes one binary attachment of a form as a Serializable value. It records where the
 * attachment sits (page, field and image index), which form header it belongs to, its
 * FormFieldBinaryData and binary module type, and flags for picture, section, read-only, not-found
 * and delete-only. fromFormFieldData fills the position, data, picture, section and type in one
 * step. The read-only, not-found and delete-only flags start false and change only through their
 * setters.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.data.IDataAccess;

import java.io.Serializable;
import java.util.Locale;

public class BinaryTag implements Serializable
{
    /**
     * A fixed version id keeps Java serialization from deriving one from the class layout.
     */
    private static final long serialVersionUID = 1L;

    private int pageIndex;
    private int fieldIndex;
    private int imageIndex;
    private String formHeaderId;
    private FormFieldBinaryData ffbd;
    private boolean picture;

    private boolean notFound;
    private boolean readOnly;
    private boolean deleteOnly;
    private boolean section;
    private IDataAccess.BinaryModuleType binaryModuleType;

    public BinaryTag()
    {
        // Empty constructor
    }

    /**
     * The image index is the field's instance number less one, so instance 1 maps to index 0. The
     * field value must be a FormFieldBinaryData, or the cast throws ClassCastException.
     */
    public static BinaryTag fromFormFieldData(FormFieldData ffd, boolean picture, boolean section, String formHeaderId, IDataAccess.BinaryModuleType bmt)
    {
        BinaryTag bt = new BinaryTag();
        bt.pageIndex = ffd.getPageIndex();
        bt.fieldIndex = ffd.getFieldIndex();
        bt.imageIndex = ffd.getInstanceNum() - 1;
        bt.formHeaderId = formHeaderId;
        bt.ffbd = (FormFieldBinaryData)ffd.getValue();
        bt.picture = picture;
        bt.section = section;
        bt.binaryModuleType = bmt;

        return bt;
    }

    @Override
    public String toString()
    {
        // Both ffbd and binaryModuleType are dereferenced here, so they must be set before a tag
        // is printed.
        return String.format(
                Locale.US,
                "pageIndex=%d, fieldIndex=%d, imageIndex=%d, formHeaderId=%s, binaryId=%s, binaryDateType=%d, readOnly=%b, notFound=%b, deleteOnly=%b, bmt=%s",
                pageIndex, fieldIndex, imageIndex, formHeaderId, ffbd.getId(), ffbd.getBinaryDataType(), readOnly, notFound, deleteOnly,
                binaryModuleType.name());
    }

    // getters and setters

    public IDataAccess.BinaryModuleType getBinaryModuleType()
    {
        return binaryModuleType;
    }

    public FormFieldBinaryData getFfbd()
    {
        return ffbd;
    }

    public int getFieldIndex()
    {
        return fieldIndex;
    }

    public String getFormHeaderId()
    {
        return formHeaderId;
    }

    public int getImageIndex()
    {
        return imageIndex;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public boolean isDeleteOnly()
    {
        return deleteOnly;
    }

    public boolean isNotFound()
    {
        return notFound;
    }

    public boolean isPicture()
    {
        return picture;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public boolean isSection()
    {
        return section;
    }

    public void setBinaryModuleType(IDataAccess.BinaryModuleType binaryModuleType)
    {
        this.binaryModuleType = binaryModuleType;
    }

    public void setDeleteOnly(boolean deleteOnly)
    {
        this.deleteOnly = deleteOnly;
    }

    public void setFfbd(FormFieldBinaryData ffbd)
    {
        this.ffbd = ffbd;
    }

    public void setFieldIndex(int fieldIndex)
    {
        this.fieldIndex = fieldIndex;
    }

    public void setFormHeaderId(String formHeaderId)
    {
        this.formHeaderId = formHeaderId;
    }

    public void setImageIndex(int imageIndex)
    {
        this.imageIndex = imageIndex;
    }

    public void setNotFound(boolean notFound)
    {
        this.notFound = notFound;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public void setPicture(boolean picture)
    {
        this.picture = picture;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }
}
