/*
 * Renders a saved form submission as one self-contained HTML page and writes it through an
 * encrypting stream into the form HTML directory, returning the file name or null on failure.
 * generateHTML walks the form's pages in order and skips hidden ones. For each field it calls the
 * field-level writeField, which turns stored values into display text or embedded base64 images
 * and passes them to the markup-level writeField. Repeatable and table fields are expanded row by
 * row from section items loaded through IDataAccess, each row drawn as a one-page sub-form. For
 * transfers the walk stops at a computed last page and transfer footers add status, dates and
 * notes. The write* helpers open and close nested div blocks in matched start/end pairs, and their
 * collapsible blocks depend on the CSS emitted by writeFormStart.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.sollaren.customappbuilder.calc.CABCalc;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldDuration;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.models.FormPage;
import com.sollaren.customappbuilder.models.NfcScan;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.ui.view.CustomCurrencyField;
import com.sollaren.customappbuilder.ui.view.CustomEditText;
import com.att.workforcemanager.sec.R;

import com.microsoft.appcenter.crashes.Crashes;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static; the only state kept between calls is the lazily created encryptDecrypt
 * field.
 */
public class HTMLGenerator {

    private static final Logger Log = LoggerFactory.getLogger(HTMLGenerator.class);
    // Images are shown at half their actual dimensions.
    private static final int IMAGE_SCALE = 2;
    /**
     * Created on the first image read in writeField and then reused by every later image and every
     * later generateHTML call; nothing resets it.
     */
    private static EncryptDecrypt encryptDecrypt;
    /**
     * Groups the formatters for one generateHTML call and is passed down to writeField and
     * writeTransferPageFooter, so they are built once per file rather than once per field.
     */
    private static class Formatters {
        /**
         * Prints the header timestamp and the dates in transfer footers.
         */
        private CustomDateTimeFormatter dateTimeFormatterLong = CustomDateTimeFormatter.getFullDateShortTimeFormatter();
        /**
         * This and the two parsers below are used only to read stored DateTime values, tried in
         * the order no-offset ISO, offset ISO, then 24-hour time.
         */
        private CustomDateTimeFormatter dateTimeFormatterISONoTz = CustomDateTimeFormatter.getIsoNoMsLocalDateTimeFormatter();
        private CustomDateTimeFormatter dateTimeFormatterISO = CustomDateTimeFormatter.getIsoNoMsDateTimeFormatter();
        /**
         * The short date, date-time and time formatters are the display styles picked by a field's
         * DateTimeFormat.
         */
        private CustomDateTimeFormatter dateFormatter = CustomDateTimeFormatter.getShortDateFormatter();
        private CustomDateTimeFormatter dateTimeFormatter = CustomDateTimeFormatter.getShortDateTimeFormatter();
        private CustomDateTimeFormatter timeFormatter24 = CustomDateTimeFormatter.forPattern("HH:mm:ss");
        private CustomDateTimeFormatter timeFormatter;

        Formatters(Context context) {
            // The only formatter that needs a Context, which is why Formatters is built per call
            // from the context passed to generateHTML.
            timeFormatter = CustomDateTimeFormatter.getShortTimeFormatter(context);
        }
    }

