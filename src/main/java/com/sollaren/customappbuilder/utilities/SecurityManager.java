/*
 * Static device and app integrity checks, each returning PASSED (0) or FAILED (1) so callers can
 * treat every result alike. They check the installer package, the signing certificate digest, the
 * debuggable flag, root detection through RootBeer, emulator build properties and a secure lock
 * screen. The root result is cached in static fields after the first RootBeer run, and
 * TestManager's root test mode can override it on each call.
 */
package com.sollaren.customappbuilder.utilities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.scottyab.rootbeer.RootBeer;

public class SecurityManager {

    private static final Logger Log = LoggerFactory.getLogger(SecurityManager.class);

    private static final String PLAY_STORE_APP_ID = "com.android.vending";
    /**
     * Expected Base64 SHA-1 digest of a signing certificate, compared with each certificate in
     * checkAppSignature.
     */
    private static final String APP_SIGNATURE = "Ez/yhBPRBHni0SkfAUJ4XFZXibU=";

    public static final int PASSED = 0;
    public static final int FAILED = 1;

    private static boolean isRooted = false;
    /**
     * Public, so other code can clear it to make the next checkDeviceRooted call run RootBeer
     * again.
     */
    public static boolean hasCheckedDeviceRooted = false;

    /**
     * PASSED only when the installer package name starts with PLAY_STORE_APP_ID; a null installer
     * name fails.
     */
    public static int checkAppInstaller(Context context) {
        int retVal = FAILED;
        String installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installerPackage != null && installerPackage.startsWith(PLAY_STORE_APP_ID)) {
            retVal = PASSED;
        }
        return retVal;
    }

    /**
     * Hashes each signing certificate with SHA-1 and Base64-encodes the digest. Flag 0 (DEFAULT)
     * adds line breaks, so newlines are stripped before comparing. Package lookup or digest errors
     * are logged and give FAILED.
     */
    public static int checkAppSignature(Context context) {
        int retVal = FAILED;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                String base64Version = Base64.encodeToString(messageDigest.digest(), 0);
                if (APP_SIGNATURE.equals(base64Version.replace("\n", ""))) {
                    retVal = PASSED;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.error("checkAppSignature(): ", e);
        }
        return retVal;
    }

    public static int checkDebuggable(final Context context) {
        return isDebuggable(context) ? FAILED : PASSED;
    }

    /**
     * RootBeer runs only on the first call per process, or after hasCheckedDeviceRooted is
     * cleared; later calls reuse the cached isRooted.
     */
    public static int checkDeviceRooted(Context context) {
        if (!hasCheckedDeviceRooted) {
            RootBeer rootChecker = new RootBeer(context.getApplicationContext());
            isRooted = rootChecker.isRooted();
            hasCheckedDeviceRooted = true;
        }
        // -1 keeps the detected state; 1 forces rooted, any other value forces not rooted
        int mode = TestManager.INSTANCE.getRootTestMode();
        if (mode != -1) {
            isRooted = mode == 1;
        }
        return isRooted ? FAILED : PASSED;
    }

    /**
     * Pure string heuristics on Build fields: any single matching pattern marks the device as an
     * emulator and returns FAILED.
     */
    public static int checkEmulator() {
        boolean isEmulator = false;
        if (
            Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            "google_sdk".equals(Build.PRODUCT)
        ) {
            isEmulator = true;
        }
        return (isEmulator) ? FAILED : PASSED;
    }

    /**
     * PASSED when the lock screen is secured by a PIN, pattern or password.
     */
    public static int checkPasscodeEnabled(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isDeviceSecure() ? PASSED : FAILED;
    }

    private static boolean isDebuggable(final Context context) {
        // Reads the FLAG_DEBUGGABLE bit of the app's ApplicationInfo flags.
        return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    private SecurityManager() {
    }

}
