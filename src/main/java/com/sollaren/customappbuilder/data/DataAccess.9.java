package com.sollaren.customappbuilder.data;

import android.content.Context;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlRequest;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderBinaryUrlRequest;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.OrderFormData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobStatusFormUpdateData;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdate;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdateData;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.transport.TransportJobThread;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {
    // ------------------------------------------------------------------------
    // class members
    // ------------------------------------------------------------------------
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private MessagesTable messagesTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private TransportTable transportTable;

    /**
     * The user database.
     */
    private Database userDatabase;

    // ------------------------------------------------------------------------
    // Public Data Access API
    // ------------------------------------------------------------------------
    @Override
    public long submitFormData(Context context, com.sollaren.customappbuilder.models.Module module, Form form,
            FormData formData) {
        // Transfers are keyed by their form status id and other forms by their form header id.
        // This entityId ties together every transport row and the submission history row written
        // below.
        long entityId = formData.isTransfer() ? formData.getFormStatusId() : formData.getFormHeaderId();
        String formName = module.getName();
        boolean routingDeclined = false;
        TransferForm transferForm = null;
        if (formData.isTransfer()) {
            transferForm = getTransferForm(formData.getFormHeaderId(), true);
            if (transferForm != null) {
                formName = transferForm.getName();
                routingDeclined = transferForm.getDeclined();
            }
            // A regular transfer submit clears values from the next visible transfer point page
            // onward. A return of -1 means there is no such page and nothing is cleared.
            if (!formData.isTransferDeclineOrCancel()) {
                int page = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
                if (page != -1)
                    formData.clearFieldValues(page, form.getPages());
            }
        }
        Log.debug("Submit form: name={}, formHeaderId={}, formStatusId={}, isTransfer={}, entityId={}",
                formName, formData.getFormHeaderId(), formData.getFormStatusId(), formData.isTransfer(), entityId);

        // Section items are copied before HTML and JSON are built, so both include them.
        copySectionFormItems(form, formData);

        // Declined routing forms get their time values fixed
        if (routingDeclined) {
            fixTimeFormDataValues(form, formData);
        }

        // Stays null for driver punch and driver helper punch modules, so their history rows carry
        // no HTML.
        String html_completed = null;
        if (!module.usesDriverPunch() && !module.usesDriverHelperPunch()) {
            html_completed = HTMLGenerator.generateHTML(context, formName, formData.getSubmitted().getTime(),
                    form, formData, transferForm, entityId);
        }

        // Declined or cancelled transfers drop their field values and stored files
        if (formData.isTransferDeclineOrCancel()) {
            formData.removeFieldValues();
            Utilities.deleteFolder(context, String.valueOf(formData.getFormHeaderId()));
        }

        // Binary ids are read after any decline or cancel removal, so they reflect the stripped
        // form data. Type 1 is audio and type 0 is images, matching the last argument of
        // submitFile and the wait mask bits.
        List<String> audioIds__Local = formData.getBinaryIds(1);
        List<String> imageIds_Local = formData.getBinaryIds(0);
        // One timestamp is shared by the files, URL requests, main record and history row of this
        // submission.
        long submitDate = System.currentTimeMillis();
        Log.debug("Form audio: {} - images: {}", audioIds__Local.size(), imageIds_Local.size());

        String transferId = formData.isTransfer() ? String.valueOf(formData.getFormHeaderId()) : null;
        // All transport rows, the history row and the draft deletions commit together. If any step
        // throws, none of the database changes are kept and the transport job is not started.
        userDatabase.get().beginTransaction();
        long requestId;
        try {
            // Gets one bit per binary type that was queued. Zero means the main record waits on
            // nothing.
            long waitMask = 0L;

            if (audioIds__Local.size() > 0) {
                for (String id__Local : audioIds__Local) {
                    transportTable.submitFile("Audio", formData.getCompanyModuleId(), entityId, id__Local, 1, 0, submitDate, transferId, 1);
                }
                BinaryUrlRequest data = new BinaryUrlRequest();
                data.setFormHeaderId(formData.getFormHeaderId());
                data.setCreated(formData.getCreated());
                data.setIds(audioIds__Local);
                transportTable.submitData("Audio URL Req", formData.getCompanyModuleId(), entityId,
                        data.toJson(), 2, 2,
                        submitDate, null, 1, 0L);
                waitMask |= binaryDataTypeToWaitMask(1);
            }

            if (imageIds_Local.size() > 0) {
                for (String id__Local : imageIds_Local) {
                    transportTable.submitFile("Image", formData.getCompanyModuleId(), entityId, id__Local, 1, 0, submitDate, transferId, 0);
                }

                BinaryUrlRequest data = new BinaryUrlRequest();
                data.setFormHeaderId(formData.getFormHeaderId());
                data.setCreated(formData.getCreated());
                data.setIds(imageIds_Local);
                transportTable.submitData("Image URL Req", formData.getCompanyModuleId(), entityId,
                        data.toJson(), 2, 2,
                        submitDate, null, 0, 0L);
                waitMask |= binaryDataTypeToWaitMask(0);
            }

            // Zero coordinates are treated as no location.
            if ((formData.getCreatedAt() != null) &&
                    (Utilities.isZeroLatLon(formData.getCreatedAt().getLatitude(), formData.getCreatedAt().getLongitude())))
                formData.setCreatedAt(null);
            if ((formData.getSubmittedAt() != null) &&
                    (Utilities.isZeroLatLon(formData.getSubmittedAt().getLatitude(), formData.getSubmittedAt().getLongitude())))
                formData.setSubmittedAt(null);

            String jsonData = formData.toJson(false);
            // The main record starts in state 2 only when there are no attachments. Otherwise it
            // starts in state 0 with waitMask set, so it is held behind the audio and image URL
            // requests queued above.
            requestId = transportTable.submitData(formName, formData.getCompanyModuleId(), entityId,
                    jsonData, 0,
                    (audioIds__Local.size() <= 0) && (imageIds_Local.size() <= 0)
                            ? 2 : 0,
                    submitDate, transferId, -1, waitMask);

            // Driver punch forms keep no JSON in the submission history
            String localJsonData;
            if (module.usesDriverPunch() || module.usesDriverHelperPunch())
                localJsonData = null;
            else
                localJsonData = jsonData;
            submissionHistoryTable.saveData(entityId,
                    formData.getCompanyModuleId(), formName, localJsonData, html_completed, "Pending",
                    submitDate, formData.isTransfer() ? ModuleType.FormRouting : ModuleType.Form,
                    formData.isTransfer() ?
                            TransferExtraInfo.create(context, transferForm, formData) :
                            FormExtraInfo.fromForm(formData));

            // The draft, section items and transfer flag are removed inside the transaction. A
            // failed submit therefore leaves them in the database.
            deleteSavedFormData(context, formData.getFormHeaderId(), false);
            deleteSectionFormItems(formData.getFormHeaderId());
            if (formData.isTransfer()) {
                markTransferFormDeleted(formData.getFormHeaderId(), true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        // Started only after the transaction ends, so the job sees the committed rows.
        JobMgr.getInstance().startTransportJob();
        return requestId;
    }

    @Override
    public void submitLegacyTimekeepingEvents(Context context, long sessionId, TimekeepingModuleDefinition tkDef) {
        Log.debug("Submit legacy timekeeping events - sessiond ID: {}", sessionId);
        TimekeepingSession session = getTimekeepingSession(sessionId, true, false);
        userDatabase.get().beginTransaction();
        try {
            // Only legacy events are sent. Root start events carry the start form of their status
            // definition. All other events are sent without a form.
            for (TimekeepingEvent tkEvent : session.getTimekeepingEvents()) {
                if (tkEvent.isLegacyEvent()) {
                    if (tkEvent.isRoot() && tkEvent.isStart()) {
                        submitTimekeepingEvent(context, tkEvent,
                                tkDef.findStatusDefinitionByStatusId(tkEvent.getStatusId()).getStartForm(),
                                tkEvent.getFormData());
                    } else {
                        submitTimekeepingEvent(context, tkEvent, null, null);
                    }
                }
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void submitLocationData(ArrayList<LocationData> locationData) {
        StringBuilder debugOut = new StringBuilder();
        for (LocationData ld : locationData)
            debugOut.append(ld.toDebugSafeString());
        Log.debug("String Submit location: {}", debugOut);

        // Serialized with the list's runtime class, so the whole list becomes one JSON array in a
        // single transport row.
        String data = BaseModel.getGson().toJson(locationData, locationData.getClass());
        transportTable.submitData("Location", 0L, 0L, data, 10,
                2, System.currentTimeMillis(), null,
                -1, 0L);

        // Submit right away
        TransportJobThread.getInstance().runJobThread();

        // Location history is updated only after the data is queued.
        updateLocationHistory(locationData);
    }

    @Override
    public void submitMessage(Message message) {
        List<Message> messages = new ArrayList<>();
        messages.add(message);
        this.submitMessages(messages);
    }

    @Override
    public void submitMessages(List<Message> messages) {
        Log.debug("submitMessages(): {}", messages.size());

        userDatabase.get().beginTransaction();
        try {
            for (Message message : messages) {
                // -1 marks a message without an id. Messages that already have an id keep it.
                if (message.getMessageId() == -1L)
                    message.setMessageId(this.getNewEntityId());
                // Every message is reset to a pending sent state with no error, including ones
                // submitted again.
                message.setMessageType(MessageType.Sent);
                message.setStatus("Pending");
                message.setError(null);

                // Internal builds log recipients with the flag set to true, other builds with
                // false.
                if (BuildConfigUtils.isCabInternal())
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(), message.getRecipients().toDebugString(true));
                else
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(), message.getRecipients().toDebugString(false));

                messagesTable.save(message);
            }

            // All messages go out as one transport row keyed by the first message id. An empty
            // list throws at get(0) and the transaction is rolled back.
            String messagesJson = BaseModel.getGson().toJson(messages);
            transportTable.submitData("Message", 0L, messages.get(0).getMessageId(), messagesJson,
                    4, 2,
                    System.currentTimeMillis(), null, -1, 0L);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public OrderJob submitOrderJobStatusFormUpdate(Context context, long orderJobId, int statusIndex, Form statusForm, FormData statusFormData) {
        Log.debug("submitOrderJobStatusFormUpdate(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);

        OrderJob job = getOrderJob(orderJobId);

        // Update the status label of the OrderJob from the OrderDefinition list of statuses
        List<OrderStatus> statuses = this.orderDefinitionsTable.getOrderStatusList(job.getOrderDefinitionId());
        OrderStatus status = null;
        for (OrderStatus foundStatus : statuses)
            if (foundStatus.getIndex() == statusIndex) {
                status = foundStatus;
                break;
            }
        if (status == null)
            throw new IllegalArgumentException("Could not find order status for index " + statusIndex);
        // The job takes the new statusIndex. The payload's status index, id and start time come
        // from the last status update, which is the status this form belongs to.
        job.setStatus(status.getIndex());
        job.setStatusLabel(status.getLabel());

        // Gets form data
        OrderJobStatusFormUpdateData data = new OrderJobStatusFormUpdateData();
        data.setOrderId(job.getOrderId());
        data.setOrderJobId(orderJobId);
        // Without a previous status update, the payload carries no status id, index or start time.
        if (job.getLastStatusUpdate() != null) {
            data.setOrderJobStatusId(job.getLastStatusUpdate().getOrderJobStatusId());
            data.setStatusIndex(job.getLastStatusUpdate().getStatus());
            data.setStatusStartUTC(job.getLastStatusUpdate().getStartTime().toUtc());
        }
        data.setStatusFormData(new OrderFormData(statusFormData.getFieldValues()));

        // Import any payment data if present
        if (statusFormData.getPaymentStatus() != null) {
            data.setPaymentId(statusFormData.getPaymentId());
            data.setPaymentStatus(statusFormData.getPaymentStatus());
            data.setPaymentAmount(statusFormData.getPaymentAmount());
            data.setPaymentCurrencyCode(statusFormData.getPaymentCurrencyCode());
        }

        // This id keys every transport row and the history row of this status form.
        long formHeaderId = statusFormData.getFormHeaderId();

        // Copy the section form items
        copySectionFormItems(statusForm, statusFormData);
        String formName = context.getResources().getString(R.string.status) + " " + context.getResources().getString(R.string.form);
        long submitDate = System.currentTimeMillis();

        // Generate the HTML
        String html_completed = HTMLGenerator.generateHTML(context, formName, submitDate,
                statusForm, statusFormData, null, formHeaderId);

        // Gets the attached images and audio in order to submit them in as binary files
        List<String> audioIds_Local = statusFormData.getBinaryIds(1);
        List<String> imageIds_Local = statusFormData.getBinaryIds(0);
        long waitMask = 0L;

        userDatabase.get().beginTransaction();
        try {
            if (audioIds_Local.size() > 0) {
                for (String id__Local : audioIds_Local) {
                    // Order rows use company module id 0.
                    transportTable.submitFile("Order Job Audio", 0L, formHeaderId, id__Local, 25, 0, submitDate, null, 1);
                }
                OrderBinaryUrlRequest creq = new OrderBinaryUrlRequest();
                creq.setOrderId(job.getOrderId());
                creq.setOrderJobId(orderJobId);
                // The URL request uses the order's creation time when it is known, otherwise the
                // submit time. For example, with no created date and submitDate 1000, created is
                // 1000 ms converted to UTC.
                if (job.getCreatedDate() != null) {
                    creq.setOrderCreated(job.getCreatedDate().toUtc());
                    creq.setCreated(creq.getOrderCreated());
                } else {
                    creq.setCreated(new CustomDateTime(submitDate).toUtc());
                }
                creq.setIds(audioIds_Local);
                transportTable.submitData("Order Job Audio URL Req", 0L, formHeaderId,
                        creq.toJson(), 26, 2,
                        submitDate, null, 1, 0L);
                waitMask |= binaryDataTypeToWaitMask(1);
            }

            if (imageIds_Local.size() > 0) {
                for (String id__Local : imageIds_Local) {
                    transportTable.submitFile("Order Job Image", 0L, formHeaderId, id__Local, 25, 0, submitDate, null, 0);
                }
                OrderBinaryUrlRequest creq = new OrderBinaryUrlRequest();
                creq.setOrderId(job.getOrderId());
                creq.setOrderJobId(orderJobId);
                if (job.getCreatedDate() != null) {
                    creq.setOrderCreated(job.getCreatedDate().toUtc());
                    creq.setCreated(creq.getOrderCreated());
                } else {
                    creq.setCreated(new CustomDateTime(submitDate).toUtc());
                }
                creq.setIds(imageIds_Local);
                transportTable.submitData("Order Job Image URL Req", 0L, formHeaderId,
                        creq.toJson(), 26, 2,
                        submitDate, null, 0, 0L);
                waitMask |= binaryDataTypeToWaitMask(0);
            }

            String jsonData = data.toJson();
            transportTable.submitData("Order Job Status Form Update", 0L, formHeaderId,
                    jsonData, 24,
                    (audioIds_Local.size() <= 0) && (imageIds_Local.size() <= 0)
                            ? 2 : 0, submitDate, null, -1, waitMask);

            submissionHistoryTable.saveData(formHeaderId, 0L, formName, jsonData,
                    html_completed, "Pending", submitDate, ModuleType.Dispatching,
                    OrderExtraInfo.fromOrderJob(job, true));

            orderJobsTable.clearFormData(orderJobId);
            deleteSectionFormItems(formHeaderId);
            // A final status removes the job, its section items and its folder. Folder deletion
            // happens on disk and is not undone if the transaction rolls back.
            if (job.statusIsFinal()) {
                orderJobsTable.updateDeleted(orderJobId, true);
                deleteSectionFormItems(orderJobId);
                Utilities.deleteFolder(context, String.valueOf(orderJobId));
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
        return job;
    }

    @Override
    public void submitOrderJobStatusUpdate(Context context, long orderJobId, OrderStatus status) {
        Log.debug("submitOrderJobStatusUpdate(): orderJobId: {} status: {} isFinal: {}", orderJobId,
                status.getLabel(), status.isFinalStatus());

        OrderJob job = getOrderJob(orderJobId);
        CustomDateTime now = new CustomDateTime();

        // Create status update data
        OrderJobStatusUpdateData data = new OrderJobStatusUpdateData();
        data.setOrderId(job.getOrderId());
        data.setOrderJobId(job.getOrderJobId());
        data.setStatus(status.getIndex());
        // A fresh id serves as the status id, the transport entity id and the history entity id.
        data.setOrderJobStatusId(getNewEntityId());
        data.setStartTime(now);
        data.setPosition(LocationMgr.INSTANCE.getLastKnownModelPosition(context));

        // Update the status label of the OrderJob
        job.setStatusLabel(status.getLabel());
        // Create the OrderJobStatusUpdate object to keep for historicals
        OrderJobStatusUpdate orderJobStatusUpdate = new OrderJobStatusUpdate();
        orderJobStatusUpdate.setOrderJobStatusId(data.getOrderJobStatusId());
        orderJobStatusUpdate.setStatus(status.getIndex());
        // The same time is used as the status start time and as the submit date below.
        orderJobStatusUpdate.setStartTime(now);

        // Convert object to json
        String jsonData = data.toJson();

        userDatabase.get().beginTransaction();
        try {
            transportTable.submitData("Order Job Status Update Data", 0L,
                    data.getOrderJobStatusId(), jsonData, 23,
                    2, now.getMillis(), null, -1, 0L);
            submissionHistoryTable.saveData(data.getOrderJobStatusId(), 0L,
                    context.getResources().getString(R.string.status), jsonData, null,
                    "Pending", now.getMillis(), ModuleType.Dispatching, OrderExtraInfo.fromOrderJob(job, false));

            orderJobsTable.updateStatus(orderJobId, status, orderJobStatusUpdate);

            // A final status that has a form is not deleted here. The job stays until its status
            // form is submitted.
            if (status.isFinalStatus() && (status.getForm() == null)) {
                orderJobsTable.updateDeleted(orderJobId, true);
                deleteSectionFormItems(orderJobId);
                Utilities.deleteFolder(context, String.valueOf(orderJobId));
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

}
