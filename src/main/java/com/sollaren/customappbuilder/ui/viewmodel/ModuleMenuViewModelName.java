/*
 * Supplies the fully qualified class name string of the module menu view model.
 */
package com.sollaren.customappbuilder.ui.viewmodel;

public final class ModuleMenuViewModelName {

    public static String getClassName() {
        return "com.sollaren.customappbuilder.ui.viewmodel.ModuleMenuViewModel";
    }
}
