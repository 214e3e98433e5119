/*
 * Draws a full-screen, transparent help overlay of white bold labels and arrow images that point
 * at controls on the screen underneath. The caller picks one of the TYPE_ constants. onCreate
 * builds an empty RelativeLayout as the window content, reads the action bar height, then calls a
 * fixed group of add* methods for that type. Each add* method creates its views and positions them
 * with RelativeLayout rules, dp margins, or the caller's locNewForm pixel offsets. The first touch
 * anywhere dismisses the overlay and re-enables push broadcast processing.
 */
package com.sollaren.customappbuilder.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

@SuppressWarnings("all")
public class DialogInfo extends Dialog {
    /**
     * Type selectors read only by the switch in onCreate. TYPE_ORDER and TYPE_TRANSFER draw the
     * same hints, and so do TYPE_FORM and TYPE_FORM_TIME, except that FORM_TIME gets a different
     * left button label. A value outside 0..9 draws nothing, which leaves an invisible full-screen
     * dialog that still closes on touch.
     */
    public static final int TYPE_FORM = 0, TYPE_OPTIONS = 1, TYPE_MENU = 2, TYPE_ORDER = 3, TYPE_FORM_TIME = 4,
        TYPE_TRANSFER = 5, TYPE_CREW_TIMEKEEPING = 6, TYPE_CREW_TIMEKEEPING_ADD_REMOVE = 7,
        TYPE_FORM_SECTION_LIST_READ_ONLY = 8, TYPE_FORM_SECTION_ITEM_READ_ONLY = 9;

    /**
     * Root layout that every add* method adds into. It is null until onCreate runs, so the helpers
     * may only be called from onCreate after setContentView.
     */
    private RelativeLayout view;
    private Context context;
    /**
     * actionbarHeight is in pixels, taken from the theme in onCreate; the back and menu arrows use
     * half of it as their margin from the top.
     */
    private int type, notificationBarHeight, actionbarHeight;

    /**
     * Screen offsets in pixels passed in by the caller. addNewFormPointing reads locNewForm[0] as
     * the left offset and locNewForm[1] as the top offset, so TYPE_OPTIONS needs an array of at
     * least two elements.
     */
    private int[] locModule, locNewForm;

    public DialogInfo(Context context, int type, int[] locModule, int[] locNewForm) {
        super(context);
        this.context = context;
        this.type = type;
        this.locModule = locModule;
        this.locNewForm = locNewForm;
    }

    /**
     * Leaves type at its default of 0, which is TYPE_FORM, and leaves both location arrays null.
     * That is safe only because the TYPE_FORM path never reads them.
     */
    public DialogInfo(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Any touch, including a move or an up event, closes the overlay and calls
     * PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing. Returning true consumes
     * the event, so no view inside the dialog ever receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dismiss();
        PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing(context);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window feature requests before content is set, so this call must
        // stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        view = new RelativeLayout(context);
        setContentView(view);


        // The window is made to fill the screen so that the parent-relative rules
        // (ALIGN_PARENT_RIGHT, CENTER_VERTICAL, and others) measure against the whole display, not
        // a small dialog box.
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(lp);


        // The transparent window background lets the screen under the dialog show through around
        // the hint labels and arrows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        notificationBarHeight = Utilities.getStatusBarHeight(context);
        if (Utilities.isTablet()) {
            // On tablets the value's sign is flipped.
            notificationBarHeight *= -1;
        }

        // Resolves the theme's actionBarSize attribute as a pixel dimension, falling back to 0 if
        // the theme does not define it. For example, 56dp at density 3.0 gives 168px, so the
        // arrows sit 84px from the top. The TypedArray has to be recycled after its single read.
        TypedArray tArr = this.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        actionbarHeight = (int) tArr.getDimension(0, 0);
        tArr.recycle();

        switch (type) {
            case TYPE_OPTIONS:
                addNewFormPointing();
                addHelpPointing();
                addBackPointing();
                break;
            case TYPE_ORDER:
            case TYPE_TRANSFER:
                addOrderSwipeImage();
                break;

            case TYPE_MENU:
                addModulePointing();
                addHelpPointingLeft();
                addMenuPointing(R.string.tap_menu_icon);
                break;
            case TYPE_FORM:
            case TYPE_FORM_TIME:
                // The pages-list hint appears only on tablets; phones get only the buttons, menu
                // and swipe hints.
                if (Utilities.isTablet()) {
                    addPagesPointing();
                }
                addFormButtonsPointing(type);
                addMenuPointing(R.string.tap_menu_icon);
                addSwipeImage();

                break;
            case TYPE_CREW_TIMEKEEPING:
                addCrewTimekeepingHelp();
                break;
            case TYPE_CREW_TIMEKEEPING_ADD_REMOVE:
                addMenuPointing(R.string.add_remove_crew_members_help);
                addCrewTimekeepingHelp();
                break;
            case TYPE_FORM_SECTION_LIST_READ_ONLY:
                addFormSectionListReadOnlyHelp();
                break;
            case TYPE_FORM_SECTION_ITEM_READ_ONLY:
                addFormSectionItemReadOnlyHelp();
                break;
        }

    }


