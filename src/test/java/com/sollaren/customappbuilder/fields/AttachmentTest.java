package com.sollaren.customappbuilder.fields;

import static org.junit.Assert.assertEquals;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.AttachmentsListActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The manual attached to an order is listed; tapped, it opens in the browser from the
 * server's download URL; "download all" hands it to the phone's download manager and then shows
 * the downloads.
 */
@RunWith(HostRunner.class)
public class AttachmentTest
{
    private static final String MANUAL = "Turn off the water supply before opening the trap.\n";

    @Test
    public void attachmentOpensAndDownloads() throws IOException
    {
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        Session.openModule(menu, "Work Orders");
        OrderActivity orders = Host.follow(menu, OrderActivity.class);
        Host.waitFor("the orders", () -> orders.findViewById(R.id.order_list) != null && FormSteps.find(orders.findViewById(R.id.order_list), "Harbor Cafe") != null);
        FormSteps.tapRow(orders.findViewById(R.id.order_list), "Harbor Cafe");
        String attachments = orders.getString(R.string.attachments_count, 1);
        Host.waitFor("the order's attachments", () -> {
            RecyclerView rows = orders.findViewById(R.id.fragmentNewOrderReadList);
            if (rows != null)
            {
                rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            }
            return rows != null && FormSteps.find(rows, attachments) != null;
        });
        FormSteps.tap(orders.findViewById(R.id.fragmentNewOrderReadList), attachments);
        AttachmentsListActivity list = Host.follow(orders, AttachmentsListActivity.class);
        View screen = list.getWindow().getDecorView();
        Host.waitFor("the manual listed", () -> FormSteps.find(screen, "sink-manual.txt") != null);

        FormSteps.tap(screen, "sink-manual.txt");
        Host.waitFor("the browser asked for", () -> Shadows.shadowOf(list).peekNextStartedActivity() != null);
        Intent browser = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(MANUAL, read(browser.getDataString()));

        list.findViewById(R.id.downloadAllButton).performClick();
        DownloadManager downloads = list.getSystemService(DownloadManager.class);
        Host.waitFor("the download enqueued", () -> Shadows.shadowOf(downloads).getRequestCount() == 1);
        assertEquals(MANUAL, read(Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(0)).getUri().toString()));
        list.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Host.waitFor("the downloads shown", () -> Shadows.shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, Shadows.shadowOf(list).getNextStartedActivity().getAction());
    }

    /** What the browser or the download manager gets from the URL. */
    private static String read(String url) throws IOException
    {
        try (InputStream in = new URL(url).openStream())
        {
            return new String(in.readAllBytes());
        }
    }
}
