package com.sollaren.customappbuilder.ui.viewmodel;

/**
 * Holds the fully qualified class name of AttachmentsListActivityViewModel.
 */
public final class AttachmentsListActivityViewModelName {

    /**
     * @return Fully qualified class name of AttachmentsListActivityViewModel.
     */
    public static String getClassName() {
        // Kept as a literal, so renaming the view model class leaves this value unchanged.
        return "com.sollaren.customappbuilder.ui.viewmodel.AttachmentsListActivityViewModel";
    }
}
