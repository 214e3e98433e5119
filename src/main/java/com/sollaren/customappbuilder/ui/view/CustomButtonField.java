/*
 * Builds a form control as a vertical stack: a tappable row with an icon chosen by the field's
 * control type and the caption, then a banner below it, but only when a banner click listener is
 * given. The banner holds a one-line caption on the left and, pinned right, a trash-can icon and a
 * tap-for-details message, all hidden at first. setBannerMessage shows or hides the whole banner,
 * and the hide methods toggle the right-hand views and make the caption end just left of the one
 * shown. Each clickable view is tagged with the field's index so shared listeners can tell which
 * field was touched.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

public class CustomButtonField extends LinearLayout
{
	/**
	 * Created only by addBanner, so all four stay null when no banner click listener is passed;
	 * the public methods check for that.
	 */
	private ViewGroup banner;
	private TextView bannerCaption;
	private ImageView trashCan;
	private TextViewRobotoLight tapMessage;

	/**
	 * Builds an empty layout with no button or banner.
	 */
	public CustomButtonField(Context context)
	{
		super(context);
	}

	public CustomButtonField(Context context, FormField formField,
	        View.OnClickListener onClick, View.OnLongClickListener onLongClick,
	        View.OnClickListener onBannerClick, View.OnClickListener onTrashCanClick)
	{
		super(context);
		init(context, formField, onClick, onLongClick, onBannerClick, onTrashCanClick);
	}

	private void addBanner(Context context, LinearLayout parent, FormField formField,
	        View.OnClickListener onBannerClick, View.OnClickListener onTrashCanClick)
	{
		Resources res = context.getResources();

		// Create a banner below the button.
		banner = new RelativeLayout(context);

		int padding = Utilities.convertDpToPixels(6.0f, context);
		// 48 dp for content plus 6 dp above and below gives 60 dp in all, and the sides get 18 dp
		// padding.
		int bannerHeight = Utilities.convertDpToPixels(48.0f, context)
		        + (padding * 2);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				bannerHeight);
		lp.setMargins(0, padding, 0, 0);
		banner.setLayoutParams(lp);
		banner.setPadding(padding * 3, 0, padding * 3, 0);
		banner.setBackgroundResource(R.drawable.button_banner_background);

		float textSize = getResources().getDimension(R.dimen.form_text_size_captions);

		// Use a smaller caption on small screens
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		        == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			// Applied only to the banner text; the button caption in addButton keeps the full
			// size.
			textSize -= 3.0f;
		}

		float adj = getResources().getDisplayMetrics().density;

    	/* Caption TextView */
		bannerCaption = new TextViewRobotoLight(context);

		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
		tvParams.setMarginEnd(Utilities.convertDpToPixels(5.0f, context));
		bannerCaption.setLayoutParams(tvParams);
		// The dimension is in pixels, so dividing by density and setting it as dp gives back the
		// same pixel size, e.g. 32 px at density 2 is 16 dp; the 3 taken off on small screens are
		// pixels.
		bannerCaption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize / adj);
		bannerCaption.setTextColor(context.getResources().getColor(
		        R.color.section_button_banner_left_text_color));
		bannerCaption.setLines(1);
		bannerCaption.setEllipsize(TextUtils.TruncateAt.END);

		banner.addView(bannerCaption);

		/* Trash can ImageView */
		tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The trash can and tap message share this params object, so both sit vertically centered
		// at the right edge in the same spot.
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tvParams.addRule(RelativeLayout.CENTER_VERTICAL);

		trashCan = new ImageView(context);
		// An id is required because the caption's LEFT_OF rule in the hide methods refers to it.
		trashCan.setId(Utilities.generateViewId());
		trashCan.setLayoutParams(tvParams);
		trashCan.setImageResource(R.drawable.ic_trashcan);
		trashCan.setClickable(true);
		trashCan.setTag(formField.getIndex());
		trashCan.setOnClickListener(onTrashCanClick);
		trashCan.setVisibility(View.GONE);
		banner.addView(trashCan);

		/* Tap for message TextView */
		tapMessage = new TextViewRobotoLight(context);
		tapMessage.setId(View.generateViewId());
		tapMessage.setLayoutParams(tvParams);
		tapMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize / adj);
		tapMessage.setText(res.getString(R.string.tap_for_details));
		tapMessage.setTextColor(context.getResources().getColor(R.color.link_color));
		tapMessage.setVisibility(View.GONE);
		banner.addView(tapMessage);

		banner.setClickable(true);
		banner.setOnClickListener(onBannerClick);
		banner.setTag(formField.getIndex());
		// Stays hidden until setBannerMessage receives non-empty text.
		banner.setVisibility(View.GONE);

		parent.addView(banner);
	}

	private void addButton(Context context, LinearLayout parent, FormField formField,
	        View.OnClickListener onClick, View.OnLongClickListener onLongClick)
	{
		LinearLayout button = new LinearLayout(context);
		button.setOrientation(HORIZONTAL);
		int padding = Utilities.convertDpToPixels(6.0f, context);
		button.setPadding(padding, padding, padding, padding);
		button.setBackgroundResource(R.drawable.edit_text_box);

		ImageView iconView = new ImageView(context);
		int size = Utilities.convertDpToPixels(48.0f, context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.setMargins(0, 0, padding, 0);
		iconView.setLayoutParams(lp);
		
		// Control types without a case leave the icon view empty, but it still takes its 48 dp
		// square.
		switch(formField.getControlType())
		{
			case Camera:
				iconView.setImageResource(R.drawable.camera);
				break;

			case Signature:
				iconView.setImageResource(R.drawable.signature);
				break;

			case Repeatable:
				iconView.setImageResource(R.drawable.ic_repeatable_blue_48w);
				break;

			case Table:
				iconView.setImageResource(R.drawable.ic_table_blue_48w);
				break;

			case Audio:
				iconView.setImageResource(R.drawable.ic_audio_handset_blue_33w);
				break;

			case Scan:
				iconView.setImageResource(R.drawable.ic_scan);
				break;

			case NFC:
				iconView.setImageResource(R.drawable.ic_nfc_blue_handset);
				break;

			case Attachment:
				iconView.setImageResource(R.drawable.ic_attachment_48w_blue);
				break;
		}


		button.addView(iconView);

		float textSize = getResources().getDimension(R.dimen.form_text_size_captions);

		float adj = getResources().getDisplayMetrics().density;

		TextView buttonText = new TextViewRobotoLight(context);

		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tvParams.gravity = Gravity.CENTER_VERTICAL;
		buttonText.setLayoutParams(tvParams);
		buttonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize / adj);
		buttonText.setTextColor(context.getResources().getColor(R.color.black_90));
		buttonText.setText(formField.getCaption());

		// An asterisk drawable before the caption marks a field that is required on its own or as
		// part of a required section.
		if(formField.isRequired() || formField.isSectionFieldRequired())
        {
            int resId = R.drawable.asterisk;
            buttonText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }

		button.addView(buttonText);
		button.setClickable(true);

		// A null listener is skipped, so the row is still clickable but does nothing on that
		// gesture.
		if(onClick != null)
		{
			button.setOnClickListener(onClick);
		}

		if(onLongClick != null)
		{
			button.setOnLongClickListener(onLongClick);
		}

		button.setTag(formField.getIndex());
		parent.addView(button);
	}

    private void init(Context context, FormField formField,
	        View.OnClickListener onClick, View.OnLongClickListener onLongClick,
	        View.OnClickListener onBannerClick, View.OnClickListener onTrashCanClick)
	{
		// The button is added first and the banner second, so the banner lies below the button.
		setOrientation(VERTICAL);
		addButton(context, this, formField, onClick, onLongClick);

		if(onBannerClick != null)
		{
			addBanner(context, this, formField, onBannerClick, onTrashCanClick);
		}
	}

    /**
     * Hides the tap for details message in the button banner.
     *
     * @param hide
     *            True if the message should be hidden, and false otherwise.
     */
    public void hideTapMessage(boolean hide)
    {
        // Does nothing when the control was built without a banner.
        if(tapMessage != null)
        {
            if(hide)
            {
                tapMessage.setVisibility(GONE);
            }
            else
            {
                tapMessage.setVisibility(VISIBLE);
                // The caption's params are changed in place, and the LEFT_OF rule keeps the
                // one-line caption, which ellipsizes at its end, from running under the message.
                RelativeLayout.LayoutParams tvParams = (RelativeLayout.LayoutParams) bannerCaption
                        .getLayoutParams();

                // Align title just to the left of this image
                tvParams.addRule(RelativeLayout.LEFT_OF, tapMessage.getId());
            }
        }
    }

    /**
     * Hides the trash can icon in the button banner.
     * @param hide True if the trash can should be hidden, and false otherwise.
     */
    public void hideTrashCan(boolean hide)
    {
        if (trashCan != null)
        {
            if (hide)
            {
                trashCan.setVisibility(GONE);
            }
            else
            {
                trashCan.setVisibility(VISIBLE);
                // This is the same in-place rule, anchored to the trash can, and each call
                // replaces the previous LEFT_OF anchor, so the last call decides where the caption
                // ends.
                RelativeLayout.LayoutParams tvParams = (RelativeLayout.LayoutParams) bannerCaption
                        .getLayoutParams();

                // Align title just to the left of this image
                tvParams.addRule(RelativeLayout.LEFT_OF, trashCan.getId());
            }
        }
    }

    /**
     * Sets the caption text in the button banner.
     * @param message The caption text.
     */
    public void setBannerMessage(String message)
    {
        if (banner != null && bannerCaption != null)
        {
            // Null or empty text hides the whole banner, including the trash can and message,
            // without clearing the old caption.
            if (!TextUtils.isEmpty(message))
            {
                bannerCaption.setText(message);
                banner.setVisibility(View.VISIBLE);
            }
            else
            {
                banner.setVisibility(View.GONE);
            }
        }
    }
}
