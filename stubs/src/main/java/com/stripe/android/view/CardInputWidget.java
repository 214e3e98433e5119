/*
 * Stand-in for stripe-android (com.stripe.android), whose artifact needs dependencies no registry
 * here serves; only what the app uses (README, "Stand-ins").
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.stripe.android.model.PaymentMethodCreateParams;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One row to type a card in: number, expiry (MM/YY) and CVC. */
public class CardInputWidget extends LinearLayout {
    private static final Pattern EXPIRY = Pattern.compile("(\\d{1,2})\\s*/?\\s*(\\d{2}|\\d{4})");

    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 19, 3f);
        expiryField = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 5, 1f);
        cvcField = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4, 1f);
    }

    private EditText addField(Context context, String hint, int inputType, int maxLength, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        // 16sp: a spaced 19-character number fits its field beside expiry and CVC on a 320dp screen
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        field.setInputType(inputType);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    /**
     * The card typed in; null unless it is complete and plausible: a number of 12 to 19 digits
     * that passes the Luhn check, an expiry month 1-12 not yet past, a CVC of 3 or 4 digits.
     */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        String number = numberField.getText().toString().replaceAll("[\\s-]", "");
        String cvc = cvcField.getText().toString().trim();
        Matcher expiry = EXPIRY.matcher(expiryField.getText().toString().trim());
        if (!number.matches("\\d{12,19}") || !passesLuhn(number) || !cvc.matches("\\d{3,4}") || !expiry.matches()) {
            return null;
        }
        int month = Integer.parseInt(expiry.group(1));
        int year = Integer.parseInt(expiry.group(2));
        if (month < 1 || month > 12) {
            return null;
        }
        PaymentMethodCreateParams params = new PaymentMethodCreateParams(number, month, year < 100 ? 2000 + year : year, cvc);
        return params.isExpiredAt(System.currentTimeMillis()) ? null : params;
    }

    /** From the right, every second digit doubled (less 9 past 9); the sum must end in 0. */
    private static boolean passesLuhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
