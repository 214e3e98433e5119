package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.Module;

/**
 * Result of FormLoader: the module's form was loaded, or it could not be.
 */
public interface FormLoaderListener {
    void formLoaded(Module module, Form form);

    void formLoadError();
}