    /**
     * Places the label at an offset from the caller-supplied point, then attaches a 180-degree
     * arrow to its right. The arrow's bottom is aligned with the label's bottom. The label needs a
     * generated id because the arrow's rules refer to it.
     */
    private void addNewFormPointing() {
        TextView newFormLabel = new TextView(context);
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        newFormLabel.setTypeface(mFont);
        newFormLabel.setTextColor(Color.parseColor("#FFFFFF"));
        newFormLabel.setId(Utilities.generateViewId());

        RelativeLayout.LayoutParams labParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int pointingWidth = Utilities.convertDpToPixels(50, context);
        // With the 50dp step at density 2.0 (100px) and locNewForm = {600, 40}, the label's top
        // margin is 140px and its left margin is 50 + 600 = 650px.
        labParam.topMargin = pointingWidth + locNewForm[1];
        labParam.leftMargin = (pointingWidth / 2) + locNewForm[0];

        newFormLabel.setText(R.string.tap_new_form_icon);
        // getDimension returns pixels, and dividing by density turns it back into dp for the DIP
        // unit. For example, 24px at density 2.0 becomes 12dp, which renders as 24px again, so the
        // label keeps the resource's pixel size. Every label in this class uses the same
        // conversion.
        newFormLabel.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);

        view.addView(newFormLabel, labParam);

