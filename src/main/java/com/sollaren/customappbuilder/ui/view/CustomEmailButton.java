/*
 * Builds a horizontal chip showing an email address, a thin vertical separator and a remove icon.
 * Colors and background use the group style when the optional third argument is a Group, and the
 * user style otherwise. The icon carries the email as its tag and the user or group object under
 * KEY_USER_OR_GROUP, so a click listener set on getButton() can tell which entry it belongs to.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

public class CustomEmailButton extends LinearLayout {

	private String email;
	private ImageView button;
	
	/**
	 * With no user or group, the chip uses user styling and the icon gets no object tag.
	 */
	public CustomEmailButton(Context context, String email) {
		this(context, email, null);
	}
	
	public CustomEmailButton(Context context, String email, Object userOrGroup) {
		super(context);
		this.email = email;
		
		// Any non-Group object, including a user, gets the user colors.
		boolean isGroup = userOrGroup != null && userOrGroup instanceof Group;
		int foregroundColor = isGroup 
								? context.getResources().getColor(R.color.foreground_email_group_button)
								: context.getResources().getColor(R.color.foreground_email_user_button);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundResource(isGroup ? R.drawable.background_email_group_button : R.drawable.background_email_user_button);
		this.setGravity(Gravity.CENTER);
		
		// Wraps its content with a 4dp margin on every side.
		LinearLayout.LayoutParams periphralParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int padding = Utilities.convertDpToPixels(4, context);
		int margin  = Utilities.convertDpToPixels(4, context);
		
		periphralParams.setMargins(margin, margin, margin, margin);
		this.setLayoutParams(periphralParams);
		
		TextView textView = new TextView(context);
		
		textView.setText(email);
		// Long addresses stay on one line and end with an ellipsis.
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setPadding(padding, padding, padding, padding);
		textView.setTextColor(foregroundColor);
		
		// Separator: 1dp wide, full row height, filled with the foreground color.
		FrameLayout separater = new FrameLayout(context);
		LinearLayout.LayoutParams separaterParams = new LinearLayout.LayoutParams(Utilities.convertDpToPixels(1, context), LayoutParams.MATCH_PARENT);
		separaterParams.setMargins(padding, padding, padding, padding);
		separater.setLayoutParams(separaterParams);
		separater.setPadding(padding, padding, 0, padding);
		separater.setBackgroundColor(foregroundColor);
		
		button = new ImageView(context);
		button.setAdjustViewBounds(true);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The icon is a 32dp square, scaled to fit.
		int size = Utilities.convertDpToPixels(32, context);
		LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(size, size);
		button.setLayoutParams(innerParams);
		button.setPadding(padding, padding, padding, padding);
		button.setImageResource(R.drawable.button_remove);
		button.setTag(email);
		if (userOrGroup != null) {
			button.setTag(R.id.KEY_USER_OR_GROUP, userOrGroup);
		}
		
		// Only group chips tint the remove icon; user chips show it in its own colors.
		if (isGroup)
		{
			button.setColorFilter(foregroundColor);
		}
		
		
		this.addView(textView);
		this.addView(separater);
		this.addView(button);
	}

	/**
	 * Leaves email and button null; getButton() returns null for chips built this way.
	 */
	public CustomEmailButton(Context context) {
		super(context);
	}
	
	public ImageView getButton() {
		return button;
	}
	
	public String getEmail() {
		return email;
	}

	/**
	 * Replaces only the stored reference; the icon already added as a child stays in the layout.
	 */
	public void setButton(ImageView button) {
		this.button = button;
	}
}
