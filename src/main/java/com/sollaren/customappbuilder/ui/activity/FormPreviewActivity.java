/*
 * Shows a read-only preview of a submitted or timekeeping form in a WebView. The HTML comes from a
 * timekeeping event when the timekeeping flag is set. Otherwise it comes from a file-name extra
 * or, failing that, the stored submission, and with none a toast is shown and the activity
 * finishes. A value ending in ".html" names an encrypted file, which is decrypted to a temporary
 * file that is loaded by URL and deleted in onDestroy. Any other value is treated as inline HTML.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

public class FormPreviewActivity extends BaseActionBarActivity
{

    /**
     * Extra keys used by callers; NAME sets the title and ID selects the event or submission
     * record.
     */
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String TIMEKEEPING_FORM = "timekeeping_form";
    public static final String CREW_TIMEKEEPING_FORM_HTML_FILE_NAME = "crew_timekeeping_form_html_file_name";
    private static final String TEMP_DECRYPTED_FORM_FILE_NAME = "temp_decrypted_form.html";

    private WebView webView;
    private File decryptedFile;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_preview);
        Utilities.setTheme(this);

        Intent intent = getIntent();

        // A missing id defaults to -1, which is passed unchanged to the data lookups.
        long id = intent.getLongExtra("id", -1);
        String name = intent.getStringExtra("name");
        boolean isTimekeepingForm = intent.getBooleanExtra(TIMEKEEPING_FORM, false);
        String data = null;

        if (isTimekeepingForm)
        {
           TimekeepingEvent event = DataAccess.getInstance().getTimekeepingEvent(id);

           if (event != null)
           {
               // An event without a preview leaves data null, which ends in the no-preview toast
               // below.
               if (event.getHasFormPreview())
               {
                   data = event.getFormPreview();
               }
           }
        }
        else
        {
            // A file name passed by the caller takes priority over the preview stored with the
            // submission.
            data = intent.getStringExtra(CREW_TIMEKEEPING_FORM_HTML_FILE_NAME);

            if (TextUtils.isEmpty(data))
            {
                // Fall back to the preview data stored with the submission
                SubmissionHistoryItem item = DataAccess.getInstance().getFormSubmissionHistoryItemById(id);

                if (item != null)
                {
                    if (!TextUtils.isEmpty(item.getPreviewData()))
                    {
                        data = item.getPreviewData();
                    }
                }
            }
        }

        if (TextUtils.isEmpty(data))
        {
            Toast.makeText(this, R.string.no_preview, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Utilities.setTitle(this, name);

        webView = findViewById(R.id.form_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // JavaScript stays off; file access is enabled because encrypted previews are loaded from
        // a local file URL.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setBuiltInZoomControls(false);

        if (data.endsWith(".html"))
        {
            // Example: "form1.html" becomes "encrypted_form1.html", while "encrypted_form1.html"
            // is kept as is.
            data = fixHtmlEncryptionPrefix(data);

            File baseDir = Utilities.getFormHtmlPath(this);
            File encryptedFile = new File(baseDir, data);

            if (encryptedFile.exists())
            {
                // Every decryption writes to the same temporary name in the form directory,
                // replacing any earlier copy.
                decryptedFile = new File(baseDir, TEMP_DECRYPTED_FORM_FILE_NAME);

                try
                {
                    EncryptDecryptFactory.create().decryptFile(encryptedFile.getAbsolutePath(), decryptedFile.getAbsolutePath(), false);
                }
                catch (GeneralSecurityException | IOException e)
                {
                    // Finishing here still reaches onDestroy, which removes any temporary file
                    // that was written.
                    Toast.makeText(FormPreviewActivity.this, R.string.form_preview_error, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                webView.loadUrl(String.format(Locale.US, "file://%s", decryptedFile.getAbsoluteFile()));
            }
            else
            {
                Toast.makeText(this, R.string.no_preview, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else
        {
            // Inline HTML is base64-encoded for loadData so that characters such as '#' or '%' are
            // not read as URL syntax.
            data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
            webView.loadData(data, "text/html; charset=utf-8", "base64");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // webView is still null when onCreate finished before the view lookup, so both cleanups
        // are guarded.
        if (webView != null) {
            webView.destroy();
        }

        if (decryptedFile != null && decryptedFile.exists()) {
            decryptedFile.delete();
        }
    }

    /**
     * Adds the "encrypted_" prefix unless it is already there, so callers may pass either the
     * plain or the prefixed file name.
     */
    private String fixHtmlEncryptionPrefix(String originalData) {
        String encryptedData = originalData;

        if (!encryptedData.startsWith("encrypted_")) {
            encryptedData = "encrypted_" + originalData;
        }

        return encryptedData;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
