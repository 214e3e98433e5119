/*
 * A text view styled as a drop-down that shows the chosen entry of a custom-list form field. When
 * the context is an AppCompatActivity, a tap first asks the listener whether fields referring to
 * this one already hold data, and if so shows its confirmation dialog instead. Otherwise it opens
 * CustomListSearchActivity, passing filter values read from other fields through the listener,
 * along with a broadcast receiver. When the search screen broadcasts back, the receiver shows the
 * chosen row's display column, reports the selection to the listener and unregisters itself. The
 * listener must be set through setItemSelectedListener for filtering, the reference check and
 * selection callbacks to happen.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.CustomListDataRow;
import com.sollaren.customappbuilder.models.CustomListDataValue;
import com.sollaren.customappbuilder.models.CustomListFilterDefinition;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.ui.activity.CustomListSearchActivity;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomListDropDown extends AppCompatTextView {

    // =============================================================================================
    // Constants
    // =============================================================================================

    private static final Logger Log = LoggerFactory.getLogger(CustomListDropDown.class);


    // =============================================================================================
    // Fields
    // =============================================================================================

    private Context context;
    /**
     * Form field whose custom-list settings supply the caption, filters and display column.
     */
    private FormField formField;
    private String formName;
    /**
     * Optional; while null, taps go straight to the search screen with no filters and selections
     * only change the text.
     */
    private CustomListListener customListListener;


    // =============================================================================================
    // Constructors
    // =============================================================================================

    public CustomListDropDown(Context context) {
        super(context);
    }

    public CustomListDropDown(Context context, final FormField formField, String formName) {
        super(context);

        // The arrow is drawn as the right-hand compound drawable, so it sits inside the box after
        // the text.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edittext_arrow);
        TopGravityDrawable drawable = new TopGravityDrawable(context.getResources(), bitmap, Utilities.convertDpToPixels(15, context)); //we align arrow top

        setBackgroundResource(R.drawable.edit_text_box);
        setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        setLayoutParams(layoutParams);
        int drawablePadding = Utilities.convertDpToPixels(10, context);
        setCompoundDrawablePadding(drawablePadding);
        setPadding(drawablePadding, drawablePadding, drawablePadding, drawablePadding);
        // getDimensionPixelSize already returns pixels, so the size is set in PX units to avoid
        // scaling it a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.form_text_size_fields));
        setTextColor(context.getResources().getColor(R.color.black_90));

        // Devices without touch need the view to be focusable and clickable so key navigation can
        // reach and activate it, and their selector background shows focus.
        if (!Utilities.isTouchAvailable(context)) {
            setFocusable(true);
            setClickable(true);
            setBackgroundResource(R.drawable.selector_feature_phone_button_border);
        } else {
            setBackgroundResource(R.drawable.edit_text_box);
        }

        // Tapping is only wired up when the view lives in an AppCompatActivity; in any other
        // context the field does not respond to clicks.
        if (context instanceof AppCompatActivity) {
            setOnClickListener(v -> {
                if (customListListener != null) {
                    String formFieldPath = FieldPathUtils.buildPath(formField);
                    // The path built from the field identifies it to the listener, which decides
                    // whether dependent fields already contain data.
                    boolean referencesHaveData = customListListener.getReferencesHaveData(formFieldPath);
                    if (referencesHaveData) {
                        customListListener.showDeleteReferenceDataConfirmDialog(formFieldPath);
                        // Returning here skips the search screen, leaving the listener's dialog to
                        // decide what happens next.
                        return;
                    }
                }

                showCustomListSearchScreen(context, formField, formName);
            });
        }

        // The lambda above captures the constructor parameters, while the public
        // showCustomListSearchScreen uses these fields.
        this.context = context;
        this.formField = formField;
        this.formName = formName;
        // The field's index is stored as the tag so callers can map this view back to its form
        // field.
        setTag(formField.getIndex());
    }


    // =============================================================================================
    // Methods
    // =============================================================================================

    private HashMap<Integer, String> getFilterValuesFromForm(List<CustomListFilterDefinition> filterDefinitionList) {
        // Maps a filter column index to the current value of the referenced field. Empty values
        // are skipped so unfilled fields do not narrow the list. If two definitions share a
        // column, the later one wins. The map is empty when there are no definitions or no
        // listener.
        HashMap<Integer, String> filteredValues = new HashMap<>();

        if(filterDefinitionList != null && customListListener != null) {
            for (CustomListFilterDefinition filterDefinition : filterDefinitionList) {
                String value = customListListener.getFormFieldValue(filterDefinition.getFilterValueFieldReference());
                if(!TextUtils.isEmpty(value)) {
                    filteredValues.put(filterDefinition.getFilterColumnIndex(), value);
                }
            }
        }

        return filteredValues;
    }

    /**
     * The listener receives null list and row, which signals the cleared selection.
     */
    public void clearValue() {
        setText("");

        if (customListListener != null) {
            customListListener.onCustomListItemSelected(formField, null, null);
        }
    }

    public void showCustomListSearchScreen() {
        showCustomListSearchScreen(context, formField, formName);
    }

    private void showCustomListSearchScreen(Context context, FormField formField, String formName) {
        formField.getCustomListFormFieldData();

        // The receiver goes along with the request; it handles a single reply and then unregisters
        // itself.
        CustomListSearchActivity.showCustomListSearchScreen(context, formName,
                formField.getCaption(), formField.getCustomListFormFieldData(),
                getFilterValuesFromForm(formField.getCustomListFormFieldData().getFilter()), customListBroadcastReceiver);
    }


    // =============================================================================================
    // Broadcast receiver
    // =============================================================================================

    private BroadcastReceiver customListBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with another action is ignored, and the receiver stays registered.
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.CUSTOM_LIST_BROADCAST", null)) {
                // If the search was closed without a choice, neither the text nor the listener is
                // touched, but the receiver is still unregistered below.
                boolean searchIsClosed = CustomListSearchActivity.isSearchClosed(intent);
                if (!searchIsClosed && customListListener != null) {
                    CustomList customList = CustomListSearchActivity.getCustomList(intent);
                    CustomListDataRow selectedRow = CustomListSearchActivity.getSelectedRow(intent);

                    // The displayed text comes from the column named in the field's settings; a
                    // missing or empty cell keeps the previous text, yet the listener still
                    // receives the row.
                    CustomListDataValue displayedColumn = selectedRow.getValueByIndex(formField.getCustomListFormFieldData().getColumnIndex());
                    if (displayedColumn != null) {
                        String displayedValue = displayedColumn.getValue();
                        if (!TextUtils.isEmpty(displayedValue)) {
                            setText(displayedValue);
                        }
                    }

                    customListListener.onCustomListItemSelected(formField, customList, selectedRow);
                }

                // Unregistering after every matching broadcast, whether closed or selected, limits
                // each search to one reply.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    };


    // =============================================================================================
    // CustomList listener
    // =============================================================================================

    public void setItemSelectedListener(CustomListListener listener) {
        customListListener = listener;
    }

    /**
     * Callbacks the host form supplies to look up other field values, check dependent data,
     * confirm clearing it and receive selections.
     */
    public interface CustomListListener {
        boolean getReferencesHaveData(String formFieldPath);
        String getFormFieldValue(String fieldReference);
        void showDeleteReferenceDataConfirmDialog(String formFieldPath);
        void onCustomListItemSelected(FormField field, CustomList customList, CustomListDataRow row);
    }
}
