package com.sollaren.customappbuilder.models;

import android.content.Context;

import com.att.workforcemanager.sec.R;

/**
 * Submission history details of a transfer: what was done with the form and whether it was a
 * decline or cancel, whose notes are then shown.
 */
public class TransferExtraInfo extends BaseModel
{
    private String ActionLabel;
    private boolean DeclineOrCancel;

    /**
     * Labels the transfer action of formData. A decline names the user it goes back to, taken
     * from transferForm; a transfer names the chosen user.
     */
    public static TransferExtraInfo create(Context context, TransferForm transferForm, FormData formData)
    {
        TransferExtraInfo info = new TransferExtraInfo();
        Transfer transfer = formData.getTransfer();
        info.DeclineOrCancel = formData.isTransferDeclineOrCancel();

        switch (transfer.getAction()) {
            case Transfer:
                info.ActionLabel = context.getString(R.string.transferred_to, transfer.getToUserName());
                break;
            case Decline:
                info.ActionLabel = context.getString(R.string.declined_to,
                        transferForm != null ? transferForm.getDeclineToUserName() : "");
                break;
            case Cancel:
                info.ActionLabel = context.getString(R.string.transfer_cancelled);
                break;
            case Complete:
                info.ActionLabel = context.getString(R.string.completed);
                break;
            default:
                info.ActionLabel = context.getString(R.string.form_submitted);
                break;
        }
        return info;
    }

    public String getActionLabel()
    {
        return ActionLabel;
    }

    public boolean getDeclineOrCancel()
    {
        return DeclineOrCancel;
    }
}