    // Returns the name of the generated encrypted html file for this form data, or null if the form or data is missing or an error occurred.
    public static String generateHTML(Context context, String formTitle, long timeStamp, Form form, FormData formData, TransferForm transferForm, long processId) {
        // Returns before any file is opened, so a null form or form data leaves nothing on disk.
        if (form == null || formData == null) return null;

        int lastReceivedTransferPageNumber;
        int prevVisibleTransferPointPageNumber;
        int nextVisibleTransferPointPageNumber;
        int maxPageNumber;

        // Declared outside the try so it can be returned after the writer has been flushed and
        // closed.
        String fileName;

        try {

            Formatters formatters = new Formatters(context);

            // Shared data access, used here for the accent color and later for loading
            // repeatable-section rows.
            IDataAccess dataAccess = DataAccess.getInstance();

            // Prepare accent color.
            String accentColor = dataAccess.getAccentColor();
            // Keeps the first character and drops the next two, e.g. "#FF3366CC" becomes
            // "#3366CC"; the result is the page-divider background in the CSS, and the input needs
            // at least three characters.
            accentColor = accentColor.substring(0,1) + accentColor.substring(3);

            // For transfers, determine the last page which was saved when it was received somewhere.
            lastReceivedTransferPageNumber = 0;
            // The starting page which is the transfer page immediately following this formdata submission.
            prevVisibleTransferPointPageNumber = 0;
            // The ending page which is the next transfer page after this transfer page.
            nextVisibleTransferPointPageNumber = 0;
            // The maximum page number to process for the html file.
            maxPageNumber = 0;

            // Non-transfer submissions keep all four counters at 0, and the early break in the
            // page loop is skipped for them, so every visible page is written.
            if (formData.isTransfer()) {
                if (transferForm != null) {
                    // Upper page bound for looking up per-page transfer submissions and writing
                    // their footers in the loop below.
                    lastReceivedTransferPageNumber = transferForm.getLastReceivedTransferPageNumber(form, formData);
                } else {
                    // For transfer history, set to -1.
                    lastReceivedTransferPageNumber = -1;
                }

                // Both results are compared with -1 below; -1 makes that case fall back to the
                // end-of-form bound.
                nextVisibleTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
                prevVisibleTransferPointPageNumber = TransferForm.getPrevVisibleTransferPointPageNumber(nextVisibleTransferPointPageNumber, form, formData);

                // If the formData is a last received transfer that is decline or cancel, we can only print up to the first page of the transfer path.
                boolean transferDeclineOrCancel = formData.isTransferDeclineOrCancel();

                // Normal transfer stops at the last visible page before the next transfer point, a
                // cancel stops at the last received page, and a decline stops at the last visible
                // page before the previous transfer point.
                if (!transferDeclineOrCancel) {
                    // The last transfer page will correspond to the page index where we started in this assignment phase.
                    if (nextVisibleTransferPointPageNumber != -1) {
                        maxPageNumber = formData.findPreviousVisiblePageNumber(nextVisibleTransferPointPageNumber, form.getPages());
                    } else {
                        maxPageNumber = -1;
                    }
                } else if (formData.isTransferCancel()){
                    maxPageNumber = lastReceivedTransferPageNumber;
                } else {
                    // The last transfer page will correspond to the page index where we started in this assignment phase.
                    if (prevVisibleTransferPointPageNumber != -1) {
                        maxPageNumber = formData.findPreviousVisiblePageNumber(prevVisibleTransferPointPageNumber, form.getPages());
                    } else {
                        maxPageNumber = -1;
                    }
                }

                // Fallback when no transfer point bounds the range, including a cancel seen from
                // history where lastReceived is -1: the search starts from the page count, one
                // past the last page index, so the bound comes from the end of the form.
                if (maxPageNumber == -1) {
                    maxPageNumber = formData.findPreviousVisiblePageNumber(form.getPages().size(), form.getPages());
                }

                Log.debug("generateHTML(): lastReceivedTransferPagerNumber={}, prevVisibleTransferPointPageNumber={}, nextVisibleTransferPointPageNumber={}, maxPageNum={}", lastReceivedTransferPageNumber, prevVisibleTransferPointPageNumber, nextVisibleTransferPointPageNumber, maxPageNumber);
            }

            File htmlFile;
            File htmlPath = Utilities.getFormHtmlPath(context);

            // Named from processId alone, e.g. processId 42 gives "encrypted_42.html"; Locale.US
            // keeps the digits ASCII, and a later call with the same id truncates and overwrites
            // this file.
            fileName = String.format(Locale.US, "%s%d%s", "encrypted_", processId, ".html");
            htmlFile = new File(htmlPath, fileName);
            FileOutputStream fos = new FileOutputStream(htmlFile);
            OutputStream os;
            try {
                // Everything later written to bw passes through the stream from
                // EncryptDecryptFactory before it reaches the file.
                os = EncryptDecryptFactory.create().getCipherOutputStream(fos);
            } catch (Throwable t) {
                // Closes the raw file stream so its handle is not left open when the wrapping
                // stream cannot be created; the error is rethrown to the outer catch, which
                // returns null.
                fos.close();
                throw t;
            }
            // No charset is given, so the platform default is used, which on Android is UTF-8 and
            // matches the meta charset written in the head.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));

            try {
                // The header shows the passed timeStamp in the long full-date, short-time style.
                writeFormStart(bw, formTitle, formatters.dateTimeFormatterLong.print(timeStamp), accentColor);

                // Draw visible pages; for a transfer, stop after the last page to show.
                int pageNumber = 0;
                // pageNumber counts every page, hidden ones included, so it stays equal to the
                // page's position in form.getPages(); the footer check relies on this when it
                // reads pages.get(pageNumber + 1).
                for (FormPage page : form.getPages()) {
                    // Don't draw page if it is not visible.
                    FormFieldData pageFieldValue = formData.findPageValue(page.getIndex());
                    // A page with no stored page value is treated as visible.
                    if (pageFieldValue != null) {
                        boolean pageFieldHidden = pageFieldValue.isHidden();
                        if (pageFieldHidden) {
                            // Hidden pages still advance pageNumber, but the transfer early-exit
                            // check below only runs after a visible page has been written.
                            pageNumber++;
                            continue;
                        }
                    }

                    writePageStart(bw, page.getCaption());

                    // Draw fields.
                    for (FormField field : page.getFields()) {

                        // Plain fields render directly; Repeatable and Table fields expand into a
                        // collapsible section holding one block per stored row.
                        if (field.getControlType() != FieldControlType.Repeatable && field.getControlType() != FieldControlType.Table) {
                            writeField(context, bw, field, formData, page.getIndex(), true, formatters);
                        } else {
                            // Don't draw the section or its parent field if the field is set to hidden.
                            FormFieldData sectionFieldValue = formData.findFieldValue(page.getIndex(), field.getIndex());
                            boolean sectionFieldHidden = sectionFieldValue != null && sectionFieldValue.isHidden();
                            if (sectionFieldHidden) {
                                continue;
                            }

                            // Write section header and all its fields below it.
                            int rowCount = dataAccess.getSectionFormItemsCount(formData.getFormHeaderId(), page.getIndex(), field.getIndex());
                            if (rowCount > 0) {
                                // Builds a single-page form from the section's field definitions,
                                // so each row can reuse the ordinary field renderer, called with
                                // page index 1.
                                Form subForm = Form.createFromSection(page.getIndex(), field.getIndex(), field.getSection(), form, formData);
                                // false leaves the section itself expanded at first, while each
                                // row inside it starts collapsed.
                                writeSectionStart(bw, field.getCaption(), false);

                                for (int i = 1; i <= rowCount; i++) {
                                    // Loads row i of this section for the parent's header id, page
                                    // and field.
                                    FormData subFormData = dataAccess.getSectionFormItem(formData.getFormHeaderId(), page.getIndex(), field.getIndex(), i);

                                    // The row takes the transfer and form header id of the parent form data.
                                    subFormData.setTransfer(formData.getTransfer());
                                    // The header id also locates each row's image thumbnails in
                                    // writeField, and the copied transfer decides whether a
                                    // missing image gets the placeholder.
                                    subFormData.setFormHeaderId(formData.getFormHeaderId());

                                    // The sub-form has exactly one page, so index 0 is the only
                                    // page to read.
                                    FormPage subFormPage = subForm.getPages().get(0);
                                    // Row labels read like "2 of 5" for i = 2 and rowCount = 5.
                                    writeSectionRowStart(bw, i, rowCount);

                                    int subFieldCount = subFormPage.getFields().size();
                                    for (int j = 0; j < subFieldCount; j++) {
                                        // Everything except last field in the section should have a line.
                                        writeField(context, bw, subFormPage.getFields().get(j), subFormData, 1, (!(i == rowCount && j == (subFieldCount - 1))), formatters);
                                    }
                                    writeSectionRowEnd(bw);
                                }

                                writeSectionEnd(bw);
                            }
                        }
                    }
                    // If this is not the last transfer page, check if a submission exist for this transfer page, otherwise don't check it.
                    if (transferForm != null && (lastReceivedTransferPageNumber > -1) && pageNumber <= lastReceivedTransferPageNumber) {

                        // Reached only for pages up to the last received transfer page and never
                        // for transfer history, where lastReceived is -1; fetches the submission
                        // recorded for this page.
                        TransferSubmission submission = transferForm.getSubmissionForPage(page.getIndex(), pageNumber, form, formData);
                        // Is next page a transfer page?
                        boolean nextPageIsTransferPage = (pageNumber + 1 < form.getPages().size());
                        // A footer is written only when the following page is a transfer page,
                        // i.e. at the end of each transfer phase; the form's last page never
                        // qualifies because no page follows it.
                        if (nextPageIsTransferPage) {
                            nextPageIsTransferPage = form.getPages().get(pageNumber + 1).isTransferPage();
                        }
                        if (nextPageIsTransferPage) {
                            // For a non-final footer writeTransferPageFooter reads the status and
                            // date from submission, so this call needs a non-null submission.
                            writeTransferPageFooter(context, bw, formatters, transferForm, submission, formData, false);
                        }
                    }

                    // Closes the page-fields and page divs opened by writePageStart, so any footer
                    // written above sits inside page-fields.
                    writePageEnd(bw);
                    // For a transfer, exit the loop once the last page to show was written.
                    if (formData.isTransfer() && pageNumber >= maxPageNumber) {
                        // e.g. maxPageNumber 2 writes the visible pages among indexes 0 to 2 and
                        // stops after the visible page at or beyond 2.
                        break;
                    }
                    pageNumber++;
                }

                if (formData.isTransfer()) {
                    // The closing footer describes the submission itself (created, assigned or
                    // declined) and needs no per-page submission, hence null.
                    writeTransferPageFooter(context, bw, formatters, transferForm, null, formData, true);
                }

                writeFormEnd(bw);
            }
            finally {
                try {
                    // Pushes buffered text into the encrypting stream; close sits in an inner
                    // finally so it runs even when flush throws, and closing bw closes the writers
                    // and the stream they wrap.
                    bw.flush();
                } finally {
                    bw.close();
                }
            }
        } catch (IOException | GeneralSecurityException | OutOfMemoryError e) {
            // Any partly written file is not removed here; the caller only sees the null result.
            Log.error("Error in generateHTML()", e);
            Crashes.trackError(e);
            return null;
        }

        return fileName;
    }

