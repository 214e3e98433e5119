package com.sollaren.customappbuilder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.transport.push.PushRegJobWork;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The data rules the jobs rest on, for a signed-in user: the transport queue's next item and
 * states, whether location tracking should run in each schedule mode, and the purge windows.
 */
@RunWith(HostRunner.class)
public class DataRulesTest
{
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void queueTrackingAndPurgeRules() throws Exception
    {
        Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        IDataAccess da = DataAccess.getInstance();
        Context context = RuntimeEnvironment.getApplication();
        transportQueue(da, context);
        trackingModes(da);
        purgeWindows(da, context);
        pushRegRefreshAge(da);
    }

    /** The next item to send is the oldest row waiting to be sent; a retry counts, a new state starts over, 5 removes the row. */
    private static void transportQueue(IDataAccess da, Context context)
    {
        int[] toSend = {2, 1};
        da.submitEventData(EventData.createAppStartupEvent(null), false);
        da.submitEventData(EventData.createLocationDisabledEvent(), false);
        TransportItem first = da.getNextTransport(context, toSend, 0);
        da.updateTransportState(context, first, 3, null, false, null);
        TransportItem second = da.getNextTransport(context, toSend, 0);
        assertTrue(second.getId() > first.getId());
        TransportItem checking = da.getNextTransport(context, new int[] {3}, 0);
        assertEquals(first.getId(), checking.getId());
        assertEquals(0, checking.getStateCount());

        da.updateTransportState(context, second, 2, null, false, null);
        assertEquals(1, da.getNextTransport(context, toSend, 0).getStateCount());

        da.updateTransportState(context, checking, 5, null, false, null);
        da.updateTransportState(context, second, 5, null, false, null);
        assertNull(da.getNextTransport(context, new int[] {1, 2, 3, 4}, 0));
    }

    /** 0 track, 1 clocked out, 2 outside the schedule, 4 tracking off. */
    private static void trackingModes(IDataAccess da)
    {
        assertEquals(4, tracking(da, false, "{'ScheduleMode':'Always'}"));
        assertEquals(0, tracking(da, true, "{'ScheduleMode':'Always'}"));
        assertEquals(0, tracking(da, true, "{'ScheduleMode':'DaysOfWeek','AllDay':true,'DaysOfWeek':['Mon','Tue','Wed','Thu','Fri','Sat','Sun']}"));
        assertEquals(2, tracking(da, true, "{'ScheduleMode':'DaysOfWeek','AllDay':true,'DaysOfWeek':[]}"));
        assertEquals(1, tracking(da, true, "{'ScheduleMode':'WhenClockedIn'}"));

        // An overnight window belongs to the day it starts: Monday 22:00 to Tuesday 06:00
        TrackingSchedule night = BaseModel.fromJson(json("{'ScheduleMode':'DaysOfWeek','DaysOfWeek':['Mon'],'StartTime':'22:00','EndTime':'06:00'}"), TrackingSchedule.class);
        assertTrue(night.isTrackingScheduleActive(CustomDateTime.with(2024, 1, 1, 23, 0)));
        assertTrue(night.isTrackingScheduleActive(CustomDateTime.with(2024, 1, 2, 5, 59)));
        assertFalse(night.isTrackingScheduleActive(CustomDateTime.with(2024, 1, 2, 6, 0)));
        assertFalse(night.isTrackingScheduleActive(CustomDateTime.with(2024, 1, 1, 5, 0)));
    }

    private static int tracking(IDataAccess da, boolean enabled, String schedule)
    {
        da.saveGpsSettings(BaseModel.fromJson(json("{'IsEnabled':" + enabled + ",'TrackingSchedule':" + schedule + "}"), GpsSettings.class));
        return da.shouldBeTracking();
    }

    /** Sent messages go after 30 days, transfers marked deleted after 3. */
    private static void purgeWindows(IDataAccess da, Context context)
    {
        Message message = new Message();
        message.setSubject("Purge");
        message.setBody("Kept for 30 days");
        message.setSentTime(CustomDateTime.now());
        message.getRecipients().getUsers().addAll(da.getUserList(ModuleType.Messaging, ""));
        da.submitMessage(message);
        long transfer = 5000001;
        da.markTransferFormDeleted(transfer, true);
        long now = System.currentTimeMillis();

        da.purgeHistoryData(context, now + 2 * DAY);
        assertNotNull(da.getTransferForm(transfer, false));
        da.purgeHistoryData(context, now + 4 * DAY);
        assertNull(da.getTransferForm(transfer, false));
        da.purgeHistoryData(context, now + 29 * DAY);
        assertNotNull(da.getMessage(message.getMessageId(), MessageType.Sent));
        da.purgeHistoryData(context, now + 31 * DAY);
        assertNull(da.getMessage(message.getMessageId(), MessageType.Sent));
    }

    /** PushRegJobWork refreshes a registration once it is 30 days old, not before. */
    private static void pushRegRefreshAge(IDataAccess da) throws Exception
    {
        Field table = DataAccess.class.getDeclaredField("pushRegTable");
        table.setAccessible(true);
        PushRegTable pushRegs = (PushRegTable) table.get(da);
        long now = System.currentTimeMillis();
        pushRegs.submitPushReg("aged", now - 25 * DAY, IDataAccess.PUSH_REG_STATE_DONE);
        assertNull(da.getNextPushReg(IDataAccess.PUSH_REG_STATE_DONE, false, PushRegJobWork.PUSH_REG_TTL));
        pushRegs.submitPushReg("stale", now - 31 * DAY, IDataAccess.PUSH_REG_STATE_DONE);
        assertEquals("stale", da.getNextPushReg(IDataAccess.PUSH_REG_STATE_DONE, false, PushRegJobWork.PUSH_REG_TTL).getUserId());
    }

    private static String json(String text)
    {
        return text.replace('\'', '"');
    }
}
