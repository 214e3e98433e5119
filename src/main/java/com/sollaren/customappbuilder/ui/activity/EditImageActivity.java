package com.sollaren.customappbuilder.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

/**
 * Shows one stored form image full size with its notes. Notes can be edited and saved, and the
 * image can be deleted after a confirmation. A read-only image can only be looked at; a signature
 * (deleteOnly) can only be deleted. The result carries the BinaryTag back in "binary_tag", with
 * the new notes, and "delete" set when the image is to be removed.
 */
public class EditImageActivity extends BaseFragmentActivity implements ISaveWork, ConfirmDialogFragment.Listener {

    public static final String BINARY_TAG = "binary_tag";
    public static final String DELETE = "delete";

    private static final int DIALOG_ID_IMAGE_DELETE = 1;

    private BinaryTag binaryTag;
    private EditText notesField;

    /**
     * Nothing here is kept when the user leaves.
     */
    @Override
    public boolean canSaveWork() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_image);

        binaryTag = (BinaryTag) getIntent().getSerializableExtra(BINARY_TAG);

        ImageView imageView = findViewById(R.id.edit_image_view);
        notesField = findViewById(R.id.edit_image_notes);
        Button saveButton = findViewById(R.id.edit_image_button_save);
        Button deleteButton = findViewById(R.id.edit_image_button_delete);
        Button cancelButton = findViewById(R.id.edit_image_button_cancel);

        // Images are stored encrypted in the form's folder under the binary id.
        String imagePath = Utilities.getImagePath(this, binaryTag.getFormHeaderId(), binaryTag.getFfbd().getId(), false, true);
        Bitmap bitmap = Utilities.getImageBitmap(imagePath, false);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            Log.error("EditImageActivity: image {} could not be loaded", binaryTag.getFfbd().getId());
            imageView.setImageResource(R.drawable.ic_missing_image_blue_50w);
        }

        // Notes typed before a recreation are restored by the EditText itself.
        if (savedInstanceState == null) {
            notesField.setText(binaryTag.getFfbd().getNotes());
        }

        if (binaryTag.isReadOnly()) {
            notesField.setEnabled(false);
            saveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            if (binaryTag.getFfbd().getNotes() == null || binaryTag.getFfbd().getNotes().isEmpty()) {
                notesField.setVisibility(View.GONE);
            }
        } else if (binaryTag.isDeleteOnly()) {
            notesField.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binaryTag.getFfbd().setNotes(notesField.getText().toString());
                finishWithResult(false);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialogFragment.newInstance(DIALOG_ID_IMAGE_DELETE, R.string.edit_image_delete_confirm, R.string.delete, R.string.keep, null)
                        .show(fragmentManager, ConfirmDialogFragment.CONFIRM_DIALOG_FRAGMENT_TAG);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void dialogPositive(int dialogId, Object tag) {
        if (dialogId == DIALOG_ID_IMAGE_DELETE) {
            finishWithResult(true);
        }
    }

    @Override
    public void dialogNegative(int dialogId, Object tag) {
        // Keep the image
    }

    private void finishWithResult(boolean delete) {
        Intent intent = new Intent();
        intent.putExtra(BINARY_TAG, binaryTag);
        intent.putExtra(DELETE, delete);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
