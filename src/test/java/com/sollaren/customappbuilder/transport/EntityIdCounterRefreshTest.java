package com.sollaren.customappbuilder.transport;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The counter range in SettingsTable: ids count up from the setup's CounterBase; an id
 * within 50 of CounterMax, or a negative one while the max is positive, starts the refresh job,
 * which saves the next range the server hands out; ids taken while it runs start no other run.
 */
@RunWith(HostRunner.class)
public class EntityIdCounterRefreshTest
{
    @Test
    public void rangeNearItsEndIsRefreshedFromTheServer() throws Exception
    {
        Host.server().state().setCounterBlock(Session.ALICE, -5, 60);
        Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        IDataAccess da = DataAccess.getInstance();

        assertEquals(-5, da.getNewEntityId());
        UUID first = awaitRefresh(null);
        for (long id = 55; id <= 64; id++)
        {
            assertEquals(id, da.getNewEntityId());
        }
        assertEquals("no refresh up to max - 50", Collections.singletonList(first), refreshes().stream().map(WorkInfo::getId).collect(Collectors.toList()));
        // nine ids near the end while the refresh for the first waits at the server: one block
        synchronized (Host.server().state())
        {
            assertEquals(65, da.getNewEntityId());
            Host.waitFor("the refresh to run", () -> refreshes().stream().anyMatch(w -> w.getState() == WorkInfo.State.RUNNING));
            for (long id = 66; id <= 73; id++)
            {
                assertEquals(id, da.getNewEntityId());
            }
        }
        Host.waitFor("the refresh", () -> refreshes().stream().allMatch(w -> w.getState().isFinished()));
        assertEquals("one block handed out for the one need", 175, Host.server().state().nextCounterBase(Session.ALICE));
        assertEquals(115, da.getNewEntityId());
    }

    /** Waits for a refresh other than the one given to succeed. */
    private static UUID awaitRefresh(UUID before)
    {
        Host.waitFor("a refresh", () -> refreshes().stream().anyMatch(w -> !w.getId().equals(before) && w.getState() == WorkInfo.State.SUCCEEDED));
        return refreshes().stream().filter(w -> !w.getId().equals(before)).findFirst().get().getId();
    }

    private static List<WorkInfo> refreshes()
    {
        try
        {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(EntityIdCounterRefreshJob.TAG).get();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
