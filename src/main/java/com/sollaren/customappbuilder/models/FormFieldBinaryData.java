/*
 * Describes one binary item attached to a form entry: its id, notes, duration, type code, file
 * name and byte size. clone builds a new instance and copies each of these six fields. equals
 * compares all six, and treats two nulls as equal for the string fields.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.Serializable;
import java.util.Locale;

public class FormFieldBinaryData extends BaseModel implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String Id;
    private String Notes;

    private int DurationSeconds;

    private int BinaryDataType;
    private String FileName;
    private int Size;

    /**
     * Codes for BinaryDataType. The setter accepts any int, so a value outside 0 to 2 is stored
     * unchanged.
     */
    public static final int BINARY_TYPE_IMAGE = 0;
    public static final int BINARY_TYPE_AUDIO = 1;
    public static final int BINARY_TYPE_ATTACHMENT = 2;

    public FormFieldBinaryData() {

    }

    @Override
    public Object clone() {
        FormFieldBinaryData obj = new FormFieldBinaryData();

        if (Id != null)
            obj.Id = new String(this.Id);

        if (Notes != null)
            obj.Notes = new String(this.Notes);

        obj.DurationSeconds = this.DurationSeconds;
        obj.BinaryDataType = this.BinaryDataType;

        if (FileName != null)
            obj.FileName = new String(this.FileName);

        obj.Size = this.Size;

        return obj;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FormFieldBinaryData))
            return false;
        FormFieldBinaryData target = (FormFieldBinaryData) other;

        if (((this.Id != null && target.Id != null) && this.Id.equals(target.Id))
                || ((this.Id == null && target.Id == null))
                ) {

            if (((this.Notes != null && target.Notes != null) && this.Notes.equals(target.Notes))
                    || ((this.Notes == null ) && target.Notes == null)) {

                return (
                        this.DurationSeconds == target.DurationSeconds &&

                        this.BinaryDataType == target.BinaryDataType &&

                        Utilities.areObjectsEqual(this.FileName, target.FileName)
                                && this.Size == target.Size
                );
            }
        }

        return false;
    }

    public int getBinaryDataType() {
        return BinaryDataType;
    }

    public int getDurationSeconds() {
        return DurationSeconds;
    }

    public String getFileName() {
        return FileName;
    }

    public String getId() {
        return Id;
    }

    public String getNotes() {
        return Notes;
    }

    public int getSize() {
        return Size;
    }

    public void setBinaryDataType(int binaryDataType) {
        BinaryDataType = binaryDataType;
    }

    public void setDurationSeconds(int durationSeconds) {
        DurationSeconds = durationSeconds;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }

    public void setSize(int size) {
        Size = size;
    }

    @Override
    public String toString() {
        // Shows only the id and the numeric type code, for example "Id=x, bdt=2" for an
        // attachment.
        return String.format(Locale.US, "Id=%s, bdt=%d", Id, BinaryDataType);
    }
}
