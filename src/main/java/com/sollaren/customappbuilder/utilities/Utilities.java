/*
 * Static helpers for an Android app that lay out per-user form storage, move images into that
 * storage as encrypted JPEGs with thumbnails, style the toolbar, and do small geometry, color,
 * file, compression and device checks. Storage paths are built in layers: getDirectoryFolderPath
 * picks a root, getUserFolderPath adds "/userdata/" and the user id from the DataAccess singleton,
 * getFormFolderPath adds the form name, and getBinaryPath adds the file name. Images flow from
 * transferImage through sampling, rotation, scaling and an optional watermark, then into
 * saveEncryptedBmpWithRetries and createAndSaveThumbnail. getImageBitmap reads them back through
 * the same cipher streams, and can rebuild a missing thumbnail first. The only shared mutable
 * state is the static logger and counters; everything else comes from the Context, the DataAccess
 * singleton and the EncryptDecrypt instances that EncryptDecryptFactory creates.
 */
package com.sollaren.customappbuilder.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.ui.component.TypefaceSpan;
import com.sollaren.customappbuilder.ui.drawable.RadialGradient;
import com.att.workforcemanager.sec.R;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities
{
    static final String BUILD_TAG = "BUILD_TAG";
    static final String BUILD_VARIANT = "BUILD_VARIANT";

    static final String GIT_BRANCH = "GIT_BRANCH";
    static final String GIT_COMMIT = "GIT_COMMIT";

    @SuppressWarnings("WeakerAccess")
    public static final String USER_DATA_PATH = "/userdata/";
    /**
     * Thumbnails are stored under the full image's name with this prefix inserted after the
     * encryption prefix, so label 42 gives "encrypted_42.jpg" for the image and
     * "encrypted_thumb_42.jpg" for its thumbnail.
     */
    public static final String THUMBNAIL_PREFIX = "thumb_";
    /**
     * File-name prefix that marks files written through a cipher stream; the thumbnail code finds
     * and rewrites names by searching for this exact text.
     */
    public static final String ENCRYPTION_PREFIX = "encrypted_";
    /**
     * Case-insensitive pattern: a local part of letters, digits and listed symbols, optionally in
     * dot-separated runs, then "@", one or more dot-separated domain labels, and a final label of
     * 1 to 25 letters or digits.
     */
    private static final String EMAIL_REGEX_PATTERN = "(?i)^[-a-z0-9~!$%^&*_=+}{\\'?]+(\\.[-a-z0-9~!$%^&*_=+}{\\'?]+)*@([a-z0-9_][-a-z0-9_]*(\\.[-a-z0-9_]+)*\\.([a-zA-Z0-9]{1,25}))$";

    /**
     * Theme selectors used only by setTheme's switch.
     */
    private static final int THEME_DARK = 0;
    @SuppressWarnings("WeakerAccess")
    public static final int THEME_LIGHT = 1;

    // Size of the longer thumbnail edge
    private static final int THUMBNAIL_SIZE_DP = 100;

    /**
     * Longest edge, in pixels, that transferImage aims for on its first try.
     */
    private static final int DEFAULT_IMAGE_SIZE = 2048; // the resolution at which we should save
                                                        // images
    private static final int DEFAULT_BACKUP_IMAGE_SIZE = 1024; // the resolution at which we
                                                               // should attempt to save images if
                                                               // we run out of memory
    private static final String FORM_IMAGE_EXTENSION = ".jpg";
    public static final String FORM_AUDIO_EXTENSION = ".m4a";
    public static final String FORM_PREVIEW_FILE_EXTENSION = ".html";

    @SuppressWarnings("FieldCanBeLocal")
    private static int BMP_SAVE_MAX_ATTEMPTS = 3;

    private static final Logger Log = LoggerFactory.getLogger(Utilities.class);

    @SuppressWarnings("unused")
    private static final AtomicInteger generatedId = new AtomicInteger(1);

    @SuppressWarnings("unused")
    public static int getAndroidDrawable (String pVariableName, Class<?> pClass)
    {
        try
        {
            Field field = pClass.getDeclaredField(pVariableName);
            return field.getInt(field);
        }
        catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e)
        {

            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Checks whether a color counts as dark
     * 
     * @param value
     * @return true if the color is strongly saturated or not bright
     */
    @SuppressWarnings("unused")
    public static boolean isDarkColor (int value)
    {
        // Converts the color's RGB channels to HSV, then tests saturation and value. For example,
        // pure red has saturation 1, above 0.35, so it counts as dark. Light gray (200,200,200)
        // has saturation 0 and value about 0.78, so it does not.
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(value), Color.green(value), Color.blue(value), hsv);
        return hsv[1] > 0.35 || hsv[2] < 0.7;
    }

    /**
     * Get user folder path
     * 
     * @param context
     * @return user folder path
     */
    @SuppressWarnings("WeakerAccess")
    public static String getUserFolderPath (Context context)
    {
        // The user id from the DataAccess singleton keeps each user's files in a separate folder
        // below the storage root, so the user must be known before any form path is built.
        File path = new File(getDirectoryFolderPath(context), "/userdata/" +
                DataAccess.getInstance().getUserId());

        if (!path.exists())
        {
            // Creating the folder here means every caller of getFormFolderPath and getBinaryPath
            // gets an existing user folder, whatever its createPath flag says.
            path.mkdirs();
        }

        return path.getPath();
    }

    /**
     * 
     * Get html path
     * 
     * @param context
     * @return
     */
    @SuppressWarnings("WeakerAccess")
    public static File getFormHtmlPath (Context context)
    {
        // HTML form files sit in app-private storage, apart from the per-user folder tree, and the
        // folder is created on first use.
        File path = new File(context.getFilesDir() + "/html_forms");

        if (!path.exists())
        {
            path.mkdirs();
        }

        return path;
    }

    public static String getAppVersion (Context context)
    {
        try
        {
            // versionName comes from the manifest of this package. The fallback below covers the
            // package lookup failing.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Fall back to the default version
        }
        return "0.0.0";
    }

    /**
     * Get thumbnail file path
     * 
     * @param formName
     * @param recordLabel
     * @param createPath
     * @param useEncryption
     * @return
     */
    @SuppressWarnings("WeakerAccess")
    public static String getThumbnailPath (Context context, String formName, String recordLabel,
                                           boolean createPath, boolean useEncryption)
    {
        // Puts the thumbnail prefix in front of the record label, so with encryption the name
        // becomes "encrypted_thumb_<label>.jpg" in the same form folder as the full image.
        return getImagePath(context, formName, THUMBNAIL_PREFIX + recordLabel, createPath,
                useEncryption);
    }

    /**
     * Get file path
     * 
     * @param formName
     * @param recordLabel
     * @param createPath
     * @param useEncryption
     * @return
     */
    @SuppressWarnings("WeakerAccess")
    public static String getImagePath (Context context, String formName, String recordLabel,
                                       boolean createPath, boolean useEncryption)
    {
        // The encryption prefix is only a naming marker. Whether the bytes are actually encrypted
        // depends on how the caller writes the file.
        return getBinaryPath(context, formName, useEncryption ? ENCRYPTION_PREFIX : "",
                recordLabel, FORM_IMAGE_EXTENSION, createPath);
    }

    public static String getAudioPath (Context context, String formName, String recordLabel,
                                       boolean createPath, boolean useEncryption)
    {
        // Same naming scheme as getImagePath, with the audio extension, for example
        // "encrypted_7.m4a".
        return getBinaryPath(context, formName, useEncryption ? ENCRYPTION_PREFIX : "",
                recordLabel, FORM_AUDIO_EXTENSION, createPath);
    }

    /**
     * Copy file
     * 
     * @param src
     * @param dst
     * @throws IOException
     */
    @SuppressWarnings("WeakerAccess")
    public static void copyFile (File src, File dst) throws IOException
    {
        // The input stream is opened before the try, so a missing source throws before anything
        // else is opened. If opening the destination fails, the finally block still closes the
        // input channel.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;

        try
        {
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies the whole source from offset 0 in one channel transfer. The destination is
            // created or truncated by FileOutputStream.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            if (inChannel != null)
            {
                inChannel.close();
            }

            if (outChannel != null)
            {
                outChannel.close();
            }
        }
    }

    /**
     * Create and save thumbnail from regular size image data
     *
     * @param baImage
     * @param outFile
     * @throws IOException
     */
    public static void createAndSaveThumbnail (byte[] baImage, File outFile,
                                               EncryptDecrypt encryptDecrypt,
                                               @SuppressWarnings("SameParameterValue") boolean isRegularSize) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException
    {
        // RGB_565 uses two bytes per pixel and drops alpha, which halves memory against ARGB_8888
        // for photos.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565; // Use a more efficient color mode

        // decodeByteArray returns null for data it cannot decode. The Bitmap overload then calls
        // getWidth on it.
        Bitmap bitmap = BitmapFactory.decodeByteArray(baImage, 0, baImage.length, options);
        createAndSaveThumbnail(bitmap, outFile, encryptDecrypt, isRegularSize);
    }

    /**
     * Scales the bitmap so its longer edge becomes THUMBNAIL_SIZE_DP in pixels, then saves it
     * encrypted. When isRegularSize is true, outFile is the full image's path and the thumbnail
     * name is derived from it; when false, outFile is already the thumbnail path.
     */
    public static void createAndSaveThumbnail (Bitmap bitmap, File outFile,
                                               EncryptDecrypt encryptDecrypt,
                                               boolean isRegularSize) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException
    {
        if (isRegularSize)
        {
            String fileName = outFile.getName();
            // Only the first marker in the name changes: "encrypted_42.jpg" becomes
            // "encrypted_thumb_42.jpg". A name without the encryption prefix is left unchanged by
            // replace.
            String newFileName = fileName.replace(ENCRYPTION_PREFIX, ENCRYPTION_PREFIX +
                    THUMBNAIL_PREFIX);
            outFile = new File(outFile.getParent(), newFileName);
        }

        // Create thumbnail from original bitmap
        final int imgWidth = bitmap.getWidth();
        final int imgHeight = bitmap.getHeight();
        // Density comes from the application context rather than any activity. At 320 dpi, 100 dp
        // gives 100 * 320/160 = 200 px.
        final int thumbnailPx = Utilities.convertDpToPixels(THUMBNAIL_SIZE_DP,
                MainApp.getAppContext());
        // Divides by the longer edge so the aspect ratio is kept. A 4000x3000 photo at 200 px
        // gives 200/4000 = 0.05, so 200x150. An image smaller than the target gets a factor above
        // 1 and is enlarged.
        final float scaleFactor = imgHeight > imgWidth ? (float) thumbnailPx / imgHeight :
                (float) thumbnailPx / imgWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        // The filter flag smooths the downscale. createBitmap applies the matrix to the full
        // source rectangle.
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, matrix, true);

        saveEncryptedBmpWithRetries(scaledBitmap, outFile.getAbsolutePath(), encryptDecrypt);
    }

    /**
     * Check that a thumbnail exists, recreating it from the full image if necessary
     *
     * @param fullImageFile The file to check
     */
    private static void createThumbnailIfNotExist (String fullImageFile,
                                                   EncryptDecrypt encryptDecrypt) throws
            IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException
    {
        // The path given is treated as the thumbnail path, despite the parameter name. The full
        // image is found by removing the thumbnail marker from its name.
        File thumbnailFile = new File(fullImageFile);

        if (!thumbnailFile.exists())
        {
            // Reverses the naming in createAndSaveThumbnail: "encrypted_thumb_42.jpg" maps back to
            // "encrypted_42.jpg" in the same folder.
            String origImageFileName = thumbnailFile.getName()
                    .replace(ENCRYPTION_PREFIX + THUMBNAIL_PREFIX, ENCRYPTION_PREFIX);
            File origImageFile = new File(thumbnailFile.getParent(), origImageFileName);

            if (origImageFile.exists())
            {
                // Decrypts and decodes the full image. A null result means the data could not be
                // decoded, and no thumbnail is written.
                Bitmap retVal = getImageBitmap(origImageFile.getAbsolutePath(), encryptDecrypt);

                if (retVal != null)
                {
                    // Create a thumbnail from the original image
                    createAndSaveThumbnail(retVal, thumbnailFile, encryptDecrypt, false);
                }
            }
        }
    }

    /**
     * Convert pixels to dp
     * 
     * @param pixels
     * @param context
     * @return
     */
    @SuppressWarnings("unused")
    public static int convertPixelsToDp (float pixels, Context context)
    {
        // Divides by the density ratio and truncates toward zero. At 480 dpi the ratio is 3, so
        // 301 px gives 100 dp.
        return (int) (pixels / (context.getResources().getDisplayMetrics().densityDpi /
                (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Convert dp to pixels
     * 
     * @param dp
     * @param context
     * @return
     */
    @SuppressWarnings("WeakerAccess")
    public static int convertDpToPixels (float dp, Context context)
    {
        // Multiplies by densityDpi/160 and truncates. At 240 dpi, 10 dp gives 15 px. The same
        // density source is used by convertPixelsToDp, so the two are near inverses.
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi /
                (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Tolerance in degrees, roughly a hundred meters at the equator, below which a coordinate
     * counts as zero.
     */
    private static final double ZERO_TOLERANCE = 0.001;

    public static boolean isZeroLatLon(double lat, double lon)
    {
        // Both latitude and longitude must be near zero. A point on the equator with a nonzero
        // longitude does not count.
        return Math.abs(lat) < ZERO_TOLERANCE && Math.abs(lon) < ZERO_TOLERANCE;
    }

    /**
     * Create unique id
     * @return
     */
    public static synchronized UUID getUniqueId (@SuppressWarnings("UnusedParameters") Context context)
    {
        // The context is not used. Each call returns a new random (version 4) UUID.
        return UUID.randomUUID();
    }

    /**
     * Convert seconds to H:mm:ss (or H:mm) string
     */
    public static String convertSecondsToHMmSs (long seconds, boolean withHours)
    {
        // Splits total seconds into parts and wraps hours at 24. For example, 3725 gives s=5, m=2,
        // h=1, so "1:02:05" with withHours and "1:02" without. 90000 seconds wraps to "1:00:00".
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = (seconds / (60 * 60)) % 24;

        if (withHours)
        {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        else
        {
            return String.format(Locale.US, "%d:%02d", h, m);
        }
    }

    /**
     * Go to home screen
     */
    @SuppressWarnings("unused")
    public static void launchHome (Activity act)
    {
        // Starts the launcher as if the user pressed Home. The calling activity stays on its
        // task's back stack.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        act.startActivity(i);
    }

    /**
     * Show a long toast message
     */
    public static Toast showMessage (Context context, String text)
    {
        // The toast is returned so the caller can later test it with isToastShown or cancel it.
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();

        return toast;
    }

    /**
     * Check whether a toast is currently visible
     */
    public static boolean isToastShown (Toast toast)
    {
        if (toast != null)
        {
            // A toast built with makeText may have no custom view; then, or for a null toast, the
            // method reports false.
            View view = toast.getView();

            if (view != null)
            {
                return view.isShown();
            }
        }

        return false;
    }

    /**
     * This will close the soft keyboard input
     */
    public static void closeSoftInput (Context context, IBinder windowToken)
    {
        // Flags 0 hides the keyboard unconditionally for the given window token.
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Set all meta data on action bar
     * 
     * @param act
     */
    @SuppressWarnings("unused")
    public static void setTheme (AppCompatActivity act)
    {
        // Both color strings are parsed with Color.parseColor, which throws
        // IllegalArgumentException on text it does not accept.
        IDataAccess dataAccess = DataAccess.getInstance();
        int titleTextColor = Color.parseColor(dataAccess.getAccentTextColor());
        int accentColor = Color.parseColor(dataAccess.getAccentColor());

        // Title text darker than white uses the light theme
        int themeValue = (titleTextColor < Color.WHITE) ? THEME_LIGHT : THEME_DARK;

        // Activity.setTheme affects only views inflated after the call, so the light or dark theme
        // applies only if this runs before the layout is set. The default branch falls through to
        // the light theme.
        switch (themeValue)
        {
            default:
            case THEME_LIGHT:
                act.setTheme(R.style.CustomAppBuilderThemeLight);
                break;

            case THEME_DARK:
                act.setTheme(R.style.CustomAppBuilderThemeDark);
                break;
        }

        // The toolbar is looked up in the current content view. If the layout is not set yet or
        // has no toolbar, the action bar setup is skipped.
        Toolbar toolBar = (Toolbar) act.findViewById(R.id.toolbar);

        if (toolBar != null)
        {
            // Makes the toolbar the support action bar, so getSupportActionBar on the next line
            // returns it.
            act.setSupportActionBar(toolBar);
            ActionBar ab = act.getSupportActionBar();
            ab.show();
            ab.setHomeButtonEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
            // Home, up and the built-in title are all turned off here. setTitle, setTitleCentered
            // and setTitleBitmap turn on what they need later.
            ab.setDisplayShowTitleEnabled(false);

            // The accent color fills the toolbar background and the accent text color is used for
            // its title.
            Drawable colorDrawable = new ColorDrawable(accentColor);
            toolBar.setBackgroundDrawable(colorDrawable);
            toolBar.setTitleTextColor(titleTextColor);
        }
    }

    /**
     * Set title in center of action bar
     */
    public static void setTitleCentered (AppCompatActivity act, String title)
    {
        // Returns quietly when there is no activity or action bar, so it is a no-op before
        // setTheme has installed the toolbar.
        if (act == null)
        {
            return;
        }

        ActionBar ab = act.getSupportActionBar();

        if (ab == null)
        {
            return;
        }

        Toolbar toolBar = (Toolbar) act.findViewById(R.id.toolbar);

        if (toolBar != null && !TextUtils.isEmpty(title))
        {
            // Uses the layout's own centered title view rather than the action bar title. setTitle
            // hides this view again, so the two styles exclude each other.
            TextView tv = (TextView) act.findViewById(R.id.toolbar_title);
            tv.setText(title);
            tv.setVisibility(View.VISIBLE);

            // An up arrow is shown whenever a centered title is set.
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Set title on action bar
     */
    public static void setTitle (AppCompatActivity act, String title)
    {
        // Same guards as setTitleCentered: no activity, action bar or toolbar means nothing
        // changes. An empty title also leaves the toolbar as it is.
        if (act == null)
        {
            return;
        }

        ActionBar ab = act.getSupportActionBar();

        if (ab == null)
        {
            return;
        }

        Toolbar toolBar = (Toolbar) act.findViewById(R.id.toolbar);

        if (toolBar != null && !TextUtils.isEmpty(title))
        {
            SpannableString s = new SpannableString(title);
            // The span draws the whole title in the named font asset through TypefaceSpan.
            s.setSpan(new TypefaceSpan(act, "Roboto-Light.ttf"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ab.setTitle(s);
            // Removes the start margin so the left-aligned title sits flush. convertDpToPixels(0)
            // is 0 at any density.
            toolBar.setTitleMarginStart(Utilities.convertDpToPixels(0, act));

            ab.setDisplayShowTitleEnabled(true);

            ab.setDisplayHomeAsUpEnabled(true);

            TextView tv = (TextView) act.findViewById(R.id.toolbar_title);
            // Hides the centered title view so only the action bar title shows.
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Set title and logo bitmap on action bar.
     */
    public static void setTitleBitmap (AppCompatActivity act, String title, Bitmap titleBitmap)
    {
        // Title and logo are applied separately: a null bitmap keeps the current logo, and an
        // empty title keeps the current title.
        if (act == null)
        {
            return;
        }

        ActionBar ab = act.getSupportActionBar();

        if (ab == null)
        {
            return;
        }

        Toolbar toolBar = (Toolbar) act.findViewById(R.id.toolbar);

        if (toolBar == null)
        {
            return;
        }

        if (!TextUtils.isEmpty(title))
        {
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(act, "Roboto-Bold.ttf"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ab.setTitle(s);
            // Here the title gets a 20 dp start margin, which is 40 px at 2x density, to keep it
            // clear of the logo.
            toolBar.setTitleMarginStart(Utilities.convertDpToPixels(20, act));
            ab.setDisplayShowTitleEnabled(true);
        }

        if (titleBitmap != null)
        {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(true);

            // Wraps the bitmap without a Resources object, so the drawable uses the bitmap's own
            // density.
            Drawable d = new BitmapDrawable(titleBitmap);
            ab.setLogo(d);

            // The toolbar creates its logo view internally, so it is found among the children by
            // exact class and by matching the drawable just set. Subclasses of AppCompatImageView
            // do not match.
            for (int i = 0; i < toolBar.getChildCount(); i++)
            {
                View v = toolBar.getChildAt(i);
                if (v != null && v.getClass() == AppCompatImageView.class)
                {
                    AppCompatImageView aciv = (AppCompatImageView) v;
                    if (aciv.getDrawable() == d)
                    {
                        TypedArray actionBarSizeTypedArray = act.getTheme().obtainStyledAttributes(
                                new int[]{android.R.attr.actionBarSize});
                        // Reads the theme's action bar height in pixels, or 0 if the attribute is
                        // unresolved, and recycles the TypedArray as the API requires.
                        int h = (int) actionBarSizeTypedArray.getDimension(0, 0);
                        actionBarSizeTypedArray.recycle();

                        ViewGroup.LayoutParams lp = aciv.getLayoutParams();
                        // Limits the logo to 80% of the bar height. With a 112 px bar the logo is
                        // (int)(112 * 0.8) = 89 px tall, and adjustViewBounds with FIT_CENTER lets
                        // the width follow the aspect ratio.
                        lp.height = (int) ((float) h * 0.8);

                        aciv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        aciv.setAdjustViewBounds(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Round double to the nearest multiple of 1/factor
     */
    @SuppressWarnings("WeakerAccess")
    public static double round (double value, int factor)
    {
        double divisor = factor;

        // Scales, rounds half up to a long, then divides back. round(3.14159, 100) gives 314 /
        // 100.0 = 3.14. A factor of 0 gives 0 / 0.0, which is NaN.
        return Math.round(value * divisor) / divisor;
    }

    /**
     * Convert meters to feet
     */
    public static double metersToFeet (double meters)
    {
        // Feet per meter.
        return meters * 3.28084;
    }

    /**
     * Convert meters/sec to MPH
     */
    public static double metersPerSecToMPH (double meterPerSecond)
    {
        // Miles per hour per meter per second.
        return meterPerSecond * 2.23694;
    }

    /**
     * Initial bearing in degrees between two coordinates
     */
    private static double _bearing (double lat1, double lon1, double lat2, double lon2)
    {

        // Math.PI/180 is to convert degrees to radians
        double lat1Rad = lat1 * (Math.PI / 180);
        double lon1Rad = lon1 * (Math.PI / 180);
        double lat2Rad = lat2 * (Math.PI / 180);
        double lon2Rad = lon2 * (Math.PI / 180);

        double y = Math.sin(lon2Rad - lon1Rad) * Math.cos(lat2Rad);
        double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad)
                * Math.cos(lat2Rad) * Math.cos(lon2Rad - lon1Rad);
        // atan2 takes the east component y and the north component x, so all four quadrants are
        // resolved correctly.
        double brng = Math.atan2(y, x);

        // Convert radians to degrees
        return (brng * 180 / Math.PI);
    }

    public static double calcHeading (double lat1, double lon1, double lat2, double lon2)
    {
        // Adding 360 before the modulo turns negative bearings into compass headings in [0, 360).
        // For example, -90 becomes 270, due west.
        return (_bearing(lat1, lon1, lat2, lon2) + 360) % 360;
    }

    /**
     * Great-circle distance by the spherical law of cosines. Multiplying by 3958.76, the Earth's
     * mean radius in miles, gives the result in miles.
     */
    public static double calcDistance (double lat1, double lon1, double lat2, double lon2)
    {
        // Math.PI/180 is to convert degrees to radians
        lat1 *= (Math.PI / 180);
        lon1 *= (Math.PI / 180);
        lat2 *= (Math.PI / 180);
        lon2 *= (Math.PI / 180);

        // Clamping the cosine to [-1, 1] keeps acos from returning NaN when rounding pushes it
        // slightly past 1, as happens for identical points.
        return 3958.76 * Math.acos(Math.min(1.0, Math.max(-1.0, Math.sin(lat1) * Math.sin(lat2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1))));
    }

    /**
     * Checks whether external storage is mounted and writable
     */
    public static boolean checkExternalStorageAvailability ()
    {
        // Only MEDIA_MOUNTED counts. A read-only mount is available but not writable, so the
        // result is false, as it is for every other state.
        boolean externalStorageAvailable;
        boolean externalStorageWriteable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            externalStorageAvailable = true;
            externalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        }
        else
        {
            externalStorageAvailable = false;
            externalStorageWriteable = false;
        }

        return externalStorageAvailable && externalStorageWriteable;
    }

    /**
     * Build the full path of a binary file in a form folder
     *
     * @param context
     * @param formName
     * @param prefix
     * @param recordLabel
     * @param fileExtension
     * @param createPath
     * @return
     */
    public static String getBinaryPath (Context context, String formName, String prefix,
                                        String recordLabel, String fileExtension,
                                        boolean createPath)
    {
        // getFormFolderPath builds the user folder on the way, so only the form folder itself may
        // be missing here.
        String path = getFormFolderPath(context, formName);
        File file = new File(path);
        // Concatenates prefix, label and extension with no separators. For example, "encrypted_",
        // "42" and ".jpg" give "encrypted_42.jpg".
        String fileName = String.format(Locale.US, "%s%s%s", prefix, recordLabel,
                fileExtension);

        if (!file.exists())
        {
            // Only the folder is created; the file itself is not. With createPath false, the path
            // returned can point into a folder that does not exist.
            if (createPath)
            {
                file.mkdirs();
            }
        }

        // Full path with actual file
        File fileFullPath = new File(file, fileName);
        return fileFullPath.getPath();
    }

    /**
     * Check to see if screen is a phone size or tablet size
     */
    @SuppressWarnings("WeakerAccess")
    public static int getScreenLayoutSize (Context context)
    {
        // Returns one of the Configuration SCREENLAYOUT_SIZE_* values, such as
        // SCREENLAYOUT_SIZE_XLARGE, that isTablet compares against.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Get screen size in pixels
     *
     * @param context
     * @return
     */
    public static int getScreenHeight (Context context)
    {
        // Height of the current display metrics in pixels, which follows the current orientation.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Get screen size in pixels
     *
     * @param context
     * @return
     */
    public static int getScreenWidth (Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Get the action bar height in pixels
     * 
     * @return
     */
    public static int getActionBarHeightPx (Context context)
    {
        // Resolves the theme's action bar height attribute to whole pixels, or 0 if it is
        // undefined, and recycles the TypedArray as required.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int px = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return px;
    }

    /**
     * Scale given image to the action bar height
     * 
     * @param context
     * @param bmpImage
     * @return
     */
    public static Bitmap scaleLogoForActionBar (Context context, Bitmap bmpImage)
    {
        int actionBarHeight = getActionBarHeightPx(context);
        // Fits the logo's height to the bar and keeps its aspect ratio, for example a 200 px tall
        // logo at a 112 px bar is scaled by 0.56.
        return scaleImageHeight(bmpImage, actionBarHeight);
    }

    /**
     * Scales uniformly by newHeight/oldHeight, so the width changes by the same factor. A 300x200
     * image scaled to height 100 becomes 150x100.
     */
    public static Bitmap scaleImageHeight(Bitmap bmpImage, int newHeight) {
        int oldHeight = bmpImage.getHeight();
        int oldWidth = bmpImage.getWidth();

        // Let the width adjust on it's own
        final float scaleHeight = newHeight / (float) oldHeight;

        // An exact 1.0 factor returns the same instance, so callers must not assume they received
        // a new bitmap they may recycle.
        if (scaleHeight == 1) {
            return bmpImage;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scaleHeight, scaleHeight);

        // Return new ratio image
        return Bitmap.createBitmap(bmpImage, 0, 0, oldWidth, oldHeight, matrix, true);
    }

    /*
     * Writes image or signature to application files folder with default size
     */
    public static void transferImage (Context context, File srcFile, Uri srcUri, File destFile,
                                      String watermark, boolean deleteSrcFile) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException
    {
        // First tries the full target size. On OutOfMemoryError it retries once at the smaller
        // backup size, and if that also runs out of memory it logs and rethrows.
        try
        {
            transferImage(context, srcFile, srcUri, destFile, DEFAULT_IMAGE_SIZE, watermark,
                    deleteSrcFile);
        }
        catch (OutOfMemoryError e)
        {
            Log.error("transferImage(): OOM Error with size {} - trying lower resolution: ",
                    DEFAULT_IMAGE_SIZE, e);

            try
            {
                // Asks for a collection so memory from the failed attempt can be freed before the
                // smaller retry.
                System.gc();

                transferImage(context, srcFile, srcUri, destFile, DEFAULT_BACKUP_IMAGE_SIZE,
                        watermark, deleteSrcFile);
            }
            catch (OutOfMemoryError ee)
            {
                Log.error("transferImage(): OOM Error with size {} - giving up: ",
                        DEFAULT_BACKUP_IMAGE_SIZE, ee);
                throw ee;
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 50 through the cipher stream, then reads the file back
     * through a decrypting stream to check that it is non-empty. On an exception it deletes the
     * partial file and tries again, rethrowing after BMP_SAVE_MAX_ATTEMPTS attempts.
     */
    public static void saveEncryptedBmpWithRetries (Bitmap bmp, String filePath,
                                                    EncryptDecrypt encryptDecrypt) throws
            IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, NoSuchPaddingException
    {
        int saveAttempt = 1;

        while (true)
        {

            try
            {
                Log.debug("saveEncryptedBmpWithRetries(): Attempt {} to save {}", saveAttempt,
                        filePath);

                // try-with-resources closes the cipher stream before the file stream, and that
                // close writes out the cipher's final block. The verify step below therefore runs
                // on a complete file.
                try (
                        FileOutputStream fos = new FileOutputStream(filePath);
                        CipherOutputStream cos = encryptDecrypt.getCipherOutputStream(fos))
                {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 50, cos);
                    cos.flush();
                }

                Log.debug("saveEncryptedBmpWithRetries(): Verifying {}", filePath);
                int fileSize = 0;

                // Load the decrypted and decoded file in a streaming fashion to verify
                try (
                        FileInputStream fis = new FileInputStream(filePath);
                        CipherInputStream cis = encryptDecrypt.getCipherInputStream(fis))
                {
                    int bufferLength;
                    byte[] buffer = new byte[32768];

                    // Reads the whole file through the cipher in 32 KB chunks and counts the
                    // plaintext bytes. Cipher errors surface here as IOException or
                    // GeneralSecurityException and are retried like write errors.
                    while ((bufferLength = cis.read(buffer)) != -1)
                    {
                        fileSize += bufferLength;
                    }
                }

                if (fileSize == 0)
                {
                    throw new IOException("File size is zero");
                }

                Log.debug("saveEncryptedBmpWithRetries(): Saved successfully {}", filePath);
                return;
            }
            catch (IllegalArgumentException | IOException | GeneralSecurityException e)
            {
                Log.error("saveEncryptedBmpWithRetries(): Error={}", e.getMessage());

                // A failed attempt leaves no file behind, so a later reader never meets a
                // half-written image.
                File file = new File(filePath);
                if (file.exists())
                {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }

                if (saveAttempt >= BMP_SAVE_MAX_ATTEMPTS)
                {
                    // Multi-catch rethrow keeps the original exception type, which is one of the
                    // types the method declares.
                    throw e;
                }
                else
                {
                    saveAttempt++;
                }
            }
        }
    }

    /**
     * Save a signature bitmap and its thumbnail encrypted in the form folder
     *
     * @return the record label of the saved signature
     */
    public static String saveSignature (Context context, Bitmap signature, String formName)
            throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException
    {
        // The label is a new entity id from DataAccess and names both the image and its thumbnail.
        String recordLabel = String.valueOf(DataAccess.getInstance().getNewEntityId());
        // createPath is true, so the form folder exists before the write, and useEncryption is
        // true, so the name carries the "encrypted_" prefix.
        String imagePath = getImagePath(context, formName, recordLabel, true, true);
        EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();

        saveEncryptedBmpWithRetries(signature, imagePath, encryptDecrypt);
        // Reports a zero-length result to logging and analytics; it does not stop the thumbnail
        // step.
        checkZeroSizeImage("Utilities.saveSignature", imagePath);

        // The path already names the thumbnail, so isRegularSize is false. The same EncryptDecrypt
        // instance writes both files.
        createAndSaveThumbnail(signature,
                new File(getThumbnailPath(context, formName, recordLabel, true, true)),
                encryptDecrypt, false);

        return recordLabel;
    }

    // Writes image or signature to application files folder
    public static void transferImage (Context context, File srcFile, Uri srcUri, File destFile, final int imageSize,
                                      String watermark, boolean deleteSrcFile) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException

    {
        Log.debug("transferImage(): Starting transfer - srcFile:{} srcUri:{} destFile:{} imageSize:{} overlayText:{} deleteSourceFile:{}",
                srcFile != null ? srcFile.toString() : "", srcUri != null ? srcUri.toString() : "",
                destFile.toString(), imageSize, watermark, deleteSrcFile);

        // At least one source is required. When both are given, getImageInputStream prefers the
        // Uri.
        if (srcFile == null && srcUri == null)
        {
            throw new IllegalArgumentException("sourceFile and sourceUri args are both null");
        }

        if (srcFile != null)
        {
            // Records a zero-length source file in logs and analytics; the transfer goes on either
            // way.
            checkZeroSizeImage("Utilities.transferImage", srcFile.getAbsolutePath());
        }

        // The source is opened three times, for EXIF, for bounds and for pixels, because each pass
        // consumes its stream and the sources cannot be rewound.
        InputStream inputStream = getImageInputStream(context, srcFile, srcUri);
        if (inputStream == null)
        {
            throw new IOException("inputStream is null when reading EXIF data");
        }

        ExifInterface exif;

        try
        {
            // Only the orientation tag is used later. The stream is closed in finally whether
            // parsing succeeds or not.
            exif = new ExifInterface(inputStream);
        }
        finally
        {
            inputStream.close();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565; // Use a more efficient color mode
        // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills outWidth
        // and outHeight.
        options.inJustDecodeBounds = true; // Just want the raw image dimensions

        inputStream = getImageInputStream(context, srcFile, srcUri);
        if (inputStream == null)
        {
            throw new IOException("inputStream is null when reading image dimensions");
        }

        try
        {
            BitmapFactory.decodeStream(inputStream, null, options);
        }
        finally
        {
            inputStream.close();
        }

        int height = options.outHeight;
        int width = options.outWidth;

        Log.debug("transferImage(): Raw image w={} h={}", width, height);

        // Reduce to at most the max requested image size by doubling the sample size
        int sampleSize = 1;

        // Doubles the sample size until both sampled edges fit. For 6000x4000 with imageSize 2048:
        // size 2 gives 3000x2000, still too wide; size 4 gives 1500x1000 and the loop stops.
        while (height > imageSize || width > imageSize)
        {
            sampleSize = sampleSize * 2;
            height = options.outHeight / sampleSize;
            width = options.outWidth / sampleSize;
        }

        // correct for partial image oversampling later so not to distort aspect ratio
        if (sampleSize > 1 && height < imageSize && width < imageSize)
        {
            sampleSize = sampleSize / 2;
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false; // Actually read in image data

        // A mutable bitmap lets the watermark be drawn in place. drawImageOverlayText copies the
        // bitmap otherwise.
        if (!TextUtils.isEmpty(watermark))
        {
            options.inMutable = true;
        }

        // Read in image
        Bitmap bitmap = null;
        Bitmap scaledBitmap = null;

        try
        {
            inputStream = getImageInputStream(context, srcFile, srcUri);
            if (inputStream == null)
            {
                throw new IOException("inputStream is null when reading image");
            }

            try
            {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
            finally
            {
                inputStream.close();
            }

            // decodeStream returns null rather than throwing for data it cannot decode, so that
            // case is turned into an IOException here.
            if (bitmap == null)
            {
                throw new IOException("Unable to decode image stream");
            }

            // Uses the decoded dimensions, which can differ from the raw size divided by the
            // sample size, for example by rounding.
            height = bitmap.getHeight();
            width = bitmap.getWidth();

            Log.debug("transferImage(): Sampled image w={} h={} size={}", width, height,
                    (bitmap.getRowBytes() * bitmap.getHeight()));

            // Adjust to requested max image size for final scale without distorting aspect ratio
            float scale_factor = height > width ? (float) imageSize / height :
                    (float) imageSize / width;

            // A missing orientation tag is treated as normal orientation
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int angle = 0;

            // Only the three pure rotations are handled. Any other orientation value, including
            // mirrored ones, keeps angle 0.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_NORMAL:
                    angle = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }

            // If the image is already small enough and not rotated then don't scale or rotate
            if (scale_factor >= 1 && angle == 0)
            {
                Log.debug("transferImage(): Image scale factor >= 1 and orientation = 0 - " +
                        "skipping final image scale and rotation");
                // No new bitmap is made, so scaledBitmap and bitmap are the same object. The
                // finally block relies on its isRecycled check to avoid recycling it twice.
                scaledBitmap = bitmap;
            }
            else
            {
                Matrix matrix = new Matrix();

                if (scale_factor >= 1)
                {
                    Log.debug("transferImage(): Image scale factor >= 1 - skipping final image " +
                            "scale");
                }
                else
                {
                    // Scaling is added before rotation, so the rotation turns the already scaled
                    // image. Factors of 1 or more are skipped so images are never enlarged.
                    matrix.postScale(scale_factor, scale_factor);
                }

                if (angle == 0)
                {
                    Log.debug("transferImage(): Image orientation = 0 - skipping image rotation");
                }
                else
                {
                    matrix.postRotate(angle);
                }

                // createBitmap computes the bounding box of the transformed image, so a 90 or 270
                // degree rotation swaps width and height.
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                        true);
            }

            Log.debug("transferImage(): Final image w={} h={} size={}", scaledBitmap.getWidth(),
                    scaledBitmap.getHeight(),
                    (scaledBitmap.getRowBytes() * scaledBitmap.getHeight()));

            if (!TextUtils.isEmpty(watermark))
            {
                // Drawn after scaling and rotation so the text lands in the bottom-right corner of
                // the upright image.
                scaledBitmap = drawImageOverlayText(scaledBitmap, watermark);
            }

            EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();

            // The verified save deletes any failed attempt, so after this line the destination
            // either holds the full encrypted JPEG or an exception has been thrown.
            saveEncryptedBmpWithRetries(scaledBitmap, destFile.getAbsolutePath(), encryptDecrypt);
            checkZeroSizeImage("Utilities.transferImage", destFile.getAbsolutePath());

            // isRegularSize is true, so the thumbnail name is derived from destFile by inserting
            // the thumbnail marker after "encrypted_".
            createAndSaveThumbnail(scaledBitmap, destFile, encryptDecrypt, true);

        }
        finally
        {
            // If needed, recycle the bitmap
            if (bitmap != null && !bitmap.isRecycled())
            {
                // Both bitmaps are freed on success and failure alike, because this code creates
                // them and nothing returns them to the caller.
                bitmap.recycle();
            }

            if (scaledBitmap != null && !scaledBitmap.isRecycled())
            {
                scaledBitmap.recycle();
            }
        }

        // The source file is only deleted after the whole transfer has succeeded, since any
        // exception above ends the method first.
        if (deleteSrcFile)
        {
            try
            {
                //noinspection ResultOfMethodCallIgnored
                srcFile.delete();
            }
            catch (IllegalArgumentException | SecurityException ex)
            {
                Log.error("transferImage(): ", ex);
            }
        }

        Log.debug("transferImage(): Transfer finished");
    }

    private static InputStream getImageInputStream (Context context, File srcFile, Uri srcUri)
            throws FileNotFoundException
    {
        // A Uri takes precedence over srcFile. A "file" Uri is turned into a File and falls
        // through to the file branch; a "content" Uri is opened through the ContentResolver; any
        // other scheme falls back to srcFile.
        if (srcUri != null)
        {
            String scheme = srcUri.getScheme();

            if (scheme.equals("file"))
            {
                srcFile = new File(srcUri.getPath());
            }
            else if (scheme.equals("content"))
            {
                return context.getContentResolver().openInputStream(srcUri);
            }
        }

        // Returns null rather than throwing when there is no file or it does not exist. Every
        // caller checks for null and throws its own IOException.
        return srcFile != null && srcFile.exists() ? new FileInputStream(srcFile) : null;
    }

    public static String linkifyString (String text)
    {
        StringBuilder result = null;

        // 'result' is the original string with embedded hyperlinks

        Pattern WEB_URL_PATTERN = Patterns.WEB_URL;
        Matcher matcher = WEB_URL_PATTERN.matcher(text);
        int start;
        int end = 0;

        while (matcher.find())
        {
            if (result == null)
            {
                // The builder is created lazily, so text with no URLs costs no copy.
                result = new StringBuilder(text.length());
            }

            start = matcher.start();

            // Prepend a protocol when the URL has none
            String url = text.substring(start, matcher.end());
            String prefix = "";

            if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                prefix = "http://";
            }

            // end holds the end of the previous match, or 0, so this appends the plain text before
            // the current URL.
            result.append(text.substring(end, start));
            result.append(String.format("<a href=\"%s%s\">%s</a>", prefix, url, url));

            end = matcher.end();
        }

        if (result == null)
        {
            return text;
        }

        int length = text.length();

        // Appends any text after the last URL.
        if (end < length)
        {
            result.append(text.substring(end, length));
        }

        return result.toString();
    }

    public static boolean deleteFile (Context context, String filePath)
    {
        File file = new File(filePath);

        // A true result only means the file existed; the result of delete is ignored, so true does
        // not prove it was removed.
        if (file.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            file.delete();

            return true;
        }
        else
        {
            return false;
        }
    }

    public static String getFormFolderPath (Context context, String formTitle)
    {
        // Joins the user folder with the form title as one folder name; this method does not
        // create it.
        File formFolderPath = new File(getUserFolderPath(context) + "/" + formTitle);
        return formFolderPath.getPath();
    }

    public static String getDirectoryFolderPath (Context context)
    {
        String retPath = "";

        // On the devices matched by isFeaturePhone, files go to the shared public Pictures folder;
        // elsewhere they go to app-private storage. An empty string comes back when the chosen
        // folder does not exist.
        if (isFeaturePhone())
        {
            File externalPicturesDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            if (externalPicturesDir.exists())
            {
                retPath = externalPicturesDir.getPath();
            }
        }
        else
        {
            File path = context.getFilesDir();

            if (path.exists())
            {
                retPath = path.getPath();
            }
        }

        return retPath;
    }

    public static boolean deleteFolder (Context context, String formTitle)
    {
        // Removes only the direct children of the form folder and then the folder. A child
        // directory that still has content cannot be deleted, and then the final delete returns
        // false.
        File formFolder = new File(getFormFolderPath(context, formTitle));

        if (formFolder.exists())
        {
            File[] listFile = formFolder.listFiles();

            if (listFile != null)
            {
                for (int i = 0; i < listFile.length; i++)
                {
                    listFile[i].delete();
                }
            }

            return formFolder.delete();
        }
        else
        {
            return false;
        }
    }

    public static void hideKeyboard (Context context, View view)
    {
        if (context != null && view != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the root view's window token, so any view in the window works. HIDE_NOT_ALWAYS
            // leaves a keyboard open if the user opened it explicitly.
            inputMethodManager.hideSoftInputFromWindow(view.getRootView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static boolean isTabletSeven ()
    {
        // True for a smallest width strictly between 500 and 720 dp, the range of seven-inch
        // tablets.
        return (getSmallestWidthDp(MainApp.getAppContext()) > 500 &&
                getSmallestWidthDp(MainApp.getAppContext()) < 720);
    }

    public static boolean isTablet ()
    {
        // True for the extra-large screen size class or for the seven-inch range checked by
        // isTabletSeven.
        return ((MainApp.getAppContext().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) ||
                isTabletSeven();
    }

    public static final boolean isaSonim ()
    {
        // Brand is compared case-insensitively through toUpperCase; model strings must match
        // exactly.
        return (Build.BRAND.toUpperCase().equals("SONIM") &&
                (Build.MODEL.equals("XP5700") || Build.MODEL.equals("XP5800")));
    }

    public static final boolean isaTen4 ()
    {
        // This model is also one of the two matched by isaKyocera, so both checks are true for it.
        return Build.BRAND.toUpperCase().equals("KYOCERA") &&
                Build.MODEL.equals("E4750");
    }

    public static final boolean isaKyocera ()
    {
        return (Build.BRAND.toUpperCase().equals("KYOCERA") &&
                (Build.MODEL.equals("KYOCERA-E4710") || Build.MODEL.equals("E4750")));
    }

    public static boolean isFeaturePhone ()
    {
        // These devices store files in public Pictures (see getDirectoryFolderPath), and the first
        // check also makes isTouchAvailable return false.
        return (Utilities.isaSonim() || Utilities.isaKyocera());
    }

    public static final float getSmallestWidthDp (Context act)
    {
        // Width and height follow the current orientation, so taking the smaller of the two gives
        // the same value in portrait and landscape.
        int device_screen_width = getScreenWidth(act);
        int device_screen_height = getScreenHeight(act);
        float density = act.getResources().getDisplayMetrics().density;

        // Converts both edges to dp and takes the smaller. 1080x1920 px at density 3 gives
        // min(360, 640) = 360 dp.
        return Math.min((float) device_screen_width / density,
                (float) device_screen_height / density);
    }

    public static final int getSmallestWidthPixel (Context act)
    {
        int device_screen_width = getScreenWidth(act);
        int device_screen_height = getScreenHeight(act);

        // Like getSmallestWidthDp but in raw pixels, without dividing by density.
        return Math.min(device_screen_width, device_screen_height);
    }

    /**
     * Method to set left and right margins for view as a percentage of the screen width
     * 
     * @param lp
     * @param context
     * @param pHorizontalMarginPerc
     */
    public static final ViewGroup.MarginLayoutParams setLeftRightMarginAsPerc (ViewGroup.MarginLayoutParams lp,
                                                                               Context context,
                                                                               float pHorizontalMarginPerc)
    {

        // pHorizontalMarginPerc is a fraction of the screen width, not a percent: 0.05 on a 1080
        // px screen gives round(54.0) = 54 px on each side.
        int marginLeft = Math.round(Utilities.getScreenWidth(context) * pHorizontalMarginPerc);
        int marginRight = Math.round(pHorizontalMarginPerc * Utilities.getScreenWidth(context));
        ((ViewGroup.MarginLayoutParams) lp).leftMargin = marginLeft;
        ((ViewGroup.MarginLayoutParams) lp).rightMargin = marginRight;
        // The same params object is changed in place and returned; the caller still has to apply
        // it to a view.
        return lp;
    }

    public static int adjustAccentColor (String accentColor)
    {
        // Expects "#RRGGBB", where positions 1 and 2 are the red digits; "#1A2B3C" becomes
        // "#C82B3C". In an eight-digit "#AARRGGBB" string those positions are the alpha digits
        // instead.
        StringBuilder color = new StringBuilder(accentColor);

        // Set red value to #C8, keeping the # sign at position 0
        color.setCharAt(1, 'C');
        color.setCharAt(2, '8');
        return Color.parseColor(color.toString());
    }

    public static boolean areObjectsEqual (Object a, Object b)
    {
        // If both objects are null or are equal
        return (a != null && b != null && a.equals(b) ||
                a == null && b == null);
    }

    public static boolean areMapsEqual (Map<?, ?> mapA, Map<?, ?> mapB)
    {
        // Both non-null with the same size, or both null
        if (mapA != null && mapB != null &&
                mapA.size() == mapB.size() || mapA == null && mapB == null)
        {
            if (mapA != null && mapB != null)
            {
                return mapA.equals(mapB);
            }

            return true;
        }

        return false;
    }

    public static boolean areListsEqual (List<?> listA, List<?> listB)
    {
        // Both non-null with the same size, or both null
        if (listA != null && listB != null &&
                listA.size() == listB.size() || listA == null && listB == null)
        {
            if (listA != null && listB != null)
            {
                return listA.equals(listB);
            }

            return true;
        }

        return false;
    }

    @SuppressLint("NewApi")
    public static int generateViewId ()
    {
        // View.generateViewId needs API level 17; the suppression tells lint the app's minimum
        // level covers it.
        return View.generateViewId();
    }

    /**
     * A non-null action is compared alone and the array is ignored. Otherwise the intent's action
     * must equal any element of the array. A null intent, a null intent action, or both arguments
     * null give false.
     */
    public static boolean validateIntentAction (Intent intent, String action, String[] actions)
    {
        boolean bRet = false;

        if (intent != null)
        {
            String sAction = intent.getAction();

            if (sAction != null)
            {
                if (action != null)
                {
                    bRet = sAction.equals(action);
                }
                else if (actions != null)
                {
                    for (String s : actions)
                    {
                        bRet = sAction.equals(s);

                        if (bRet)
                        {
                            break;
                        }
                    }
                }
            }
        }

        return bRet;
    }

    /**
     *
     * @param filePath
     * @return
     */
    public static String readFileAsString (String filePath, boolean useEncryption)
    {
        // Returns null on every failure path, including a missing file, because the
        // FileNotFoundException thrown below is caught and logged with the rest.
        String result = null;

        try
        {
            File file = new File(filePath);

            if (file.exists())
            {
                InputStream inputStream;

                if (useEncryption)
                {
                    // If creating the cipher stream fails, the raw file stream is closed before
                    // the error is rethrown so the handle does not stay open.
                    FileInputStream fis = new FileInputStream(filePath);
                    try
                    {
                        inputStream = EncryptDecryptFactory.create().getCipherInputStream(fis);
                    }
                    catch (Throwable t)
                    {
                        fis.close();
                        throw t;
                    }
                }
                else
                {
                    inputStream = new FileInputStream(filePath);
                }

                try
                {
                    // Pad the buffer to make sure the whole file is read
                    byte[] buffer = new byte[(int) (file.length() * 1.1)];

                    int total = 0;
                    int count;

                    // read may return fewer bytes than asked, so the loop keeps filling until end
                    // of stream or a full buffer.
                    while (total < buffer.length &&
                            (count = inputStream.read(buffer, total, buffer.length - total)) != -1)
                    {
                        total += count;
                    }
                    // Decodes with the platform default charset. trim removes characters at or
                    // below space, which strips the zero bytes of the unused padding as well as
                    // real leading or trailing whitespace.
                    result = new String(buffer).trim();
                }
                finally
                {
                    inputStream.close();
                }
            }
            else
            {
                throw new FileNotFoundException(filePath + " not found");
            }
        }
        catch (GeneralSecurityException | IOException e)
        {
            Log.error("readFileAsString(): ", e);
        }

        return result;
    }

    public static void writeFileAsString (String filePath, String data, boolean useEncryption)
    {
        try
        {
            File file = new File(filePath);
            // The parent folder is created first so the FileOutputStream below does not fail on a
            // missing folder.
            File filePathExists = new File(file.getParent());

            if (!filePathExists.exists())
            {
                filePathExists.mkdirs();
            }

            BufferedWriter out;

            if (useEncryption)
            {
                FileOutputStream fos = new FileOutputStream(file);
                try
                {
                    // Text is encoded with the platform default charset before encryption,
                    // matching how readFileAsString decodes it.
                    out = new BufferedWriter(new OutputStreamWriter(EncryptDecryptFactory.create()
                            .getCipherOutputStream(fos)));
                }
                catch (Throwable t)
                {
                    fos.close();
                    throw t;
                }
            }
            else
            {
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            }

            try
            {
                out.write(data);
            }
            finally
            {
                // Closing the writer flushes the buffer and closes the cipher stream, which writes
                // the final cipher block; without it the encrypted file would be incomplete.
                out.close();
            }
        }
        catch (GeneralSecurityException | IOException e)
        {
            // Failures are only logged, so callers get no sign that the write failed.
            Log.error("writeFileAsString(): ", e);
        }
    }

    /**
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static byte[] compress (byte[] in) throws IOException
    {
        // Gzip-compresses the whole array in memory; the initial capacity is the input length.
        ByteArrayOutputStream obj = new ByteArrayOutputStream(in.length);
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(in);
        // The gzip trailer is only written on close, so the bytes must be taken after this line.
        gzip.close();
        byte[] res = obj.toByteArray();
        obj.close();
        return res;
    }

    /**
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static byte[] decompress (byte[] in) throws IOException
    {
        ByteArrayInputStream bin = new ByteArrayInputStream(in);
        // Inflates in 32-byte steps into a growing buffer. Input that is not gzip data throws
        // IOException from the constructor.
        GZIPInputStream gzip = new GZIPInputStream(bin, 32);

        byte[] tempBytes = new byte[32];
        int readBytes;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((readBytes = gzip.read(tempBytes)) != -1)
        {
            bos.write(tempBytes, 0, readBytes);
        }

        gzip.close();
        bin.close();

        byte[] res = bos.toByteArray();
        bos.close();

        return res;
    }

    /**
     *
     * @param filename
     * @param zipFileName
     * @throws IOException
     */
    public static void zipFile (String filename, String zipFileName) throws IOException
    {
        // Writes a zip archive with one entry named after the file's last path component. An
        // existing archive at zipFileName is overwritten.
        File file = new File(filename);

        if (!file.exists())
        {
            throw new FileNotFoundException(filename + " does not exist");
        }

        FileOutputStream fos = new FileOutputStream(zipFileName);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

        try
        {
            byte[] buffer = new byte[2048];
            int len;

            FileInputStream fi = new FileInputStream(file);
            BufferedInputStream origin = new BufferedInputStream(fi, 2048);

            try
            {
                zos.putNextEntry(new ZipEntry(file.getName()));
                while ((len = origin.read(buffer, 0, 2048)) != -1)
                {
                    zos.write(buffer, 0, len);
                }
            }
            finally
            {
                origin.close();
            }
        }
        finally
        {
            // Closing the zip stream writes the central directory and closes the file stream below
            // it.
            zos.close();
        }
    }

    /**
     * 
     * @param folderName
     * @param zipFileName
     * @param skipflieName
     * @throws IOException
     */
    public static void zipFolder (String folderName, String zipFileName, String skipflieName) throws IOException
    {
        // Zips the direct children of the folder as flat entries named after each file. A child
        // whose path ends with skipflieName is left out; a null or empty skip name keeps every
        // child.
        File file = new File(folderName);

        if (!file.exists())
        {
            throw new FileNotFoundException(folderName + " does not exist");
        }

        if (!file.isDirectory())
        {
            throw new FileNotFoundException(folderName + " is not a directory");
        }

        File[] files = file.listFiles();

        // An empty folder, or one that cannot be listed, throws instead of producing an empty
        // archive.
        if (files == null || files.length == 0)
        {
            throw new FileNotFoundException("No files found");
        }

        FileOutputStream fos = new FileOutputStream(zipFileName);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

        try
        {
            byte data[] = new byte[2048];
            int count = 0;

            for (File attacheFile : files)
            {
                String name = attacheFile.getPath();

                if (isNullOrEmpty(skipflieName) || !name.endsWith(skipflieName))
                {
                    FileInputStream fi = new FileInputStream(name);
                    BufferedInputStream origin = new BufferedInputStream(fi, 2048);

                    try
                    {
                        zos.putNextEntry(new ZipEntry(attacheFile.getName()));
                        while ((count = origin.read(data, 0, 2048)) != -1)
                        {
                            zos.write(data, 0, count);
                        }
                    }
                    finally
                    {
                        origin.close();
                    }
                }
            }
        }
        finally
        {
            zos.close();
        }
    }

    /**
     * 
     * @param str
     * @return
     */
    public static String encodeUtf8 (String str)
    {
        String newStr;

        try
        {
            // Encodes to UTF-8 and decodes again. The result matches the input except that
            // unpaired surrogates, which UTF-8 cannot hold, come back as '?'.
            byte[] utf8 = str.getBytes("UTF-8");
            newStr = new String(utf8, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            newStr = str;
        }

        return newStr;
    }

    /**
     * 
     * @param str
     * @return
     */
    public static boolean isNullOrEmpty (String str)
    {
        return (str == null || str.length() == 0);
    }

    /**
     * 
     * @param email
     * @return
     */
    public static boolean isEmailValid (String email)
    {
        // The pattern is compiled again on every call, and matches requires the whole string to
        // fit it.
        return Pattern.compile(EMAIL_REGEX_PATTERN).matcher(email).matches();
    }

    /**
     * SHA-1 hash of a string as lowercase hex
     *
     * @param text
     * @return the hex digest, or null if the text is empty or hashing fails
     */
    public static String getSha1Hex (String text)
    {
        try
        {
            // Empty or null text gives null rather than the digest of an empty string.
            if (!TextUtils.isEmpty(text))
            {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(text.getBytes("UTF-8"));
                byte[] digest = messageDigest.digest();
                StringBuilder hex = new StringBuilder();

                for (byte b : digest)
                {
                    // Two hex digits per byte, keeping the leading zero
                    hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
                }

                return hex.toString();
            }
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            Log.error("getSha1Hex(): ", e);
        }

        return null;
    }

    /**
     * 
     * @param context
     * @return
     */
    public static int getStatusBarHeight (Context context)
    {
        int result = 0;
        // Looks up the platform's own status bar dimension by name. When the resource is not
        // found, getIdentifier returns 0 and the height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0)
        {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public static boolean isRoboUnitTest ()
    {
        // Robolectric reports this fixed build fingerprint, which tells the test runtime apart
        // from a device.
        return "robolectric".equals(Build.FINGERPRINT);
    }

    public static boolean isUiTestingEnabled ()
    {
        return false;
    }

    public static boolean isTouchAvailable (Context context)
    {
        // The device matched by isaSonim counts as having no touch input whatever the package
        // manager reports.
        if (isaSonim())
        {
            return false;
        }

        final PackageManager pm = context.getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static final Bundle getManifesetMetadata (Context ctx) throws PackageManager.NameNotFoundException
    {
        // Returns the meta-data Bundle from this app's manifest. The platform leaves it null when
        // the manifest declares no meta-data.
        return ctx.getPackageManager()
                .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
    }

    public static String getPlayServicesVersion (Context ctx)
    {
        try
        {
            // Installed version name of the Play services package. When it is not installed, the
            // exception text is returned in its place, so callers always get a string.
            return ctx.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return ex.toString();
        }
    }

    public static String getPlayServicesLibraryVersion (Context ctx)
    {
        try
        {
            // Reads the integer meta-data entry from this app's manifest. A missing key gives "0",
            // because Bundle.getInt defaults to 0.
            return String.valueOf(ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getInt("com.google.android.gms.version"));
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return ex.toString();
        }
    }

    public static Bitmap rotate_once (Context context, int iconResid, float degrees)
    {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), iconResid);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotation grows the bitmap to the bounding box of the turned image, so angles other than
        // multiples of 90 enlarge it and leave transparent corners.
        Bitmap dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return dest;
    }

    public static Bitmap svgToBitmap (Context context, String fileName, int width, int height)
    {
        Bitmap bitmap = null;

        try
        {
            // The asset is parsed before the bitmap is created, so a missing or unparsable file
            // returns null.
            SVG svg = SVG.getFromAsset(context.getAssets(), fileName);

            // Create a canvas to draw onto
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Setting the document size to the target makes the drawing fill the whole bitmap
            // instead of rendering at its declared size.
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);

            Canvas canvas = new Canvas(bitmap);

            // Render our document onto our canvas
            svg.renderToCanvas(canvas);
        }
        catch (SVGParseException | IOException e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static String readStringAsset (String fileName, AssetManager assets) throws IOException
    {
        InputStream in = assets.open(fileName);
        // available() is used as the asset's size, and the bytes are decoded with the platform
        // default charset.
        int size = in.available();
        byte[] buffer = new byte[size];
        in.read(buffer);
        in.close();

        // byte buffer into a string
        return new String(buffer);
    }

    public static Bitmap getBitmapFromVectorDrawable (Context context, int drawableId,
                                                      boolean createEmailCompatibleImg)
    {
        // Works for vector or any other drawable by drawing it at its intrinsic size. A missing
        // drawable gives null.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (drawable == null)
        {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Email compatible images get an opaque white background
        if (createEmailCompatibleImg)
        {
            // A new ARGB_8888 bitmap starts transparent; painting it white first gives an opaque
            // image for clients that do not show transparency.
            canvas.drawColor(Color.WHITE);
        }

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static int getDarkenColor (int color, double darkenPercent)
    {
        double red = Color.red(color);
        double green = Color.green(color);
        double blue = Color.blue(color);
        double alpha = Color.alpha(color);

        // Subtracts the same amount from each channel, clamped at 0. With 0.2 the amount is 51, so
        // (200,100,30) becomes (149,49,0); alpha is unchanged.
        double darkenFactor = darkenPercent * 255;

        int originalRed = (int) Math.max(0, red - darkenFactor);
        int originalGreen = (int) Math.max(0, green - darkenFactor);
        int originalBlue = (int) Math.max(0, blue - darkenFactor);
        int originalAlpha = (int) alpha;

        return Color.argb(originalAlpha, originalRed, originalGreen, originalBlue);
    }

    public static int getLightenColor (int color, double lightenPercent)
    {
        double red = Color.red(color);
        double green = Color.green(color);
        double blue = Color.blue(color);
        double alpha = Color.alpha(color);

        // Adds darkenPercent's mirror amount to each channel, clamped at 255. With 0.2,
        // (220,100,30) becomes (255,151,81); alpha is unchanged.
        double lightenFactor = lightenPercent * 255;

        int lightRed = (int) Math.min(255, red + lightenFactor);
        int lightGreen = (int) Math.min(255, green + lightenFactor);
        int lightBlue = (int) Math.min(255, blue + lightenFactor);
        int lightAlpha = (int) alpha;

        return Color.argb(lightAlpha, lightRed, lightGreen, lightBlue);
    }

    public static String bundle2string (Bundle bundle)
    {
        // Produces "key: value " for each entry, with a trailing space, in the Bundle's key order.
        // A null bundle gives an empty string.
        StringBuilder str = new StringBuilder();

        if (bundle != null)
        {
            for (String key : bundle.keySet())
            {
                str.append(key).append(": ").append(bundle.get(key)).append(" ");
            }
        }

        return str.toString();
    }

    public static int getBatteryLevel (Context context)
    {
        int batteryLevel = 0;
        // A null receiver returns the current sticky battery broadcast without registering
        // anything, so nothing needs unregistering.
        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (intent != null)
        {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            // A full battery counts as charging only while plugged in.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    (status == BatteryManager.BATTERY_STATUS_FULL && plugged != 0);

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // Charging is reported by adding 100 to the percentage
            batteryLevel = level * 100 / scale;
            batteryLevel = isCharging ? batteryLevel + 100 : batteryLevel;
        }

        return batteryLevel;
    }

    public static Bitmap getLauncherIconBitmap (Context context)
    {
        // Draws the launcher icon, which may be adaptive or vector, onto a bitmap at its intrinsic
        // size.
        Drawable d = context.getDrawable(R.mipmap.ic_launcher);

        Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bm);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);

        return bm;
    }

    private static Bitmap drawImageOverlayText (Bitmap bitmap, String watermarkText)
    {
        // Drawing on a Canvas needs a mutable bitmap, so an immutable one is replaced by a mutable
        // copy and that copy is what the method returns.
        if (!bitmap.isMutable())
        {
            Log.debug("drawImageOverlayText(): Image is not mutable - making mutable copy");
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Right alignment makes x the end of the text, so the text ends 20 px from the right edge
        // with its baseline 20 px above the bottom.
        paint.setTextAlign(Paint.Align.RIGHT);

        Rect rect = new Rect();
        paint.getTextBounds(watermarkText, 0, watermarkText.length(), rect);

        int x = bitmap.getWidth() - 20;
        int y = bitmap.getHeight() - 20;

        // Text size is 1/15 of the longer edge, using integer division, so a 2048 px edge gives
        // 136 px text.
        paint.setTextSize(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 15);
        paint.setColor(Color.WHITE);
        // A black shadow with a 20 px blur keeps white text readable on light images.
        paint.setShadowLayer(20, 0, 0, Color.BLACK);

        canvas.drawText(watermarkText, x, y, paint);

        return bitmap;
    }

    /**
     * Diagnostic only: zero-length files are logged as errors and reported to analytics, and all
     * other outcomes are logged at debug level. Nothing is thrown and the file is not changed.
     */
    public static void checkZeroSizeImage(String callerTag, String fileName)
    {
        if (!TextUtils.isEmpty(fileName))
        {
            File file = new File(fileName);

            if (file.exists())
            {
                if (file.isFile())
                {
                    long fileSize = file.length();
                    String debugStr = String.format(Locale.US, "%s(): File:%s Size:%d",
                            callerTag, file.getName(), fileSize);

                    if (fileSize == 0)
                    {
                        Log.error(debugStr);

                        Map<String, String> analyticLabel = new HashMap<>();
                        analyticLabel.put("errorMsg", debugStr);
                        Analytics.INSTANCE.zeroSizeBinaryFileIssue(analyticLabel);
                    }
                    else
                    {
                        Log.debug(debugStr);
                    }
                }
                else
                {
                    Log.debug("{}(): {} is not actually a file", callerTag, fileName);
                }
            }
            else
            {
                Log.debug("{}(): {} does not exist", callerTag, fileName);
            }
        }
        else
        {
            Log.debug("{}(): fileName is null or empty", callerTag);
        }
    }

    public static Drawable getGradientBackgroundDrawable(Activity activity) {
        Drawable returnValue;
        Resources resources = activity.getResources();

        int lightColor = resources.getColor(R.color.background_login_landing_light);
        int darkColor   = resources.getColor(R.color.background_login_landing_dark);

        // BuildConfigUtils.isEncoreBased() chooses a top-to-bottom linear gradient with square
        // corners; otherwise a RadialGradient with radius 780 between the same two colors is used.
        if (BuildConfigUtils.isEncoreBased()) {
            returnValue = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ lightColor, darkColor });
            ((GradientDrawable) returnValue).setCornerRadius(0F);
        } else {
            returnValue = new RadialGradient(lightColor, darkColor, 780F);
        }

        return returnValue;
    }

    /**
     * Loads an encrypted image, optionally creating its thumbnail first.
     * @param path The absolute path to the image to load.
     * @return The bitmap or null if an error occured.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static Bitmap getImageBitmap(String path, boolean loadExistingThumbnail) {

        Bitmap returnValue = null;

        try {
            EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();

            // Recreate a missing thumbnail from the full image if needed
            if (loadExistingThumbnail) {
                Utilities.createThumbnailIfNotExist(path, encryptDecrypt);
            }

            returnValue = getImageBitmap(path, encryptDecrypt);
        } catch (GeneralSecurityException | IOException ex) {
            Log.error("Error in getImageBitmap(): ", ex);
        }

        return returnValue;
    }

    /**
     * Loads and decrypts an image.
     * @param path The absolute path to the image to load.
     * @return The decoded bitmap.
     */
    private static Bitmap getImageBitmap(String path, EncryptDecrypt encryptDecrypt)
            throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException
    {
        // Decrypts and decodes in one pass with RGB_565, so the image is never written to disk in
        // plain form. A missing file throws FileNotFoundException to the caller.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565; // Use a more efficient color mode

        FileInputStream fis = new FileInputStream(path);
        CipherInputStream cipherInputStream;
        try
        {
            cipherInputStream = encryptDecrypt.getCipherInputStream(fis);
        }
        catch (Throwable t)
        {
            // Closes the raw stream if the cipher cannot be set up, since nothing else would close
            // it.
            fis.close();
            throw t;
        }

        try
        {
            // Closing the cipher stream in finally also closes the file stream it wraps.
            // decodeStream returns null for data it cannot decode.
            return BitmapFactory.decodeStream(cipherInputStream, null, options);
        }
        finally
        {
            cipherInputStream.close();
        }
    }

    /**
     * Decode an unencrypted image file
     *
     * @param file
     * @return the bitmap, or null if the file cannot be opened
     */
    public static Bitmap decodeFile (File file)
    {
        // For plain, unencrypted files. A missing file gives null, and the stream is closed
        // whether decoding succeeds or not.
        InputStream inputStream = null;

        try
        {
            inputStream = new FileInputStream(file);
            return BitmapFactory.decodeStream(inputStream, null, null);
        }
        catch (FileNotFoundException ex)
        {
            Log.error("decodeFile(): ", ex);
            return null;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ex)
                {
                    Log.error("decodeFile(): ", ex);
                }
            }
        }
    }

    /**
     * Returns null when the file does not exist. Otherwise it reads the whole file in 1 KB chunks
     * into memory. Read errors are thrown; only the error from closing is logged.
     */
    public static byte[] readFileAsByteArray(String fileName) throws IOException
    {
        byte[] bytes = null;
        File file = new File(fileName);

        if (file.exists())
        {
            InputStream inputStream = new FileInputStream(file);

            try
            {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int len = 0;

                while ((len = inputStream.read(buffer)) != -1)
                {
                    byteBuffer.write(buffer, 0, len);
                }

                bytes = byteBuffer.toByteArray();
            }
            finally
            {
                try {
                    inputStream.close();
                }
                catch (IOException ex) {
                    Log.error("readFileAsByteArray(): ", ex);
                }
            }
        }

        return bytes;
    }

    public static void forceGc ()
    {
        Log.debug("forceGc(): Enter");

        // Runs pending finalizers first so objects they release can be collected by the following
        // gc. Both calls are only requests to the runtime.
        System.runFinalization();
        System.gc();

        Log.debug("forceGc(): Exit");
    }
}
