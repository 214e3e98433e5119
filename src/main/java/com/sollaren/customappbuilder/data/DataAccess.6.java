package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewTimekeepingStateData;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.OrderDataItem;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.att.workforcemanager.sec.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves server sync results and local edits into the per-user database tables, then sends
 * broadcasts and notifications about what changed.
 */
public class DataAccess implements IDataAccess
{
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private Database userDatabase;

    private UtilTable utilTable;
    private SettingsTable settingsTable;
    private UsersTable usersTable;
    private GroupsTable groupsTable;
    private MessagesTable messagesTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private ModulesTable modulesTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;

    @Override
    public void saveMessageData(Context ctx, MessageData messageData, String modifiedDate)
    {
        boolean hasNewMessages = false;

        userDatabase.get().beginTransaction();
        try
        {
            // The new timestamp is written inside the same transaction as the message changes. If
            // any write throws, the timestamp is rolled back with them and the same range is
            // fetched again.
            settingsTable.set("messages_last_modified", modifiedDate);

            if(messageData.getMessages() != null && messageData.getMessages().size() > 0)
            {
                messagesTable.save(messageData.getMessages());

                // Only incoming messages set the flag. A batch of outgoing messages updates the
                // badge but raises no notification.
                for(Message message : messageData.getMessages())
                    if(message.getMessageType() == MessageType.Incoming)
                        hasNewMessages = true;
            }

            if(messageData.getDeletedMessages() != null && messageData.getDeletedMessages().size() > 0)
                messagesTable.delete(messageData.getDeletedMessages());

            if(messageData.getReadMessages() != null && messageData.getReadMessages().size() > 0)
                messagesTable.markRead(messageData.getReadMessages(),true);

            if(messageData.getUnreadMessages() != null && messageData.getUnreadMessages().size() > 0)
                messagesTable.markRead(messageData.getUnreadMessages(),false);


            // Without this call, endTransaction rolls back every write made since
            // beginTransaction.
            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        //Don't query for users or groups if there are no messages incoming
        if(messageData.getMessages() != null && messageData.getMessages().size() > 0)
        {
            //Check if received user Ids for messages exists locally
            MessageData.UniqueUserIdsInfo uniqueUserIdInfo = messageData.getUniqueUserIdsCsv();
            // No lookup is made when the messages carry no user ids.
            if (uniqueUserIdInfo.getCount() > 0)
            {
                int localUserCount = usersTable.usersExistCount(uniqueUserIdInfo.getUserIdsCsv());
                // A count lower than the number of unique ids means at least one sender is not
                // cached. For example, 3 ids with 2 found locally starts the user download.
                if (localUserCount != uniqueUserIdInfo.getCount()) {
                    Log.warn("Detected messages from users that are not cached locally");
                    UserDownloadJob.startJob();
                }
            }

            //Now check if groups exist
            MessageData.UniqueGroupIdsInfo uniqueGroupIdInfo = messageData.getUniqueGroupsIdsCsv();
            if (uniqueGroupIdInfo.getCount() > 0)
            {
                int localGroupCount = groupsTable.groupsExistCount(uniqueGroupIdInfo.getGroupIdsCsv());
                if (localGroupCount != uniqueGroupIdInfo.getCount()) {
                    Log.warn("Detected messages groups that are not cached locally");
                    GroupDownloadJob.startJob();
                }
            }
        }

        //Notify anyone who cares that the unread count may have changed
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");

        if (hasNewMessages)
        {
            // Let the Activity know the messages have updated.
            Log.debug("Received new messages - creating notification");
            Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));


            // Also send notification to the notification drawer to notify the user about a pending message.
            Intent intentPendingMessage = new Intent(MainApp.getAppContext(), MessagingActivity.class);
            // The intent is built from the application context rather than an activity, so the
            // activity has to be started in a new task.
            intentPendingMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The fixed id 1001 means each new batch reuses the same messages notification. The
            // unread count is read after the commit, so it includes the messages just saved.
            NotificationMgr.createNotification(ctx, 1001, ctx.getResources().getString(R.string.new_messages), String.format(Locale.US,"(%d)", getUnreadMessageCount()), null,
                    true, false, false, -1L, true,
                    "cab_high_importance_channel", intentPendingMessage);
        }
        else
        {
            Log.debug("No new messages received");
        }
    }

    @Override
    public void saveModule(Module newModule)
    {
        Log.debug("saveModule(): companyModuleId={}", newModule.getCompanyModuleId());

        //Reject certain types of modules
        if(!newModule.isTypeValid())
        {
            Log.debug("Null module type or is GPS tracking module - ignoring");
            return;
        }

        //Retrieve current version of this module in local database, if it exists
        Module oldModule = getModule(newModule.getCompanyModuleId());

        if(oldModule == null)
        {
            Log.debug("New module: companyModuleId={} version={} name={} ", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());
        }
        else
        {
            Log.debug("Module changed: companyModuleId={} version={} name={}", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());
        }

        //Check if this new module has a SVG icon
        checkForSvgIcon(newModule);

        //Add newly downloaded module to database
        modulesTable.saveModule(newModule);

        //Handle switching between icon types
        if(oldModule != null) //TODO: Should this be done for new module too?
            checkSwitchToSvgIcon(oldModule, newModule);
    }

    @Override
    public void saveModuleIcon(Bitmap iconBitmap, long companyModuleId) throws IOException
    {
        if (iconBitmap != null)
        {
            // The file name depends only on the module id, so each new icon for a module uses the
            // same name.
            String fileName = String.valueOf(companyModuleId) + ".png";

            String localIconUrl = saveImage(iconBitmap, fileName, Bitmap.CompressFormat.PNG);

            if (localIconUrl != null)
                modulesTable.saveIcon(localIconUrl, companyModuleId);
        }
        else
        {
            // A null bitmap clears the stored icon path. If saveImage returns null, the existing
            // path is left as it was.
            modulesTable.saveIcon("", companyModuleId);
        }
    }

    @Override
    public void saveModules(Context context, ModuleList newModuleList)
    {
        boolean anyChanges = false;

        Log.debug("saveModules(): {}", newModuleList.getModules().size());

        //Reject certain types of modules
        for(int i = newModuleList.getModules().size() - 1; i >= 0; i--)
            if(!newModuleList.getModules().get(i).isTypeValid())
            {
                Log.debug("Null module type or is GPS tracking module - ignoring");
                // The loop runs from the end of the list, so removing index i does not shift
                // entries that have not been checked yet.
                newModuleList.getModules().remove(i);
            }

        //Get current list of locally cached modules
        ModuleList oldModuleList = modulesTable.getModules();

        //Modules that are no longer present in the new list
        List<Module> deletedModulesList = new ArrayList<>();

        //If app has been updated since last launch, update all modules
        boolean appWasUpdated = appWasUpdated();
        if(appWasUpdated)
            Log.debug("App was updated - forcing update on all modules");

        //Take a first pass at figuring out what modules have been deleted and which ones have changed
        for(Module oldModule : oldModuleList.getModules())
        {
            // Modules are matched by companyModuleId, and no other field is used to match them.
            Module newModule = newModuleList.findModule(oldModule.getCompanyModuleId());

            if(newModule == null)//Oops, module has been deleted
            {
                Log.debug("Module deleted: companyModuleId: {} version: {} name: {} ", oldModule.getCompanyModuleId(), oldModule.getVersion(), oldModule.getName());

                deletedModulesList.add(oldModule);
                anyChanges = true;
            }
            else if(oldModule.getModifiedDate().equals(newModule.getModifiedDate()) && !appWasUpdated)//Timestamp is identical - no change
            {
                Log.debug("Module not changed: companyModuleId: {} version: {} name: {} ",  oldModule.getCompanyModuleId(), oldModule.getVersion(), oldModule.getName());

                // Unchanged modules are taken out of the new list. After this pass the list holds
                // only changed and new modules, and only those get saved.
                newModuleList.getModules().remove(newModule);
            }
            else
            {
                Log.debug("Module changed: companyModuleId: {} version: {} name: {}", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());

                anyChanges = true;
            }
        }

        //Check if any new modules have been added
        for(Module newModule : newModuleList.getModules())
        {
            //Check if this new module has a SVG icon
            checkForSvgIcon(newModule);

            //Is this a completely new module?
            Module oldModule = oldModuleList.findModule(newModule.getCompanyModuleId());
            if(oldModule == null)
            {
                Log.debug("New module: companyModuleId: {} version: {} name: {} ", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());

                anyChanges = true;
            }
        }

        //Add newly downloaded modules to database, and delete removed ones
        long companyId = -1;
        if(anyChanges)
        {
            //Save all deleted module's form data to this List so we can remove their image attachments in the next step
            List<SavedFormDataItem> deletedSavedFormDataItemsList = new ArrayList<>();

            userDatabase.get().beginTransaction();
            try
            {
                if(newModuleList.getModules().size() > 0)
                    modulesTable.saveModules(newModuleList);

                if(deletedModulesList.size() > 0)
                {
                    // companyId is overwritten on each deleted module, so only the last one is
                    // kept. It stays -1 when nothing was deleted, and that value still goes to
                    // deleteTimekeepingFormImages.
                    for (Module deletedModule : deletedModulesList)
                        companyId = deleteModuleAndData(deletedModule, deletedSavedFormDataItemsList);
                }
                userDatabase.get().setTransactionSuccessful();
            }
            finally
            {
                userDatabase.get().endTransaction();
            }

            // Icon switching and file cleanup run after the transaction has ended. For a newly
            // added module the old module passed here is null.
            for(Module newModule : newModuleList.getModules())
                checkSwitchToSvgIcon(oldModuleList.findModule(newModule.getCompanyModuleId()), newModule);
            //Clean up icons and locally saved image attachments of the deleted modules
            for(Module deletedModule : deletedModulesList)
                deleteModuleIcon(deletedModule);
            // Image files go only after the rows that referenced them were handled.
            // deletedSavedFormDataItemsList is filled by deleteModuleAndData inside the
            // transaction.
            deleteSavedFormDataImages(deletedSavedFormDataItemsList);
            deleteTimekeepingFormImages(companyId);
        }

        //If user is logged in, check if we need to start/stop the download jobs
        if(isLoggedIn())
        {
            // Download jobs change only when the messaging module appears or disappears between
            // the old and new lists.
            ModuleList newLocalModuleList = getModules(false);

            if (!oldModuleList.isMessagingModulePresent() && newLocalModuleList.isMessagingModulePresent())
                JobMgr.getInstance().startDownloadJobs();
            else if (oldModuleList.isMessagingModulePresent() && !newLocalModuleList.isMessagingModulePresent())
                JobMgr.getInstance().cancelDownloadJobs();
        }
    }

    @Override
    public void saveOrderData(Context ctx, OrderData orderData)
    {
        Log.debug("saveOrderData(): {}", orderData.getOrders().size());

        //Retrieve list of all jobs from database, including deleted jobs
        List<OrderJob> oldLocalJobsList = getOrderJobsList(null, true, true, SortOrder.Ascending);
        // Every old local job starts out flagged Removed, and a job that matches a server job gets
        // a new flag. Any job still flagged Removed after matching is collected here and marked
        // Removed in the database.
        List<OrderJob> removedJobsList = new ArrayList<>();
        OrderJobInfo orderJobInfo = new OrderJobInfo();
        String userId = getUserId();

        //We will look through after parsing server response and see what has been added/removed/modified
        for(OrderJob oldLocalJob : oldLocalJobsList)
            oldLocalJob.setSyncStatus(SyncStatusType.Removed);

        //Go through fresh list of orders from server
        for(OrderDataItem jobTypeOrders : orderData.getOrders())
        {
            Log.debug("Order updated: type: {} version: {} ", jobTypeOrders.getDefinition().getCaption(), jobTypeOrders.getDefinition().getVersion());

            //Trigger calculation
            if(jobTypeOrders.getDefinition().getStatusDefinitions() != null)
                for(OrderStatus orderStatus : jobTypeOrders.getDefinition().getStatusDefinitions())
                    if(orderStatus.getForm() != null)
                        orderStatus.getForm().buildCalculations();

            //Go through each job type's list
            //TODO: Optimize this nested search
            for(OrderJob newRemoteJob : jobTypeOrders.getJobs())
            {
                boolean orderIsNew = true;

                //Is this an existing order job, that has changed in some way?
                for (Iterator<OrderJob> iterator = oldLocalJobsList.iterator(); iterator.hasNext(); )
                {
                    OrderJob oldLocalJob = iterator.next();
                    if (oldLocalJob.getOrderJobId() == newRemoteJob.getOrderJobId())
                    {
                        orderIsNew = false;
                        // A job counts as unchanged only when its modified date is equal and the
                        // app has not been updated. After an app update every matched job is saved
                        // again.
                        if (oldLocalJob.getModifiedDate().isEqual(newRemoteJob.getModifiedDate()) && !appWasUpdated())
                        {
                            if(BuildConfigUtils.isCabInternal())
                                Log.debug("Order job not changed: orderJobId: {} client: {} ", newRemoteJob.getOrderJobId(), newRemoteJob.getClient().getName());
                            else
                                Log.debug("Order job not changed: orderJobId: {} ", newRemoteJob.getOrderJobId());

                            //Set this order job to read, so it won't be processed in the next step
                            newRemoteJob.setSyncStatus(SyncStatusType.Read);
                            // Marking both sides Read does two jobs: the save loop skips Read
                            // remote jobs, and the removal pass skips Read local jobs because they
                            // are no longer flagged Removed.
                            oldLocalJob.setSyncStatus(SyncStatusType.Read);
                        }
                        else
                        {
                            if(BuildConfigUtils.isCabInternal())
                                Log.debug("Order job updated: orderJobId: {} client: {} ", newRemoteJob.getOrderJobId(), newRemoteJob.getClient().getName());
                            else
                                Log.debug("Order job updated: orderJobId: {}", newRemoteJob.getOrderJobId());

                            /*The user may have saved changes locally, so we will put the previously saved "FormData",
                            "LastStatusUpdate" and "FormDataStatusIndex" objects back into the server response.
                            */

                            if (oldLocalJob.getFormData() != null)
                            {
                                Log.debug("Order has saved form: FormDataStatusIndex: {}", oldLocalJob.getFormDataStatusIndex());

                                // Local form data and its status index are copied onto the server
                                // copy, so a server-side update does not discard edits the user
                                // saved on the device.
                                newRemoteJob.setFormData(oldLocalJob.getFormData());
                                newRemoteJob.setFormDataStatusIndex(oldLocalJob.getFormDataStatusIndex());
                            }

                            if (oldLocalJob.getLastStatusUpdate() != null)
                            {
                                Log.debug("Order has saved last status: OrderJobStatusId: {} StartTime: {}", oldLocalJob.getLastStatusUpdate().getOrderJobStatusId(), oldLocalJob.getLastStatusUpdate().getStartTime());

                                newRemoteJob.setLastStatusUpdate(oldLocalJob.getLastStatusUpdate());

                                //Log if the job status has changed on the server
                                if(oldLocalJob.getLastStatusUpdate().getOrderJobStatusId() != newRemoteJob.getOrderJobStatusId())
                                    Log.debug("New OrderJobStatusId is different: {}", newRemoteJob.getOrderJobStatusId());
                            }

                            //If order user Id is same as currently logged in user, just silently update the order rather than showing it as "changed" until user views it
                            if(!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(newRemoteJob.getModifiedByUserId()) && newRemoteJob.getModifiedByUserId().equals(userId))
                            {
                                Log.debug("Order user Id is same as logged in user - will silently update order: {}", newRemoteJob.getModifiedByUserId());
                                // Silent updates are counted apart from normal updates, so
                                // onlySilentUpdatesPresent() can hold back the notification when
                                // every change came from this user.
                                newRemoteJob.setSyncStatus(SyncStatusType.UpdatedSilent);
                                oldLocalJob.setSyncStatus(SyncStatusType.UpdatedSilent);
                                orderJobInfo.setUpdatedSilentCount(orderJobInfo.getUpdatedSilentCount() + 1);
                            }
                            else
                            {
                                newRemoteJob.setSyncStatus(SyncStatusType.Updated);
                                oldLocalJob.setSyncStatus(SyncStatusType.Updated);
                                orderJobInfo.setUpdatedCount(orderJobInfo.getUpdatedCount() + 1);
                                // This id is overwritten on each updated or new job, so after the
                                // loops it holds the last one seen.
                                orderJobInfo.setOrderJobId(oldLocalJob.getOrderJobId());
                            }
                        }
                        // Only the first local job with the same id is matched. Ids are expected
                        // to be unique in the local list.
                        break;
                    }
                }

                if(orderIsNew)
                {
                    if(BuildConfigUtils.isCabInternal())
                        Log.debug("New Order job: orderJobId: {} client: {} ", newRemoteJob.getOrderJobId(), newRemoteJob.getClient().getName());
                    else
                        Log.debug("New Order job: orderJobId: {} ", newRemoteJob.getOrderJobId());

                    newRemoteJob.setSyncStatus(SyncStatusType.New);
                    orderJobInfo.setNewCount(orderJobInfo.getNewCount() + 1);
                    orderJobInfo.setOrderJobId(newRemoteJob.getOrderJobId());
                }
            }
        }

        //Check if any jobs flagged "Removed" are actually deleted
        for(OrderJob oldLocalJob : oldLocalJobsList)
        {
            // Jobs already marked deleted are skipped, so a job the server dropped earlier is not
            // counted as removed again on each sync.
            if (oldLocalJob.getSyncStatus() == SyncStatusType.Removed && !oldLocalJob.isDeleted())
            {
                getOrderJob(oldLocalJob.getOrderJobId());

                if(BuildConfigUtils.isCabInternal())
                    Log.debug("Order job removed: orderJobId: {} client name: {} ", oldLocalJob.getOrderJobId(), oldLocalJob.getClient().getName());
                else
                    Log.debug("Order job removed: orderJobId: {} ", oldLocalJob.getOrderJobId());

                removedJobsList.add(oldLocalJob);
                orderJobInfo.setRemovedCount(orderJobInfo.getRemovedCount() + 1);
            }
        }

        //Set a NOW timestamp minus 3 days (in milliseconds), used to check if orders are older than 3 days and can be deleted permanently
        long cutoffDate = System.currentTimeMillis() - 259200000L;

        // save the order definitions and jobs off
        userDatabase.get().beginTransaction();
        try
        {
            //Save new, updated and removed jobs
            for (OrderDataItem newRemoteDefinitionData : orderData.getOrders())
            {
                Order newRemoteJobTypeInfo = newRemoteDefinitionData.getDefinition();
                ClientCustomFieldsDefinition customFieldsDefinition = newRemoteDefinitionData.getClientCustomFieldsDefinition();
                // The definition id returned here is stamped on each saved job of this type.
                long defId = orderDefinitionsTable.saveOrderDefinition(newRemoteJobTypeInfo, customFieldsDefinition);

                for (OrderJob newRemoteJob : newRemoteDefinitionData.getJobs())
                {
                    // Read jobs are unchanged and are not rewritten. The definition above is still
                    // saved for every job type, even when none of its jobs changed.
                    if(newRemoteJob.getSyncStatus() != SyncStatusType.Read)
                    {
                        newRemoteJob.setOrderDefinitionId(defId);
                        newRemoteJob.setType(newRemoteJobTypeInfo.getCaption());
                        newRemoteJob.setStatusLabel(newRemoteJobTypeInfo.getOrderStatus(newRemoteJob.getStatus()).getLabel());

                        //Do BigInt to Duration conversion here, before saving to database
                        FormData jobFormData = new FormData();
                        jobFormData.getFieldValues().addAll(newRemoteJob.getFieldValues());
                        convertBigIntToDuration(newRemoteJobTypeInfo.getForm(), jobFormData);

                        orderJobsTable.saveOrderJob(newRemoteJob.getOrderJobId(), newRemoteJob);


                        // Old section items are deleted before new ones are built from the field
                        // values, so instances the server no longer sends do not linger.
                        deleteSectionFormItems(newRemoteJob.getOrderJobId());
                        createSectionFormItemsFromFieldValues(newRemoteJob.getOrderJobId(), newRemoteJob.getFieldValues(), true);
                    }
                }
            }

            //Deleted jobs
            for(OrderJob removedJob : removedJobsList)
                orderJobsTable.updateSyncStatus(removedJob.getOrderJobId(), SyncStatusType.Removed);

            //Remove jobs that have been flagged deleted for too long
            orderJobsTable.purgeDeletedOrders(cutoffDate);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        // let any listeners on the ui thread know we are refreshed
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");

        // Nothing is shown or broadcast when no job was new, updated or removed.
        if (!orderJobInfo.allCountsZero())
        {
            //Only show push notification if there are any non-silent updates
            if (!orderJobInfo.onlySilentUpdatesPresent() && !AppVisibilityMonitor.getInstance().isAppVisible()) //Also check if app is currently visible
            {
                Log.debug("App is not visible - generating push notification");

                // The notification opens the order activity
                Intent intentBroadcastOrderActivity = new Intent(MainApp.getAppContext(), OrderActivity.class);
                intentBroadcastOrderActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The fixed id 1002 means order updates reuse one notification.
                NotificationMgr.createNotification(ctx, 1002, ctx.getResources().getString(R.string.order_updates_available), null, null,
                        true, false, false, -1L, true,
                        "cab_high_importance_channel", intentBroadcastOrderActivity);
            }
            else
            {
                //App is visible, send broadcast to app
                Log.debug("App is visible - sending broadcast");

                //Let the order activity know the orders have updated; give it a push message it can process
                Intent intentBroadcast = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
                // The receiver gets the handler class, the method name and the info class by name,
                // along with the info as JSON, so it can rebuild the OrderJobInfo and dispatch it.
                intentBroadcast.putExtra("push_handler_class", "com.sollaren.customappbuilder.ui.activity.OrderActivity");
                intentBroadcast.putExtra("push_handler_method", "handlePushReceived");
                intentBroadcast.putExtra("push_info_class", OrderJobInfo.class.getName());
                intentBroadcast.putExtra("push_info", orderJobInfo.toJson());
                // This local broadcast stays inside the app process.
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intentBroadcast);
            }
        }
        else
        {
            Log.debug("No order updates received - suppressing push notification");
        }
    }

    @Override
    public void saveOrderJobStatusFormData(long orderJobId, int statusIndex, FormData formData)
    {
        Log.debug("saveOrderJobStatusFormData(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);
        orderJobsTable.updateFormData(orderJobId, statusIndex, formData);
    }

    @Override
    public void savePermissionHistory(Set<String> set)
    {
        // The permission set is stored as a JSON array, in the set's iteration order.
        String[] permissionHistory = set.toArray(new String[set.size()]);
        String jsonHistory = BaseModel.getGson().toJson(permissionHistory);
        utilTable.set("permissions_history", jsonHistory);
    }

    @Override
    public void saveRefreshToken(String refreshToken, long sessionExpirationMillis)
    {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("refreshTokenKey", refreshToken);
        editor.putLong("sessionIdKey", sessionExpirationMillis);
        // commit() writes synchronously and returns only after the token is stored.
        editor.commit();
    }

    @Override
    public void saveSectionFormItem(long entityId, int sectionTypeId, int instanceNum, int instanceHeaderId, FormData formData)
    {
        Log.debug("Saving section form item: entityId: {} pageIndex: {} fieldIndex: {} instanceNum: {}", entityId, sectionTypeId, instanceNum, instanceHeaderId);

        // Emptiness is checked once here and used for both the early return and the delete path.
        boolean isEmpty = formData.isEmpty();

        //A new item without any values has nothing to save
        if(instanceHeaderId == -1 && isEmpty)
            return;

        //Group a few queries into a transaction
        userDatabase.get().beginTransaction();
        try
        {
            long instanceHeaderIdDb = sectionFormHeadersTable.getHeaderId(entityId, sectionTypeId, instanceNum);
            // -1 means no header exists yet for this entity, section type and instance.
            if (instanceHeaderIdDb == -1) //Header doesn't exist yet - create new entry
                instanceHeaderIdDb = sectionFormHeadersTable.saveHeader(entityId, sectionTypeId, instanceNum);

            // An instanceHeaderId of -1 marks a new entry. Its instance number is the item count
            // read back after the update.
            if(instanceHeaderId == -1) //New entry - add to end of list
            {
                sectionFormHeadersTable.updateItemsCount(instanceHeaderIdDb, 0);
                instanceHeaderId = sectionFormHeadersTable.getItemsCount(instanceHeaderIdDb);
            }
            else //User is changing values of an existing entry - must delete old values first
            {
                sectionFormValuesTable.deleteInstanceValues(instanceHeaderIdDb, instanceHeaderId);

                if(isEmpty)//User has deleted the entry
                {
                    sectionFormHeadersTable.updateItemsCount(instanceHeaderIdDb, 1);
                    int itemsCount = sectionFormHeadersTable.getItemsCount(instanceHeaderIdDb);

                    // When the last entry is removed, the header goes too. Otherwise the later
                    // entries are renumbered to close the gap left by the deleted one.
                    if(itemsCount == 0)
                        sectionFormHeadersTable.deleteHeader(instanceHeaderIdDb);
                    else
                        sectionFormValuesTable.resequenceInstanceValues(instanceHeaderIdDb, instanceHeaderId);
                }
            }

            if(!isEmpty)
                sectionFormValuesTable.saveValues(instanceHeaderIdDb, instanceHeaderId, formData);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveSetup(Setup setup)
    {
        // The user database must be opened for this setup's user before the settings are written.
        openUserDatabase(setup.getUserId());
        settingsTable.saveSetup(setup);
    }

    @Override
    public void saveSingleCrewTimekeepingStateData(Context ctx, TimekeepingStateData stateData, long companyUserId, boolean forceUpdate)
    {
        Log.debug("saveSingleCrewTimekeepingStateData() starting for userId: {} forceUpdate:{}", companyUserId, forceUpdate);
        CrewMember crewLeader = getCrewLeader();
        CrewMember companyUser = getCrewMember(companyUserId);
        ArrayList<CrewMember> companyUserList = new ArrayList<>();
        companyUserList.add(companyUser);
        HashMap timekeepingState = new HashMap<>();
        // The state map is keyed by the user id as a string. The crew has this one member, and the
        // crew leader is taken from local data.
        timekeepingState.put(String.valueOf(companyUserId), stateData.getTimekeepingState());
        ArrayList timekeepingModuleList = new ArrayList<>();
        timekeepingModuleList.add(stateData.getTimeKeepingModule());
        CrewTimekeepingStateData crewTimekeepingState = new CrewTimekeepingStateData(crewLeader, companyUserList, timekeepingState, timekeepingModuleList);
        // The single user goes through the same save path as a full crew, with the last argument
        // fixed to false.
        saveCrewTimekeepingStateData(ctx, crewTimekeepingState, forceUpdate, false);
        Log.debug("saveSingleCrewTimekeepingStateData() finished for userId: {} forceUpdate:{}", companyUserId, forceUpdate);
    }
}