    /**
     * Lowest-level writer: wraps one caption and value pair in a field div, caption on a gray
     * block and value below it. A null caption writes only the value, and a null or empty value
     * writes only the caption, which is how labels appear. With isHtml true the value goes in
     * unescaped, so the caller must already have escaped any user text inside it.
     */
    private static void writeField(BufferedWriter bw, String caption, String value, boolean writeDivider, boolean isLabel, boolean isHtml) throws IOException {
        bw.append("<div id='field'>");

        if (caption != null) {
            caption = String.format("<div class='field caption'>%s</div>", Html.escapeHtml(caption));
            bw.append(caption);
        }

        if (!TextUtils.isEmpty(value)) {
            // Prevent HTML escaping in cases where it has already been applied.
            String valueArranged = isHtml ? value : Html.escapeHtml(value);
            String textValue = String.format("<div class='field value'>%s</div>", valueArranged);
            bw.append(textValue);
        }

        if (writeDivider) {
            // Fields and rows use this thin gray line; pages use the thicker accent-colored
            // page-divider.
            bw.append("<hr class='field-divider'>");
        }

        bw.append("</div>");
    }

    private static void writeFormStart(BufferedWriter bw, String formTitle, String timeStamp, String accentColor) throws IOException {
        // Writes the head, stylesheet, module title and timestamp and opens body, which
        // writeFormEnd closes. Collapsing works without script: an invisible 48px checkbox sits
        // over each header label, and when checked the sibling rules hide the following
        // page-fields, row-fields or repeatable-rows and the label's ::before marker turns from
        // '-' to '+'. The title is escaped; the timestamp and accent color are inserted as given.
        bw.append("<html>" +
                "<head>" +
                "<meta charset=\"UTF-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<style type=\"text/css\">" +
                "body {" +
                "\tfont-family:Helvetica;" +
                "\tfont-size:12pt;" +
                "\twidth:100%;" +
                "\tmargin:0;" +
                "\tpadding:0;" +
                "}" +
                ".module-name {" +
                "\tcolor:#58595b;" +
                "\tpadding-left:4px;" +
                "\tfont-size:28px;" +
                "}" +
                ".timestamp {" +
                "\tcolor:darkgray;" +
                "\tpadding-left:4px;" +
                "\tfont-size:14px;" +
                "\tpadding-bottom:8px;" +
                "}" +
                "hr {" +
                "\tborder:0;" +
                "\twidth:98%;" +
                "}" +
                "hr.page-divider {" +
                "\tbackground-color: " + accentColor + ";" +
                "\theight: 3px;" +
                "}" +
                "hr.field-divider {" +
                "\tbackground-color: #939598;" +
                "\theight: 1px;" +
                "}" +
                ".field {" +
                "\tpadding:4px 4px 4px 4px;" +
                "\tmargin:4px 4px 4px 4px;" +
                "\tmargin-bottom:4px;" +
                "\tcolor:#58595b;" +
                "\tfont-size:16px;" +
                "}" +
                ".caption {" +
                "\tbackground-color:lightgray;" +
                "}" +
                ".value {" +
                "\tbackground-color:white;" +
                "}" +
                ".transfer {" +
                "\tpadding:0px 0px 0px 0px;" +
                "\tmargin:0px 0px 2px 8px;" +
                "\tcolor:#58595b;" +
                "\tfont-size:16px;" +
                "\tbackground-color:white;" +
                "}" +
                ".transfer-bottom{" +
                "\tpadding:0px 0px 0px 0px;" +
                "\tmargin:0px 0px 8px 8px;" +
                "\tcolor:#58595b;" +
                "\tfont-size:16px;" +
                "\tbackground-color:white;" +
                "}" +
                ".space-top {" +
                "\theight:15px;" +
                "\tmargin-top: 0px;" +
                "}" +
                ".space-bottom {" +
                "\theight:15px;" +
                "\tmargin-bottom: 9px;" +
                "}" +
                ".page-header {" +
                "\tpadding:0px 4px;" +
                "\tmargin-left:4px;" +
                "\tmargin-right:4px;" +
                "\ttext-align:left;" +
                "\tfont-size:16px;" +
                "\tbackground-color:lightgray;" +
                "\tcolor:#58595b;" +
                "\tdisplay: block;" +
                "}" +
                ".repeatable-header {" +
                "\tfont-size: 16px;" +
                "\tpadding: 0px 4px;" +
                "\tmargin-left:4px;" +
                "\tmargin-right:4px;" +
                "\tbackground-color: #58595B;" +
                "\tcolor: white;" +
                "\tdisplay: block;" +
                "}" +
                ".row-header {" +
                "\tfont-size: 16px;" +
                "\tpadding:0px 4px;" +
                "\tmargin-left:4px;" +
                "\tmargin-right:4px;" +
                "\tbackground-color: #939598;" +
                "\tcolor: white;" +
                "\tdisplay: block;" +
                "}" +
                ".repeatable-rows, .row-fields, .page-fields {" +
                "\tdisplay: inline;" +
                "\tword-wrap: break-word;" +
                "}" +
                ".repeatable-checkbox:checked ~ .repeatable-rows {" +
                "\tdisplay: none;" +
                "}" +
                ".row-checkbox:checked ~ .row-fields {" +
                "\tdisplay: none;" +
                "}" +
                ".page-checkbox:checked ~ .page-fields {" +
                "\tdisplay: none;" +
                "}" +
                ".css-checkbox {" +
                "\tposition: absolute;" +
                "\tmargin:-15px 4px 4px 4px;" +
                "\twidth:48px;" +
                "\theight:48px;" +
                "\topacity: 0;" +
                "}" +
                ".label::before {" +
                "\tfont-family: Consolas, monaco, monospace;" +
                "\tfont-weight: bold;" +
                "\tfont-size: 12px;" +
                "\twidth:12px;" +
                "\tcontent: '-';" +
                "\tmargin-right: 8px;" +
                "\tbackground: white;" +
                "\tborder-radius: 50%;" +
                "\tpadding: 0px 4px;" +
                "}" +
                ".css-checkbox:checked ~ .label::before {" +
                "\tcontent: '+';" +
                "}" +
                ".repeatable-header::before {" +
                "\tcolor:#58595B;" +
                "}" +
                ".row-header::before {" +
                "\tcolor:#939598;" +
                "}" +
                ".page-header::before {" +
                "\tcolor:lightgray;" +
                "}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<div class='module-name'>" + Html.escapeHtml(formTitle) + "</div>" +
                "<div class='timestamp'>" + timeStamp + "</div>");
    }

