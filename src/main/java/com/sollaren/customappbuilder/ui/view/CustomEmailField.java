/*
 * A form row that pairs a contacts image button with a single-line email input placed to its
 * right. Both child views carry the same index tag, so one click listener shared by several rows
 * can tell which row was tapped. Input passes through a filter that removes whitespace, and every
 * text change recolours the text green or red according to Utilities.isEmailValid. isEmpty,
 * isValid and getEmail all read whatever the input currently holds. Only the three-argument
 * constructor builds the children.
 */
package com.sollaren.customappbuilder.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

/**
 * The view is built in code, so the lint warning about lacking the constructors used for XML
 * inflation is suppressed.
 */
@SuppressLint("ViewConstructor")
public class CustomEmailField extends RelativeLayout {

    // =============================================================================================
    // Fields
    // =============================================================================================

    private Context context;
    /**
     * Row position, set as the tag on both the image and the edit text so the shared click
     * listener can identify the row.
     */
    private int index;
    private ImageView imageView;
    private EditText editText;
    private OnClickListener onButtonClickListener;


    // =============================================================================================
    // Constructors
    // =============================================================================================

    public CustomEmailField(Context context) {
        super(context);
    }

    /**
     * The fields must be assigned before buildField runs, because it reads context, index and the
     * listener.
     */
    public CustomEmailField(Context context, int index, OnClickListener onButtonClickListener) {
        super(context);

        this.context = context;
        this.index = index;
        this.onButtonClickListener = onButtonClickListener;

        // These layout params suit a LinearLayout parent that stacks the rows full-width.
        setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        buildField();
    }


    // =============================================================================================
    // Methods
    // =============================================================================================

    private void buildField() {
        // Icon side length of 36dp in pixels; the icon height below adds another 2dp.
        int dimen = Utilities.convertDpToPixels(36, context);

        editText = new EditText(context);
        editText.setTag(index);

        imageView = new ImageView(context);
        RelativeLayout.LayoutParams imageLayoutParams =
                new RelativeLayout.LayoutParams(dimen, dimen + Utilities.convertDpToPixels(2, context));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // A generated id is needed so the edit text's RIGHT_OF rule below can refer to the icon.
        imageView.setId(Utilities.generateViewId());
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setOnClickListener(onButtonClickListener);
        imageView.setImageResource(R.drawable.contacts);
        imageView.setPadding(
                Utilities.convertDpToPixels(3, context), Utilities.convertDpToPixels(3, context),
                Utilities.convertDpToPixels(3, context), Utilities.convertDpToPixels(3, context));
        imageView.setBackgroundResource(R.drawable.edit_text_box);
        imageView.setTag(index);

        RelativeLayout.LayoutParams editTextLayoutParams =
                new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editText.setId(Utilities.generateViewId());
        editText.setBackgroundResource(R.drawable.edit_text_box);
        editTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        editTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // A 10dp left margin leaves a gap between the icon and the input.
        editTextLayoutParams.setMargins(Utilities.convertDpToPixels(10, context), 0, 0, 0);
        editText.setLayoutParams(editTextLayoutParams);

        // spaceFilter and emailFilter are field initializers, which run before the constructor
        // body, so both are already set when buildField uses them.
        editText.addTextChangedListener(emailFilter);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // setFilters replaces the whole filter array, so whitespace removal is the only input
        // filter.
        editText.setFilters(new InputFilter[]{spaceFilter});

        addView(imageView);
        addView(editText);
    }

    /**
     * Returns null to accept the input unchanged when it holds no whitespace, or else a copy
     * without it; for example, pasting "a b" gives filtered "a" at the space and then "ab", and a
     * lone space gives an empty builder, which blocks the insert.
     */
    private InputFilter spaceFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder filtered = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isWhitespace(c)) {
                    if (filtered == null) {
                        filtered = new StringBuilder(source.subSequence(start, i));
                    }
                } else if (filtered != null) {
                    filtered.append(c);
                }
            }
            return filtered;
        }
    };

    /**
     * Recolours the whole input on every change, so the colour always reflects the full current
     * text rather than just the edit.
     */
    private TextWatcher emailFilter = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //no-op
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (Utilities.isEmailValid(s.toString())) {
                editText.setTextColor(context.getResources().getColor(R.color.android_green));
            } else {
                editText.setTextColor(Color.RED);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            //no-op
        }
    };

    public boolean isEmpty() {
        // An empty string counts as empty, so a field holding only colour state but no text
        // reports true.
        String string = editText.getText().toString();
        return TextUtils.isEmpty(string);
    }

    public boolean isValid() {
        String string = editText.getText().toString();
        return Utilities.isEmailValid(string);
    }

    public void clearField() {
        editText.setText("");
    }


    // =============================================================================================
    // Properties
    // =============================================================================================

    public EditText getEditText() {
        return editText;
    }

    public String getEmail() {
        return editText.getText().toString();
    }

    /**
     * Only the field reference is replaced; the layout and the filters stay on the original view,
     * while getEmail, isValid and isEmpty then read the new one.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
    }
}
