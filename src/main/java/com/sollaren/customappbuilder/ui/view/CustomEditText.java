/*
 * Builds a form input from a FormField: the constructor reads the field's control type and its
 * data, date-time or phone format, then installs the matching input filter, text watcher or click
 * handler, or makes calculation and custom-list fields read-only. Number fields are limited in
 * digit count by intFilter or decimalFilter. Date, time and date-time fields are not typed into; a
 * click opens a picker dialog, and a confirmed pick is stored three ways: as local millis in
 * dateTimeMillis, as an ISO string, and as display text. While a picker is open it reports its
 * value, its dialog and a focus gain to the registered listeners, and clears them when it closes,
 * so a host can hold the value and hand it back through setState. Paste is gated by canPaste, cut
 * is always refused, and the text menus of read-only fields depend on allowMenu.
 */
package com.sollaren.customappbuilder.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.models.DateTimeParts;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import com.microsoft.appcenter.crashes.Crashes;

import java.time.DateTimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomEditText extends EditText {
    private static final Logger Log = LoggerFactory.getLogger(CustomEditText.class);

    // Length of whole number part
    private static int MAX_WHOLE_NUM_LEN = 15;
    /**
     * Most digits allowed before the decimal point in decimal fields; MAX_WHOLE_NUM_LEN limits
     * integer fields instead. Both limits are static, so a change affects every instance.
     */
    private static int MAX_INTEGER_PART_LEN = 10;

    // Max fraction digits allowed
    public static int MAX_FRACTION_PART_LEN = 5;

    public static final String TIME_FORMAT = "HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Only the two-argument constructor sets this. The picker handlers use it to inflate layouts
     * and build dialogs, and the filters use it to show toasts.
     */
    private Context context;
    private FormField formField;
    private FieldControlType fieldControlType;
    private OnClickListener onClickListener;
    private boolean isCalculationField;
    /**
     * Display formatter chosen by setDate, setTime or setDateTime. It stays null for every other
     * control type, so setDateTimeValue and the picker Set buttons need the field to be a date,
     * time or date-time field.
     */
    private CustomDateTimeFormatter dateTimeFormatter;
    private CustomDateTimeFormatter timeFormatterISONoTz =
            CustomDateTimeFormatter.getIsoNoMsDateOptionalLocalDateTimeFormatter();
    private CustomDateTimeFormatter dateFormatterISONoTz =
            CustomDateTimeFormatter.getIsoNoMsTimeOptionalLocalDateTimeFormatter();
    /**
     * Every ISO string this view stores is printed with this formatter, so even a date-only or
     * time-only field keeps a full date-time string. The two formatters above are used only to
     * parse input in setDateTimeValue.
     */
    private CustomDateTimeFormatter dateTimeFormatterISONoTz =
            CustomDateTimeFormatter.getIsoNoMsLocalDateTimeFormatter();
    /**
     * Last overflow toast shown by intFilter and decimalFilter respectively. Keeping it lets a
     * filter skip a new toast while the previous one is still on screen.
     */
    private Toast ooRangeWToast, ooRangeDToast;
    /**
     * Chosen value as local millis, read back with CustomDateTime.fromLocalMillis. 0 means no
     * value, and the pickers then open at the current time.
     */
    private long dateTimeMillis;
    /**
     * ISO form of the current value, set by a confirmed pick or by setDateTimeValue and returned
     * by getISOFormattedString.
     */
    private String isoFormattedString;
    /**
     * While a picker is open, receives its value in millis, and null once it closes. It also
     * receives the open dialog, or null. All calls go through stateChange and dialogStateChange,
     * which do nothing while no listener is set.
     */
    private StateChangeListener stateChangeListener;
    /**
     * Decides, through both action-mode callbacks, whether the text selection and insertion menus
     * appear on read-only fields.
     */
    private Boolean allowMenu;

    /**
     * Starts false for calculation, date-time and custom-list fields. onTextContextMenuItem
     * refuses paste when it is false, and isSuggestionsEnabled reports the same value.
     */
    private boolean canPaste;

    /**
     * Installed only on calculation and custom-list fields. Returning allowMenu from create and
     * prepare lets the menu start only when it is true; returning false from onActionItemClicked
     * leaves each item to TextView's default handling.
     */
    private ActionMode.Callback selectionActionModeCallback = new ActionMode.Callback() {

        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            return allowMenu;
        }

        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            return allowMenu;
        }

        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            return false;
        }

        public void onDestroyActionMode(android.view.ActionMode mode) {

        }

    };

    /**
     * Same gating as the selection callback, for the menu shown at a bare cursor.
     */
    private ActionMode.Callback insertionActionModeCallback = new ActionMode.Callback() {

        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            return allowMenu;
        }

        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            return allowMenu;
        }

        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            return false;
        }

        public void onDestroyActionMode(android.view.ActionMode mode) {
        }
    };

    /**
     * Filter for integer fields. Returning "" drops the incoming text and returning null keeps it
     * as given.
     */
    private InputFilter intFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (isCalculationField) {
                // Counts only the digits of the incoming text, so a minus sign or separators do
                // not count: a 16-digit value is refused and a 15-digit one kept.
                String srcText = source.toString().replaceAll("[^\\d]", "");

                if (srcText.length() > MAX_WHOLE_NUM_LEN) {

                    // An over-long value is not truncated. The field is emptied and the hint
                    // switched to the maximum-value message, so no partial number is shown.
                    CustomEditText.this.setText("");
                    CustomEditText.this.setHint(R.string.value_max2);

                    // Shows a toast only if the one from the last overflow is no longer on screen,
                    // so repeated overflows don't stack up messages.
                    if (!Utilities.isToastShown(ooRangeWToast)) {
                        ooRangeWToast = Utilities.showMessage(context, getResources().getString(R.string.value_max2));
                    }
                    return "";
                } else {
                    // A value within range puts back the normal result hint after an earlier
                    // overflow.
                    CustomEditText.this.setHint(R.string.result);
                }

            } else {
                // A user's edit is checked by the digits of the text it would leave, so a '-'
                // does not use up the limit and a paste is checked whole; setText (dest is then
                // not the field's text) is not checked. '+' is always rejected.
                String dstText = textAfterEdit(source, start, end, dest, dstart, dend).replaceAll("[^\\d]", "");
                int dstLen = dstText.length();
                String srcText = source.toString();

                // Identity check, not equality. Example: with "-12345678901234" (14 digits) typed,
                // a further 5 gives 15 digits and is kept; one more digit gives 16 and is dropped.
                if ((dest == getText() && dstLen > MAX_WHOLE_NUM_LEN) || srcText.equals("+")) {
                    return "";
                }
            }

            return null;
        }
    };

    /** The text an input filter's edit would leave: dest with source[start, end) put at [dstart, dend). */
    static String textAfterEdit(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Example: dest "1234" with dstart 1, dend 3 and source "x" gives "1x4". An insertion has
        // dstart equal to dend, so "12" with source "9" at 1 gives "192".
        return dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
    }

    /**
     * Filter for decimal fields, limiting the digits before the point to MAX_INTEGER_PART_LEN and
     * those after it to MAX_FRACTION_PART_LEN.
     */
    private InputFilter decimalFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            if (isCalculationField) {

                String inText = source.toString();

                // Only the part before the first '.' is checked, or, if there is none, the part
                // before the first ','. Example: "12345678901.5" leaves 11 integer digits and is
                // refused; "1234567890,123" leaves 10 and is kept.
                int dot = inText.indexOf(".");

                if (dot != -1) {
                    inText = inText.substring(0, dot);
                } else {
                    dot = inText.indexOf(",");
                    if (dot != -1) {
                        inText = inText.substring(0, dot);
                    }
                }
                inText = inText.replaceAll("[^\\d]", "");

                if (inText.length() > MAX_INTEGER_PART_LEN) {

                    CustomEditText.this.setText("");
                    CustomEditText.this.setHint(R.string.value_max2);

                    if (!Utilities.isToastShown(ooRangeDToast)) {
                        ooRangeDToast = Utilities.showMessage(context, getResources().getString(R.string.value_max2));
                    }
                    return "";
                } else {
                    CustomEditText.this.setHint(R.string.result);
                }

            } else {

                // Any character other than a digit, '.' or '-' refuses the whole incoming text,
                // not just that character.
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.' && source.charAt
                            (i) != '-') {
                        return "";
                    }
                }

                // A paste is checked by the text it would leave; setText (dest is then not the
                // field's text) is not checked.
                if (end - start > 1 && dest == getText()) {
                    // The minus sign is removed before splitting, so it never counts as an integer
                    // digit. Example: pasting "12.123456" into an empty field leaves a 6-digit
                    // fraction and is refused, while "12.12345" is kept.
                    String[] parts = TextUtils.split(textAfterEdit(source, start, end, dest, dstart, dend).replace("-", ""), "\\.");
                    if ((parts.length > 0 && parts[0].length() > MAX_INTEGER_PART_LEN)
                            || (parts.length > 1 && parts[1].length() > MAX_FRACTION_PART_LEN)) {
                        return "";
                    }
                }

                String text = dest.toString();
                // TextUtils.split takes a regex, hence the escaped dot. An empty destination gives
                // zero parts, and a typed character is then accepted.
                String[] tempArray = TextUtils.split(text, "\\.");

                // Destination is empty or of invalid format
                if (tempArray.length == 0) {
                    return null;

                } else {
                    // The remaining checks use only the current text and the cursor position, so a
                    // single typed character is judged by where it lands.
                    int mantLen = tempArray[0].length();
                    // With a leading minus, both the digit count and the cursor position are
                    // shifted down by one, so both count digits only.
                    if (tempArray[0].startsWith("-")) {
                        mantLen -= 1;
                        --dstart;
                    }

                    // A cursor inside or at the end of a full integer part may only take a
                    // separator or a sign. Example: with "1234567890" and the cursor at 10, typing
                    // 5 is refused and '.' is accepted.
                    if ((dstart <= mantLen) && (mantLen >= MAX_INTEGER_PART_LEN)) {
                        String txtSource = source.toString();
                        if (txtSource.equals(".") || txtSource.equals(",") || txtSource.equals("-")) {
                            return null;
                        } else {
                            return "";
                        }

                    } else if (tempArray.length > 1) {
                        // Reached only when the integer part has room or the cursor is past it.
                        int fractLen = tempArray[1].length();

                        // Example: in "1.12345" the dot is at index 1. Typing at the end (dstart
                        // 7, greater than 2) with a 5-digit fraction is refused.
                        if ((dstart > mantLen + 1) && (fractLen >= MAX_FRACTION_PART_LEN)) {
                            return "";
                        }
                    }
                }
            }
            return null;
        }
    };

    /**
     * Back or a tap outside a date, time or date-time picker ends it as its buttons do: focus
     * reported lost, state cleared, dialog cleared.
     */
    private final DialogInterface.OnCancelListener pickerCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            callOnFocusChange(false);
            stateChange(null);
            dialogStateChange(null);
        }
    };

    /**
     * Click handler for date fields. It opens a DatePicker dialog seeded from the stored value,
     * reports each change to the state listener, and on Set stores the chosen date at 00:00.
     */
    private OnClickListener dateFilter = new OnClickListener() {

        @Override
        public void onClick(View v) {
            View v2 = LayoutInflater.from(context).inflate(R.layout.date_picker, null);

            final DatePicker dp = (DatePicker) v2.findViewById(R.id.date_picker);

            CustomDateTime dt;
            // 0 means no value yet, so the picker opens at the current date.
            if (dateTimeMillis > 0) {
                dt = CustomDateTime.fromLocalMillis(dateTimeMillis);
            } else {
                dt = new CustomDateTime();
            }

            // Reports the starting value before any change, so the host holds a state from the
            // moment the dialog opens.
            stateChange(dt.getMillis());
            // DatePicker months run 0 to 11 while CustomDateTime months run 1 to 12, hence the -1
            // here and the +1 when the value is read back.
            dp.init(dt.getYear(),
                    dt.getMonthOfYear() - 1, dt.getDayOfMonth(),
                    new DatePicker.OnDateChangedListener() {

                        @Override
                        public void onDateChanged(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                            // Reports the new date at 00:00. dateTimeStateChange adds the month
                            // offset itself, so the picker's 0-based month is passed unchanged.
                            dateTimeStateChange(dp.getYear(), dp.getMonth(),
                                    dp.getDayOfMonth(), 0, 0);
                        }
                    });

            // show() returns the dialog it displays, which is then handed to the state listener
            // below.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(v2)
                    .setTitle(context.getResources().getString(R.string.set_date))
                    .setOnCancelListener(pickerCancelListener)
                    .setPositiveButton(
                            context.getResources().getString(R.string.set),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        // Example: a getMonth() of 2 becomes month 3, with hour
                                        // and minute 0.
                                        CustomDateTime selectedDateTime = CustomDateTime.with(dp.getYear(), dp
                                                .getMonth() + 1, dp.getDayOfMonth(), 0, 0);

                                        dateTimeMillis = selectedDateTime.getMillis();

                                        // The stored ISO text comes from the full date-time
                                        // formatter while the field's text uses the short date
                                        // formatter, so the two differ in form.
                                        isoFormattedString = dateTimeFormatterISONoTz.print(selectedDateTime);

                                        CustomEditText.this.setText(dateTimeFormatter.print(selectedDateTime));
                                    } catch (DateTimeException dte) {
                                        // A rejected date leaves dateTimeMillis, the ISO string
                                        // and the text as they were.
                                        Toast.makeText(context, R.string.invalid_date, Toast.LENGTH_SHORT).show();
                                        Log.error("dateFilter.onClick(): ", dte);
                                        Crashes.trackError(dte);
                                    }
                                    // Runs after success or failure, so the dialog always ends by
                                    // reporting focus lost and clearing both states.
                                    callOnFocusChange(false);
                                    stateChange(null);
                                    dialogStateChange(null);
                                }
                            })
                    .setNegativeButton(
                            context.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    callOnFocusChange(false);
                                    stateChange(null);
                                    dialogStateChange(null);
                                }
                            }).show();

            // Called only after show(), so the listener receives a dialog that is already
            // displayed; the focus gain follows.
            dialogStateChange(dialog);

            callOnFocusChange(true);

        }

    };

    /**
     * Click handler for time fields. It works like dateFilter but with a TimePicker, and the
     * stored value keeps only the year of the starting value, on 1 January.
     */
    private OnClickListener timeFilter = new OnClickListener() {

        @Override
        public void onClick(View v) {

            View v2 = LayoutInflater.from(context).inflate(R.layout.time_picker, null);

            final TimePicker tp = (TimePicker) v2.findViewById(R.id.time_picker);

            CustomDateTime dt;
            if (dateTimeMillis > 0) {
                dt = CustomDateTime.fromLocalMillis(dateTimeMillis);
            } else {
                dt = new CustomDateTime();
            }

            stateChange(dt.getMillis());

            // Final copy so the anonymous listeners can read the starting value's year.
            final CustomDateTime finalDateTime = dt;
            // The listener is attached before setHour and setMinute, so any change callback those
            // setters raise is also reported to the state listener.
            tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay,
                                          int minute) {
                    // Month 0 here becomes month 1 inside dateTimeStateChange, matching the 1
                    // January used when Set is pressed.
                    dateTimeStateChange(finalDateTime.getYear(), 0, 1,
                            tp.getHour(), tp.getMinute());
                }
            });
            tp.setHour(dt.getHourOfDay());
            tp.setMinute(dt.getMinuteOfHour());

            // Follows the device's 12- or 24-hour setting; the value read from getHour() is always
            // 0 to 23 either way.
            tp.setIs24HourView(DateFormat.is24HourFormat(context));

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(v2)
                    .setTitle(context.getResources().getString(R.string.set_time))
                    .setOnCancelListener(pickerCancelListener)
                    .setPositiveButton(
                            context.getResources().getString(R.string.set),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        // Example: with a starting year Y and 14:30 chosen, the
                                        // value becomes Y-01-01 14:30.
                                        CustomDateTime selectedDateTime = CustomDateTime.with(finalDateTime.getYear(),
                                                1, 1, tp.getHour(), tp.getMinute());

                                        dateTimeMillis = selectedDateTime.getMillis();

                                        isoFormattedString = dateTimeFormatterISONoTz.print(selectedDateTime);

                                        CustomEditText.this.setText(dateTimeFormatter.print(selectedDateTime));

                                    } catch (DateTimeException dte) {
                                        Toast.makeText(context, R.string.invalid_time, Toast.LENGTH_SHORT).show();
                                        Log.error("timeFilter.onClick(): ", dte);
                                        Crashes.trackError(dte);
                                    }

                                    callOnFocusChange(false);
                                    stateChange(null);
                                    dialogStateChange(null);
                                }
                            })
                    .setNegativeButton(
                            context.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    callOnFocusChange(false);
                                    stateChange(null);
                                    dialogStateChange(null);
                                }
                            }).show();

            dialogStateChange(dialog);

            callOnFocusChange(true);
        }
    };

    /**
     * Click handler for date-time fields, combining both pickers in one dialog. Each picker's
     * listener reads both pickers, so a change to either one reports the full value.
     */
    private OnClickListener dateTimeFilter = new OnClickListener() {

        @Override
        public void onClick(View v) {
            View v2 = LayoutInflater.from(context).inflate(
                    R.layout.datetime_picker, null);

            final DatePicker dp = (DatePicker) v2.findViewById(R.id.datetime_date_picker);
            final TimePicker tp = (TimePicker) v2.findViewById(R.id.datetime_time_picker);

            CustomDateTime dt;
            if (dateTimeMillis > 0) {
                dt = CustomDateTime.fromLocalMillis(dateTimeMillis);
            } else {
                dt = new CustomDateTime();
            }

            stateChange(dt.getMillis());

            // The date listener is attached by init after the starting date is set, unlike the
            // time listener, which comes before setHour and setMinute.
            dp.init(dt.getYear(), dt.getMonthOfYear() - 1, dt.getDayOfMonth(),
                    new DatePicker.OnDateChangedListener() {

                        @Override
                        public void onDateChanged(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                            dateTimeStateChange(dp.getYear(), dp.getMonth(),
                                    dp.getDayOfMonth(), tp.getHour(),
                                    tp.getMinute());
                        }
                    });

            tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay,
                                          int minute) {
                    dateTimeStateChange(dp.getYear(), dp.getMonth(),
                            dp.getDayOfMonth(), tp.getHour(),
                            tp.getMinute());
                }
            });
            tp.setHour(dt.getHourOfDay());
            tp.setMinute(dt.getMinuteOfHour());

            tp.setIs24HourView(DateFormat.is24HourFormat(context));

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(v2)
                    .setTitle(context.getResources().getString(
                            R.string.set_date_time))
                    .setOnCancelListener(pickerCancelListener)
                    .setPositiveButton(
                            context.getResources().getString(R.string.set),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        // The month is shifted to 1-based as in dateFilter; hour
                                        // and minute come straight from the TimePicker.
                                        CustomDateTime selectedDateTime = CustomDateTime.with(dp.getYear(), dp
                                                        .getMonth() + 1, dp.getDayOfMonth(),
                                                tp.getHour(),
                                                tp.getMinute());

                                        dateTimeMillis = selectedDateTime
                                                .getMillis();

                                        isoFormattedString = dateTimeFormatterISONoTz.
                                                print(selectedDateTime);

                                        CustomEditText.this
                                                .setText(dateTimeFormatter
                                                        .print(selectedDateTime));
                                    } catch (DateTimeException dte) {
                                        Toast.makeText(context, R.string.invalid_date_time, Toast.LENGTH_SHORT).show();
                                        Log.error("dateTimeFilter.onClick(): ", dte);
                                        Crashes.trackError(dte);
                                    }
                                    callOnFocusChange(false);
                                    stateChange(null);
                                    dialogStateChange(null);
                                }
                            })
                    .setNegativeButton(
                            context.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    callOnFocusChange(false);
                                    stateChange(null);
                                    dialogStateChange(null);
                                }
                            }).show();

            dialogStateChange(dialog);

            callOnFocusChange(true);

        }

    };

    /**
     * Used by US phone fields after a 14-character LengthFilter.
     */
    private InputFilter phoneUSOnlyValidDigitsFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Reject separator and special characters
            String src = source.toString();
            // Compares the whole incoming text, so these checks match single characters as typed.
            if (src.equals("#") || src.equals("*") || src.equals("+")
                    || src.equals("/") || src.equals("N")
                    || src.equals(",") || src.equals(".")
                    || src.equals(";")
                    || src.equals("(") || src.equals(")")
                    || src.equals("-") || src.equals(" ")) {
                return "";
            }

            // Reject a 0 or 1 typed right after a leading 0 or 1
            if ((src.equals("1") || src.equals("0"))
                    && (dest.toString().equals("1") || dest.toString().equals("0"))
                    && dstart == 1 && dend == 1) {
                // Example: with the field holding only "1" and the cursor after it, typing 0 or 1
                // is refused and typing 2 is kept.
                return "";
            }

            return null;
        }
    };

    private TextWatcher phoneInternationalFilter = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (s.length() == 1) {
                CustomEditText.this.removeTextChangedListener(this);
                if (s.charAt(0) == '+') {
                    CustomEditText.this.setText("");
                } else {
                    CustomEditText.this.setText("+" + s.toString());
                    CustomEditText.this.setSelection(count + 1);
                }
                CustomEditText.this.addTextChangedListener(this);
            }
        }
    };

    /**
     * Leaves context and formField unset; members that use them, such as onTextContextMenuItem,
     * need the FormField constructor.
     */
    public CustomEditText(Context context) {
        super(context);
    }

    /**
     * Configures the view from field. Read-only setup and canPaste are decided first, then the
     * control-type setup adds filters, watchers or click handlers.
     */
    public CustomEditText(Context context, FormField field) {
        super(context);

        this.context = context;
        setTag(field.getIndex());
        setImeOptions(EditorInfo.IME_ACTION_NEXT);
        formField = field;
        fieldControlType = field.getControlType();
        isCalculationField = field.isCalculationField();
        // Paste stays off for calculation, date-time and custom-list fields.
        canPaste = !isCalculationField && !field.isDateTimeField();

        if (field.isCustomListChild()) {
            canPaste = false;
        }

        boolean isEditable = true;
        // Read-only fields lose focus, clicks, long clicks and the key listener, so the user
        // cannot type; their text still changes through setText.
        if (isCalculationField || field.isCustomListChild()) {
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setOnClickListener(null);
            setOnLongClickListener(null);
            setLongClickable(false);
            setKeyListener(null);
            setBackgroundResource(R.color.transparent);
            // Passed to the date and time setup so that read-only date fields get no picker click
            // handler.
            isEditable = false;

            if (isCalculationField) {
                setHint(context.getResources().getString(R.string.result));
            } else if (field.isCustomListChild()) {
                setHintTextColor(context.getColor(R.color.transfer_no_data_color));
                setLinkTextColor(context.getColor(R.color.link_color));
            }

            // The callbacks gate the text menus on allowMenu, for these read-only fields only.
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
            setCustomInsertionActionModeCallback(insertionActionModeCallback);

        } else {
            setBackgroundResource(R.drawable.edit_text_box);
            isEditable = true;
        }

        // Chooses the input setup. A Number field with another data type, or a date-time or phone
        // field with an unhandled format, keeps the plain EditText input; every other control type
        // gets multi-line, sentence-capitalized text.
        switch (field.getControlType()) {
            case Number:
                switch (field.getDataType()) {
                    case Int:
                        setWhole();
                        break;
                    case Decimal:
                        setDecimal();
                        break;
                    default:
                        break;
                }
                break;
            case DateTime:
                switch (field.getDateTimeFormat()) {
                    case Date:
                        setDate(isEditable);
                        break;
                    case DateTime:
                        setDateTime(isEditable);
                        break;
                    case Time:
                        setTime(isEditable);
                        break;
                    default:
                        break;
                }
                break;

            case Phone:
                switch (field.getPhoneFormat()) {
                    case US:
                        setPhoneUS();
                        break;
                    case International:
                        setPhoneInternational();
                        break;
                    default:
                        break;
                }
                break;
            default:
                setTextProperCase();
                break;
        }
    }

    /**
     * Calls the registered focus listener directly, so the host sees the picker dialog as focus
     * gained and its closing as focus lost, without the view changing focus.
     */
    private void callOnFocusChange(boolean hasFocus) {
        if (getOnFocusChangeListener() != null) {
            getOnFocusChangeListener().onFocusChange(this, hasFocus);
        }
    }

    /**
     * Runs the picker handler stored by setDate, setTime or setDateTime, so a programmatic click
     * opens the picker. Returns false when none is stored, without calling the superclass.
     */
    @Override
    public boolean callOnClick() {
        if (onClickListener != null) {
            onClickListener.onClick(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns picker values into millis for the state listener; monthOfYear is 0-based, as
     * DatePicker gives it.
     */
    private void dateTimeStateChange(int year, int monthOfYear,
                                     int dayOfMonth, int hourOfDay, int minuteOfHour) {
        int retries = 0;
        // If CustomDateTime.with rejects the values, the hour is moved one later and tried again,
        // for up to three attempts; if all three fail, nothing is reported.
        while (retries < 3) {
            try {
                CustomDateTime dt = CustomDateTime.with(year, monthOfYear + 1, dayOfMonth, hourOfDay,
                        minuteOfHour);
                stateChange(dt.getMillis());
                return;
            } catch (DateTimeException dte) {
                Log.error("dateTimeStateChange(): ", dte);
                ++hourOfDay;
            }
            retries++;
        }
    }

    /**
     * Passes the open dialog, or null when it closes, to the state listener if one is set.
     */
    private void dialogStateChange(Dialog dialog) {
        if (stateChangeListener != null) {
            stateChangeListener.onDialogStateChange(dialog);
        }
    }

    /**
     * Date fields are not edited in touch mode, so a tap gives a click rather than a cursor. The
     * handler is also kept in onClickListener for callOnClick.
     */
    private void setDate(boolean isEditable) {
        setFocusableInTouchMode(false);

        if (isEditable) {
            setOnClickListener(dateFilter);
            onClickListener = dateFilter;
        }

        dateTimeFormatter = CustomDateTimeFormatter.getShortDateFormatter();
    }

    private void setDateTime(boolean isEditable) {
        setFocusableInTouchMode(false);
        if (isEditable) {
            setOnClickListener(dateTimeFilter);
            onClickListener = dateTimeFilter;
        }
        dateTimeFormatter = CustomDateTimeFormatter.getShortDateTimeFormatter();
    }

    /**
     * Only decimalFilter is installed, replacing any earlier filters; the keyboard allows a sign
     * and a decimal point.
     */
    private void setDecimal() {
        setFilters(new InputFilter[]{decimalFilter});
        setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType
                .TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * International numbers are limited to 21 characters, with no other checks installed.
     */
    private void setPhoneInternational() {
        InputFilter filter = new InputFilter.LengthFilter(21);
        setFilters(new InputFilter[]{filter});
        setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /**
     * US phone fields: a watcher reformats the digits while two filters cap the length and refuse
     * separators.
     */
    private void setPhoneUS() {
        addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            // Overrides the base afterTextChanged without calling it, so this formatting is what
            // runs after each change. One-character text is left alone.
            public void afterTextChanged(Editable s) {
                if (s.length() > 1) {

                    String formattedNumber = PhoneNumberUtils
                            .formatNumber(s.toString(), "US");
                    if (formattedNumber != null) {

                        // Example: "123-456-7890" (12 characters, digits then '-' at index 3)
                        // becomes "(123) 456-7890".
                        if (formattedNumber.length() == 12) {
                            if (Character.isDigit(formattedNumber.charAt(0))
                                    && Character.isDigit(formattedNumber
                                    .charAt(1))
                                    && Character.isDigit(formattedNumber
                                    .charAt(2))
                                    && formattedNumber.charAt(3) == '-') {

                                formattedNumber = String.format("(%s) %s", formattedNumber.substring(0, 3),
                                        formattedNumber.substring(4));
                            }
                        } else if (formattedNumber.length() == 14) {
                            // Example: "1-123-456-7890" or "1 123-456-7890" (14 characters) drops
                            // the leading digit and separator and becomes "(123) 456-7890", which
                            // fits the 14-character limit.
                            if (Character.isDigit(formattedNumber.charAt(0))
                                    && (formattedNumber.charAt(1) == '-' || formattedNumber
                                    .charAt(1) == ' ')
                                    && Character.isDigit(formattedNumber
                                    .charAt(2))
                                    && Character.isDigit(formattedNumber
                                    .charAt(3))
                                    && Character.isDigit(formattedNumber
                                    .charAt(4))
                                    && formattedNumber.charAt(5) == '-') {

                                formattedNumber = String.format("(%s) %s",
                                        formattedNumber.substring(2, 5),
                                        formattedNumber.substring(6));
                            }
                        }

                        // setText calls this watcher again; the equality check stops the loop once
                        // the text matches, and the cursor is then moved to the end.
                        if (!getText().toString().equals(formattedNumber)) {
                            setText(formattedNumber);
                            int editTextCharacters = getText().length();
                            setSelection(editTextCharacters);
                        }

                    } else {
                        // Text that formatNumber cannot format is cleared.
                        setText("");
                    }

                }
            }
        });

        // Phone keypad input
        setInputType(InputType.TYPE_CLASS_PHONE);

        // Set max length and invalid chars filter
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(14),
                phoneUSOnlyValidDigitsFilter});
    }

    /**
     * Default for other control types: multi-line text with the first letter of each sentence
     * capitalized.
     */
    private void setTextProperCase() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setSingleLine(false);
    }

    /**
     * Like setDate, but with a time formatter built from the context.
     */
    private void setTime(boolean isEditable) {

        setFocusableInTouchMode(false);
        if (isEditable) {
            setOnClickListener(timeFilter);
            onClickListener = timeFilter;
        }
        dateTimeFormatter = CustomDateTimeFormatter.getShortTimeFormatter(context);
    }

    /**
     * Signed integer keyboard, with intFilter as the only filter.
     */
    private void setWhole() {
        setFilters(new InputFilter[]{intFilter});
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    /**
     * Takes effect the next time a selection or insertion menu is created or prepared.
     */
    public void setAllowMenu(Boolean bool) {
        allowMenu = bool;
    }

    private void stateChange(Object state) {
        if (stateChangeListener != null) {
            stateChangeListener.onStateChange(state);
        }
    }

    /**
     * Text suggestions follow the paste setting, so fields that refuse paste show none.
     */
    @Override
    public boolean isSuggestionsEnabled() {

        return canPaste;
    }

    /**
     * Sets the value from an ISO string, with parts choosing the parser. A null string clears only
     * the stored ISO text and leaves the field text and millis alone.
     */
    public void setDateTimeValue(DateTimeParts parts, String isoString) {

        this.isoFormattedString = isoString;

        if (isoString != null) {

            CustomDateTime dt = null;

            // Time and Date strings are parsed with their own formatter and reprinted through the
            // full date-time formatter, so the stored ISO text always has both date and time.
            if (parts == DateTimeParts.Time) {
                dt = timeFormatterISONoTz.parseDateTime(isoString);
                this.isoFormattedString = dateTimeFormatterISONoTz.print(dt);
            } else {
                if (parts == DateTimeParts.Date) {
                    dt = dateFormatterISONoTz.parseDateTime(isoString);
                    this.isoFormattedString = dateTimeFormatterISONoTz.print(dt);
                }

                // DateTime, or any other parts value, is parsed as a full date-time string.
                if (dt == null) {
                    dt = dateTimeFormatterISONoTz.parseDateTime(isoString);
                }
            }

            // The display text always uses the short formatter of this field's own format, not the
            // parts argument.
            this.setText(dateTimeFormatter.print(dt));

            // Millis are taken from the string only when none are held, so a value restored
            // through setState or picked earlier is kept.
            if (dateTimeMillis == 0) {
                dateTimeMillis = dt.getMillis();
            }
        }
    }

    public String getISOFormattedString() {
        return isoFormattedString;
    }

    /**
     * Restores the millis a host kept from the state listener. Only date-time fields take it, the
     * state must then be a Long, and null is ignored.
     */
    public void setState(Object state) {
        if (state != null) {
            if (fieldControlType == FieldControlType.DateTime) {
                dateTimeMillis = (Long) state;
            }
        }
    }

    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public boolean getCanPaste() {
        return canPaste;
    }

    public void setCanPaste(boolean canPaste) {
        this.canPaste = canPaste;
    }

    public Boolean getAllowMenu() {
        return allowMenu;
    }

    /**
     * Shows the no-value message as the hint for an empty list entry, or clears the hint.
     */
    public void enableNoDataInListLabel(boolean isEnabled) {
        if (isEnabled) {
            this.setHint(this.getContext().getString(R.string.custom_list_no_value));
        } else {
            this.setHint("");
        }
    }

    boolean canPaste() {
        return canPaste;
    }

    /**
     * After this, a picker opens at the current time again, since 0 means no value.
     */
    public void clearDateTimeValue() {
        this.setText("");
        this.dateTimeMillis = 0;
    }

    /**
     * Applies the paste and cut rules to the text context menu.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {

        // Custom-list fields have paste forced off here on every call, so setCanPaste(true) does
        // not last for them.
        if (formField.isCustomListChild()) {
            canPaste = false;
        }

        // Both paste variants are refused with a message when canPaste is false.
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            if (!canPaste) {
                Toast.makeText(this.context, this.getResources().getText(R.string.cannot_paste), Toast
                        .LENGTH_SHORT).show();
                return false;
            }
        } else if (id == android.R.id.cut) {
            // Cut is refused in every field.
            Toast.makeText(this.context, this.getResources().getText(R.string.cannot_cut), Toast
                    .LENGTH_SHORT).show();
            return false;
        }

        // Copy, select all and the other items go to EditText.
        return super.onTextContextMenuItem(id);
    }
}
