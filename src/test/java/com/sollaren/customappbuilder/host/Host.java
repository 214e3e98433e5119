package com.sollaren.customappbuilder.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.transport.push.PushListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The host's part for the start and the tests: the backend's stand-in on this machine, the device
 * keystore's stand-in, the main looper run while the app's threads work, and the screens the app
 * starts followed as Android would start them.
 */
public final class Host
{
    private static StubServer server;
    private static int pushesDelivered;

    private Host()
    {
    }

    /** Called by HostRunner before the app is created: the server and the keystore are there. */
    public static void beforeApp() throws IOException
    {
        if (Boolean.getBoolean("host.log"))
        {
            // mvn ... -Dhost.log=true: the app's log on the console, also while the app has
            // its own (debug) logging turned off
            org.robolectric.shadows.ShadowLog.stream = System.out;
            Thread keeper = new Thread(Host::keepConsoleLog, "host-log");
            keeper.setDaemon(true);
            keeper.start();
        }
        AndroidKeyStoreProvider.install();
        // Services and alarms as on a phone: bindService creates the app's own service and hands
        // its binder to the app; an alarm fires when the phone's clock reaches it (passTime).
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowAlarmManager.setAutoSchedule(true);
        if (server == null)
        {
            server = StubServer.start(StubServer.DEFAULT_PORT);
        }
    }

    private static void keepConsoleLog()
    {
        ch.qos.logback.classic.LoggerContext context = (ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        while (true)
        {
            ch.qos.logback.classic.Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            if (root.getAppender("host-console") == null)
            {
                ch.qos.logback.classic.encoder.PatternLayoutEncoder encoder = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();
                encoder.setContext(context);
                encoder.setPattern("%-5level %logger{0} - %msg%n");
                encoder.start();
                ch.qos.logback.core.ConsoleAppender<ch.qos.logback.classic.spi.ILoggingEvent> console = new ch.qos.logback.core.ConsoleAppender<>();
                console.setName("host-console");
                console.setContext(context);
                console.setEncoder(encoder);
                console.start();
                root.setLevel(ch.qos.logback.classic.Level.DEBUG);
                root.addAppender(console);
            }
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    public static StubServer server()
    {
        return server;
    }

    /** Lets time pass until the app's push registration stands on the server with its template. */
    public static void passTimeUntilPushRegistered()
    {
        passTimeUntil("the push registration", Duration.ofSeconds(90), null, () -> server.state().pushRegistrations().stream()
                .anyMatch(r -> r.has("Template") && !r.get("Template").isJsonNull()));
    }

    /**
     * Hands the app the pushes the server sent since the last call, as Firebase does: their data
     * fields in a RemoteMessage to the app's messaging service.
     */
    public static void deliverPushes()
    {
        List<JsonObject> sent = server.state().pushesSent();
        for (; pushesDelivered < sent.size(); pushesDelivered++)
        {
            JsonObject fields = sent.get(pushesDelivered).getAsJsonObject("Message").getAsJsonObject("data");
            RemoteMessage.Builder message = new RemoteMessage.Builder("push@host");
            fields.keySet().forEach(k -> message.addData(k, fields.get(k).getAsString()));
            Robolectric.setupService(PushListenerService.class).onMessageReceived(message.build());
        }
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitFor(String what, BooleanSupplier condition)
    {
        waitFor(what, condition, 30000);
    }

    /**
     * Lets time pass on the phone's clock, a second at a time, while the app's threads work: the
     * alarms that fall due fire, and the starts meanwhile reach the service (deliverStarts).
     */
    public static void passTime(Duration time, Service service)
    {
        for (long s = 0; s < time.getSeconds(); s++)
        {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            deliverStarts(service);
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass (passTime) until the condition holds, at most the given time; else as waitFor. */
    public static void passTimeUntil(String what, Duration max, Service service, BooleanSupplier condition)
    {
        for (long s = 0; s < max.getSeconds() && !condition.getAsBoolean(); s++)
        {
            passTime(Duration.ofSeconds(1), service);
        }
        waitFor(what, condition);
    }

    /**
     * Hands the starts asked for since the last call (startService, PendingIntents of alarms and
     * location updates) to the running service as onStartCommand, as Android does.
     */
    public static void deliverStarts(Service service)
    {
        Intent intent;
        int startId = 0;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if (service != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getClass().getName()))
            {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * The app's next start after its process ended for the given reason
     * (ApplicationExitInfo.REASON_...): the phone keeps a record of the exit and creates the
     * application again, which finds the files of the last run, and runs its start-up. The JVM
     * stays, and with it the app's singletons.
     */
    public static void restartApp(int exitReason)
    {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder
                .newBuilder().setProcessName(app.getPackageName()).setReason(exitReason).setTimestamp(System.currentTimeMillis()).build());
        app.onCreate();
        waitFor("the app's start-up", () -> MainApp.getInstance().isAppStartupComplete());
    }

    /** Starts the activity the given one asked for, as Android would, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected)
    {
        waitFor(expected.getSimpleName() + " to be started", () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName()))
        {
            throw new AssertionError("Started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        // An activity that finished itself ends as on a phone: paused before the next one starts,
        // stopped and destroyed after it shows.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        boolean finished = from.isFinishing() && !from.isDestroyed();
        if (finished)
        {
            instrumentation.callActivityOnPause(from);
        }
        T next = Robolectric.buildActivity(expected, intent).setup().get();
        if (finished)
        {
            instrumentation.callActivityOnStop(from);
            instrumentation.callActivityOnDestroy(from);
        }
        return next;
    }

    /** Once the activity (started by Host.follow) finishes, hands its result to the one that started it. */
    public static void returnResult(Activity finished, Activity starter)
    {
        waitFor(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        Shadows.shadowOf(starter).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
    }

    /** Waits until a dialog fragment of the type shows in the activity and returns it. */
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type)
    {
        waitFor(type.getSimpleName(), () -> shownDialog(activity, type) != null);
        return shownDialog(activity, type);
    }

    private static <T extends DialogFragment> T shownDialog(FragmentActivity activity, Class<T> type)
    {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing())
            {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The dialog of the DialogFragment with the tag, once it shows. */
    public static Dialog shownDialog(FragmentActivity activity, String tag)
    {
        waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The texts of the visible TextViews (buttons and fields included) under the view. */
    public static List<String> texts(View view)
    {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
            {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics). */
    public static File screenshot(Activity activity, File file) throws IOException
    {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
