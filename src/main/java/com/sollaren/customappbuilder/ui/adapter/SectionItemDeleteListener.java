package com.sollaren.customappbuilder.ui.adapter;

/**
 * Told by the section items list adapter when the delete button of an item row is pressed.
 */
public interface SectionItemDeleteListener {
    /**
     * @param position The adapter position of the deleted item.
     */
    void onItemDeleted(int position);
}