    private static void writeFormEnd(BufferedWriter bw) throws IOException {
        // Must be the last write; closes the body and html elements opened by writeFormStart.
        bw.append("</body></html>");
    }

    private static void writePageStart(BufferedWriter bw, String pageTitle) throws IOException {
        // Opens two divs, the page and its page-fields, which writePageEnd closes. The checkbox is
        // unchecked, so each page starts expanded, and the caption is escaped.
        bw.append("<div id='page'>")
                .append("<div class='page-header space-top'></div>")
                .append("<input type='checkbox' class='page-checkbox css-checkbox'>")
                .append(String.format("<label class='label page-header'>%s</label>", Html.escapeHtml(pageTitle)))
                .append("<div class='page-header space-bottom'></div>")
                .append("<hr class='page-divider'>")
                .append("<div class='page-fields'>");
    }

    private static void writePageEnd(BufferedWriter bw) throws IOException {
        bw.append("</div></div>");
    }

    private static void writeSectionRowStart(BufferedWriter bw, int rowNumber, int totalRowCount) throws IOException {
        // Opens the row div and its row-fields div, both closed by writeSectionRowEnd. The
        // checkbox is checked, so each row starts collapsed and shows only its "n of m" header;
        // Locale.US keeps the numbers in ASCII digits.
        bw.append(String.format(Locale.US, "<div id='row-%d'>", rowNumber))
                .append("<div class='row-header space-top'></div>")
                .append("<input type='checkbox' class='row-checkbox css-checkbox' checked>")
                .append(String.format(Locale.US, "<label class='label row-header'>%d of %d</label>", rowNumber, totalRowCount))
                .append("<div class='row-header space-bottom'></div>")
                .append("<div class='row-fields'>");
    }

