package com.sollaren.customappbuilder.ui.activity;

/**
 * Callbacks from the form options, drafts, submissions and driver punch screens to their host.
 */
public interface FormOptionsActivityListener {
    void onDraftSelected(long draftId);

    void onOptionSelected(int option, boolean hideDraft);

    void onSubmissionSelected(long submissionId);

    void onClose();

    void onEmptyDraftList();
}
