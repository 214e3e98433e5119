package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.SubmissionHistoryItem;

/**
 * Callback from the submission history list to its host activity.
 */
public interface SubmissionHistoryActivityInterface {
    /**
     * readOnly asks for the plain read view instead of a preview.
     */
    void onSubmissionSelected(SubmissionHistoryItem submissionHistoryItem, boolean readOnly);
}