    private static void writeSectionRowEnd(BufferedWriter bw) throws IOException {
        bw.append("</div></div>");
    }

    private static void writeSectionStart(BufferedWriter bw, String caption, boolean useHyperlinks) throws IOException {
        // Opens the outer field div here and the repeatable-rows div below; writeSectionEnd closes
        // both.
        bw.append("<div id='field' class='repeatable'>")
                .append("<div class='repeatable-header space-top'></div>");

        // A checked checkbox starts the section collapsed.
        if (useHyperlinks) {
            // Scan and NFC lists pass true, so their entries start hidden; repeatable sections
            // from generateHTML pass false and start open.
            bw.append("<input type='checkbox' class='repeatable-checkbox css-checkbox' checked>");
        }
        else {
            bw.append("<input type='checkbox' class='repeatable-checkbox css-checkbox'>");
        }

        // The caption is escaped before it becomes the header label.
        bw.append(String.format("<label class='label repeatable-header'>%s</label>", Html.escapeHtml(caption)))
                .append("<div class='repeatable-header space-bottom'></div>")
                .append("<div class='repeatable-rows'>");
    }

    private static void writeSectionEnd(BufferedWriter bw) throws IOException {
        // Closes repeatable-rows, writes a divider whatever the caller's writeDivider was, then
        // closes the outer field div.
        bw.append("</div>")
                .append("<hr class='field-divider'>")
                .append("</div>");
    }

    private static void writeTransferPageFooter(Context context, BufferedWriter bw, Formatters formatters, TransferForm transferForm, TransferSubmission submission, FormData formData, boolean isFinalPage) throws IOException {
        // Writes status and date lines below a page. For a page footer both come from the
        // submission; for the final footer the action label comes from TransferExtraInfo and the
        // date from formData.
        bw.append("<div id='transferPageFooter'>");

        if (!isFinalPage) {
            // Non-final footers dereference submission here, so it must be non-null.
            String statusLabel = submission.getTransferStatusLabel(context);
            bw.append(String.format("<div class='transfer'>%s</div>", statusLabel));

            String submitted = formatters.dateTimeFormatterLong.print(submission.getSubmitted());
            bw.append(String.format("<div class='transfer-bottom'>%s</div>", submitted));
        } else {
            // Built from the transfer form and form data; transferForm may be null here when
            // generateHTML was called for transfer history.
            TransferExtraInfo extraInfo = TransferExtraInfo.create(context, transferForm, formData);

            // Transfer extra info text, Created or Assigned.
            String statusLabel = extraInfo.getActionLabel();
            bw.append(String.format("<div class='transfer'>%s</div>", statusLabel));

            // Created, assigned, or declined date.
            String submitted = formatters.dateTimeFormatterLong.print(formData.getSubmitted());
            bw.append(String.format("<div class='transfer-bottom'>%s</div>", submitted));

            // For a declined or canceled transfer, include the notes.
            if (extraInfo.getDeclineOrCancel()) {
                // Transfer notes label.
                bw.append(String.format("<div class='transfer'>%s</div>", context.getResources().getString(R.string.notes)));

                // Transfer notes content.
                String notes = formData.getTransfer().getNotes();
                // Notes are free text, so they are escaped before being placed in the div.
                bw.append(String.format("<div class='transfer'>%s</div>", Html.escapeHtml(notes)));
            }
        }
        bw.append("</div>");
    }

    // Renders a given field.
    private static void writeField(Context context, BufferedWriter bw, FormField field, FormData formData, int pageIndex, boolean writeDivider, Formatters formatters) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        // One builder holds the value text for most branches; the list branches clear it with
        // setLength(0) after each entry so entries do not run together.
        StringBuilder stringBuilder = new StringBuilder();

