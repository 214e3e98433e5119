package com.sollaren.customappbuilder.ui.adapter;

/**
 * Told by the drafts list adapters when the delete button of a row is pressed.
 */
public interface CustomDraftsListInterface {
    /**
     * @param position The adapter position of the draft to delete.
     */
    void deleteItem(int position);
}
