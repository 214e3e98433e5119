/*
 * Describes one timekeeping status, root or break: its caption, id, root and paid flags, start and
 * end forms, and labels. The label getters fall back to localized strings chosen by status id when
 * no label is configured, and equals compares all eight fields null-safely.
 */
package com.sollaren.customappbuilder.models;

import android.content.Context;
import android.text.TextUtils;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.data.IDataAccess;

import java.io.Serializable;

public class TimekeepingStatusDefinition extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String Caption;
    private int StatusId;
    private boolean IsRoot;
    private boolean IsPaid;

    private Form StartForm;
    private Form EndForm;

    private String StartLabel;
    private String EndLabel;

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TimekeepingStatusDefinition newDefinition = ((TimekeepingStatusDefinition) obj);

        // Two null values of a field count as equal, while a null against a non-null value does
        // not; forms are compared with Form.equals.
        return (StatusId == newDefinition.StatusId) &&
                ((Caption != null && newDefinition.Caption != null && Caption.equals(newDefinition.Caption))
                        || (Caption == null && newDefinition.Caption == null)) &&
                ((StartLabel != null && newDefinition.StartLabel != null && StartLabel.equals(newDefinition.StartLabel))
                        || (StartLabel == null && newDefinition.StartLabel == null)) &&
                ((EndLabel != null && newDefinition.EndLabel != null && EndLabel.equals(newDefinition.EndLabel))
                        || (EndLabel == null && newDefinition.EndLabel == null)) &&
                IsRoot == newDefinition.IsRoot &&
                IsPaid == newDefinition.IsPaid &&
                ((StartForm != null && newDefinition.StartForm != null && StartForm.equals(newDefinition.StartForm))
                        || (StartForm == null && newDefinition.StartForm == null)) &&
                ((EndForm != null && newDefinition.EndForm != null && EndForm.equals(newDefinition.EndForm))
                        || (EndForm == null && newDefinition.EndForm == null));
    }

    /**
     * A null or empty EndLabel falls back to a string resource chosen by status id: clock_out for
     * the root, end_break for a paid break and end_lunch for an unpaid break. Any other status id
     * returns EndLabel as stored, even when it is null or empty.
     */
    public String getEndLabel(Context context) {
        if (TextUtils.isEmpty(EndLabel)) {
            if (StatusId == IDataAccess.TIMEKEEPING_ROOT_STATUS_ID) {
                return context.getString(R.string.clock_out);
            } else if (StatusId == IDataAccess.TIMEKEEPING_PAID_BREAK_STATUS_ID) {
                return context.getString(R.string.end_break);
            } else if (StatusId == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID) {
                return context.getString(R.string.end_lunch);
            }
        }

        return EndLabel;
    }

    /**
     * Mirrors getEndLabel, using the start resources clock_in, start_break and start_lunch.
     */
    public String getStartLabel(Context context) {
        if (TextUtils.isEmpty(StartLabel)) {
            if (StatusId == IDataAccess.TIMEKEEPING_ROOT_STATUS_ID) {
                return context.getString(R.string.clock_in);
            } else if (StatusId == IDataAccess.TIMEKEEPING_PAID_BREAK_STATUS_ID) {
                return context.getString(R.string.start_break);
            } else if (StatusId == IDataAccess.TIMEKEEPING_UNPAID_BREAK_STATUS_ID) {
                return context.getString(R.string.start_lunch);
            }
        }

        return StartLabel;
    }

    public Form getEndForm() {
        return EndForm;
    }

    public Form getStartForm() {
        return StartForm;
    }

    public int getStatusId() {
        return StatusId;
    }

    public boolean isPaid() {
        return IsPaid;
    }

    public boolean isRoot() {
        return IsRoot;
    }

    /**
     * The only setter: it changes IsRoot, which equals compares, but not StatusId, which is what
     * selects the default labels.
     */
    public void setRoot(boolean root) {
        IsRoot = root;
    }
}