        // Print the scan data for each scan field.
        if (field.getControlType() == FieldControlType.Scan) {
            // Scan, NFC, audio and image fields can hold several instances, so they read the full
            // instance list; other control types read a single value further below.
            List<FormFieldData> scanFieldValues = formData.findInstanceFieldValues(pageIndex, field.getIndex());
            if (scanFieldValues != null && scanFieldValues.size() > 0) {
                FormFieldData firstFieldValue = scanFieldValues.get(0);
                // Visibility comes from the first instance only: a hidden first instance
                // suppresses the whole field, and an empty or null list writes nothing.
                if (firstFieldValue.isHidden()) return;

                // An entry limit of 1 renders as one plain field; any other limit renders as a
                // collapsed list section with one uncaptioned entry per non-null scan.
                boolean isSingleEntry = (field.getEntryLimit() == 1);
                // With a single entry, the first value is shown under the caption. A null value
                // leaves only the caption.
                if (isSingleEntry) {
                    FormFieldScanData firstScanData = (FormFieldScanData) firstFieldValue.getValue();
                    if (firstScanData != null) {
                        stringBuilder.append(firstScanData.getScanValue());
                    }
                    writeField(bw, field.getCaption(), stringBuilder.toString(), writeDivider, false, false);
                }
                else {
                    writeSectionStart(bw, field.getCaption(), true);

                    for (int i = 0; i < scanFieldValues.size(); i++) {
                        FormFieldData scanFieldValue = scanFieldValues.get(i);
                        FormFieldScanData scanFieldData = (FormFieldScanData) scanFieldValue.getValue();
                        if (scanFieldData != null) {
                            stringBuilder.append(scanFieldData.getScanValue());
                            // Each entry gets the same writeDivider flag as the field itself.
                            writeField(bw, null, stringBuilder.toString(), writeDivider, false, false);
                            stringBuilder.setLength(0);
                        }
                    }
                    writeSectionEnd(bw);
                }
            }
        }
        // Print the NFC data for each NFC field.
        else if (field.getControlType() == FieldControlType.NFC) {
            List<FormFieldData> nfcFieldValues = formData.findInstanceFieldValues(pageIndex, field.getIndex());
            if (nfcFieldValues != null && nfcFieldValues.size() > 0) {
                FormFieldData firstFieldValue = nfcFieldValues.get(0);
                if (firstFieldValue.isHidden()) return;

                // Uses the same first-instance visibility rule as scan fields, but NFC always uses
                // the list form whatever its entry limit.
                writeSectionStart(bw, field.getCaption(), true);
                for (int i = 0; i < nfcFieldValues.size(); i++) {
                    FormFieldData nfcFieldValue = nfcFieldValues.get(i);
                    NfcScan nfcScan = (NfcScan) nfcFieldValue.getValue();
                    if (nfcScan != null) {
                        stringBuilder.append(nfcScan.getPayload());
                        writeField(bw, null, stringBuilder.toString(), writeDivider, false, false);
                        stringBuilder.setLength(0);
                    }
                }
                writeSectionEnd(bw);
            }
        }
        // Audio fields show only the recording duration.
        else if (field.getControlType() == FieldControlType.Audio) {
            List<FormFieldData> audioSignatureFieldValues = formData.findInstanceFieldValues(pageIndex, field.getIndex());
            if (audioSignatureFieldValues != null && audioSignatureFieldValues.size() > 0) {
                FormFieldData firstFieldValue = audioSignatureFieldValues.get(0);
                if (firstFieldValue.isHidden()) return;

                FormFieldBinaryData firstBinaryData = (FormFieldBinaryData) firstFieldValue.getValue();

                // Only the first recording is shown. Splits its stored seconds, e.g. 125 gives
                // minutes 2 and seconds 5, printed as "Audio duration 02:05"; minutes are not
                // capped, so 3725 seconds prints "62:05".
                final int minutes = firstBinaryData.getDurationSeconds() / 60;
                final int seconds = firstBinaryData.getDurationSeconds() % 60;

                stringBuilder.append(String.format(Locale.US, "Audio duration %02d:%02d", minutes, seconds));

                writeField(bw, field.getCaption(), stringBuilder.toString(), writeDivider, false, false);
            }
        }
        // Camera,Signature, Drawing Controls specifics
        else if (field.getControlType() == FieldControlType.Camera || field.getControlType() == FieldControlType.Signature || field.getControlType() == FieldControlType.Drawing) {
            // Each usable instance becomes an embedded image in one combined value, so several
            // photos share a single caption.
            List<FormFieldData> cameraSignatureFieldValues = formData.findInstanceFieldValues(pageIndex, field.getIndex());
            if (cameraSignatureFieldValues != null && cameraSignatureFieldValues.size() > 0) {
                final StringBuilder stringBuilderForSignatureControl = new StringBuilder();

                boolean imageValid = false;

                for (int i = 0; i < cameraSignatureFieldValues.size(); i++) {
                    FormFieldData signatureFieldValue = cameraSignatureFieldValues.get(i);
                    if (signatureFieldValue == null) continue;
                    // Unlike scan, NFC and audio fields, visibility here is checked per instance.
                    if (signatureFieldValue.isHidden()) continue;

                    FormFieldBinaryData binaryData = (FormFieldBinaryData) signatureFieldValue.getValue();
                    // Instances without binary data or without an id are skipped.
                    if (binaryData == null || TextUtils.isEmpty(binaryData.getId())) continue;

                    // Thumbnails are looked up by the form header id, which is why section rows
                    // copy their parent's header id.
                    String thumbnailPath = Utilities.getThumbnailPath(context, String.valueOf(formData.getFormHeaderId()), binaryData.getId(), false, true);
                    // Created once and kept in the static field for later images and later calls.
                    if (null == HTMLGenerator.encryptDecrypt)
                        HTMLGenerator.encryptDecrypt = EncryptDecryptFactory.create();

                    // A null result is handled by the branches below: placeholder for transfers,
                    // skip otherwise.
                    byte[] decryptedData = HTMLGenerator.encryptDecrypt.readEncryptedFileAsByteArray(thumbnailPath);
                    int bitmapHeight;
                    int bitmapWidth;
                    if (decryptedData != null) {
                        BitmapFactory.Options decryptedDataOptions = new BitmapFactory.Options();
                        decryptedDataOptions.inJustDecodeBounds = Boolean.TRUE; //important, see docs
                        // With inJustDecodeBounds set this only fills outWidth and outHeight
                        // without allocating pixel memory; the returned bitmap is null and
                        // ignored.
                        BitmapFactory.decodeByteArray(decryptedData, 0, decryptedData.length, decryptedDataOptions);

                        bitmapHeight = decryptedDataOptions.outHeight;
                        bitmapWidth = decryptedDataOptions.outWidth;
                    } else if (formData.isTransfer()) {
                        // For a transfer the image is missing, so a placeholder image is used.
                        // Compress the placeholder to JPEG so that it meets the expected data type
                        // of decryptedData.
                        Bitmap missingImageBitmap = Utilities.getBitmapFromVectorDrawable(context, R.drawable.ic_missing_image_blue_50w, Boolean.TRUE);

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // A quality of 50 keeps the embedded placeholder small; the data URI below
                        // always declares image/jpeg.
                        missingImageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);

                        bitmapHeight = missingImageBitmap.getHeight();
                        bitmapWidth = missingImageBitmap.getWidth();

                        // Recycle to free memory.
                        missingImageBitmap.recycle();

                        // Read from the stream that compress already filled, so the bytes stay
                        // valid after the bitmap was recycled.
                        decryptedData = byteArrayOutputStream.toByteArray();
                    } else {
                        // Neither data nor a transfer: the zero sizes are never used, because the
                        // null check below skips this instance.
                        bitmapWidth = 0;
                        bitmapHeight = 0;
                    }

                    if (decryptedData != null) {
                        // The bytes are embedded as a data URI, so the HTML file carries its
                        // images inside it.
                        final String imageDataBase64 = Base64.encodeToString(decryptedData, Base64.DEFAULT);

                        // Displayed at half size through IMAGE_SCALE, e.g. an 800x600 thumbnail
                        // gets width 400 and height 300; integer division drops an odd pixel.
                        stringBuilderForSignatureControl.append("<div id='image'><img ")
                                .append("height='").append(bitmapHeight / IMAGE_SCALE).append("' ")
                                .append("width='").append(bitmapWidth / IMAGE_SCALE).append("' ")
                                .append("src='data:image/jpeg;base64,")
                                .append(imageDataBase64)
                                .append("'>");

                        // Image notes are escaped here because the combined markup is later
                        // written with isHtml true.
                        if (!TextUtils.isEmpty(binaryData.getNotes())) {
                            stringBuilderForSignatureControl.append("<br clear=both>")
                                    .append(Html.escapeHtml(binaryData.getNotes()));
                        }
                        stringBuilderForSignatureControl.append("</div><br clear=both>");

                        // Marks that at least one image was produced; if none were, the field
                        // writes nothing, not even its caption.
                        imageValid = true;
                    }
                }

                if (imageValid) {
                    writeField(bw, field.getCaption(), stringBuilderForSignatureControl.toString(), writeDivider, false, true);
                }
            }
        } else {
            // All other control types read one stored value for this page and field.
            FormFieldData fieldData = formData.findFieldValue(pageIndex, field.getIndex());

            if (fieldData == null || fieldData.isHidden()) return;

            // Field value will be null if none was entered in most cases unless it is a label, which uses the caption instead.
            if (field.getControlType() != FieldControlType.Label && fieldData.getValue() == null && fieldData.getValues() == null) return; // Don't print a header or line for fields with null values.

            // Assigned only in the DateTime case.
            CustomDateTimeFormatter formatter = null;

            // Whether the value is already HTML and must not be escaped again.
            boolean isHTMLField = false;

            // Each case appends display text to stringBuilder; after the switch that text is
            // written once, together with the field caption.
            switch (field.getControlType()) {
                case Label:
                    // Do nothing, we already print the caption for this field.
                    break;
                case TextBox:
                    stringBuilder.append((String) fieldData.getValue());
                    break;
                case Phone:
                    String phoneToFormat = String.valueOf(fieldData.getValue());
                    // US numbers go through PhoneNumberUtils formatting and International numbers
                    // print as stored; any other format appends nothing, so only the caption is
                    // written.
                    switch (field.getPhoneFormat()) {
                        case US:
                            stringBuilder.append(PhoneNumberUtils.formatNumber(phoneToFormat));
                            break;
                        case International:
                            stringBuilder.append(phoneToFormat);
                            break;
                    }
                    break;
                case Number:
                    switch (field.getDataType()) {
                        case Currency:
                            stringBuilder.append(CustomCurrencyField.formatCurrency(fieldData.getValue(), field, null));
                            break;
                        case Int:
                            Object fieldDataValue = fieldData.getValue();
                            // Rounds to a whole number with CABCalc.ROUND_MODE, e.g. a stored
                            // 42.00 prints as "42"; values that are not BigDecimal print through
                            // their toString.
                            if (fieldDataValue instanceof BigDecimal) {
                                // Get rid of any unwanted decimals.
                                final long displayValue = ((BigDecimal) fieldDataValue)
                                        .setScale(0, CABCalc.ROUND_MODE)
                                        .stripTrailingZeros()
                                        .longValue();

                                stringBuilder.append(displayValue);
                            } else {
                                stringBuilder.append(fieldDataValue);
                            }
                            break;
                        default:
                            fieldDataValue = fieldData.getValue();
                            // Rounds to at most MAX_FRACTION_PART_LEN decimals and strips trailing
                            // zeros, and toPlainString avoids exponent form: 1500.00 strips to
                            // 1.5E+3 but prints "1500", and 2.50 prints "2.5".
                            if (fieldDataValue instanceof BigDecimal) {
                                // Get rid of unwanted decimals.
                                BigDecimal displayValue = ((BigDecimal) fieldDataValue)
                                        .setScale(CustomEditText.MAX_FRACTION_PART_LEN, CABCalc.ROUND_MODE)
                                        .stripTrailingZeros();

                                stringBuilder.append(displayValue.toPlainString());
                            } else {
                                stringBuilder.append(String.valueOf(fieldData.getValue()));
                            }
                            break;
                    }
                    break;
                case StaticDropDown:
                    // Static lookups are keyed by the value's string form; the dynamic case below
                    // uses the raw value as key.
                    if (fieldData.getValue() != null) {
                        if (field.getLookupValues() != null) {
                            stringBuilder.append((String) field.getLookupValues().get(fieldData.getValue().toString()));
                        } else if (fieldData.getValue() != null) {
                            stringBuilder.append(fieldData.getValue().toString());
                        }
                    }
                    break;
                case DynamicDropDown:
                    if (fieldData.getValue() != null) {
                        if (field.getLookupValues() != null) {
                            stringBuilder.append((String) field.getLookupValues().get(fieldData.getValue()));
                        } else if (fieldData.getValue() != null) {
                            stringBuilder.append(fieldData.getValue().toString());
                        }
                    }
                    break;
                case DateTime:
                    // The stored value may be a date-time with or without an offset or a bare
                    // time, hence the three-step parse chain below.
                    String fieldDataDateAsString = String.valueOf(fieldData.getValue());

                    switch (field.getDateTimeFormat()) {
                        case DateTime:
                            formatter = formatters.dateTimeFormatter;
                            break;

                        case Date:
                            formatter = formatters.dateFormatter;
                            break;

                        case Time:
                            formatter = formatters.timeFormatter;
                            break;
                    }
                    // A DateTimeFormat other than these three leaves the formatter null, and the
                    // field writes nothing at all.
                    if (formatter == null) {
                        return;
                    }

                    CustomDateTime dateTime;

                    try {
                        // Try temporal date time format ISO8601.
                        dateTime = formatters.dateTimeFormatterISONoTz.parseDateTime(fieldDataDateAsString);
                    } catch (DateTimeParseException e1) {
                        try {
                            // On fail, try offset date time format ISO8601.
                            dateTime = formatters.dateTimeFormatterISO.parseDateTime(fieldDataDateAsString);
                        } catch (DateTimeParseException e2) {
                            // On fail, try formatted time. Must use 24-hour format to properly parse times.
                            dateTime = formatters.timeFormatter24.parseDateTime(fieldDataDateAsString);
                        }
                    }

                    stringBuilder.append(formatter.print(dateTime));
                    break;
                case CheckBox:
                    // The markup is built here with each item escaped on its own, so the finished
                    // value must not be escaped again.
                    isHTMLField = true;
                    // Every stored value is a selected item, so each renders as a checked box;
                    // onclick and onkeydown returning false keep the viewer from toggling it.
                    for (Object checkBoxItem : fieldData.getValues()) {
                        String checkBoxValue = "";
                        if (checkBoxItem != null) {
                            // A null item renders as an empty checked box; lookups use the raw
                            // item as key.
                            checkBoxValue = field.getLookupValues() != null ? (String) field.getLookupValues().get(checkBoxItem) : checkBoxItem.toString();
                        }

                        stringBuilder.append(String.format("<input type=checkbox onclick=\"return false;\" onkeydown=\"return false;\" CHECKED> %s<br>", Html.escapeHtml(checkBoxValue)));
                    }
                    break;
                case RadioButton:
                    isHTMLField = true;
                    String displayValue = "";
                    if(fieldData.getValue() != null) {
                        // Keyed by the value's string form, as for StaticDropDown; a null value
                        // still renders one checked radio with empty text.
                        displayValue = field.getLookupValues() != null ? (String) field.getLookupValues().get(fieldData.getValue().toString()) : fieldData.getValue().toString();
                    }
                    stringBuilder.append(String.format("<input type=radio onclick=\"return false;\" onkeydown=\"return false;\" CHECKED> %s<br>", Html.escapeHtml(displayValue)));

                    break;
                case Email:
                    // Join multiple email addresses into a single line.
                    if (fieldData.getValues() != null) {
                        // The raw value list is cast to a list of strings.
                        for(String emailAddress : (List<String>) (List) fieldData.getValues()) {
                            stringBuilder.append(emailAddress);
                            stringBuilder.append("; ");
                        }
                        if (stringBuilder.length() > 0) {
                            // Removes the trailing "; ", e.g. addresses a and b give "a; b"; the
                            // builder is empty before this case, so only these addresses are
                            // counted.
                            stringBuilder.setLength(stringBuilder.length() - 2);
                        }
                    } else if (fieldData.getValue() != null) {
                        stringBuilder.append((String) fieldData.getValue());
                    }
                    break;
                case Duration:
                    if (fieldData.getValue() != null) {
                        final String durationAsString = ((FormFieldDuration)fieldData.getValue()).toFormattedStr();

                        stringBuilder.append(durationAsString);
                    }
                    break;
                default:
                    // Any other control type prints its stored value, cast to a String.
                    stringBuilder.append((String) fieldData.getValue());
                    break;
            }

            String fieldValueAsString = stringBuilder.toString();

            boolean isLabel = field.getControlType() == FieldControlType.Label;

            // For a Label the builder is empty, so only the caption and optional divider are
            // written.
            writeField(bw, field.getCaption(), fieldValueAsString, writeDivider, isLabel, isHTMLField);
        }
    }
}
