/*
 * Builds the module menu view model's key by passing its class name to c_2.c.
 */
package com.sollaren.customappbuilder.ui.viewmodel;

import m1.c_2;
import y1.a_2;

public final class ModuleMenuViewModelKey implements a_2 {

    public static String getKey() {
        return c_2.c(ModuleMenuViewModelName.getClassName());
    }
}