        ImageView newFormArrow = new ImageView(context);
        newFormArrow.setId(Utilities.generateViewId());
        newFormArrow.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_a, 180));

        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int arrowPointingWidht = Utilities.convertDpToPixels(100, context);
        arrParam.addRule(RelativeLayout.RIGHT_OF, newFormLabel.getId());
        arrParam.addRule(RelativeLayout.ALIGN_BOTTOM, newFormLabel.getId());

        view.addView(newFormArrow, arrParam);
    }

    /**
     * Puts a 180-degree arrow in the top-left corner, inset by half the action bar height on both
     * axes, and puts the back-icon label under it, 20dp from the left. The label has no id because
     * no other view is positioned against it.
     */
    private void addBackPointing() {
        ImageView arrow = new ImageView(context);
        arrow.setId(Utilities.generateViewId());

        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrParam.leftMargin = actionbarHeight / 2;
        arrParam.topMargin = actionbarHeight / 2;
        arrow.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_b, 180));
        view.addView(arrow, arrParam);

        TextView newFormLabel = new TextView(context);
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        newFormLabel.setTypeface(mFont);
        newFormLabel.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams labParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labParam.addRule(RelativeLayout.BELOW, arrow.getId());
        labParam.leftMargin = Utilities.convertDpToPixels(20, context);
        newFormLabel.setText(R.string.tap_back_icon);
        newFormLabel.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(newFormLabel, labParam);
    }

    /**
     * Anchors a 270-degree arrow to the bottom-right corner, 50dp from the right and 10dp from the
     * bottom. The info-icon label sits to the arrow's left, with its top aligned to the arrow's
     * top.
     */
    private void addHelpPointing() {

        ImageView arrow = new ImageView(context);
        arrow.setId(Utilities.generateViewId());

        arrow.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_a, 270));

        int margin = Utilities.convertDpToPixels(50, context);

        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrParam.rightMargin = margin;
        arrParam.bottomMargin = Utilities.convertDpToPixels(10, context);
        view.addView(arrow, arrParam);

        TextView labe = new TextView(context);
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        labe.setTypeface(mFont);
        labe.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams labParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labParam.addRule(RelativeLayout.LEFT_OF, arrow.getId());
        labParam.addRule(RelativeLayout.ALIGN_TOP, arrow.getId());

        labe.setText(R.string.tap_info_icon);
        labe.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(labe, labParam);
    }

    /**
     * Mirror of addHelpPointing for the bottom-left corner. It uses the other arrow drawable
     * rotated 90 degrees, and places the label to the arrow's right.
     */
    private void addHelpPointingLeft() {

        ImageView arrow = new ImageView(context);
        arrow.setId(Utilities.generateViewId());

        int margin = Utilities.convertDpToPixels(50, context);

        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        arrow.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_b, 90));
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrParam.leftMargin = margin;
        arrParam.bottomMargin = Utilities.convertDpToPixels(10, context);
        view.addView(arrow, arrParam);

        TextView labe = new TextView(context);
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        labe.setTypeface(mFont);
        labe.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams labParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labParam.addRule(RelativeLayout.RIGHT_OF, arrow.getId());
        labParam.addRule(RelativeLayout.ALIGN_TOP, arrow.getId());

        labe.setText(R.string.tap_info_icon);
        labe.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(labe, labParam);
    }

    /**
     * Positions the arrow at fixed offsets of 60dp from the left and 115dp from the top, not from
     * a passed-in location. The module-icon label sits below it, left-aligned with the arrow.
     */
    private void addModulePointing() {
        ImageView arrow = new ImageView(context);
        arrow.setId(Utilities.generateViewId());

        arrow.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_b, 180));


        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        arrParam.leftMargin = Utilities.convertDpToPixels(60, context);
        arrParam.topMargin = Utilities.convertDpToPixels(115, context);

        view.addView(arrow, arrParam);

        TextView labe = new TextView(context);
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        labe.setTypeface(mFont);
        labe.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams labParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labParam.addRule(RelativeLayout.BELOW, arrow.getId());
        labParam.addRule(RelativeLayout.ALIGN_LEFT, arrow.getId());

        labe.setText(R.string.tap_module_icon);
        labe.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);

        view.addView(labe, labParam);
    }

    /**
     * Places a straight arrow rotated 180 degrees at 50dp from the left and 150dp from the top,
     * with the pages-list label under it. onCreate calls this only on tablets.
     */
    private void addPagesPointing() {
        ImageView arrow = new ImageView(context);
        arrow.setId(Utilities.generateViewId());

        arrow.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_straight, 180));

        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        arrParam.leftMargin = Utilities.convertDpToPixels(50, context);
        arrParam.topMargin = Utilities.convertDpToPixels(150, context);

        view.addView(arrow, arrParam);

        TextView labe = new TextView(context);
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        labe.setTypeface(mFont);
        labe.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams labParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labParam.addRule(RelativeLayout.BELOW, arrow.getId());
        labParam.addRule(RelativeLayout.ALIGN_LEFT, arrow.getId());

        labe.setText(R.string.tap_pages_list_icon);
        labe.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(labe, labParam);
    }

    /**
     * prompt is a string resource id, so the TYPE_MENU, TYPE_FORM, TYPE_FORM_TIME and
     * TYPE_CREW_TIMEKEEPING_ADD_REMOVE cases can share the same top-right arrow with different
     * wording.
     */
    private void addMenuPointing(int prompt) {
        ImageView arrow = new ImageView(context);
        arrow.setId(Utilities.generateViewId());

        arrow.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_a, 180));


        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Half the action bar height down and 15dp in from the right edge, with no rotation angle
        // other than the 180 passed above.
        arrParam.topMargin = actionbarHeight / 2;
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrParam.rightMargin = Utilities.convertDpToPixels(15, context);

        view.addView(arrow, arrParam);

        // Uses TextViewRobotoBold rather than loading the font asset here, so this label's
        // typeface comes from that class.
        TextView labe = new TextViewRobotoBold(context);
        labe.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams labParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labParam.addRule(RelativeLayout.BELOW, arrow.getId());
        // The label is flush with the right edge of the screen, not aligned to the arrow, so long
        // prompts grow leftward from that edge.
        labParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        labe.setText(prompt);
        labe.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(labe, labParam);
    }

    /**
     * Centers the crew-leader text on the screen and puts an unrotated straight arrow directly
     * below it. The text needs an id because the arrow's BELOW rule refers to it.
     */
    private void addCrewTimekeepingHelp() {
        TextView tapHere = new TextViewRobotoBold(context);
        tapHere.setId(Utilities.generateViewId());
        tapHere.setTextColor(Color.parseColor("#FFFFFF"));
        // The 50dp start and end margins keep wrapped text away from the screen edges, and
        // CENTER_HORIZONTAL gravity centers each wrapped line within the view.
        tapHere.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams swipeTextPar = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        swipeTextPar.addRule(RelativeLayout.CENTER_VERTICAL);
        swipeTextPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        swipeTextPar.setMarginStart(Utilities.convertDpToPixels(50, context));
        swipeTextPar.setMarginEnd(Utilities.convertDpToPixels(50, context));
        swipeTextPar.bottomMargin = Utilities.convertDpToPixels(50, context);
        tapHere.setText(R.string.crew_leader_help);
        tapHere.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(tapHere, swipeTextPar);

        ImageView arrow = new ImageView(context);
        arrow.setId(Utilities.generateViewId());
        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        arrParam.addRule(RelativeLayout.BELOW, tapHere.getId());
        arrow.setImageResource(R.drawable.help_arrow_straight);
        view.addView(arrow, arrParam);

    }

    /**
     * Draws two straight arrows near the bottom corners, each 50dp up and 15dp in, with a label
     * above each one. pointing only chooses the left label's text: TYPE_FORM_TIME gets the cancel
     * prompt, and any other value gets the save-draft prompt.
     */
    private void addFormButtonsPointing(int pointing) {
        ImageView saveArrow = new ImageView(context);
        saveArrow.setId(Utilities.generateViewId());
        saveArrow.setImageResource(R.drawable.help_arrow_straight);
        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        arrParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrParam.bottomMargin = Utilities.convertDpToPixels(50, context);
        int margin = Utilities.convertDpToPixels(15, context);
        // leftMargin starts at 0 in new LayoutParams, so after this addition it equals 15dp.
        arrParam.leftMargin += margin;
        view.addView(saveArrow, arrParam);

        TextView saveLabel = new TextView(context);
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        saveLabel.setTypeface(mFont);
        saveLabel.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams labParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With only an ABOVE rule and no horizontal rule, RelativeLayout places this label at the
        // parent's left edge, over the left arrow.
        labParam.addRule(RelativeLayout.ABOVE, saveArrow.getId());
        if (pointing == TYPE_FORM_TIME) {
            saveLabel.setText(R.string.tap_to_cancel_icon);
        } else {
            saveLabel.setText(R.string.tap_save_draft_icon);
        }
        saveLabel.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(saveLabel, labParam);


        ImageView submitArrow = new ImageView(context);
        submitArrow.setId(Utilities.generateViewId());
        submitArrow.setImageResource(R.drawable.help_arrow_straight);
        RelativeLayout.LayoutParams arrParam2 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrParam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        arrParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrParam2.bottomMargin = Utilities.convertDpToPixels(50, context);
        arrParam2.rightMargin = Utilities.convertDpToPixels(15, context);
        view.addView(submitArrow, arrParam2);

        TextView submitLabel = new TextView(context);
        // Reuses the Typeface loaded for the left label instead of reading the font asset a second
        // time.
        submitLabel.setTypeface(mFont);
        submitLabel.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams labParam2 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labParam2.addRule(RelativeLayout.ABOVE, submitArrow.getId());
        labParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        submitLabel.setText(R.string.tap_submit_form_icon);
        submitLabel.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(submitLabel, labParam2);
    }


    /**
     * Builds a centered anchor text that the swipe instruction and both arrows are positioned
     * against. The instruction goes below the anchor, a 90-degree arrow goes to its left, and a
     * 270-degree arrow goes to its right. Every view here gets an id, and the anchor must be added
     * first because all three rules refer to it.
     */
    private void addSwipeImage() {
        //Add a dummy text to be used in alignments
        TextView dummyText = new TextView(context);
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        dummyText.setTypeface(mFont);
        dummyText.setId(Utilities.generateViewId());
        dummyText.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams dummyTextPar = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dummyTextPar.addRule(RelativeLayout.CENTER_VERTICAL);
        dummyTextPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dummyText.setText(R.string.dummy_space);
        dummyText.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        // Only the anchor's bounds matter here: its width, set by the dummy_space text and help
        // text size, sets the gap between the two arrows.
        view.addView(dummyText, dummyTextPar);
        //End adding a dummy text to be used in alignments

        //Swipe instructions
        TextView swipeText = new TextView(context);
        swipeText.setTypeface(mFont);
        swipeText.setId(Utilities.generateViewId());
        swipeText.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams swipeTextPar = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        swipeTextPar.addRule(RelativeLayout.CENTER_VERTICAL);
        swipeTextPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        swipeTextPar.addRule(RelativeLayout.BELOW, dummyText.getId());
        swipeText.setText(R.string.tap_swipe_pages_icon);
        swipeText.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(swipeText, swipeTextPar);
        //End adding swipe instructions


        ImageView leftArrow = new ImageView(context);
        leftArrow.setId(Utilities.generateViewId());
        RelativeLayout.LayoutParams leftArrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftArrParam.addRule(RelativeLayout.CENTER_VERTICAL);
        leftArrParam.addRule(RelativeLayout.LEFT_OF, dummyText.getId());
        leftArrow.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_straight, 90));
        view.addView(leftArrow, leftArrParam);

        ImageView rightArrow = new ImageView(context);
        rightArrow.setId(Utilities.generateViewId());
        RelativeLayout.LayoutParams rightArrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightArrParam.addRule(RelativeLayout.CENTER_VERTICAL);
        rightArrParam.addRule(RelativeLayout.RIGHT_OF, dummyText.getId());
        rightArrow.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_straight, 270));
        view.addView(rightArrow, rightArrParam);
    }

    /**
     * Puts a straight arrow at the screen center and centers the swipe-down text horizontally just
     * above it. The shared ORDER and TRANSFER hint needs no other views.
     */
    private void addOrderSwipeImage() {
        //Add arrow
        ImageView downArrow = new ImageView(context);
        downArrow.setId(Utilities.generateViewId());
        //Create alignment rules for content layout
        RelativeLayout.LayoutParams arrParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrParam.addRule(RelativeLayout.CENTER_VERTICAL);
        arrParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        downArrow.setImageResource(R.drawable.help_arrow_straight);
        view.addView(downArrow, arrParam);

        //Add Swipe instructions
        TextView swipeText = new TextView(context);
        Typeface mFont = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        swipeText.setTypeface(mFont);
        swipeText.setTextColor(Color.parseColor("#FFFFFF"));

        //Create alignment rules for content layout
        RelativeLayout.LayoutParams swipeTextPar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The arrow's id must be generated before this rule is built, otherwise ABOVE would have
        // no anchor.
        swipeTextPar.addRule(RelativeLayout.ABOVE, downArrow.getId());
        swipeTextPar.addRule(RelativeLayout.CENTER_HORIZONTAL);

        swipeText.setText(R.string.swipe_down);
        swipeText.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(swipeText, swipeTextPar);

    }

    /**
     * Shows one centered, wrapped line of text with no arrow. The 15dp side margins are narrower
     * than the 50dp used in addCrewTimekeepingHelp, so the text can use almost the full width.
     */
    private void addFormSectionListReadOnlyHelp() {
        TextView tapHere = new TextViewRobotoBold(context);
        tapHere.setId(Utilities.generateViewId());
        tapHere.setTextColor(Color.parseColor("#FFFFFF"));
        tapHere.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams swipeTextPar = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        swipeTextPar.addRule(RelativeLayout.CENTER_VERTICAL);
        swipeTextPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        swipeTextPar.setMarginStart(Utilities.convertDpToPixels(15, context));
        swipeTextPar.setMarginEnd(Utilities.convertDpToPixels(15, context));
        swipeTextPar.bottomMargin = Utilities.convertDpToPixels(50, context);
        tapHere.setText(R.string.tap_an_entry);
        tapHere.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(tapHere, swipeTextPar);
    }

    /**
     * Same layout as addFormSectionListReadOnlyHelp, showing the left-right swipe prompt instead
     * of the tap prompt.
     */
    private void addFormSectionItemReadOnlyHelp() {
        TextView swipeHere = new TextViewRobotoBold(context);
        swipeHere.setId(Utilities.generateViewId());
        swipeHere.setTextColor(Color.parseColor("#FFFFFF"));
        swipeHere.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams swipeTextPar = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        swipeTextPar.addRule(RelativeLayout.CENTER_VERTICAL);
        swipeTextPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        swipeTextPar.setMarginStart(Utilities.convertDpToPixels(15, context));
        swipeTextPar.setMarginEnd(Utilities.convertDpToPixels(15, context));
        swipeTextPar.bottomMargin = Utilities.convertDpToPixels(50, context);
        swipeHere.setText(R.string.swipe_left_right);
        swipeHere.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen.text_help_size)
                / context.getResources().getDisplayMetrics().density);
        view.addView(swipeHere, swipeTextPar);
    }


}
