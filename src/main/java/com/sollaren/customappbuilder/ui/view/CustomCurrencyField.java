/*
 * Keeps a currency form field's text formatted as money while the user types, and stores the
 * signed BigDecimal in the field's data object. Each edit first passes the input filter, which
 * rejects text with more than MAX_INTEGER_PART_LEN integer digits. The text watcher then strips
 * every non-digit, shifts the decimal point by the currency's fraction digits, reformats the text
 * and saves the value. Calculation fields and custom list children become read-only and are filled
 * through setCalcValue or setSavedValue. These setters, like the watcher itself, detach the
 * watcher around their own setText calls. Static helpers build the currency format from the
 * field's ISO code and format or parse text for other callers.
 */
package com.sollaren.customappbuilder.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.calc.CABCalc;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("AppCompatCustomView")
public class CustomCurrencyField extends EditText {
    /**
     * Used by createCurrencyFormat when no FormField is given.
     */
    private static final String US_DOLLAR_CURRENCY_SYMBOL   = "$";
    private static final String US_DOLLAR_ISO_CURRENCY_CODE = "USD";

    private static final Logger Log = LoggerFactory.getLogger(CustomCurrencyField.class);

    /**
     * Upper limit on digits left of the decimal point, enforced by currencyInputFilter for both
     * kinds of field.
     */
    private static int MAX_INTEGER_PART_LEN = 10;

    private FormField formField;
    private int fractionDigits;
    private boolean isCalculationField;
    private FormFieldData formFieldData;
    private boolean canPaste;
    private CalcCondFieldsUpdateListner calcCondFieldsUpdateListener;
    private Context context;
    private String isoCurrencyCode;
    /**
     * Lets the watcher insert '-' directly after the field's symbol when the formatted text has
     * lost its minus sign.
     */
    private int currencySymbolLength;
    /**
     * Built once in the constructor; fractionDigits is read from it, so both follow the currency's
     * default fraction digits.
     */
    private NumberFormat currencyFormat;

    /**
     * Kept so a new out-of-range toast is not shown while the previous one is still showing.
     */
    private Toast ooRangeToast;

    /**
     * Installed only on read-only fields: the selection menu is rebuilt to hold just Copy, reusing
     * the title of the system's own copy item.
     */
    private ActionMode.Callback selectionActionModeCallback = new ActionMode.Callback() {
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            MenuItem menuItem = menu.findItem(android.R.id.copy);

            CharSequence actionTitle = menuItem.getTitle();
            menu.clear();
            menu.add(0, android.R.id.copy, 0, actionTitle);

            return true;
        }

