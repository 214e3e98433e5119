package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.SyncStatusType;

/**
 * Callbacks from the transfer list to its host activity. Transfers are identified by their form
 * header id. The host also shows the transfer forms, so it is a FormActivityListener too.
 */
public interface TransferActivityListener extends FormActivityListener
{
    void onRemovedTransferSelected(long formHeaderId);

    void onTransferSelected(long formHeaderId, SyncStatusType syncStatus);

    void onTransportError();

    void onUnreadTransferSelected(long formHeaderId);
}
