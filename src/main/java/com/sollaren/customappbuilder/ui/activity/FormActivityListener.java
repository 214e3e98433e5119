package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;

/**
 * Callbacks from FormPagerFragment to the activity hosting a form.
 */
public interface FormActivityListener {
    void fragmentAbort();

    void onSaveFormDraft(FormData formData, Object extra);

    void onSendForm(Form form, FormData formData, Object extra);

    void onSignatureActivityVisibilityChange(boolean visible);
}