        // Returning false leaves the Copy click to the default handling.
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    /**
     * Returning false from onCreateActionMode cancels the insertion action mode, so read-only
     * fields get no paste popup at the cursor.
     */
    private ActionMode.Callback insertionActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    private TextWatcher currencyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("onTextChanged(): {}", charSequence.toString());
            }

            // setText below would otherwise call onTextChanged again, recursively.
            removeTextChangedListener(this);

            String number = charSequence.toString();
            // A lone "-" is left as typed so a negative number can be started; the stored value is
            // not touched.
            if (! number.equals("-")) {
                // A minus anywhere in the text makes the value negative.
                boolean isNegative = number.contains("-");
                // Replacing all not digit characters, such as ".", ","
                number = number.replaceAll("[^\\d]", "");

                // Example with fractionDigits 2: typing 5 after "$1.23" gives "$1.235", digits
                // "1235", and 12.35 shown as "$12.35".
                if (number.length() > 0) {
                    BigDecimal bd = new BigDecimal(number);
                    bd = bd.movePointLeft(fractionDigits);
                    if (isNegative) {
                        bd = bd.negate();
                    }
                    number = formatCurrency(bd, formField, currencyFormat);
                    // The sign can be missing, e.g. for "-0": negating zero gives 0.00, which
                    // formats as "$0.00", so this turns it into "$-0.00" and keeps the minus
                    // visible.
                    if (isNegative && !number.contains("-")) {
                        StringBuilder stringBuilder = new StringBuilder(number.substring(0, currencySymbolLength));
                        stringBuilder.append('-');
                        stringBuilder.append(number.substring(currencySymbolLength));
                        number = stringBuilder.toString();
                    }
                    setText(number);
                    // If the text ends in a non-digit, the cursor goes to the first character that
                    // is not a digit, ',' or '.'; otherwise it goes to the end.
                    int size = number.length() - 1;
                    if (!Character.isDigit(number.charAt(size))) {
                        int index;
                        for (index = 0; index < number.length(); index++) {
                            char c = number.charAt(index);
                            if (!Character.isDigit(c) && c != ',' && c != '.') {
                                break;
                            }
                        }
                        setSelection(index);
                    } else {
                        setSelection(number.length());
                    }

                    // The number, not the text, is stored, so commas and the symbol never reach
                    // the data.
                    formFieldData.setValue(bd);
                } else {
                    // No digits left, e.g. the text was cleared, so the field has no value.
                    formFieldData.setValue(null);
                }

            }

            // Re-attached on every path, including the lone "-" case.
            addTextChangedListener(this);
        }

        @Override
        public void afterTextChanged(final Editable editable) {
        }
    };

    /**
     * Returning "" drops the input and returning null accepts it unchanged. Calculation fields
     * check the inserted text. Other fields check a user's edit by the text it would leave;
     * setText (dest is then not the field's text) is not checked.
     */
    private InputFilter currencyInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(final CharSequence source,
                                   final int start,
                                   final int end,
                                   final Spanned dest,
                                   final int dstart,
                                   final int dend) {

            // For calculation fields only the inserted source is checked, e.g. with fractionDigits
            // 2, "$12,345,678,901.00" has 13 digits and 11 integer digits, so it is rejected.
            if (formField.isCalculationField()) {
                // Replacing all not digit symbol only
                String strValue = source.toString().replaceAll("[^\\d]", "");

                // Length of the integer part
                int numberLen = strValue.length() - fractionDigits;

                // Over the limit, the field is cleared, given the maximum-value hint and its
                // stored value is set to null.
                if (numberLen > MAX_INTEGER_PART_LEN) {
                    setText("");
                    setHint(R.string.value_max2);
                    formFieldData.setValue(null);

                    // Shows the warning only if the previous toast is no longer visible.
                    if (! Utilities.isToastShown(ooRangeToast)) {
                        ooRangeToast = Utilities.showMessage(context, getResources().getString(R.string.value_max2));
                    }

                    return "";
                } else {
                    // Back within range, the usual result hint is restored.
                    setHint(R.string.result);
                }
            } else if (dest == getText() && !source.toString().equals("-")) {
                // Replacing all not digit symbol only, in the text as it would be after the edit
                String strValue = CustomEditText.textAfterEdit(source, start, end, dest, dstart, dend).replaceAll("[^\\d]", "");

                int numberLen = strValue.length() - fractionDigits;
                // The resulting text is checked. With fractionDigits 2, "$1,234,567,890.12"
                // (10 integer digits) rejects further input.
                if (numberLen > MAX_INTEGER_PART_LEN) {
                    return "";
                }
            }

            // null keeps the input as it is.
            return null;
        }
    };

    /**
     * Builds a new format on each call; callers that format often should keep the result, as the
     * constructor does.
     */
    public static NumberFormat getCurrencyFormat(final FormField formField) {
        return createCurrencyFormat(formField);
    }

    /**
     * The locale is "en" plus the first two letters of the ISO code, e.g. "GBP" gives en_GB.
     * Negatives are written as the field's symbol followed by '-', with no suffix. The maximum
     * fraction digits are the currency's default, e.g. 2 for USD and 0 for JPY.
     */
    private static NumberFormat createCurrencyFormat(final FormField formField) {
        String currencyCode;
        String currencySymbol;

        if (formField != null) {
            currencyCode   = formField.getCurrency().getISOCode();
            currencySymbol = formField.getCurrency().getCurrencySymbol();
        } else {
            currencyCode   = US_DOLLAR_ISO_CURRENCY_CODE;
            currencySymbol = US_DOLLAR_CURRENCY_SYMBOL;
        }

        String countryCode;
        // Codes shorter than two characters fall back to the US country.
        if (currencyCode.length() >= 2) {
            countryCode = currencyCode.substring(0, 2);
        } else {
            countryCode = "US";
        }
        Locale locale = new Locale("en", countryCode);
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
        // Currency.getInstance throws IllegalArgumentException for a code that is not a known ISO
        // 4217 code.
        Currency currency = Currency.getInstance(currencyCode);
        currencyFormat.setCurrency(currency);
        ((DecimalFormat)currencyFormat).setNegativePrefix(currencySymbol + "-");
        ((DecimalFormat)currencyFormat).setNegativeSuffix("");
        currencyFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());

        return currencyFormat;
    }

    /**
     * formField must be non-null, because its symbol is read even when a format is passed in. A
     * null format is rebuilt from formField.
     */
    public static String formatCurrency(final Object value, FormField formField,
                                        NumberFormat currencyFormat) {

        if (currencyFormat == null) {
            currencyFormat = getCurrencyFormat(formField);
        }

        String currencyText = currencyFormat.format(value);

        // Get currency symbol from FormField object
        String currencySymbol = formField.getCurrency().getCurrencySymbol();

        // When the formatter's prefix differs from the field's symbol, everything before the first
        // digit is replaced, e.g. "US$12.50" with symbol "$" becomes "$12.50". A leading '-' is
        // dropped in that case; text with no digit is returned unchanged.
        if (! currencyText.startsWith(currencySymbol)) {
            // Put the currency symbol in front of the first digit
            int len = currencyText.length();
            for (int i = 0; i < len; i++) {
                if (Character.isDigit(currencyText.charAt(i))) {
                    currencyText = currencySymbol + currencyText.substring(i);
                    break;
                }
            }
        }

        return currencyText;
    }

    /**
     * Shows the "no value" hint when enabled; otherwise clears the hint.
     */
    public void enableNoDataInListLabel(boolean enable) {
        if (enable) {
            setHint(getContext().getString(R.string.custom_list_no_value));
        } else {
            setHint("");
        }
    }

    /**
     * First parses with the currency format, which expects the symbol, e.g. "$12.50". If that
     * fails, it retries with a "#.00" DecimalFormat using the same country's symbols, which
     * accepts plain numbers such as "12.50". Returns null when both fail. DecimalFormat returns a
     * Long when the value fits one and a Double otherwise.
     */
    public static Number parseCurrency(String currencyText, FormField formField) {
        Log.debug("parseCurrency(): value={}", currencyText);
        NumberFormat currencyFormat = getCurrencyFormat(formField);
        Number currencyValue;

        try {
            currencyValue = currencyFormat.parse(currencyText);
        } catch (ParseException pe) {
            Log.debug("parseCurrency(): Failed to parse currency with currency symbol - ", pe);
            try {
                // Fall back to a plain DecimalFormat with the currency's country locale
                String currencyCode = formField.getCurrency().getISOCode();
                String countryCode;
                if (currencyCode.length() >= 2) {
                    countryCode = currencyCode.substring(0, 2);
                } else {
                    countryCode = "US";
                }
                Locale locale = new Locale("en", countryCode);
                DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(locale));
                currencyValue = df.parse(currencyText);
            } catch (ParseException pe2) {
                Log.debug("parseCurrency(): Failed to parse currency without currency symbol - ", pe2);
                return null;
            }
        }

        return currencyValue;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Returning false here blocks paste in calculation fields.
        if (id == android.R.id.paste && !canPaste) {
            return false;
        }

        return super.onTextContextMenuItem(id);
    }

    /**
     * String values are ignored. A BigInteger is converted; any other value is treated as a
     * BigDecimal. The scale is set to fractionDigits using CABCalc.ROUND_MODE, e.g. 7 becomes 7.00
     * with two digits. The watcher is detached so the formatted text is not parsed again.
     */
    public void setCalcValue(final Object value) {
        if (!(value instanceof String)) {
            removeTextChangedListener(currencyTextWatcher);

            BigDecimal bDecimal;
            if (value instanceof BigInteger) {
                bDecimal = new BigDecimal((BigInteger) value);
            } else {
                bDecimal = (BigDecimal) value;
            }

            bDecimal = bDecimal.setScale(fractionDigits, CABCalc.ROUND_MODE);

            formFieldData.setValue(bDecimal);

            String val = formatCurrency(bDecimal, formField, currencyFormat);

            setText(val);

            // Calculated field changes value, so provides it CondFieldsUpdateListener
            calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);

            if (!formField.isCalculationField()) {
                // Immediately update dataset for all entities adjusting affected data fields
                calcCondFieldsUpdateListener.updateCalculationFields(formField, 0);
            }

            addTextChangedListener(currencyTextWatcher);
        }
    }

    /**
     * Shows the stored value with the cursor at the end; a null value leaves the text unchanged.
     */
    public void setSavedValue() {
        if (formFieldData.getValue() != null) {
            removeTextChangedListener(currencyTextWatcher);

            String strCurValue = formatCurrency(formFieldData.getValue(), formField, currencyFormat);

            setText(strCurValue);
            setSelection(strCurValue.length());

            addTextChangedListener(currencyTextWatcher);
        }
    }

    public CustomCurrencyField(Context context) {
        super(context);
    }

    /**
     * The field, data and listener are assigned first because the watcher, the filter and
     * setSavedValue all read them.
     */
    public CustomCurrencyField(Context context, FormField currencyField, FormFieldData currencyData,
                              CalcCondFieldsUpdateListner calcCondFieldsUpdateListener) {
        super(context);
        this.context = context;
        formField = currencyField;
        formFieldData = currencyData;
        this.calcCondFieldsUpdateListener = calcCondFieldsUpdateListener;
        setTag(currencyField.getIndex());
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        isCalculationField = currencyField.isCalculationField();
        // Only calculation fields refuse paste; custom list children keep canPaste true but get no
        // key listener.
        canPaste = !isCalculationField;

        // Read-only mode: no focus, clicks, long clicks or key input, and a transparent
        // background.
        if (isCalculationField || currencyField.isCustomListChild()) {
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setOnClickListener(null);
            setOnLongClickListener(null);
            setLongClickable(false);
            setKeyListener(null);
            setBackgroundResource(R.color.transparent);

            if (isCalculationField) {
                setHint(context.getResources().getString(R.string.result));
            } else if (currencyField.isCustomListChild()) {
                setHintTextColor(context.getColor(R.color.transfer_no_data_color));
            }

            // Limits the selection menu to Copy and suppresses the insertion popup.
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
            setCustomInsertionActionModeCallback(insertionActionModeCallback);

        } else {
            setBackgroundResource(R.drawable.edit_text_box);
        }

        // Must run before setSavedValue, which formats with currencyFormat, and before the watcher
        // can fire, since it relies on fractionDigits.
        currencyFormat = getCurrencyFormat(currencyField);
        currencySymbolLength = currencyField.getCurrency().getCurrencySymbol().length();
        fractionDigits = currencyFormat.getMaximumFractionDigits();
        isoCurrencyCode = currencyFormat.getCurrency().getCurrencyCode();

        // Added before setSavedValue, which detaches and re-attaches it around its own setText.
        addTextChangedListener(currencyTextWatcher);

        setSavedValue();

        // Set after the saved value is shown, so the initial text is not checked against the digit
        // limit.
        setFilters(new InputFilter[] { currencyInputFilter } );
        // Only editable fields get a signed numeric keyboard and SignedCurrencyKeyListener.
        if (!(isCalculationField || currencyField.isCustomListChild())) {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            setKeyListener(SignedCurrencyKeyListener.getInstance());
        }
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, int actionId, final KeyEvent keyEvent) {

                // On Done, focus moves downward and the keyboard is hidden; other actions are left
                // to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    textView.clearFocus();
                    textView.requestFocus(FOCUS_DOWN);
                    Utilities.hideKeyboard(context, textView);
                    return true;
                }

                return false;
            }
        });
    }

    boolean canPaste() {
        return canPaste;
    }

    /**
     * Returns the same watcher instance registered above, so removeTextChangedListener with it
     * detaches it.
     */
    public TextWatcher getTextChangeListener() {
        return currencyTextWatcher;
    }

    /**
     * No spelling suggestions, which would insert non-numeric text.
     */
    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }
}
