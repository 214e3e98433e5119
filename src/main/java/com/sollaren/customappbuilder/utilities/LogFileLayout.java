/*
 * Sets up logback file logging and supplies the header written at the top of each log file.
 * initLogging stops the logger context, optionally moves old log files from external to internal
 * storage and deletes non-zip files, then loads the logback_config.xml asset with the data-dir
 * placeholder replaced by the internal log directory, builds the header and restarts logging. The
 * header text lives in two static fields shared by every caller: header, a plain list of app,
 * device, build and memory details, and fancyHeader, the same text between star lines, which
 * getFileHeader hands to logback. Its device-ID marker is filled in later by setDeviceId.
 */
package com.sollaren.customappbuilder.utilities;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.sollaren.customappbuilder.main.MainApp;

import com.microsoft.appcenter.crashes.Crashes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class LogFileLayout extends PatternLayout {
    private static String TAG = "LogFileLayout";
    public static String DEBUG_LOG_ZIP_FILE_NAME = "debug.log.zip";
    /**
     * Placeholder in the config asset text that initLogging swaps for the internal log directory.
     */
    private static String LOG_PATH_MACRO = "${DATA_DIR}";
    private static String CONFIG_FILE_NAME = "logback_config.xml";
    /**
     * Appended to a base directory, so a base of X gives X/logs.
     */
    private static String logPath = "/logs";
    private static String header;
    private static String fancyHeader;
    /**
     * Marker left in the header until setDeviceId replaces it.
     */
    private static final String DEVICE_ID = "[DEVICE_ID]";

    public static void deleteExistingLogFiles(Context context) {
        deleteExistingLogFiles(getLogStorageDir(context));
    }

    /**
     * Zip files are kept and every other entry is deleted, with delete results ignored. A missing
     * directory lists as null, and then nothing happens.
     */
    private static void deleteExistingLogFiles(String logDir) {
        File logPath = new File(logDir);
        File[] logFileEntries = logPath.listFiles();
        if (logFileEntries != null) {
            for (int i = 0; i < logFileEntries.length; i++) {
                if (!logFileEntries[i].getName().endsWith("zip")) {
                    logFileEntries[i].delete();
                }
            }
        }
    }

    public static String getLogStorageDir(Context context) {
        String dir = context.getFilesDir().getAbsolutePath() + logPath;
        return dir;
    }

    /**
     * Falls back to the internal directory when external storage is unavailable, which makes
     * moveLogFilesFromExternalToInternal skip because source and destination match.
     */
    public static String getExternalLogStorageDir(Context context) {
        String logDir = null;

        File externalPath = context.getExternalFilesDir(null);
        if (externalPath != null) {
            logDir = externalPath.getAbsolutePath() + logPath;
        } else {
            logDir = context.getFilesDir().getAbsolutePath() + logPath;
        }

        return logDir;
    }

    /**
     * Builds the header on first use only; later calls return the cached text.
     */
    public static String getHeader(Context context) {
        if (TextUtils.isEmpty(header)) {
            initHeader(context);
        }
        return header;
    }

    /**
     * Each call rebuilds both fields from scratch, so the device-ID marker comes back and
     * setDeviceId has to run again for the ID to show.
     */
    public static void initHeader(Context context) {
        try {

            String buildTag = "BUILD_TAG";
            String gitCommit = "GIT_COMMIT";
            String gitBranch = "GIT_BRANCH";
            String buildVariant = "BUILD_VARIANT";

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Runtime rt = Runtime.getRuntime();

            Bundle bundle = Utilities.getManifesetMetadata(context);

            header = new StringBuilder()
                    .append(String.format(Locale.US, "CAB Ver: %s\n", Utilities.getAppVersion(context)))
                    .append(String.format(Locale.US, "Model: %s %s %s\n", android.os.Build.MANUFACTURER, android.os.Build.BRAND, android.os.Build.MODEL))
                    .append(String.format(Locale.US, "Android Ver: %s\n", android.os.Build.VERSION.RELEASE))
                    .append(String.format(Locale.US, "Google Play Svcs Ver: %s\n", Utilities.getPlayServicesVersion(context)))
                    .append(String.format(Locale.US, "Google Play Svcs Lib Ver: %s\n", Utilities.getPlayServicesLibraryVersion(context)))
                    .append(String.format(Locale.US, "Device ID: %s\n", DEVICE_ID))
                    .append(String.format(Locale.US, "Device Rooted: %s\n", (SecurityManager.checkDeviceRooted(context) == 1)))
                    .append(String.format(Locale.US, "App Signature Valid: %s\n", (SecurityManager.checkAppSignature(context) == 0)))
                    .append(String.format(Locale.US, "Play Store Install: %s\n", (SecurityManager.checkAppInstaller(context) == 0)))
                    .append(String.format(Locale.US, "Emulator: %s\n", (SecurityManager.checkEmulator() == 1)))
                    .append(String.format(Locale.US, "Build Tag: %s\n", bundle.getString(buildTag)))
                    .append(String.format(Locale.US, "GIT Commit: %s\n", bundle.getString(gitCommit)))
                    .append(String.format(Locale.US, "GIT Branch: %s\n", bundle.getString(gitBranch)))
                    .append(String.format(Locale.US, "Build Variant: %s\n", bundle.getString(buildVariant)))
                    .append(String.format(Locale.US, "Free Memory: %d\n", rt.freeMemory()))
                    .append(String.format(Locale.US, "Total Memory: %d\n", rt.totalMemory()))
                    .append(String.format(Locale.US, "Max Heap Size: %d\n", rt.maxMemory()))
                    .append(String.format(Locale.US, "Memory Class: %d\n", activityManager.getMemoryClass()))
                    .toString();

            int largeMemoryClass = activityManager.getLargeMemoryClass();
            header += String.format(Locale.US, "Large Memory Class: %d\n", largeMemoryClass);

            // The standby bucket line is added only on Android P and later, where that call
            // exists, and only if the service is available.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                if (null != usageStatsManager) {
                    int standbyBucket = usageStatsManager.getAppStandbyBucket();
                    header += String.format(Locale.US, "App Standby Bucket: %d\n", standbyBucket);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On this exception the header holds just the exception text, and fancyHeader still
            // wraps it below.
            header = e.toString();
        }

        fancyHeader = "****************************************\n" +
                header +
                "****************************************";

    }

    /**
     * Affects only text built before the call. Once the marker is replaced, a later call with
     * another ID finds nothing to replace.
     */
    public static void setDeviceId(String id) {
        // Both the plain header and fancyHeader are updated.
        if (null != header) {
            header = header.replace(DEVICE_ID, id);
        }
        if (null != fancyHeader) {
            fancyHeader = fancyHeader.replace(DEVICE_ID, id);
        }
    }

    @Override
    public String getFileHeader() {
        // Built lazily from the app context if logback asks for the header before any
        // initialization.
        if (TextUtils.isEmpty(fancyHeader)) {
            initHeader(MainApp.getAppContext());
        }
        return fancyHeader;
    }

    @Override
    public String getPresentationHeader() {
        // Returning null leaves out a presentation header.
        return null;
    }

    public static void initLogging(Context context, boolean force, boolean fileExists) {
        try {
            Log.d(TAG, "initLogging(): Start");

            String logPath = getLogStorageDir(context); // Internal storage

            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Stopped first so no appender writes to the files moved or deleted below.
            loggerContext.stop();

            boolean logFilesMoved = false;

            // Log files are adjusted only while the logger is stopped.
            if (fileExists) {
                logFilesMoved = moveLogFilesFromExternalToInternal(logPath, getExternalLogStorageDir(context));
            }

            // Runs after the move, so with both flags set, the files just moved in are deleted
            // too.
            if (force) {
                deleteExistingLogFiles(logPath);
            }

            // Clears the earlier configuration so only the asset's setup applies.
            loggerContext.reset();
            String body = Utilities.readStringAsset(CONFIG_FILE_NAME, context.getAssets());

            // Use internal storage which is private to the app.
            body = body.replace(LOG_PATH_MACRO, logPath);

            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(loggerContext);
            // String.getBytes uses the platform default charset to turn the edited config into
            // bytes.
            configurator.doConfigure(new ByteArrayInputStream(body.getBytes()));

            // Built before start, so the header is ready when appenders open their files; this
            // also resets any device ID already set.
            initHeader(context);
            loggerContext.start();

            // Logged after the restart so the message goes through the new configuration.
            if (logFilesMoved) {
                loggerContext.getLogger(LogFileLayout.class).debug("*** Debug log files moved from external to internal storage ***");
            }

            Log.d(TAG, "initLogging(): End");
        } catch (IOException | JoranException e) {
            // If configuring fails, the error is printed and sent to Crashes.trackError, and the
            // context stays stopped, so logging is off until the next successful call.
            e.printStackTrace();
            Crashes.trackError(e);
        }
    }

    /**
     * Arguments run destination first, source second. Returns true if at least one file was
     * copied.
     */
    private static boolean moveLogFilesFromExternalToInternal(String dest, String source) {
        boolean filesMoved = false;
        File fileSource = new File(source);
        File fileDest = new File(dest);

        File[] sourceFiles = fileSource.listFiles();

        // Skipped when the source directory cannot be listed or is the same as the destination.
        if (sourceFiles != null && !fileSource.getAbsoluteFile().equals(fileDest.getAbsoluteFile())) {
            for (int i = 0; i < sourceFiles.length; i++) {
                File destFile = new File(fileDest, sourceFiles[i].getName());
                // Zipped files are left in place
                if (!sourceFiles[i].getName().endsWith("zip")) {
                    Log.d(TAG, "moveLogFilesFromExternalToInternal(): " + sourceFiles[i].getAbsolutePath());
                    try {
                        // A failed copy is logged, and the source file is left in place.
                        Utilities.copyFile(sourceFiles[i], destFile);
                        // The source is deleted and counted as moved only when the copy
                        // succeeded.
                        sourceFiles[i].delete();
                        filesMoved = true;
                    } catch (IOException e) {
                        Log.d(TAG, e.toString());
                    }
                }
            }
        }

        return filesMoved;
    }

    /**
     * Stopping then resetting leaves logging off until initLogging runs again.
     */
    public static void stopLogging(Context context) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.stop();
        loggerContext.reset();
    }
}
