/*
 * Builds the attachments list view model's key by passing the class name from
 * AttachmentsListActivityViewModelName to c_2.c.
 */
package com.sollaren.customappbuilder.ui.viewmodel;

import m1.c_2;
import y1.a_2;

/**
 * Provides the key for AttachmentsListActivityViewModel.
 */
public final class AttachmentsListActivityViewModelKey implements a_2 {
    public static String getKey() {
        return c_2.c(AttachmentsListActivityViewModelName.getClassName());
    }
}
