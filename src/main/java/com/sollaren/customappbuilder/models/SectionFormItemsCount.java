package com.sollaren.customappbuilder.models;

/**
 * Number of saved items of one section field, identified by page and field index.
 */
public class SectionFormItemsCount
{
    private int pageIndex;
    private int fieldIndex;
    private int itemsCount;

    public int getFieldIndex()
    {
        return fieldIndex;
    }

    public int getItemsCount()
    {
        return itemsCount;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setFieldIndex(int fieldIndex)
    {
        this.fieldIndex = fieldIndex;
    }

    public void setItemsCount(int itemsCount)
    {
        this.itemsCount = itemsCount;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }
}
