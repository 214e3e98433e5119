package com.sollaren.customappbuilder.ui.activity;

/**
 * Answers of InputDialogFragment, delivered to its host activity.
 */
public interface InputDialogInterface {
    void dialogOk(int dialogId, String value);

    void dialogCancel(int dialogId);
}
