package com.sollaren.customappbuilder.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptUtils;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.CustomListColumn;
import com.sollaren.customappbuilder.models.CustomListDataRow;
import com.sollaren.customappbuilder.models.CustomListDataValue;
import com.sollaren.customappbuilder.models.CustomListFormFieldReference;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.models.FormPage;
import com.sollaren.customappbuilder.models.NfcScan;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobTag;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TransferActionType;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferRules;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.transport.CabApiBinaryDownloader;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.ui.activity.AttachmentsListActivity;
import com.sollaren.customappbuilder.ui.activity.AudioActivity;
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingActivityListener;
import com.sollaren.customappbuilder.ui.activity.EditImageActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivityListener;
import com.sollaren.customappbuilder.ui.activity.ISaveWork;
import com.sollaren.customappbuilder.ui.activity.NfcActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.activity.PaymentActivity;
import com.sollaren.customappbuilder.ui.activity.ScannerActivity;
import com.sollaren.customappbuilder.ui.activity.SignatureActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.adapter.CustomFormPagerAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomPageViewListAdapter;
import com.sollaren.customappbuilder.ui.component.DepthPageTransformer;
import com.sollaren.customappbuilder.ui.component.FixedSpeedScroller;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.ui.view.CustomButtonField;
import com.sollaren.customappbuilder.ui.view.CustomCurrencyField;
import com.sollaren.customappbuilder.ui.view.CustomEditText;
import com.sollaren.customappbuilder.ui.view.CustomEmailField;
import com.sollaren.customappbuilder.ui.view.CustomListDropDown;
import com.sollaren.customappbuilder.ui.view.CustomViewPager;
import com.sollaren.customappbuilder.ui.view.FieldView;
import com.sollaren.customappbuilder.ui.view.PageView;
import com.sollaren.customappbuilder.ui.view.StateChangeListener;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.sollaren.customappbuilder.ui.viewmodel.OrderReadViewModel;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.customappbuilder.utilities.ExtAppsManager;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.LinkifyManager;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.NfcManager;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.TestManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;
import com.google.gson.reflect.TypeToken;

import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the dialog, downloader, pager and scan-list listener interfaces so that every child
 * dialog, ScanListFragment, CabApiBinaryDownloader and CustomViewPager calls straight back into
 * this instance. Most state lives in plain fields that the lifecycle methods, the click listeners
 * and onActivityResult all read and write, so the order in which they run matters;
 * onSaveInstanceState and the restore branch of onCreate carry the important fields across
 * recreation.
 */
public class FormPagerFragment extends BaseFragment implements CalcCondResultsListener, ISaveWork,
        ConfirmDialogFragment.Listener, FormTocDialogFragment.Listener,
        AlertDialogFragment.Listener, TransferUsersDialogFragment.Listener,
        TransferDeclineOrCancelDialogFragment.Listener,
        CabApiBinaryDownloader.Listener, CustomViewPager.Listener, ScanListFragment.Listener {

    /**
     * Used as the fragment tag of the main form pager, as the tag handed to
     * CabApiBinaryDownloader, and by showSectionItemsListFragment to find the main pager and its
     * container id.
     */
    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment";
    /**
     * Tag of a section sub-form pager; handleBackPress looks it up to route the back key to
     * cancelSectionForm.
     */
    public static final String SECTION_TAG = "com.sollaren.customappbuilder.ui.fragment.FormPagerFragmenSection";

    // Saved state
    public static final String MODULE_NAME = "module_name";
    /**
     * The same keys serve as argument-bundle keys and as saved-state keys. Which of MODULE,
     * ORDER_JOB_ID, TIMEKEEPING_EVENT, SECTION_FIELD_PATH, FORM_HEADER_ID or FORM_TYPE is present
     * decides the form type in onCreate, so a new argument key must not clash with these.
     */
    public static final String MODULE = "module";
    /**
     * The whole FormData object is serialized under this key and restored first in onCreate,
     * because formHeaderId is taken from it.
     */
    public static final String FORM_DATA = "form_data";
    public static final String ORDER_JOB_ID = "order_job_id";
    public static final String STATUS_INDEX = "status_index";
    public static final String TIMEKEEPING_EVENT = "timekeeping_event";
    /**
     * Page and field path of the repeatable or table field in the main form; its presence in the
     * arguments marks a section sub-form.
     */
    public static final String SECTION_FIELD_PATH = "section_field_path";
    /**
     * Instance number of the section item being edited; -1 means a new item is being added (see
     * isEditSectionFormItem).
     */
    public static final String SECTION_FIELD_INSTANCE_NUM = "section_field_instance_num";
    public static final String CANCEL_TO_LIST = "cancel_to_list";
    public static final String READ_ONLY = "read_only";
    public static final String CURRENT_ACTIVITY_FIELD_INDEX = "current_activity_field_index";
    /**
     * Per-page vertical scroll offsets, captured in onSaveInstanceState and applied in addPages
     * only when the array length still equals the page count.
     */
    public static final String POSITIONS = "positions";
    public static final String CURRENT_FIELD_INDEX = "current_field_index";
    /**
     * Holds whatever serializable state the focused field reported through stateChangeListener;
     * focusField hands it back to a CustomEditText.
     */
    public static final String CURRENT_FIELD_STATE = "current_field_state";
    public static final String CAMERA_TEMP_IMAGE_FILE = "camera_temp_image_file";
    public static final String IS_FORM_DRAFT = "is_form_draft";
    public static final String FRAGMENT_CONTAINER_ID = "fragment_container_id";
    public static final String DELETED_IMAGE_FILES = "deleted_image_files";
    public static final String HIDE_SAVE_DRAFT = "hide_save_draft";
    public static final String FORM_TYPE = "form_type";
    /**
     * Restored only for transfer forms; -1 means no transfer page has been received.
     */
    public static final String LAST_RECEIVED_TRANSFER_PAGE_NUMBER = "last_received_transfer_page_number";
    public static final String ALL_BINARIES_DOWNLOADED = "all_binaries_downloaded";
    public static final String API_FIELD_VALUES = "api_field_values";
    public static final String VIEW_MODEL_TYPE = "view_model_type";
    public static final String PAYMENT_PROCESSED = "payment_processed";
    /**
     * Restored so that addPages and PageView know field data was already created for this instance
     * and must not be built again.
     */
    public static final String PAGES_ADDED_ALREADY = "pages_added_already";
    public static final String SYNC_STATUS = "sync_status";
    public static final String FORM_HEADER_ID = "form_header_id";

    // Form types
    public static final int FORM_TYPE_MODULE = 0;
    /**
     * Only FORM_TYPE_CREW_TIMEKEEPING is passed explicitly through the FORM_TYPE argument;
     * onCreate infers the other values from which argument keys are present.
     */
    public static final int FORM_TYPE_ORDER = 1;
    public static final int FORM_TYPE_TIMEKEEPING = 2;
    public static final int FORM_TYPE_SECTION = 3;
    public static final int FORM_TYPE_TRANSFER = 4;
    public static final int FORM_TYPE_CREW_TIMEKEEPING = 5;

    // Intent request codes
    public static final int CAMERA_INTENT = 100;
    /**
     * Request codes given to startActivityForResult and matched one by one in onActivityResult;
     * each value must stay unique, and cleanupTempFiles acts only on CAMERA_INTENT and
     * AUDIO_INTENT.
     */
    public static final int SIGNATURE_INTENT = 101;
    public static final int DRAWING_INTENT = 102;
    public static final int EDIT_INTENT = 103;
    public static final int CONTACTS_INTENT = 104;
    public static final int GALLERY_INTENT = 106;
    public static final int SCANNER_INTENT = 107;
    public static final int NFC_INTENT = 108;
    public static final int AUDIO_INTENT = 105;
    public static final int PAYMENT_INTENT = 109;

    // Temporary file prefixes
    public static final String CAMERA_TEMP_IMAGE_FILE_PREFIX = "temp_image_";
    /**
     * Each prefix is followed by the current time in milliseconds, so a temporary name looks like
     * temp_audio_ plus the millisecond count, which keeps names unique per capture.
     */
    public static final String AUDIO_TEMP_FILE_PREFIX = "temp_audio_";
    public static final String AUDIO_TEMP_DECRYPTED_FILE_PREFIX = "temp_audio_decrypted_";

    // AlertDialog IDs
    public static final int DIALOG_ID_CANCEL_SECTION_FORM = 1;
    /**
     * Dialog ids that dialogPositive and dialogNegative switch on; any id not matched there is
     * treated as a permission dialog and forwarded to permissionManager.
     */
    public static final int DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT = 2;
    public static final int DIALOG_ID_MAIN_FORM_HIDDEN_DATA = 3;
    public static final int DIALOG_ID_SECTION_FORM_HIDDEN_DATA = 4;
    public static final int DIALOG_ID_TRANSFER_USERS_NO_NETWORK = 5;
    public static final int DIALOG_ID_MAX_SCANS = 6;
    public static final int DIALOG_ID_DELETE_SCAN = 7;
    public static final int DIALOG_ID_SCAN_VALUE = 8;
    public static final int DIALOG_ID_DELETE_FILTER_REFERENCE_DATA = 9;
    public static final int DIALOG_ID_NFC_NOT_ENABLED = 10;

    // View model types
    public static final int VIEW_MODEL_NONE = 0;
    /**
     * Set only for section sub-forms opened from an order read screen; onCreate then reads the
     * main form and its data from OrderReadViewModel instead of a target fragment.
     */
    public static final int VIEW_MODEL_ORDER_READ = 1;

    /**
     * An audio field keeps a single recording, stored at instance 1 of the field's data list.
     */
    public static final int DEFAULT_AUDIO_FORM_DATA_INSTANCE = 1;

    // Data members
    private static final Logger Log = LoggerFactory.getLogger(FormPagerFragment.class);

    /**
     * Hosting activity, stored in onAttach; used as the Context for views, dialogs, files and
     * messages.
     */
    private Activity context;
    private View view;
    private com.sollaren.customappbuilder.models.Module module;
    private OrderJob orderJob;
    private TimekeepingEvent timekeepingEvent;
    private Form form;
    private FormData formData;
    private String moduleName;
    private IDataAccess da;
    /**
     * One view per form page in form page order, so a list index is also the ViewPager position.
     */
    private ArrayList<View> pageViews;
    private CustomViewPager viewPager;
    /**
     * Field index of the focused text-like field, or -1 when none; written by focusChangeListener
     * and restored after recreation.
     */
    private int currentFieldIndex = -1;
    /**
     * Copy of currentFieldIndex kept by onSaveInstanceState; addPagesInit moves it back into
     * currentFieldIndex once and resets it to -1.
     */
    private int savedFieldIndex = -1;
    /**
     * Field index (view tag) of the field whose button was last tapped; getCurrentActivityField
     * uses it to find which field receives an activity result, so it must be set before any
     * capture screen is started.
     */
    private int currentActivityFieldIndex;
    private ListView pageList;
    private CustomPageViewListAdapter pageListAdapter;
    private Button tocPages;
    private TextViewRobotoRegular buttonNext;
    private TextViewRobotoRegular buttonPrevious;
    /**
     * Scroll offsets to reapply when pages are rebuilt; rewritten on each save of instance state.
     */
    private int[] positions;
    /**
     * Picker dialog opened by the focused field, kept so onStop can dismiss it.
     */
    private Dialog currentFieldDialog;
    private Object currentFieldState;
    private boolean tablet;
    private int formType;
    private OrderReadViewModel orderReadViewModel;
    /**
     * The main form's pager when this instance is a section sub-form without a view model; null
     * otherwise, which cancelSectionForm uses to tell the two section cases apart.
     */
    private FormPagerFragment mainFormPagerFragment;
    private String sectionFieldPath;
    private int sectionFieldPageIndex;
    private int sectionFieldIndex;
    private int sectionFieldInstanceNum;
    private boolean cancelToList;
    /**
     * ViewPager position of the page on screen, updated only by the page change listener when a
     * visible page settles; footer buttons, swipe checks and condition handling all compare
     * against it.
     */
    private int currentPageNumber;
    private boolean readOnly = false;
    private FormActivityListener listener;
    private TransferForm transferForm;
    /**
     * Set when onCreate fails or the form engine version is not supported; view building,
     * addPagesInit and the first dialogs are then skipped.
     */
    private boolean fragmentAborted;
    /**
     * Temporary file the camera writes into; kept in saved state so it survives the activity being
     * recreated while the camera is open.
     */
    private File cameraTempImageFile;
    private Uri uri;
    private boolean formDraft;
    /**
     * Binary files removed in this session; deleteDeletedBinaryFiles deletes them only when the
     * draft is saved, so cancelling keeps the originals.
     */
    private List<String> deletedBinaryFiles;
    private int fragmentContainerId;
    private boolean hideSaveDraft;
    /**
     * Transfer page bookkeeping, all -1 when not applicable. The next visible transfer point
     * bounds navigation, the page list and required-field checks; the previous one is where
     * addPagesInit jumps back to.
     */
    private int lastReceivedTransferPageNumber = -1;
    private int nextVisibleTransferPointPageNumber = -1;
    private int prevVisibleTransferPointPageNumber = -1;
    private boolean showTransferDeclinedMessage = false;
    private PermissionManager permissionManager;
    private boolean allBinariesDownloaded = false;
    /**
     * Cached reflection handle and scroller for the pager.
     */
    private Field fieldScroller;
    private FixedSpeedScroller scroller;
    /**
     * Page views keyed by page path and field views keyed by page/field path, both built from form
     * page indexes (not pager positions) in addPages; calculation, condition and custom-list
     * updates find their views through these maps.
     */
    private Map<String, PageView> pageViewMap = new HashMap<>();
    private Map<String, FieldView> fieldViewMap = new HashMap<>();
    private DialogInfo dialogInfo;
    /**
     * Validated field values passed in encrypted from outside; handed to every PageView and kept
     * in saved state.
     */
    private HashMap<String, String> apiFieldValues;
    private CabApiBinaryDownloader cabApiBinaryDownloader;
    /**
     * Opaque value handed back to the listener with send and save: an OrderJobTag for order forms
     * and the TimekeepingEvent for timekeeping forms, null otherwise.
     */
    private Object tag;
    /**
     * Set once a payment result came back (or failed); showPaymentActivity then skips the payment
     * screen so a re-send does not charge twice.
     */
    private boolean paymentProcessed = false;
    /**
     * Passed to PageView and the form so existing field data is not recreated; addPages sets it
     * and loadSectionData/saveAddSectionForm clear it to force a fresh build.
     */
    private boolean pagesAddedAlready = false;
    /**
     * Key of this submission for stored data, section items, snapshots, binary folders and
     * downloads.
     */
    private long formHeaderId;

    /**
     * Hands the stored permission history to PermissionManager so it can tell a first request from
     * a repeated one, and persists the updated history it reports back. Grant and deny are ignored
     * here, so after granting the user must tap the field button again.
     */
    private void _requestPermissions(String[] permissions, int requestCode) {
        permissionManager.requestPermissions(permissions, da.getPermissionHistory(), new PermissionManager.Listener() {
            @Override
            public void savePermissionHistory(Set<String> permissionHistory) {
                da.savePermissionHistory(permissionHistory);
            }

            @Override
            public void onGranted(String permissions, boolean immediate) {
                // nop
            }

            @Override
            public void onDenied(String permission, String message) {
                // nop
            }
        },requestCode,false, true);
    }

    /**
     * Registers every field view of one page under the path built from the page's form index and
     * the field's form index; a later field with the same path replaces the earlier entry.
     */
    private void addPageFieldsToFieldMap(Map<String, FieldView> fieldViewMap2, PageView pageView, int pageIndex) {
        final int fieldViewsCount = pageView.getFieldViews().size();

        for (int i = 0; i < fieldViewsCount; i++) {
            FieldView fieldView = pageView.getFieldViews().valueAt(i);
            String path = FieldPathUtils.buildPath(pageIndex, fieldView.getFormField().getIndex());
            fieldViewMap2.put(path, fieldView);
        }
    }

    /**
     * Registers a page under the path built from its form page index alone.
     */
    private void addPageToPageMap(Map<String, PageView> pageViewMap2, PageView pageView, int pageIndex) {
        pageViewMap2.put(FieldPathUtils.buildPath(pageIndex), pageView);
    }

    /**
     * Rebuilds every page view from scratch and gives them to the pager. Callers must have set
     * form, formData and pagesAddedAlready first, and addPagesInit must follow to restore the
     * footer, page list and focus.
     */
    public void addPages() {
        Log.debug("addPages(): Enter");

        // All old views and map entries are cleared before the empty-form check, so an empty form
        // leaves an empty pager rather than stale pages.
        pageViews.clear();
        viewPager.removeAllViews();
        pageViewMap.clear();
        fieldViewMap.clear();

        boolean isPageViewReadOnly = readOnly;

        if (form == null || form.isEmpty()) {
            return;
        }

        // For transfer forms the field data is regenerated from all submission pages before the
        // views exist, and calculation and condition values are seeded so the new views start with
        // computed values.
        if (formType == FORM_TYPE_TRANSFER) {
            form.createFormFieldData(formDraft, transferForm.getAllSubmissionPages(), pagesAddedAlready);
            form.initCalcCondFieldValues();

            lastReceivedTransferPageNumber = transferForm.getLastReceivedTransferPageNumber(form, formData);
            Log.debug("addPages(): lastReceivedTransferPageNumber={}", lastReceivedTransferPageNumber);
        }

        // Positions in the loop below are pager positions; formPage.getIndex() is the form's own
        // page index used for paths.
        int numPages = form.getPages().size();

        TransferSubmission currentSubmission = null;
        boolean showTransferWidget = false;
        int positionsIndex = 0;

        for (; positionsIndex < numPages; positionsIndex++) {
            FormPage formPage = form.getPages().get(positionsIndex);

            if (formType == FORM_TYPE_TRANSFER) {
                // Set to read only according to last received page and decline status
                if (lastReceivedTransferPageNumber > -1 && positionsIndex <= lastReceivedTransferPageNumber) {
                    // Pages up to the last received transfer page show the data of the submission
                    // that covers them and are read-only unless that submission was declined. The
                    // transfer widget appears only when the next page is a transfer page, so with
                    // lastReceived=2 and page 3 a transfer page, page 2 shows it.
                    currentSubmission = transferForm.getSubmissionForPage(formPage.getIndex(), positionsIndex, form, formData);
                    isPageViewReadOnly = currentSubmission != null ? !currentSubmission.getDeclined() : false;
                    showTransferWidget = (positionsIndex + 1 < numPages) && form.getPages().get(positionsIndex + 1).isTransferPage();
                } else {
                    // Pages after the last received transfer page are editable and show no
                    // transfer widget.
                    isPageViewReadOnly = false;
                    showTransferWidget = false;
                }
            }

            // The "has existing data" argument is true for drafts and for section items that
            // already carry data, so PageView loads values instead of defaults.
            PageView pageView = new PageView(context, formPage, moduleName, formData, positionsIndex, isPageViewReadOnly,
                    showTransferWidget, currentSubmission, buttonFieldClickListener,
                    buttonFieldLongClickListener, buttonFieldBannerClickListener,
                    buttonFieldBannerTrashClickListener, thumbnailClickListener,
                    fieldLongClickListener, focusChangeListener, stateChangeListener, form,
                    customListListener, apiFieldValues, getViewLifecycleOwner(), formDraft || formType == FORM_TYPE_SECTION && !formData.isEmpty(),
                    pagesAddedAlready, getBinaryModuleType());
            addPageToPageMap(pageViewMap, pageView, formPage.getIndex());
            addPageFieldsToFieldMap(fieldViewMap, pageView, formPage.getIndex());
            // A generated unique id lets the framework save and restore each page's view state
            // separately.
            pageView.setId(Utilities.generateViewId());
            pageViews.add(pageView);

            // Saved scroll offsets are applied only when they match the current page count, and
            // after layout via post, since scrolling before layout has no effect.
            if (positions != null && positions.length == form.getPages().size()) {
                // The loop counter is copied into a local because the Runnable can only capture
                // effectively final values.
                int curValue = positionsIndex;
                pageView.post(new Runnable() {
                    @Override
                    public void run() {
                        pageView.scrollTo(0, positions[curValue]);
                    }
                });
            }
        }

        // A new adapter is set on every rebuild so the pager drops the old page views.
        viewPager.setAdapter(new CustomFormPagerAdapter(pageViews));
        // This forces all pages to always be resident in memory.
        viewPager.setOffscreenPageLimit(pageViews.size());

        // Marks field data as created, so a later rebuild without a reset will not recreate it.
        pagesAddedAlready = true;
    }

    /**
     * Finishes a rebuild started by addPages. The page list adapter must exist before
     * setFooterControls because updateFooterButtons reads its count.
     */
    private void addPagesInit() {
        currentPageNumber = viewPager.getCurrentItem();

        createPageListAdapter();
        setFooterControls();
        // Recomputing after the views exist lets setConditionResult and setCalculationResult reach
        // real views, hiding pages and fields and filling calculated values.
        form.initCalcCondFieldValues();
        // Section sub-forms have no banners of their own; the main form refreshes item counts from
        // stored section data.
        if (formType != FORM_TYPE_SECTION) {
            updateSectionFieldBanners();
        }
        // Tablets show a permanent page list beside the pager instead of the table-of-contents
        // button.
        if (tablet) {
            createPageList(view);
        }
        // Restore saved field index
        if (savedFieldIndex != -1) {
            currentFieldIndex = savedFieldIndex;
            savedFieldIndex = -1;
        }

        // Posted so it runs after the pager has laid out its pages. Transfer forms whose previous
        // transfer page does not send users back to page one jump to that page; then focus returns
        // to the saved field.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (formType == FORM_TYPE_TRANSFER && prevVisibleTransferPointPageNumber != -1 &&
                        !form.getPages().get(prevVisibleTransferPointPageNumber).getTransferRules().getGotoFirstPage()) {
                    // Jump to previous transfer page
                    Log.debug("addPagesInit(): Goto page 1 is false - jumping to transfer page {}", prevVisibleTransferPointPageNumber);
                    viewPager.setCurrentItem(prevVisibleTransferPointPageNumber);
                }

                focusField(currentPageNumber, currentFieldIndex, currentFieldState);
            }
        });
    }

    /**
     * Returns false and opens the user picker when a visible transfer point is still ahead;
     * onTransferUserSelected or onNoTransferUsersAvailable then finish the send. Returns true when
     * no transfer point remains, after marking a transfer form as complete.
     */
    private boolean addTransferSubmissionData() {
        // Determine if there are any more transfer points left and if so add data and return false.
        FieldsContainer page = TransferForm.getNextVisibleTransferPointPage(form, formData, transferForm);
        if (page != null) {
            // Show transfer user select
            showTransferUserSelectDialog(page.getTransferRules());
            return false;
        }
        if (formType == FORM_TYPE_TRANSFER) {
            formData.setTransfer(-1,"", TransferActionType.Complete,null, false, da.getNewEntityId());
            Analytics.INSTANCE.transferCompleted();
        }
        return true;
    }

    /**
     * With a main pager (module or transfer section) unsaved changes are confirmed first through
     * DIALOG_ID_CANCEL_SECTION_FORM; read-only or unchanged items close straight away. The
     * order-read case has no main pager, so it pops itself and asks OrderActivity to show the
     * section list again.
     */
    private void cancelSectionForm() {
        if (mainFormPagerFragment != null) {
            Utilities.hideKeyboard(context, view);

            if (!isDirty() || readOnly) {
                // No changes to save
                finishCancelSectionForm();
            } else {
                // Ask user what to do about changes
                ConfirmDialogFragment frag = ConfirmDialogFragment.newInstance(DIALOG_ID_CANCEL_SECTION_FORM,
                        R.string.section_form_save, R.string.save, R.string.discard, 0);
                frag.setTargetFragment(this, 0);
                frag.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
            }
        } else {
            // Order read section form
            getParentFragmentManager().popBackStack();  // Show section screen again
            FormField sectionField = form.getMainForm().findFormField(sectionFieldPageIndex, sectionFieldIndex);
            ((OrderActivity)requireActivity()).showSectionItemsListFragment(formHeaderId, sectionField);
        }
    }

    /**
     * Refuses a transfer send when the last submission time is later than the device's current UTC
     * time and shows an alert. The test manager flag set to 1 turns this check off.
     */
    private boolean checkDeviceTimeLaterTransferSubmissionTime() {
        if (TestManager.INSTANCE.getDisableTransferTimeCheck() == 1) {
            return true;
        }

        CustomDateTime now = CustomDateTime.nowUtc();

        if (transferForm.getLastSubmitted().isAfter(now)) {
            Log.error("checkDeviceTimeLaterTransferSubmissionTime(): Submission time={} > now={}",
                    transferForm.getLastSubmitted().getMillis(), now.getMillis());

            AlertDialogFragment frag = AlertDialogFragment.newInstance(0, getString(R.string.bad_device_time_for_transfer), 0L, 0L);
            frag.show(getParentFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
            return false;
        }
        return true;
    }

    /**
     * In a section sub-form the section field is looked up in the main form, because this
     * instance's form is built from the section itself. The item count comes from stored section
     * items, so items not yet saved are not counted.
     */
    public boolean checkSectionMaxInstanceLimit(int pageIndex, int fieldIndex, FormField sectionField) {
        if (sectionField == null) {
            if (formType == FORM_TYPE_SECTION) {
                sectionField = mainFormPagerFragment.getForm().findFormField(pageIndex, fieldIndex);
            } else {
                sectionField = form.findFormField(pageIndex, fieldIndex);
            }
        }

        int itemsCount = da.getSectionFormItemsCount(formHeaderId, pageIndex, fieldIndex);

        if (sectionField.getSection().exceedsMaximum(itemsCount)) {
            Log.debug("Max section form item limit reached: actual: {} max: {}", itemsCount, sectionField.getSection().getMaxInstanceCount());
            return true;
        }

        return false;
    }

    /**
     * Same check, plus an alert when the limit is reached; the alert carries page and field index.
     */
    private boolean checkSectionMaxInstanceLimitAndShowError(int pageIndex, int fieldIndex, FormField sectionField) {
        boolean isSectionFormMaxItemsLimitReached = checkSectionMaxInstanceLimit(pageIndex, fieldIndex, sectionField);

        if (isSectionFormMaxItemsLimitReached) {
            // Show maximum limit message
            AlertDialogFragment frag = AlertDialogFragment.newInstance(DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT,
                    R.string.section_max_item_warning, pageIndex, fieldIndex);
            frag.setTargetFragment(this, 0);
            frag.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
        }

        return isSectionFormMaxItemsLimitReached;
    }

    /**
     * Runs after a custom list field changes. Section fields that filter on it lose all their
     * stored items, their banner drops to 0, their aggregate cache is cleared and dependent
     * conditions and calculations are recomputed; ordinary fields only have their custom list
     * value cleared.
     */
    private void clearCustomListReferences(FormField parentFormField) {
        // Clear existing values in current form field references
        String referencedPath = FieldPathUtils.buildPath(parentFormField.getPageIndex(), parentFormField.getIndex());
        Log.debug("clearCustomListReferences(): referenced path={}", referencedPath);

        if (parentFormField.getCustomListFilterReferences() != null) {
            for (String path : parentFormField.getCustomListFilterReferences()) {
                if (FieldPathUtils.isSectionFieldPath(path)) {
                    Log.debug("clearCustomListReferences(): Deleting section items path={}, referenced path={}", path, referencedPath);
                    FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);
                    da.deleteSectionFormItems(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex());
                    updateSectionFieldBanner(FieldPathUtils.buildPath(pathValues.getPageIndex(), pathValues.getFieldIndex()), 0);

                    // Clear any cached aggregate values
                    FormFieldData sectionField = formData.findFieldValue(path);
                    if (sectionField != null) {
                        sectionField.clearAggregatValuesCache();
                    }

                    // Recalculate
                    FormField sectionFormField = form.findFormField(path);
                    if (sectionFormField != null) {
                        form.updateConditionFields(sectionFormField, 0, false);
                        form.updateCalculationFields(sectionFormField, 0);
                    }
                } else {
                    FieldView fieldView = getFieldView(path);
                    if (fieldView != null) {
                        Log.debug("clearCustomListReferences(): Clearing path={}, referenced path={}", path, referencedPath);
                        fieldView.clearCustomListValue();
                    }
                }
            }
        }
    }

    private void clearFieldFocus() {
        if (view != null) {
            view.clearFocus();
        }
    }

    /**
     * Builds the page list from visible pages before the next transfer point; with the next
     * transfer point at page 3, only pages 0 to 2 that are visible are listed.
     */
    private void createPageListAdapter() {
        ArrayList<PageView> pages = new ArrayList<PageView>();

        for (int i = 0; i < pageViews.size(); i++){
            PageView pg = (PageView) pageViews.get(i);
            boolean showPage = pg.getVisibility() == View.VISIBLE;
            if (nextVisibleTransferPointPageNumber != -1 &&
                    pg.getPageNumber() >= nextVisibleTransferPointPageNumber) {
                // Hide all pages after the next transfer page
                showPage = false;
            }

            if (showPage){
                pages.add(pg);
            }
        }

        pageListAdapter = new CustomPageViewListAdapter(context, pages);
    }

    /**
     * Deletes queued binary files; a null or empty list does nothing.
     */
    private void deleteDeletedBinaryFiles() {
        if (deletedBinaryFiles != null && deletedBinaryFiles.size() > 0) {
            for (String path: deletedBinaryFiles) {
                Utilities.deleteFile(context, path);
            }
        }
    }

    /**
     * Final send. Order matters: the transfer time check, then the payment step, which may start
     * PaymentActivity and return; onActivityResult calls this again once payment is processed.
     * Only then is the section snapshot dropped and the form handed to the listener.
     */
    private void doSendForm() {
        if (formType == FORM_TYPE_TRANSFER && !checkDeviceTimeLaterTransferSubmissionTime()) {
            return;
        }

        Utilities.hideKeyboard(context, view);

        boolean paymentActivityShown;
        try {
            // Crypto and key-store failures while preparing payment arguments stop the send and
            // show the exception message.
            paymentActivityShown = showPaymentActivity();
        } catch (IllegalArgumentException | NoSuchAlgorithmException | NoSuchPaddingException |
                 InvalidAlgorithmParameterException | InvalidKeyException | KeyStoreException |
                 CertificateException | IOException | NoSuchProviderException |
                 UnrecoverableEntryException | BadPaddingException | IllegalBlockSizeException e) {
            Utilities.showMessage(context, e.getMessage());
            Log.error("doSendForm(): ", e);
            return;
        }

        if (paymentActivityShown) {
            return;
        }

        // No payment field or no payment required
        if (formDraft || formType == FORM_TYPE_TRANSFER) {
            da.deleteSectionFormSnapshot(formHeaderId);
        }
        listener.onSendForm(form, formData, tag);
        if ((formType == FORM_TYPE_MODULE) && (!formData.isTransfer())) {
            // Count module form submits except transfers
            Analytics.INSTANCE.formSubmit();
        }
        // Clears stored payment intent information after every completed send.
        da.savePaymentIntentInfo(null);
    }

    /**
     * Sends only after the transfer step reports no pending transfer point.
     */
    private void doSendFormWithTransferCheck() {
        boolean transferDone = addTransferSubmissionData();
        if (transferDone) {
            doSendForm();
        }
    }

    /**
     * Only dirty items are saved; if required fields fail, saveSectionForm returns false and the
     * sub-form stays open with the field highlighted.
     */
    private void doneSectionForm() {
        if (isDirty()) {
            // Changes were made; Save before going back to main form
            boolean saved = saveSectionForm();

            if (saved) {
                mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, true, readOnly, getFragmentManager());
            }
        } else {
            // No changes, just go back to main form
            mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, true, readOnly, getFragmentManager());
        }
    }

    /**
     * On first display of a declined transfer, collects every binary of the main form and of every
     * stored section item and requests them in one batch. Returns true while the batch runs so
     * onViewCreated postpones the first dialogs until onBinaryBatchDownloadComplete.
     */
    private boolean downloadBinariesForDecline() {
        // Download all binaries on the initial display of declined transfer form
        if (formType == FORM_TYPE_TRANSFER && transferForm != null && transferForm.getDeclined()) {
            // Restored from saved state, so a recreated fragment does not download again.
            if (!allBinariesDownloaded) {
                String formFolder = String.valueOf(formHeaderId);
                List<BinaryTag> binaryTags = new ArrayList<>();

                List<FormFieldData> fieldValues = formData.findBinaryFieldValues();

                for (FormFieldData data: fieldValues) {
                    // Camera images are tagged read-only; other binaries are not.
                    boolean isReadOnly = form.findFormField(
                            data.getPageIndex(),
                            data.getFieldIndex(),
                            data.getSectionFieldIndex()).getControlType() == FieldControlType.Camera;
                    BinaryTag tag = BinaryTag.fromFormFieldData(data, isReadOnly, false, formFolder,
                            IDataAccess.BinaryModuleType.Transfer);
                    binaryTags.add(tag);
                }
                // The list is cleared but reused below for section item values.
                fieldValues.clear();

                // Section item instance numbers run from 1 to the stored item count, so a count of
                // 3 loads items 1, 2 and 3.
                List<SectionFormItemsCount> counts = da.getSectionFormItemsCounts(formHeaderId);
                for (SectionFormItemsCount count: counts) {
                    if (count.getItemsCount() == 0) {
                        continue;
                    }
                    int itemsCount = count.getItemsCount();
                    for(int i=1; i<=itemsCount; i++) {
                        FormData sectionFormData = da.getSectionFormItem(formHeaderId, count.getPageIndex(), count.getFieldIndex(), i);
                        // Empty items or items without binaries add no tags.
                        if (!sectionFormData.isEmpty()) {
                            fieldValues = sectionFormData.findBinaryFieldValues();
                            if (fieldValues.isEmpty()) {
                                continue;
                            }
                            FormField sectionField = form.findFormField(count.getPageIndex(), count.getFieldIndex());
                            // Section binaries are resolved against a form built from the section
                            // definition, since their paths refer to the section's fields.
                            Form sectionData = Form.createFromSection(count.getPageIndex(), count.getFieldIndex(), sectionField.getSection(), form, formData);
                            for (FormFieldData data : fieldValues) {
                                boolean isReadOnly = sectionData.findFormField(
                                        data.getPageIndex(),
                                        data.getFieldIndex(),
                                        data.getSectionFieldIndex()).getControlType() == FieldControlType.Camera;
                                BinaryTag tag = BinaryTag.fromFormFieldData(data, isReadOnly, true, formFolder,
                                        IDataAccess.BinaryModuleType.Transfer);
                                binaryTags.add(tag);
                            }
                        }
                    }
                }

                if (!binaryTags.isEmpty()) {
                    CabApiBinaryDownloader downloader = getCabApiBinaryDownloader();
                    // If the downloader cannot be created or refuses the batch, the method falls
                    // through and treats the download as done.
                    if (downloader != null && downloader.requestBinaryBatchDownload(binaryTags)) {
                        showProgressDialog();
                        return true;
                    }
                }
                // Reached when there was nothing to download or the request was not accepted.
                allBinariesDownloaded = true;
            } else {
                Log.debug("downloadBinariesForDecline(): All binaries already downloaded");
            }
        }

        return false;
    }

    /**
     * Skips focusing unless this is the only fragment in its manager, so a section sub-form, list
     * or dialog on top keeps focus. A field index of -1 focuses the page itself; a CustomEditText
     * also gets its caret at the end, its saved state back and a click so its picker reopens.
     */
    @SuppressLint("NewApi")
    public void focusField(int pageIndex, int fieldIndex, Object fieldState) {
        if (getParentFragmentManager().getFragments().size() != 1) {
            return;
        }

        if (fieldIndex == -1) {
            String pagePath = FieldPathUtils.buildPath(form.getPages().get(pageIndex).getIndex());
            Log.debug("Focusing page {}", pagePath);
            ScrollView pageView = getPageView(pagePath);
            if (pageView != null) {
                pageView.requestFocus();
            }
        } else {
            int pageNumber = form.getPages().get(pageIndex).getIndex();
            String fieldPath = FieldPathUtils.buildPath(pageNumber, fieldIndex);
            Log.debug("Focusing field {}", fieldPath);
            FieldView fieldView = getFieldView(fieldPath);
            if (fieldView != null && fieldView.getView() != null) {
                fieldView.getView().requestFocus();
                if (fieldView.getView() instanceof CustomEditText) {
                    CustomEditText textField = (CustomEditText) fieldView.getView();
                    textField.setSelection(textField.getText().length());
                    textField.setState(fieldState);
                    textField.callOnClick();
                }
            }
        }
    }

    /**
     * Order-read section forms use Order binaries; transfer forms and section items of a transfer
     * use Transfer; all others use None, which getCabApiBinaryDownloader cannot serve.
     */
    private IDataAccess.BinaryModuleType getBinaryModuleType() {
        if (orderReadViewModel != null) {
            return IDataAccess.BinaryModuleType.Order;
        }
        if ((formType == FORM_TYPE_TRANSFER) || ((formType == FORM_TYPE_SECTION) && (transferForm != null))) {
            return IDataAccess.BinaryModuleType.Transfer;
        } else {
            return IDataAccess.BinaryModuleType.None;
        }
    }

    /**
     * Field views of a page are keyed by field index, so this finds the field last tapped on the
     * page now on screen; it relies on the user not having changed page in between.
     */
    public FieldView getCurrentActivityField() {
        PageView pageView = (PageView) pageViews.get(viewPager.getCurrentItem());
        return pageView.getFieldViews().get(currentActivityFieldIndex);
    }

    /**
     * Created on first use. The downloader needs the creation time of the transfer or order; with
     * any other module type nothing is created and null is returned, so callers must check for
     * null.
     */
    private CabApiBinaryDownloader getCabApiBinaryDownloader() {
        if (cabApiBinaryDownloader == null) {
            CustomDateTime module_Created = null;
            IDataAccess.BinaryModuleType binaryModuleType = getBinaryModuleType();

            if (binaryModuleType == IDataAccess.BinaryModuleType.Transfer) {
                module_Created = transferForm.getCreated().toUtc();
            } else if (binaryModuleType == IDataAccess.BinaryModuleType.Order) {
                module_Created = orderReadViewModel.getOrderFormData().getCreatedDate().toUtc();
            } else {
                Log.error("getCabApiBinaryDownloader(): Invalid binary module type");
            }
            if (module_Created != null) {
                cabApiBinaryDownloader = new CabApiBinaryDownloader(context, TAG, formHeaderId, module_Created, this);
            }
        }

        return cabApiBinaryDownloader;
    }

    public int getFragmentContainerId() {
        return fragmentContainerId;
    }

    /**
     * Direction comes from startPage versus currentPage: larger means search forward, else
     * backward. Forward stops before the next transfer point; for example current 2, start 3, next
     * transfer point 5 checks pages 3 and 4. adjustIndex skips startPage itself. Returns
     * currentPage when no visible page is found.
     */
    private int getNextVisiblePage(int startPage, int currentPage, boolean adjustIndex) {
        // Determine next or previous visible page
        boolean checkNext = (startPage - currentPage > 0);

        if (checkNext) {
            int finalPage = nextVisibleTransferPointPageNumber != -1 ?
                    nextVisibleTransferPointPageNumber : pageViews.size();
            finalPage -=  1;

            if (adjustIndex) {
                startPage += 1;
            }

            // Look for next visible page
            for (int i = startPage; i <= finalPage; i++) {
                PageView pageView = (PageView) pageViews.get(i);
                if (pageView.getVisibility() == View.VISIBLE) {
                    return i;
                }
            }
        } else {
            if (adjustIndex) {
                startPage -= 1;
            }

            // Look for previous visible page
            for (int i = startPage; i >= 0; i--) {
                PageView pageView = (PageView) pageViews.get(i);
                if (pageView.getVisibility() == View.VISIBLE) {
                    return i;
                }
            }
        }

        return currentPage;
    }

    /**
     * Switches to the page, then scrolls so the field sits mid-page: field top minus half the page
     * height. The scroll is posted so it runs after the page switch. The background fades over
     * 3000 ms and the message is shown.
     */
    private void highlightField(CharSequence message, final PageView page, FieldView field, int pageNumber) {
        viewPager.setCurrentItem(pageNumber);

        final int height = page.getBottom()-page.getTop();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                page.smoothScrollTo(0, field.getTop()-height/2);
            }
        });

        TransitionDrawable transition = (TransitionDrawable) getResources().getDrawable(R.drawable.background_transition);
        field.setBackground(transition);
        int padding = Utilities.convertDpToPixels(12, context);
        field.setPadding(padding, padding, padding, 0);
        transition.startTransition(3000);
        Utilities.showMessage(context, message.toString());

    }

    /**
     * Checks each picture field with a thumbnail strip holding more than one child. The first such
     * strip that is on screen decides the result: true when the touch point, moved by the action
     * bar height, falls inside it.
     */
    private boolean isHorizontalScrollViewTouched(int x, int y, LinearLayout pageLayout) {
        int fieldLayoutNumber = pageLayout.getChildCount();
        for (int i=0; i<fieldLayoutNumber; i++) {
            FieldView fieldView = (FieldView) pageLayout.getChildAt(i);
            if (fieldView.getFormField().isPictureField() && (fieldView.getChildAt(1) instanceof HorizontalScrollView)) {
                // FieldView: [0] =  TextView (caption), [1] = HorizontalScrollView (thumbnail(s))
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) fieldView.getChildAt(1);
                LinearLayout horizontalScrollLayout = (LinearLayout) horizontalScrollView.getChildAt(0);
                if (horizontalScrollLayout.getChildCount() > 1) {
                    Rect visibleRect = new Rect();
                    boolean isVisible = horizontalScrollView.getGlobalVisibleRect(visibleRect);
                    if (isVisible) {
                        // Adjust the visible rectangle for the action bar
                        // because touch events are relative to bottom of actionbar.
                        int actionBarHeight = Utilities.getActionBarHeightPx(requireContext());
                        visibleRect.top -= actionBarHeight;
                        visibleRect.bottom -= actionBarHeight;
                        return visibleRect.contains(x, y);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Replaces the form data with another stored item of the same section and rebuilds the pages.
     * An empty result means no item with that number, so the swipe is ignored and the current item
     * stays.
     */
    private void loadSectionData(int instanceNum) {
        FormData sectionForm = da.getSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, instanceNum);
        if (!sectionForm.isEmpty()) {
            // Found data - swipe successful
            sectionFieldInstanceNum = instanceNum;
            sectionForm.setFormHeaderId(formHeaderId);
            // Copies the creation time from the item on screen, so binaries keep resolving to the
            // same creation date.
            sectionForm.setCreated(formData.getCreated());
            formData = sectionForm;
            form.setFormData(formData);
            pagesAddedAlready = false;  // Force creation of new pages
            addPages();

            addPagesInit();
        }
    }

    /**
     * Arguments for a crew timekeeping form: FORM_TYPE together with the event; the explicit type
     * stops onCreate from treating it as a plain timekeeping form.
     */
    public static FormPagerFragment newInstance(int formType, String moduleName, TimekeepingEvent timekeepingEvent) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putInt(FORM_TYPE, formType);
        args.putString(MODULE_NAME, moduleName);
        args.putSerializable(TIMEKEEPING_EVENT, timekeepingEvent);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Arguments for a module form. A formHeaderId above 0 opens that saved draft; 0 starts a new
     * submission. Encrypted outside values are added only when non-empty.
     */
    public static FormPagerFragment newInstance(com.sollaren.customappbuilder.models.Module module, long formHeaderId, boolean hideSaveDraft, String apiFieldValuesEnc) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, module.getName());
        args.putSerializable(MODULE, module);
        args.putLong(FORM_HEADER_ID, formHeaderId);
        args.putBoolean(HIDE_SAVE_DRAFT, hideSaveDraft);
        if (!TextUtils.isEmpty(apiFieldValuesEnc)) {
            args.putSerializable(API_FIELD_VALUES, apiFieldValuesEnc);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Arguments for an order status form; the status index picks which status form is shown.
     */
    public static FormPagerFragment newInstance(String moduleName, long orderJobId, int statusIndex) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putLong(ORDER_JOB_ID, orderJobId);
        args.putInt(STATUS_INDEX, statusIndex);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Arguments for a timekeeping start or end form; the event decides which.
     */
    public static FormPagerFragment newInstance(String moduleName, TimekeepingEvent timekeepingEvent) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putSerializable(TIMEKEEPING_EVENT, timekeepingEvent);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Arguments for a section sub-form of the submission formHeaderId. An instance number of -1
     * adds a new item; viewModelType selects the order-read data source.
     */
    public static FormPagerFragment newInstance(String moduleName, long formHeaderId, String sectionFieldPath, int sectionFieldInstanceNum,
                                                boolean cancelToList, boolean readOnly, int viewModelType) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putLong(FORM_HEADER_ID, formHeaderId);
        args.putString(SECTION_FIELD_PATH, sectionFieldPath);
        args.putInt(SECTION_FIELD_INSTANCE_NUM, sectionFieldInstanceNum);
        args.putBoolean(CANCEL_TO_LIST, cancelToList);
        args.putBoolean(READ_ONLY, readOnly);
        args.putInt(VIEW_MODEL_TYPE, viewModelType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Arguments for a transfer form; FORM_HEADER_ID without module, order, event or section keys
     * selects the transfer branch. The sync status name is parsed back with
     * SyncStatusType.valueOf.
     */
    public static FormPagerFragment newInstance(String moduleName, long formHeaderId, SyncStatusType syncStatusType) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putSerializable(FORM_HEADER_ID, formHeaderId);
        args.putString(SYNC_STATUS, syncStatusType.name());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Ignored while another request is in progress, so a second tap does not start a parallel
     * download; completion arrives through onBinaryDownloadComplete.
     */
    private void requestBinaryDownload(BinaryTag binaryTag) {
        Log.debug("requestBinaryDownload(): {}", binaryTag);
        CabApiBinaryDownloader downloader = getCabApiBinaryDownloader();
        if (downloader != null && !getCabApiBinaryDownloader().getRequestInProgress()) {
            showProgressDialog();
            downloader.requestBinary(binaryTag);
        }
    }

    /**
     * Wraps one permission into an array; the explanation string id is passed on as the request
     * code.
     */
    private void requestPermissions(String permission, int explanationResId) {
        _requestPermissions(new String[] {permission}, explanationResId);
    }

    /**
     * Only dirty items are saved; a clean form does nothing when tapped. After saving, the limit
     * is checked again because the new item counts; below it the pager restarts with empty data,
     * at it the sub-form closes back to the list.
     */
    private void saveAddSectionForm() {
        // Save data and add another new blank form
        if (isDirty()) {
            boolean isSaved = saveSectionForm();
            if (isSaved) {
                boolean isSectionFormMaxItemsLimitReached = checkSectionMaxInstanceLimitAndShowError(sectionFieldPageIndex, sectionFieldIndex, null);
                if (!isSectionFormMaxItemsLimitReached) {
                    formData = new FormData();
                    formData.setFormHeaderId(formHeaderId);
                    form.setFormData(formData);
                    pagesAddedAlready = false;  // Force creation of new pages
                    addPages();

                    addPagesInit();
                } else {
                    mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex,
                            true, false, getFragmentManager());
                }
            }
        }
    }

    /**
     * Stores the item under instanceNum, which is -1 for an item being added, and only when all
     * required fields pass.
     */
    private boolean saveSectionForm() {
        Utilities.hideKeyboard(context, view);
        clearFieldFocus();

        if (checkReqFields()) {
            da.saveSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldInstanceNum, formData);
            return true;
        }
        return false;
    }

    /**
     * Opens the attachment list with this field's data entries and the module type used to find
     * their files.
     */
    private void showAttachmentActivity(FieldView fieldView) {
        AttachmentsListActivity.showAttachmentsListScreen(requireContext(), formHeaderId, formData.getCreated(),
                getBinaryModuleType(), fieldView.getFormFieldDataList());
    }

    /**
     * Three outcomes. No recording: read-only fields open nothing, editable ones record into a new
     * temp file. Existing recording: it is decrypted into a temp file before AudioActivity opens.
     * Read-only recording missing on disk: it is downloaded first and onBinaryDownloadComplete
     * calls this again.
     */
    private void showAudioActivity(FieldView fieldView) {
        String tempRecordingFile = Utilities.getAudioPath(context, String.valueOf(formData.getFormHeaderId()), String.format(Locale.US, "%s%d", AUDIO_TEMP_FILE_PREFIX, System.currentTimeMillis()), true, false);

        String existingRecordingFile = null;
        String recordingFileDecrypted = null;
        String recordingFile;
        int cursorPosition = 0;
        if (fieldView.getFormFieldDataList().size() == 0) {
            // No existing recording

            if (fieldView.isReadOnly()) {
                // No data to view
                return;
            }

            recordingFile = tempRecordingFile;
        } else {
            // Existing recording - decrypt it to a temporary decrypted file
            FormFieldData fieldValue = fieldView.getFormFieldDataList().get(0);
            // An audio field holds one recording, so entry 0 is the recording.
            FormFieldBinaryData binaryData = (FormFieldBinaryData) fieldValue.getValue();
            existingRecordingFile = Utilities.getAudioPath(context, String.valueOf(formHeaderId), binaryData.getId(), false, true);
            recordingFile = String.format(Locale.US, "%s%d", AUDIO_TEMP_DECRYPTED_FILE_PREFIX, System.currentTimeMillis());
            recordingFile = Utilities.getAudioPath(context, String.valueOf(formData.getFormHeaderId()), recordingFile, true,false);
            // Stored duration is in seconds; the extras below are in milliseconds, so 45 seconds
            // becomes 45000 and a field maximum value of 120 becomes 120000.
            cursorPosition = binaryData.getDurationSeconds();

            if (fieldView.isReadOnly() && !(new File(existingRecordingFile)).exists()) {
                // No local audio file available. Download from the API server.
                Log.debug("showAudioActivity(): Audio not found - downloading");
                BinaryTag binaryTag = new BinaryTag();
                binaryTag.setFormHeaderId(String.valueOf(formHeaderId));
                binaryTag.setPageIndex(fieldValue.getPageIndex());
                binaryTag.setFieldIndex(fieldValue.getFieldIndex());
                binaryTag.setFfbd(binaryData);
                binaryTag.setBinaryModuleType(getBinaryModuleType());
                requestBinaryDownload(binaryTag);
                return;
            }

            recordingFileDecrypted = recordingFile;
        }

        Intent intent = new Intent(context, AudioActivity.class);
        intent.putExtra(AudioActivity.TEMP_AUDIO_FILE_NAME, tempRecordingFile);
        intent.putExtra(AudioActivity.TEMP_DECRYPTED_AUDIO_FILE_NAME, recordingFileDecrypted);
        intent.putExtra(AudioActivity.AUDIO_FILE_NAME, recordingFile);
        // AudioActivity starts with the cursor at the end of the existing recording.
        intent.putExtra(AudioActivity.AUDIO_DURATION, cursorPosition * 1000);
        intent.putExtra(AudioActivity.MAX_AUDIO_DURATION, fieldView.getFormField().getMaxValue() * 1000);
        intent.putExtra(AudioActivity.READ_ONLY, fieldView.isReadOnly());

        // Decryption runs in AudioFileDecryptTask, which starts the activity when done.
        if (!TextUtils.isEmpty(existingRecordingFile)) {
            // Need to decrypt file before showing the audio activity screen. Task is asynchronous
            decryptAudioFileAndShowAudioActivity(existingRecordingFile, recordingFileDecrypted, intent);

        } else {
            // Ready to show audio activity screen
            startActivityForResult(intent, AUDIO_INTENT);
        }
    }

    /**
     * A read-only image missing on disk is downloaded and shown on completion; otherwise
     * EditImageActivity receives the tag and returns edits or a delete flag under EDIT_INTENT.
     */
    private void showEditImageActivity(BinaryTag binaryTag) {
        if (binaryTag.isReadOnly() && binaryTag.isNotFound()) {
            // No local image available. Download from the API server.
            Log.debug("showEditImageActivity(): Image not found - downloading");
            requestBinaryDownload(binaryTag);
        } else {
            // Stored or downloaded locally so show it.
            Intent intent = new Intent(getActivity(), EditImageActivity.class);
            intent.putExtra("binary_tag", binaryTag);
            startActivityForResult(intent, EDIT_INTENT);
        }
    }

    /**
     * The decline message is shown once per fragment instance because the flag is cleared first;
     * showInfoDialog(false) shows help only when the stored flags say it was not shown before.
     */
    private void showInitialDialogs() {
        // Show initial dialogs here, debounce is implemented in this method (clear
        // flag used to show initial dialog).
        if (showTransferDeclinedMessage) {
            showTransferDeclinedMessage = false;
            showTransferDeclineMessageDialog(transferForm);
        }

        // Only the below dialogs are shown via database settings (one time only).
        showInfoDialog(false);
    }

    private void showNfcActivity() {
        Intent intent = new Intent(context, NfcActivity.class);
        startActivityForResult(intent, NFC_INTENT);
    }

    // Returns true if the payment activity or a permission request was started
    private boolean showPaymentActivity() throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, CertificateException,
            IOException, NoSuchProviderException, UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException {
        // Returns false when payment is already processed, when a transfer is not yet complete,
        // when there is no usable currency payment field or when the form type does not support
        // payment; doSendForm then continues with the send.
        boolean paymentActivityStarted = false;
        if (!paymentProcessed) {
            if (formData.isTransfer() && !formData.isTransferComplete()) {
                Log.debug("showPaymentActivity(): Transfer not complete yet");
            } else {
                String fieldPath = form.getPaymentFieldPath();
                if (!TextUtils.isEmpty(fieldPath)) {
                    FieldView fieldView = fieldViewMap.get(fieldPath);
                    if (fieldView != null) {
                        FormField formField = fieldView.getFormField();
                        FormFieldData fieldData = fieldView.getFormFieldData();

                        if (formField.getDataType() == FieldDataType.Currency) {
                            // From Android 12 the payment screen needs the Bluetooth scan and
                            // connect permissions; if missing they are requested and true is
                            // returned, so the send stops until the user sends again.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                String[] permissions = new String[2];
                                permissions[0] = "android.permission.BLUETOOTH_SCAN";
                                permissions[1] = "android.permission.BLUETOOTH_CONNECT";

                                boolean hasPermissions = PermissionManager.checkPermissions(context, permissions);

                                if (!hasPermissions) {
                                    Log.error("showPaymentActivity(): Need Bluetooth permissions: {}", permissions);
                                    _requestPermissions(permissions, R.string.bluetooth_permission_info);
                                    return true;
                                }
                            }

                            Intent intent = new Intent(context, PaymentActivity.class);

                            // Non-numeric or missing values are treated as zero.
                            BigDecimal amount = BigDecimal.ZERO;
                            Object value = fieldData.getValue();
                            if (value != null) {
                                if (value instanceof BigDecimal) {
                                    amount = (BigDecimal) value;
                                } else if (value instanceof BigInteger) {
                                    amount = new BigDecimal((BigInteger) value);
                                }
                            }

                            double amountValue = amount.doubleValue();
                            // Moves the decimal point two places and truncates: 12.345 becomes
                            // 1234.5 and then 1234 cents.
                            int amountCents = amount.movePointRight(2).intValue();
                            String amountStr = fieldView.getValue();
                            // An empty display value falls back to zero formatted in the field's
                            // currency.
                            if (TextUtils.isEmpty(amountStr)) {
                                amountStr = CustomCurrencyField.formatCurrency(0, fieldView.getFormField(), null);
                            }

                            // Module and transfer payments use payment type 0 and carry
                            // formHeaderId; order payments below use type 1 and carry the latest
                            // order status id.
                            if (formType == FORM_TYPE_MODULE || formType == FORM_TYPE_TRANSFER) {
                                PaymentArgs args = new PaymentArgs(
                                        amountValue,
                                        amountCents,
                                        amountStr,
                                        formField.getCurrency().getISOCode(),
                                        0,
                                        formHeaderId
                                );

                                // The argument JSON is encrypted to Base64 before being put into
                                // the intent extra.
                                String jsonEnc = EncryptDecryptFactory.create().encryptToBase64String(args.toJson());
                                intent.putExtra("payment_args_json_enc", jsonEnc);

                                startActivityForResult(intent, PAYMENT_INTENT);
                                paymentActivityStarted = true;
                            } else {
                                if (formType == FORM_TYPE_ORDER) {
                                    PaymentArgs args = new PaymentArgs(
                                            amountValue,
                                            amountCents,
                                            amountStr,
                                            formField.getCurrency().getISOCode(),
                                            1,
                                            orderJob.getLastStatusUpdate().getOrderJobStatusId()
                                    );

                                    String jsonEnc = EncryptDecryptFactory.create().encryptToBase64String(args.toJson());
                                    intent.putExtra("payment_args_json_enc", jsonEnc);

                                    startActivityForResult(intent, PAYMENT_INTENT);
                                    paymentActivityStarted = true;
                                } else {
                                    Log.error("showPaymentActivity(): Form type does not support payments, type: {}", formType);
                                }
                            }
                        } else {
                            Log.error("showPaymentActivity(): Payment field is not a currency field, path: {}", fieldPath);
                        }
                    } else {
                        Log.error("showPaymentActivity(): Could not find payment field, path: {}", fieldPath);
                    }
                } else {
                    Log.debug("showPaymentActivity(): No payment field path defined");
                }
            }
        } else {
            Log.debug("showPaymentActivity(): Payment already processed");
        }

        return paymentActivityStarted;
    }

    /**
     * Adds the scan list above the pager with a back-stack entry; handleBackPress finds it by its
     * tag.
     */
    private void showScanListFragment(boolean readOnly, FieldControlType controlType) {
        Fragment scanListFragment = ScanListFragment.newInstance(readOnly, controlType);
        scanListFragment.setTargetFragment(this, 0);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(getFragmentContainerId(), scanListFragment, "com.sollaren.customappbuilder.ui.fragment.ScannerListFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Sends the current scan count so the scanner can enforce the field's entry limit.
     */
    private void showScannerActivity(FieldView fieldView) {
        Intent intent = new Intent(context, ScannerActivity.class);
        intent.putExtra("initial_scan_count", fieldView.getFormFieldDataList().size());
        intent.putExtra("scanner_form_field", fieldView.getFormField());
        startActivityForResult(intent, SCANNER_INTENT);
    }

    /**
     * Replaces this pager with a sub-form pager in the same container and adds a back-stack entry.
     * The target fragment lets the sub-form reach this instance in onCreate and report back
     * through sectionFormClosed.
     */
    private void showSectionFormFragment(int pageIndex, int fieldIndex, int instanceNum,
                                         boolean cancelToList, boolean readOnly, FragmentManager fragmentManager) {
        String sectionFieldPath = FieldPathUtils.buildPath(pageIndex, fieldIndex);
        FormPagerFragment formPagerFragment = FormPagerFragment.newInstance(
                moduleName, formHeaderId, sectionFieldPath, instanceNum, cancelToList, readOnly, VIEW_MODEL_NONE);
        formPagerFragment.setTargetFragment(this, 0);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(fragmentContainerId, formPagerFragment, SECTION_TAG);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Refreshes an existing section list if one is present, else adds a new one into the main
     * pager's container, found through TAG, so this works from a sub-form too.
     */
    private void showSectionItemsListFragment(int pageIndex, int fieldIndex, boolean readOnly, FragmentManager fragmentManager) {
        SectionItemsListFragment sectionFormFragment = (SectionItemsListFragment) fragmentManager
                .findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment");
        if (sectionFormFragment == null) {
            Fragment listFragment = SectionItemsListFragment.newInstance(formHeaderId, pageIndex, fieldIndex, readOnly);
            listFragment.setTargetFragment(this, 0);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(((FormPagerFragment) fragmentManager.findFragmentByTag(FormPagerFragment.TAG)).getFragmentContainerId(),
                    listFragment, "com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            sectionFormFragment.refreshList();
        }
    }

    /**
     * Without network no user list can be fetched, so an alert is shown instead and the send stops
     * there.
     */
    private void showTransferUserSelectDialog(TransferRules rules) {
        boolean isNetworkAvailable = NetworkMonitor.getInstance().isNetworkDataAvailable();
        if (isNetworkAvailable) {
            // Pick user to transfer to
            TransferUsersDialogFragment frag = TransferUsersDialogFragment.newInstance(rules.getUserIds(), rules.getGroupIds());
            frag.setTargetFragment(this, 0);
            frag.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.TransferUsersDialogFragment");
        } else {
            AlertDialogFragment frag = AlertDialogFragment.newInstance(DIALOG_ID_TRANSFER_USERS_NO_NETWORK, R.string.transfer_users_network_error, 0L, 0L);
            frag.setTargetFragment(this, 0);
            frag.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
            Analytics.INSTANCE.transferUsersNoNetwork();
        }
    }

    /**
     * Copies columns of the chosen custom list row into child fields. Each child must have a
     * column in the list and a compatible type: a decimal column feeds decimal or currency fields,
     * a date-time column needs a date-time field with the same format when the column defines one,
     * other types must match exactly. A failing child is skipped with a message.
     */
    private void updateCustomListChildren(FormField customListFormField, CustomList list, CustomListDataRow row) {
        if (customListFormField.getCustomListChildReferences() != null) {
            // Update all children
            for (String childPath : customListFormField.getCustomListChildReferences()) {
                // Children missing from the form are skipped.
                FormField childFormField = form.findFormField(childPath);
                if (childFormField == null) {
                    Log.error("updateCustomListChildren(): Child path={} Error=Child form field not found", childPath);
                    continue;
                }

                CustomListFormFieldReference childRef = childFormField.getCustomListFormFieldReference();

                // A null list skips the type checks; the children are then handled by the row
                // value below.
                if (list != null) {
                    // Check data types
                    CustomListColumn customListColumn = list.getDefinition().getColumnByIndex(childRef.getColumnIndex());

                    if (customListColumn == null) {
                        String errorMsg = requireContext().getString(R.string.custom_list_form_error);
                        Utilities.showMessage(requireContext(), errorMsg);
                        Log.error("updateCustomListChildren(): Child path={} caption={} columnIndex={} Error=Column def not found",
                                childPath, childFormField.getCaption(), childRef.getColumnIndex());
                        Analytics.INSTANCE.customListError(false, true,false);
                        continue;
                    }

                    if (customListColumn.getDataType() == FieldDataType.Decimal) {
                        if (childFormField.getDataType() != FieldDataType.Decimal &&
                            childFormField.getDataType() != FieldDataType.Currency) {
                            // Data types are not equal
                            String errorMsg = requireContext().getString(R.string.custom_list_update_error);
                            Utilities.showMessage(requireContext(), errorMsg);
                            Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} List caption={} dataType={} Error=Data types not equal",
                                    childPath, childFormField.getCaption(), childFormField.getDataType(), customListColumn.getCaption(), customListColumn.getDataType());
                            Analytics.INSTANCE.customListError(false, false, true);
                            continue;
                        }
                    } else if (customListColumn.getDataType() == FieldDataType.DateTime) {
                        if (childFormField.getDataType() != FieldDataType.DateTime) {
                            // Data types are not equal
                            String errorMsg = requireContext().getString(R.string.custom_list_update_error);
                            Utilities.showMessage(requireContext(), errorMsg);
                            Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} List caption={} dataType={} Error=Data types not equal",
                                    childPath, childFormField.getCaption(), childFormField.getDataType(), customListColumn.getCaption(), customListColumn.getDataType());
                            Analytics.INSTANCE.customListError(false, false, true);
                            continue;
                        }
                        if (customListColumn.getDateTimeFormat() != null && childFormField.getDateTimeFormat() != customListColumn.getDateTimeFormat()) {
                            // Date time formats don't match
                            String errorMsg = requireContext().getString(R.string.custom_list_update_error);
                            Utilities.showMessage(requireContext(), errorMsg);
                            Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} dateTimeFormat={} List caption={} dataType={} dateTimeFormat{} Error=Date time formats not equal",
                                    childPath, childFormField.getCaption(), childFormField.getDataType(), childFormField.getDateTimeFormat(), customListColumn.getCaption(), customListColumn.getDataType(), customListColumn.getDateTimeFormat());
                            Analytics.INSTANCE.customListError(false,false,true);
                            continue;
                        }
                    } else {
                        if (customListColumn.getDataType() != childFormField.getDataType()) {
                            // Data types are not equal
                            String errorMsg = requireContext().getString(R.string.custom_list_update_error);
                            Utilities.showMessage(requireContext(), errorMsg);
                            Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} List caption={} dataType={} Error=Data types not equal",
                                    childPath, childFormField.getCaption(), childFormField.getDataType(), customListColumn.getCaption(), customListColumn.getDataType());
                            Analytics.INSTANCE.customListError(false, false, true);
                            continue;
                        }
                    }
                }

                // The child's view must be registered in fieldViewMap, which only holds fields of
                // this pager.
                FieldView childFieldView = getFieldView(childPath);
                if (childFieldView != null) {
                    // Found child
                    CustomListDataValue rowValue = null;

                    // A null row means the selection was cleared, so every child is cleared
                    // without the no-value label.
                    if (row != null) {
                        // Get column index value from custom list row
                        rowValue = row.getValueByIndex(childRef.getColumnIndex());
                    }

                    // An empty cell in a chosen row shows the "no value in list" label; either way
                    // the child is cleared and its dependent conditions and calculations are
                    // recomputed.
                    if (rowValue == null || rowValue.isEmpty()) {
                        // No value in list or empty custom list chosen
                        if (row != null) {
                            Log.warn("updateCustomListChildren(): Child path={} caption={} Error=No value in list", childPath, childFormField.getCaption());
                            Analytics.INSTANCE.customListNoValueInList();
                            childFieldView.enableNoValueInListLabel(true);
                        } else {
                            Log.debug("updateCustomListChildren(): Child path={} caption={}, clearing field", childPath, childFormField.getCaption());
                            childFieldView.enableNoValueInListLabel(false);
                        }

                        // Clear target field
                        childFieldView.clearCustomListValue();

                        form.updateConditionFields(childFormField, 0,false);
                        form.updateCalculationFields(childFormField, 0);

                        continue;  // Next child
                    }

                    // Update target field
                    childFieldView.enableNoValueInListLabel(false);
                    // Currency values are parsed as BigDecimal, so the cell text must be a plain
                    // decimal number.
                    if (!TextUtils.isEmpty(rowValue.getValue())) {
                        if (childFormField.getDataType() == FieldDataType.Currency) {
                            BigDecimal bdValue = new BigDecimal(rowValue.getValue());
                            childFieldView.setValue(bdValue);
                        } else if (childFormField.getControlType() == FieldControlType.Email) {
                            // Email and text box values are linkified asynchronously, and the
                            // result is applied to the view later.
                            childFieldView.setValue(rowValue.getValue());
                            LinkifyManager.Companion.requestLinkify(childFieldView.getValue(), getViewLifecycleOwner(),
                                    linkified -> childFieldView.setLinkifyResult(linkified));

                        } else {
                            // Recomputes conditions and calculations that depend on this child.
                            childFieldView.setValue(rowValue.getValue());
                            if (childFormField.getControlType() == FieldControlType.TextBox) {
                                // Linkify text fields
                                LinkifyManager.Companion.requestLinkify(childFieldView.getValue(), getViewLifecycleOwner(),
                                        linkified -> childFieldView.setLinkifyResult(linkified));
                            }
                            form.updateConditionFields(childFormField, 0,false);
                            form.updateCalculationFields(childFormField, 0);
                        }
                    } else if (childFormField.getControlType() == FieldControlType.Email) {
                        // Check for multiple values
                        childFieldView.setValue(rowValue.getValues());
                        // An email cell may hold several addresses in getValues() instead of one
                        // value.
                        LinkifyManager.Companion.requestLinkify(childFieldView.getValue(), getViewLifecycleOwner(),
                                linkified -> childFieldView.setLinkifyResult(linkified));

                    }
                } else {
                    Log.error("updateCustomListChildren(): Child path={} caption={} Error=Field view object is null", childPath, childFormField.getCaption());
                }
            }
        } else {
            // Log if no children (data analysis)
            Log.warn("updateCustomListChildren(): Parent path={} Error=No children found", FieldPathUtils.buildPath(customListFormField.getPageIndex(), customListFormField.getIndex()));
        }

    }

    /**
     * Uses the page list adapter, which counts only visible pages before the next transfer point.
     * Next hides on the adapter's last page number and Previous on position 0; with one page all
     * three controls hide.
     */
    private void updateFooterButtons() {
        if (pageListAdapter.getCount() > 1) {
            if (! tablet) {
                tocPages.setVisibility(View.VISIBLE);
            }

            if (currentPageNumber == pageListAdapter.getLastPageNumber()) {
                buttonNext.setVisibility(View.GONE);
            } else {
                buttonNext.setVisibility(View.VISIBLE);
            }
            if (currentPageNumber == 0) {
                buttonPrevious.setVisibility(View.GONE);
            } else {
                buttonPrevious.setVisibility(View.VISIBLE);
            }
        } else {
            // Only one page so hide the buttons
            if (! tablet) {
                tocPages.setVisibility(View.GONE);
            }
            buttonNext.setVisibility(View.GONE);
            buttonPrevious.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the item count on a section field banner; read-only fields also lose their no-data
     * label when items exist.
     */
    private void updateSectionFieldBanner(String sectionFieldPath, int numberOfItems) {
        FieldView sectionFieldView = getFieldView(sectionFieldPath);
        if (sectionFieldView != null) {
            if (sectionFieldView.isReadOnly() && (numberOfItems > 0)) {
                sectionFieldView.hideNoDataLabel();
            }
            sectionFieldView.setSectionFieldBannerEntriesCount(numberOfItems);
        }
    }

    /**
     * Refreshes every section field banner from stored item counts for this submission.
     */
    private void updateSectionFieldBanners() {
        List<SectionFormItemsCount> counts = da.getSectionFormItemsCounts(formHeaderId);
        if (counts.size() > 0) {
            for (SectionFormItemsCount count: counts) {
                updateSectionFieldBanner(FieldPathUtils.buildPath(count.getPageIndex(), count.getFieldIndex()), count.getItemsCount());
            }
        }
    }

    /**
     * Keeps only values whose id exists in the form and whose value passes the field's validation.
     * Rejected ids are listed in one message, for example missing ids A and B and a type mismatch
     * for C give the not-found text then "A, B", a newline, the mismatch text then "C". Returns
     * null when nothing is valid.
     */
    private HashMap<String, String> validateAndCleanApiFieldValues(Context context, Form form, HashMap<String, String> apiFieldValues) {
        // Null or empty input is returned as is.
        if (apiFieldValues == null || (apiFieldValues != null && apiFieldValues.size() == 0)) {
            return apiFieldValues;
        }

        List<String> fieldIdsNotFound = new ArrayList<>();
        List<String> fieldIdsNoMatchingDataTypes = new ArrayList<>();
        HashMap<String, String> validAPIFieldValues = new HashMap<>();

        apiFieldValues.forEach((apiFieldId, value) -> {
            // Check if apiFieldId exists
            FormField formField = form.findFormFieldByApiFieldId(apiFieldId);
            if (formField != null) {
                // Check if data type of values are valid
                if (!FieldView.validateApiFieldValue(value, formField)) {
                    // Data type of value is invalid
                    fieldIdsNoMatchingDataTypes.add(apiFieldId);
                } else {
                    // Field and value is okay
                    validAPIFieldValues.put(apiFieldId, value);
                }
            } else {
                // Field not found in form design
                fieldIdsNotFound.add(apiFieldId);
            }
        });

        StringBuilder errors = new StringBuilder();
        // The trailing ", " is trimmed here only when no mismatch section follows; otherwise it is
        // trimmed before the newline below.
        if (fieldIdsNotFound.size() > 0) {
            // Append not found errors
            errors.append(context.getString(R.string.api_field_id_not_found));
            fieldIdsNotFound.forEach((fieldId) -> {
                errors.append(fieldId);
                errors.append(", ");
            });
            if (fieldIdsNoMatchingDataTypes.size() == 0) {
                // Remove last ", "
                errors.setLength(errors.length() - 2);
            }
        }
        if (fieldIdsNoMatchingDataTypes.size() > 0) {
            // Append data type mismatch errors
            if (errors.length() > 0) {
                // Remove last ", " and add newline
                errors.setLength(errors.length() - 2);
                errors.append("\n");
            }
            errors.append(context.getString(R.string.api_field_value_data_type_mismatch));
            fieldIdsNoMatchingDataTypes.forEach((fieldId) -> {
                errors.append(fieldId);
                errors.append(", ");
            });
            // Remove last ", "
            errors.setLength(errors.length() - 2);
        }
        if (errors.length() > 0) {
            Log.error("validateAndCleanApiFieldValues(): {}", errors.toString());
            Utilities.showMessage(context, errors.toString());
        }

        // Null instead of an empty map tells later code that there are no outside values.
        if (validAPIFieldValues.size() == 0) {
            return null;
        } else {
            return validAPIFieldValues;
        }
    }

    /**
     * Only module, order and transfer forms take part in saving work; timekeeping and section
     * forms do not.
     */
    @Override
    public boolean canSaveWork() {
        return (formType != FORM_TYPE_TIMEKEEPING) && (formType != FORM_TYPE_CREW_TIMEKEEPING) &&
                (formType != FORM_TYPE_SECTION);
    }

    /**
     * Decrypts an existing recording off the main thread. Parameters are the encrypted path, the
     * decrypted path and the AudioActivity intent, in that order; a progress dialog covers the
     * work.
     */
    private class AudioFileDecryptTask extends AsyncTask<Object,Void, Intent>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Intent doInBackground(Object... params) {
            try {
                String fileEnc = params[0].toString();
                String fileDec = params[1].toString();
                Intent intent = (Intent) params[2];

                EncryptDecryptFactory.create().decryptFile(fileEnc, fileDec, false);
                return intent;
            } catch (GeneralSecurityException | IOException e) {
                Log.error("AudioFileDecryptTask.doInBackground(): ", e);
                // Null tells onPostExecute that decryption failed.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Intent intent) {
            super.onPostExecute(intent);
            closeProgressDialog();
            if (intent != null) {
                // Ready to show audio recording screen
                startActivityForResult(intent, AUDIO_INTENT);
            } else {
                // Something went wrong
                Utilities.showMessage(context, getString(R.string.error_showing_audio_screen));
            }
        }
    }

    @Override
    public void dialogDismissed(int dialogId, long parentId, long entityId) {
        // Nop
    }

    /**
     * Cancel-section denial discards changes and closes. For a refused reference-data delete, text
     * boxes get their previous value back so the dependent data stays consistent. Other ids are
     * permission dialogs.
     */
    @Override
    public void dialogNegative(int dialogId, Object data) {
        if (dialogId == DIALOG_ID_CANCEL_SECTION_FORM) {
            // Finish canceling section form
            finishCancelSectionForm();
        } else if (dialogId == DIALOG_ID_DELETE_FILTER_REFERENCE_DATA) {
            if (data instanceof String) {
                // Data = field path
                String fieldPath = data.toString();
                FieldView fieldView = getFieldView(fieldPath);

                Log.debug("dialogNegative(): Delete filter reference data, path={}", fieldPath);
                if (fieldView.getFormField().getControlType() == FieldControlType.TextBox) {
                    // Restore original text field value
                    fieldView.restorePreviousTextValue();
                }
            }
        } else {
            // Permission denied
            permissionManager.dialogNegative(dialogId, data);
        }
    }

    @Override
    public void dialogPositive(int dialogId, Object data) {
        // Routes confirmations. For the section hidden-data dialog, a status of 1 means done and
        // anything else means save and add.
        if (dialogId == DIALOG_ID_MAIN_FORM_HIDDEN_DATA) {
            // Send the form including the hidden data
            doSendFormWithTransferCheck();
        } else if (dialogId == DIALOG_ID_SECTION_FORM_HIDDEN_DATA) {
            // Either done or save and add
            int status = (Integer) data;
            if (status == 1) {
                doneSectionForm();
            } else {
                saveAddSectionForm();
            }
        } else if (dialogId == DIALOG_ID_CANCEL_SECTION_FORM) {
            // Save changes and done
            doneSectionForm();
        } else if (dialogId == DIALOG_ID_DELETE_SCAN) {
            FormFieldData scanData = (FormFieldData) data;
            onScanDeleted(scanData);
        } else if (dialogId == DIALOG_ID_DELETE_FILTER_REFERENCE_DATA) {
            if (data instanceof String) {
                // Data = field path
                String fieldPath = data.toString();
                FieldView fieldView = getFieldView(fieldPath);

                Log.debug("dialogPositive(): Delete filter reference data, path={}", fieldPath);

                // Custom list fields reopen their search screen, which clears data when it shows;
                // text boxes clear their references here.
                if (fieldView.getFormField().getControlType() == FieldControlType.CustomList) {
                    // Show custom list search screen so the user can confirm the new
                    // data and any changes (data will be cleared upon list popup).
                    fieldView.showCustomListSearchScreen();
                } else if (fieldView.getFormField().getControlType() == FieldControlType.TextBox) {
                    // Clear existing values in current form field references
                    FormField formField = fieldView.getFormField();
                    clearCustomListReferences(formField);
                }
            }
        } else {
            // Permission granted
            permissionManager.dialogPositive(dialogId, data);
        }
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public FormData getFormData() {
        return formData;
    }

    @Override
    public CustomPageViewListAdapter getPageViewListAdapter() {
        return pageListAdapter;
    }

    /**
     * Form page index of the page on screen, not its pager position; field paths use this value.
     */
    public int getPageIndex() {
        PageView pageView = (PageView) pageViews.get(viewPager.getCurrentItem());
        return pageView.getPage().getIndex();
    }

    public PageView getPageView(String pagePath) {
        return pageViewMap.get(pagePath);
    }

    public FieldView getFieldView(String fieldPath) {
        return fieldViewMap.get(fieldPath);
    }

    /**
     * The scan list fragment reads and edits the data of the field last tapped.
     */
    @Override
    public List<FormFieldData> getScanDataList() {
        FieldView fieldView = getCurrentActivityField();
        return fieldView.getFormFieldDataList();
    }

    /**
     * Removes every scan of the current activity field from the form data and the view, and marks
     * the form dirty.
     */
    @Override
    public void onAllScansDeleted() {
        FieldView fieldView = getCurrentActivityField();

        // Remove all scans from form data
        formData.removeFieldValues(fieldView.getFormFieldDataList());
        formData.setDirty(true);
        // Clear field view thumbnails
        fieldView.removeAllScans();
    }

    @Override
    public void onScanDeleted(FormFieldData scanData) {
        FieldView fieldView = getCurrentActivityField();

        // Remove scan from form data
        fieldView.removeScan(scanData);
        formData.removeFieldValue(scanData);
        formData.setDirty(true);
    }

    /**
     * Each thumbnail carries its BinaryTag as the view tag.
     */
    private View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.debug("thumbnailClickListener - launching edit image activity");
            BinaryTag binaryTag = (BinaryTag) v.getTag();
            showEditImageActivity(binaryTag);
        }
    };

    // Tracks the index of the focused field
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean b) {
            // Check boxes, radio groups and button fields have no text state to restore, so they
            // clear the focused index; other views carry their field index as the tag and set it
            // while focused.
            if ((v instanceof CheckBox) || (v instanceof RadioGroup) || (v instanceof CustomButtonField)) {
                currentFieldIndex = -1;
            } else {
                if (b) {
                    currentFieldIndex = (int) v.getTag();
                } else {
                    currentFieldIndex = -1;
                }
            }
        }
    };

    /**
     * Remembers the focused field's open dialog and state so onStop can dismiss the dialog and
     * focusField can restore the state.
     */
    private StateChangeListener stateChangeListener = new StateChangeListener() {
        @Override
        public void onDialogStateChange(Dialog dialog) {
            currentFieldDialog = dialog;
        }

        @Override
        public void onStateChange(Object state) {
            currentFieldState = state;
        }
    };

    private CustomListDropDown.CustomListListener customListListener = new CustomListDropDown.CustomListListener() {
        @Override
        public String getFormFieldValue(String fieldPath) {
            Object fieldValue = form.getFieldValue(fieldPath);
            if (fieldValue != null) {
                return fieldValue.toString();
            }
            return null;
        }

        @Override
        public boolean getReferencesHaveData(String fieldPath) {
            boolean hasRefs = form.filterReferencesHaveData(fieldPath, 0);
            Log.debug("getReferencesHaveData(): path={}, hasRefs={}", fieldPath, hasRefs);
            return hasRefs;
        }

        // Children are filled first, then fields that filter on this list are cleared.
        @Override
        public void onCustomListItemSelected(FormField formField, CustomList list, CustomListDataRow row) {
            updateCustomListChildren(formField, list, row);
            clearCustomListReferences(formField);
        }

        @Override
        public void showDeleteReferenceDataConfirmDialog(String fieldPath) {
            Log.debug("showDeleteReferenceDataConfirmDialog(): Showing dialog, path={}", fieldPath);
            showConfirmDialog(DIALOG_ID_DELETE_FILTER_REFERENCE_DATA, R.string.custom_list_reference_data_exists,
                    R.string.ok, R.string.cancel, fieldPath);
        }
    };

    /**
     * The banner's tag is the field index. Single-entry scan fields and NFC fields with one entry
     * show the value in an alert; others open the scan list. Repeatable and table fields open the
     * item list, attachments the attachment list.
     */
    private View.OnClickListener buttonFieldBannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentActivityFieldIndex = (int) v.getTag();
            FieldView fieldView = getCurrentActivityField();
            switch (fieldView.getFormField().getControlType()) {
                case Audio:
                    showAudioActivity(fieldView);
                    focusChangeListener.onFocusChange(v, true);
                    break;
                case Scan:
                    if (fieldView.getFormField().getEntryLimit() == 1) {
                        showAlertDialog(DIALOG_ID_SCAN_VALUE, fieldView.getScanValue(0), 0L, 0L);
                    } else {
                        showScanListFragment(fieldView.isReadOnly(), FieldControlType.Scan);
                    }
                    focusChangeListener.onFocusChange(v, true);
                    break;
                case NFC:
                    if (fieldView.getFormFieldDataList().size() == 1) {
                        showAlertDialog(DIALOG_ID_SCAN_VALUE, fieldView.getScanValue(0), 0L, 0L);
                    } else {
                        showScanListFragment(fieldView.isReadOnly(), FieldControlType.NFC);
                    }
                    focusChangeListener.onFocusChange(v, true);
                    break;
                case Repeatable:
                case Table:
                    showSectionItemsListFragment(getPageIndex(), currentActivityFieldIndex, fieldView.isReadOnly(), getFragmentManager());
                    focusChangeListener.onFocusChange(v, true);
                    break;
                case Attachment:
                    showAttachmentActivity(fieldView);
                    focusChangeListener.onFocusChange(v, true);
                    break;
            }
        }
    };

    /**
     * Long press on a camera field picks from the gallery, except in secure or republic builds,
     * and up to 10 images per field. It returns true for camera fields even when no picker opens.
     */
    private View.OnLongClickListener buttonFieldLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            currentActivityFieldIndex = (int) v.getTag();
            FieldView fieldView = getCurrentActivityField();
            switch (fieldView.getFormField().getControlType()) {
                case Camera:
                    // Gallery picking is not available in secure or republic builds
                    if (!BuildConfigUtils.isSecure() && !BuildConfigUtils.isRepublic()) {
                        if (fieldView.getFormFieldDataList().size() >= 10) {
                            Utilities.showMessage(context, context.getResources().getString(R.string.camera_limit));
                        } else {
                            Log.debug("buttonFieldLongClickListener - launching gallery");
                            ExtAppsManager.launchImageGalleryPicker(FormPagerFragment.this,GALLERY_INTENT);
                            focusChangeListener.onFocusChange(v, true);
                        }
                    }

                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * The trash icon on scan and NFC banners asks to delete the first entry; dialogPositive then
     * calls onScanDeleted.
     */
    private View.OnClickListener buttonFieldBannerTrashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentActivityFieldIndex = (int) v.getTag();
            FieldView fieldView = getCurrentActivityField();
            if (fieldView.getFormField().getControlType() == FieldControlType.Scan ||
                fieldView.getFormField().getControlType() == FieldControlType.NFC) {
                FormFieldData scanData = fieldView.getFormFieldDataList().get(0);
                showConfirmDialog(DIALOG_ID_DELETE_SCAN, R.string.really_delete_scan, R.string.delete, R.string.cancel, scanData);
                focusChangeListener.onFocusChange(v, true);
            }
        }
    };

    /**
     * The button's tag is the field index, which getCurrentActivityField and onActivityResult rely
     * on. A signature field takes one signature and a camera field up to 10 images.
     */
    private View.OnClickListener buttonFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentActivityFieldIndex = (int) v.getTag();
            FieldView fieldView = getCurrentActivityField();
            switch (fieldView.getFormField().getControlType()) {
                case Signature:
                    if (fieldView.getFormFieldDataList().size() >= 1) {
                        Utilities.showMessage(context, context.getResources().getString(R.string.signature_limit));
                    } else {
                        Log.debug("buttonFieldClickListener - launching signature activity");
                        Intent intent = new Intent(context, SignatureActivity.class);
                        intent.putExtra("formFolder", String.valueOf(formData.getFormHeaderId()));   // For signature folder
                        startActivityForResult(intent, SIGNATURE_INTENT);
                        listener.onSignatureActivityVisibilityChange(true);
                        focusChangeListener.onFocusChange(v, true);
                    }
                    break;
                case Camera:
                    if (fieldView.getFormFieldDataList().size() >= 10) {
                        Utilities.showMessage(context, context.getResources().getString(R.string.camera_limit));
                    } else {
                        Log.debug("buttonFieldClickListener - launching camera");
                        // Check permissions
                        if (PermissionManager.checkPermission(context, "android.permission.CAMERA")) {
                            // Launch the camera with a temporary file
                            String imageFileName = String.format(Locale.US, "%s%d", CAMERA_TEMP_IMAGE_FILE_PREFIX, System.currentTimeMillis());
                            cameraTempImageFile = new File(Utilities.getImagePath(context, String.valueOf(formData.getFormHeaderId()), imageFileName, true, false));
                            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", cameraTempImageFile);
                            Log.debug("buttonFieldClickListener - cameraTempImageFile: {}, {}", cameraTempImageFile.toString(), uri.toString());
                            ExtAppsManager.launchCamera(FormPagerFragment.this, uri, CAMERA_INTENT);
                            focusChangeListener.onFocusChange(v, true);
                        } else {
                            requestPermissions("android.permission.CAMERA", R.string.camera_permission_info);
                        }
                    }
                    break;
                case Audio:
                    Log.debug("buttonFieldClickListener - launching audio activity");
                    showAudioActivity(fieldView);
                    focusChangeListener.onFocusChange(v, true);
                    break;
                case Scan:
                    // The field decides from the current count whether another scan is allowed.
                    if (fieldView.getFormField().checkScanCount(fieldView.getFormFieldDataListSize())) {
                        Log.debug("buttonFieldClickListener - launching scan activity");
                        showScannerActivity(fieldView);
                    } else {
                        showAlertDialog(DIALOG_ID_MAX_SCANS, R.string.max_scans_error, 0L, 0L);
                    }
                    break;
                case NFC:
                    // NFC fields take a single read, so a field with data shows the max-scans
                    // alert instead.
                    if (!NfcManager.nfcEnabled(requireContext())) {
                        Log.debug("buttonFieldClickListener - NFC not enabled");
                        showAlertDialog(DIALOG_ID_NFC_NOT_ENABLED, R.string.nfc_not_enabled, 0L, 0L);
                    } else {
                        if (fieldView.getFormFieldDataList().isEmpty()) {
                            Log.debug("buttonFieldClickListener - launching NFC activity");
                            showNfcActivity();
                        } else {
                            showAlertDialog(DIALOG_ID_MAX_SCANS, R.string.nfc_max_scans_error, 0L, 0L);
                        }
                    }
                    break;
                case Repeatable:
                case Table:
                    Log.debug("buttonFieldClickListener - launching section form");
                    // Read-only fields only list existing items. Editable ones start a new item
                    // (instance -1) with cancelToList false, so cancelling returns to the main
                    // form rather than the list.
                    if (fieldView.isReadOnly()) {
                        // Start the read-only section form list
                        showSectionItemsListFragment(getPageIndex(), currentActivityFieldIndex, fieldView.isReadOnly(), getFragmentManager());
                    } else {
                        // Check max instance limit
                        boolean isSectionFormMaxItemsLimitReached = checkSectionMaxInstanceLimitAndShowError(
                                getPageIndex(), currentActivityFieldIndex, fieldView.getFormField());
                        if (!isSectionFormMaxItemsLimitReached) {
                            // Start the section form to add the first item
                            showSectionFormFragment(getPageIndex(), currentActivityFieldIndex, -1,false,false, getFragmentManager());
                        }
                    }
                    break;
                case Email:
                    Log.debug("buttonFieldClickListener - launching contacts picker");
                    // The contacts picker opens only below the field's address limit, after the
                    // contacts permission is granted.
                    if (!fieldView.hasMaxEmailAddresses()) {
                        if (PermissionManager.checkPermission(context, "android.permission.READ_CONTACTS")) {
                            ExtAppsManager.launchContactsPicker(FormPagerFragment.this,CONTACTS_INTENT);
                        } else {
                            requestPermissions("android.permission.READ_CONTACTS",R.string.contacts_permission_info);
                        }
                    } else {
                        Utilities.showMessage(context, getResources().getString(R.string.max_email_address_limit));
                    }
                    break;
                case Attachment:
                    Log.debug("buttonFieldClickListener - launching attachment activity");
                    showAttachmentActivity(fieldView);
                    focusChangeListener.onFocusChange(v, true);
                    break;
            }
        }
    };

    // Long clicks on fields are not handled
    private View.OnLongClickListener fieldLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };

    public boolean isDirty() {
        return formData.isDirty();
    }

    /**
     * Camera and audio captures leave temp files in the form folder; FileCleaner clears them after
     * each capture, successful or not.
     */
    private void cleanupTempFiles(Context context, int activityRequestId, long formHeaderId) {
        switch (activityRequestId) {
            case CAMERA_INTENT:
            case AUDIO_INTENT:
                FileCleaner.cleanForm(Utilities.getFormFolderPath(context, String.valueOf(formHeaderId)));
                break;
        }
    }

    private void decryptAudioFileAndShowAudioActivity(String audioFileEnc, String audioFileDec,
                                                      Intent audioActivityIntent) {
        new AudioFileDecryptTask().execute(audioFileEnc,audioFileDec,audioActivityIntent);
    }

    /**
     * Tells the main pager the item was closed without saving; it pops this sub-form and shows the
     * list when cancelToList is true.
     */
    private void finishCancelSectionForm() {
        // Inform parent pager that we aborted the section form. It will display the
        // list fragment if instructed to do so.
        mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, cancelToList, readOnly, getFragmentManager());
    }

    /**
     * The activity must implement FormActivityListener, otherwise the cast throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        listener = (FormActivityListener) activity;
    }

    /**
     * Decides the form type and loads definition and data. Restore and first-run branches test the
     * same keys in the same order, so module wins over order, order over timekeeping, and so on.
     * Any IllegalArgumentException aborts the fragment through the listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Deep links stay disabled while a form is open and are allowed again in onDestroy.
            DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);

            Bundle bundle = getArguments();
            // Retaining the instance keeps fields such as form across configuration changes, which
            // is why form is loaded only when it is still null.
            setRetainInstance(true);
            setHasOptionsMenu(true);
            da = DataAccess.getInstance();
            tablet = Utilities.isTablet();

            LinkifyManager.Companion.initTextClassifier(context);  // Setup linkifier

            moduleName = bundle.getString(MODULE_NAME);

            if (savedInstanceState != null) {
                // formHeaderId is read from the restored data before any branch uses it.
                formData = (FormData) savedInstanceState.getSerializable(FORM_DATA);
                formHeaderId = formData.getFormHeaderId();
                if (savedInstanceState.containsKey(MODULE)) {
                    formType = FORM_TYPE_MODULE;
                    module = (com.sollaren.customappbuilder.models.Module) savedInstanceState.getSerializable(MODULE);

                    if (form == null) {
                        form = da.getModuleForm(context, module.getCompanyModuleId(), formData.getModuleVersion(), module.getDefaultLangPack());
                    }
                    // Module form
                    // formHeaderId already set from formData
                    if (savedInstanceState.containsKey(API_FIELD_VALUES)) {
                        apiFieldValues = (HashMap<String, String>) savedInstanceState.getSerializable(API_FIELD_VALUES);
                    }
                } else if (savedInstanceState.containsKey(ORDER_JOB_ID)) {
                    // Order forms reload the job and status form from storage; the form data
                    // itself comes from the saved FormData.
                    formType = FORM_TYPE_ORDER;
                    long orderJobId = savedInstanceState.getLong(ORDER_JOB_ID);
                    Log.debug("onCreate w savedInstanceState - orderJobId: {} statusIndex: {}", orderJobId, savedInstanceState.getInt(STATUS_INDEX));
                    orderJob = da.getOrderJob(orderJobId);
                    orderJob.setFormDataStatusIndex(savedInstanceState.getInt(STATUS_INDEX));
                    form = da.getOrderStatusForm(orderJob.getOrderDefinitionId(), orderJob.getFormDataStatusIndex());
                    tag = OrderJobTag.create(orderJobId, orderJob.getFormDataStatusIndex());
                } else if (savedInstanceState.containsKey(TIMEKEEPING_EVENT) && !bundle.containsKey(FORM_TYPE)) {
                    formType = FORM_TYPE_TIMEKEEPING;

                    // Load the timekeeping event definition
                    timekeepingEvent = (TimekeepingEvent) bundle.getSerializable(TIMEKEEPING_EVENT);
                    tag = timekeepingEvent;
                    TimekeepingStatusDefinition statusDefinition = da.getModuleTimekeeingDefinition(
                            timekeepingEvent.getCompanyModuleId(), timekeepingEvent.getModuleVersion())
                            .findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());

                    // Start or end form
                    if (timekeepingEvent.isStart()) {
                        form = statusDefinition.getStartForm();
                    } else {
                        form = statusDefinition.getEndForm();
                    }
                } else if (bundle.containsKey(SECTION_FIELD_PATH)) {
                    // Section of module / order

                    formType = FORM_TYPE_SECTION;

                    // Order-read section items are rebuilt from the shared view model; other
                    // section items need the main pager as target fragment.
                    int viewModelType = bundle.getInt(VIEW_MODEL_TYPE, VIEW_MODEL_NONE);
                    if (viewModelType == VIEW_MODEL_ORDER_READ) {
                        orderReadViewModel = new ViewModelProvider(requireActivity()).get(OrderReadViewModel.class);

                        formHeaderId = bundle.getLong(FormPagerFragment.FORM_HEADER_ID);
                        sectionFieldPath = bundle.getString(SECTION_FIELD_PATH);
                        sectionFieldInstanceNum = bundle.getInt(SECTION_FIELD_INSTANCE_NUM);
                        cancelToList = bundle.getBoolean(CANCEL_TO_LIST);
                        readOnly = bundle.getBoolean(READ_ONLY);
                        FieldPathUtils.PathValues sectionFieldPathValues = FieldPathUtils.parsePath(sectionFieldPath);
                        sectionFieldPageIndex = sectionFieldPathValues.getPageIndex();
                        sectionFieldIndex = sectionFieldPathValues.getFieldIndex();

                        // Create the form
                        Form mainForm = orderReadViewModel.getForm();
                        FormField sectionField = mainForm.findFormField(sectionFieldPathValues.getPageIndex(), sectionFieldPathValues.getFieldIndex());

                        Log.debug("Re-starting section form: {} - path: {}", sectionField.getCaption(), sectionFieldPath);

                        formData = da.getSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldInstanceNum);
                        formData.setFormHeaderId(formHeaderId);
                        FormData mainFormData = new FormData();
                        mainFormData.setFieldValues(orderReadViewModel.getOrderFormData().getFieldValues());

                        // Create form from field section and main form data
                        form = Form.createFromSection(sectionFieldPageIndex, sectionFieldIndex, sectionField.getSection(), mainForm, mainFormData);
                    } else {  // viewModelType == VIEW_MODEL_NONE
                        // A section sub-form cannot build its form without the main pager, so a
                        // missing or wrong target fragment aborts.
                        Fragment fragment = getTargetFragment();
                        if (fragment == null || !(fragment instanceof FormPagerFragment)) {
                            throw new IllegalArgumentException("Target fragment is null or not an instance of FormPagerFragment");
                        }

                        mainFormPagerFragment = (FormPagerFragment) fragment;
                        sectionFieldPath = bundle.getString(SECTION_FIELD_PATH);
                        sectionFieldInstanceNum = bundle.getInt(SECTION_FIELD_INSTANCE_NUM);
                        cancelToList = bundle.getBoolean(CANCEL_TO_LIST);
                        readOnly = bundle.getBoolean(READ_ONLY);

                        Form mainForm = mainFormPagerFragment.getForm();
                        FieldPathUtils.PathValues sectionFieldPathValues = FieldPathUtils.parsePath(sectionFieldPath);
                        sectionFieldPageIndex = sectionFieldPathValues.getPageIndex();
                        sectionFieldIndex = sectionFieldPathValues.getFieldIndex();
                        FormField sectionField = mainForm.findFormField(sectionFieldPathValues.getPageIndex(), sectionFieldPathValues.getFieldIndex());

                        Log.debug("Re-starting section form: {} - path: {}", sectionField.getCaption(), sectionFieldPath);

                        // Create form from field section and main form data
                        form = Form.createFromSection(sectionFieldPageIndex, sectionFieldIndex, sectionField.getSection(), mainForm, mainFormPagerFragment.getFormData());

                        transferForm = da.getTransferForm(formHeaderId, true);
                    }
                } else if (bundle.containsKey(FORM_HEADER_ID)) {
                    // Transfer
                    formType = FORM_TYPE_TRANSFER;
                    // The transfer definition is reloaded, while page number and download flag
                    // come from saved state.
                    transferForm = da.getTransferForm(formHeaderId, true);
                    form = da.getTransferFormDefinition(transferForm.getCompanyModuleId(), transferForm.getVersion());
                    lastReceivedTransferPageNumber = savedInstanceState.getInt(LAST_RECEIVED_TRANSFER_PAGE_NUMBER, -1);
                    allBinariesDownloaded = savedInstanceState.getBoolean(ALL_BINARIES_DOWNLOADED, false);
                } else {
                    // The remaining case needs an explicit FORM_TYPE; only crew timekeeping sets
                    // up more state here.
                    if (!bundle.containsKey(FORM_TYPE)) {
                        throw new IllegalArgumentException("Invalid FormPagerFragment saved state");
                    }
                    // Crew timekeeping form
                    formType = bundle.getInt(FORM_TYPE);
                    if (formType == FORM_TYPE_CREW_TIMEKEEPING) {
                        timekeepingEvent = (TimekeepingEvent) bundle.getSerializable(TIMEKEEPING_EVENT);
                        Log.debug("Restarting crew timekeeping form - id: {}", timekeepingEvent.getId());
                        tag = timekeepingEvent;
                    }
                }

                // State shared by all form types.
                if (savedInstanceState.containsKey(POSITIONS)) {
                    positions = savedInstanceState.getIntArray(POSITIONS);
                }
                currentActivityFieldIndex = savedInstanceState.getInt(CURRENT_ACTIVITY_FIELD_INDEX);
                currentFieldIndex = savedInstanceState.getInt(CURRENT_FIELD_INDEX);
                currentFieldState = savedInstanceState.getSerializable(CURRENT_FIELD_STATE);
                if (savedInstanceState.containsKey(CAMERA_TEMP_IMAGE_FILE)) {
                    cameraTempImageFile = (File) savedInstanceState.getSerializable(CAMERA_TEMP_IMAGE_FILE);
                }
                formDraft = savedInstanceState.getBoolean(IS_FORM_DRAFT);
                if (savedInstanceState.containsKey(DELETED_IMAGE_FILES)) {
                    deletedBinaryFiles = savedInstanceState.getStringArrayList(DELETED_IMAGE_FILES);
                }
                fragmentContainerId = savedInstanceState.getInt(FRAGMENT_CONTAINER_ID, 0);
                hideSaveDraft = savedInstanceState.getBoolean(HIDE_SAVE_DRAFT);
                paymentProcessed = savedInstanceState.getBoolean(PAYMENT_PROCESSED, false);
                pagesAddedAlready = savedInstanceState.getBoolean(PAGES_ADDED_ALREADY, false);
            } else {
                // Initial run
                if (bundle.containsKey(MODULE)) {
                    // A module form with a stored formHeaderId opens that draft and snapshots its
                    // section items so cancelForm can restore them.
                    formType = FORM_TYPE_MODULE;
                    module = (com.sollaren.customappbuilder.models.Module) bundle.getSerializable(MODULE);
                    formHeaderId = bundle.getLong(FORM_HEADER_ID, 0);
                    if (formHeaderId > 0) {
                        // Draft
                        formData = da.getSavedFormData(formHeaderId);

                        // Snapshot section form items so they can be restored on cancel
                        da.createSectionFormSnapshot(formHeaderId);

                        formDraft = true;
                        Log.debug("Loading form draft: {}", formHeaderId);
                        Analytics.INSTANCE.formDraftOpened();
                    } else {
                        // Start new
                        Log.debug("Starting new form: {}", module.getName());
                        // A new submission gets a new entity id, the module id and version, the
                        // creation time and the last known location.
                        formData = new FormData();
                        formData.setCompanyModuleId(module.getCompanyModuleId());
                        formHeaderId = da.getNewEntityId();
                        formData.setFormHeaderId(formHeaderId);
                        formData.setModuleVersion(module.getVersion());
                        formData.setCreated(new CustomDateTime());
                        Context localContext = context;
                        formData.setCreatedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(localContext));
                        hideSaveDraft = bundle.getBoolean(HIDE_SAVE_DRAFT);
                        // Outside values arrive encrypted as a JSON map, are decrypted and then
                        // checked against the form.
                        if (bundle.containsKey(API_FIELD_VALUES)) {
                            String apiFieldValueEnc = bundle.getString(API_FIELD_VALUES);
                            if (!TextUtils.isEmpty(apiFieldValueEnc)) {
                                HashMap<String, String> apiFieldValues = EncryptDecryptUtils.decryptHashMap(apiFieldValueEnc, EncryptDecryptFactory.create(), BaseModel.getGson());
                                apiFieldValues = validateAndCleanApiFieldValues(requireContext(), form, apiFieldValues);
                                this.apiFieldValues = apiFieldValues;
                            }
                        }
                        Analytics.INSTANCE.formOpened();
                    }
                    if (form == null) {
                        form = da.getModuleForm(context, module.getCompanyModuleId(), formData.getModuleVersion(), module.getDefaultLangPack());
                    }
                } else if (bundle.containsKey(ORDER_JOB_ID)) {
                    formType = FORM_TYPE_ORDER;
                    // Existing order data is copied in and big integers are converted to durations
                    // for duration fields; otherwise a new entity id starts the submission.
                    long orderJobId = bundle.getLong(ORDER_JOB_ID);
                    orderJob = da.getOrderJob(orderJobId);
                    orderJob.setFormDataStatusIndex(bundle.getInt(STATUS_INDEX));
                    form = da.getOrderStatusForm(orderJob.getOrderDefinitionId(), orderJob.getFormDataStatusIndex());
                    tag = OrderJobTag.create(orderJobId, orderJob.getFormDataStatusIndex());
                    formData = new FormData();
                    if (!orderJob.hasFormData() || orderJob.getFormData() == null) {
                        // No saved data yet, start new form submission data
                        formHeaderId = da.getNewEntityId();
                        Log.debug("Starting order form - orderJobId: {} statusIndex: {} formHeaderId: {}", orderJobId, bundle.getInt(STATUS_INDEX), formHeaderId);
                    } else {
                        formData.getFieldValues().addAll(orderJob.getFormData().getFieldValues());

                        // Convert big integers to durations
                        da.convertBigIntToDuration(form, formData);

                        formHeaderId = orderJob.getFormData().getFormHeaderId();
                        Log.debug("Loading order form draft - orderJobId: {} statusIndex: {} formHeaderId: {}", orderJobId, bundle.getInt(STATUS_INDEX), formHeaderId);
                        // A header id equal to the order job id shares one key space for binaries,
                        // so only a warning is logged.
                        if (formHeaderId == orderJobId) {
                            Log.warn("FormHeaderId = orderJobId, binary data loss is possible!");
                        }

                        formDraft = true;
                    }
                    formData.setFormHeaderId(formHeaderId);
                } else if (bundle.containsKey(TIMEKEEPING_EVENT) && !bundle.containsKey(FORM_TYPE)) {
                    // Timekeeping module
                    formType = FORM_TYPE_TIMEKEEPING;
                    // Timekeeping forms always start with new data under a new entity id.
                    timekeepingEvent = (TimekeepingEvent) bundle.getSerializable(TIMEKEEPING_EVENT);
                    Log.debug("Starting timekeeping form - id: {}", timekeepingEvent.getId());
                    tag = timekeepingEvent;
                    TimekeepingStatusDefinition statusDefinition = da.getModuleTimekeeingDefinition(
                        timekeepingEvent.getCompanyModuleId(), timekeepingEvent.getModuleVersion())
                            .findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());

                    // Start or end form
                    if (timekeepingEvent.isStart()) {
                        form = statusDefinition.getStartForm();
                    } else {
                        form = statusDefinition.getEndForm();
                    }

                    formData = new FormData();
                    formHeaderId = da.getNewEntityId();
                    formData.setFormHeaderId(formHeaderId);
                } else if (bundle.containsKey(SECTION_FIELD_PATH)) {
                    // Section of module / order form

                    formType = FORM_TYPE_SECTION;

                    // Same section setup as in the restore branch; here an instance of -1 starts
                    // empty data and any other number loads that stored item.
                    int viewModelType = bundle.getInt(VIEW_MODEL_TYPE, VIEW_MODEL_NONE);
                    if (viewModelType == VIEW_MODEL_ORDER_READ) {
                        orderReadViewModel = new ViewModelProvider(requireActivity()).get(OrderReadViewModel.class);

                        formHeaderId = bundle.getLong(FormPagerFragment.FORM_HEADER_ID);
                        sectionFieldPath = bundle.getString(SECTION_FIELD_PATH);
                        sectionFieldInstanceNum = bundle.getInt(SECTION_FIELD_INSTANCE_NUM);
                        cancelToList = bundle.getBoolean(CANCEL_TO_LIST);
                        readOnly = bundle.getBoolean(READ_ONLY);
                        FieldPathUtils.PathValues sectionFieldPathValues = FieldPathUtils.parsePath(sectionFieldPath);
                        sectionFieldPageIndex = sectionFieldPathValues.getPageIndex();
                        sectionFieldIndex = sectionFieldPathValues.getFieldIndex();

                        // Create the form
                        Form mainForm = orderReadViewModel.getForm();
                        FormField sectionField = mainForm.findFormField(sectionFieldPathValues.getPageIndex(), sectionFieldPathValues.getFieldIndex());

                        Log.debug("Starting order read section form: {} - path: {}", sectionField.getCaption(), sectionFieldPath);

                        formData = da.getSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldInstanceNum);
                        formData.setFormHeaderId(formHeaderId);
                        formData.setCreated(orderReadViewModel.getOrderFormData().getCreatedDate());

                        FormData mainFormData = new FormData();
                        mainFormData.setFieldValues(orderReadViewModel.getOrderFormData().getFieldValues());

                        // Create form from field section and main form data
                        form = Form.createFromSection(sectionFieldPageIndex, sectionFieldIndex, sectionField.getSection(), mainForm, mainFormData);
                    } else {  // viewModelType == VIEW_MODEL_NONE
                        Fragment fragment = getTargetFragment();
                        if (fragment == null || !(fragment instanceof FormPagerFragment)) {
                            throw new IllegalArgumentException("Target fragment is null or not an instance of FormPagerFragment");
                        }

                        mainFormPagerFragment = (FormPagerFragment) fragment;
                        formHeaderId = bundle.getLong(FORM_HEADER_ID);
                        sectionFieldPath = bundle.getString(SECTION_FIELD_PATH);
                        sectionFieldInstanceNum = bundle.getInt(SECTION_FIELD_INSTANCE_NUM);
                        cancelToList = bundle.getBoolean(CANCEL_TO_LIST);
                        readOnly = bundle.getBoolean(READ_ONLY);

                        Form mainForm = mainFormPagerFragment.getForm();
                        FieldPathUtils.PathValues sectionFieldPathValues = FieldPathUtils.parsePath(sectionFieldPath);
                        sectionFieldPageIndex = sectionFieldPathValues.getPageIndex();
                        sectionFieldIndex = sectionFieldPathValues.getFieldIndex();
                        FormField sectionField = mainForm.findFormField(sectionFieldPathValues.getPageIndex(), sectionFieldPathValues.getFieldIndex());

                        Log.debug("Starting section form: {} - path: {}", sectionField.getCaption(), sectionFieldPath);

                        if (sectionFieldInstanceNum == -1) {
                            // User tapped add button
                            formData = new FormData();
                        } else {
                            // User tapped edit button
                            formData = da.getSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldInstanceNum);
                        }
                        formData.setFormHeaderId(formHeaderId);

                        // Create form from field section and main form data
                        form = Form.createFromSection(sectionFieldPageIndex, sectionFieldIndex, sectionField.getSection(), mainForm, mainFormPagerFragment.getFormData());

                        transferForm = da.getTransferForm(formHeaderId, true);
                    }
                } else if (bundle.containsKey(FORM_HEADER_ID)) {
                    // Transfer
                    formType = FORM_TYPE_TRANSFER;
                    // A transfer opens its definition, then either copies all received submissions
                    // into new data or loads the saved draft.
                    formHeaderId = bundle.getLong(FORM_HEADER_ID);
                    this.transferForm = da.getTransferForm(formHeaderId, true);
                    form = da.getTransferFormDefinition(transferForm.getCompanyModuleId(), transferForm.getVersion());
                    if (form == null || form.isEmpty()) {
                        throw new IllegalArgumentException("Form definition not found for transfer");
                    }

                    formData = da.getSavedFormData(formHeaderId);
                    if (formData == null) {
                        // No saved form data yet, start new form submission data
                        Log.debug("Starting transfer form - formHeaderId: {}", formHeaderId);
                        formData = new FormData();
                        this.transferForm.addSubmissionsToFormData(formData);
                        Analytics.INSTANCE.transferOpened();
                    } else {
                        // Form already has some data
                        Log.debug("Loading transfer form draft - formHeaderId: {}", formHeaderId);
                        formDraft = true;
                        Analytics.INSTANCE.transferDraftOpened();
                    }
                    formData.setFormHeaderId(formHeaderId);
                    formData.setCompanyModuleId(transferForm.getCompanyModuleId());
                    formData.setModuleVersion(transferForm.getVersion());
                    formData.setCreated(transferForm.getCreated());
                    // Fixes duration fields of section items and snapshots them so cancelling
                    // restores them.
                    da.fixSectionFormDurationFields(formHeaderId, form);
                    da.createSectionFormSnapshot(formHeaderId);
                    // The decline message appears only for a declined transfer still in New sync
                    // status.
                    SyncStatusType syncStatusType = SyncStatusType.valueOf(bundle.getString(SYNC_STATUS));
                    showTransferDeclinedMessage = transferForm.getDeclined() &&
                            (syncStatusType == SyncStatusType.New);
                } else if (bundle.containsKey(FORM_TYPE)) {
                    // Crew timekeeping form
                    formType = bundle.getInt(FORM_TYPE);
                    // Crew timekeeping forms start with new data under a new entity id.
                    if (formType == FORM_TYPE_CREW_TIMEKEEPING) {
                        timekeepingEvent = (TimekeepingEvent) bundle.getSerializable(TIMEKEEPING_EVENT);
                        Log.debug("Starting crew timekeeping form - id: {}", timekeepingEvent.getId());
                        tag = timekeepingEvent;
                        formData = new FormData();
                        formHeaderId = da.getNewEntityId();
                        formData.setFormHeaderId(formHeaderId);
                    }
                } else {
                    // No known key was found, so the fragment aborts.
                    throw new IllegalArgumentException("FormPagerFragment needs a module or order job ID or timekeeping event or a section formField path");
                }
                // An unsupported engine version marks the fragment aborted and tells the listener,
                // but the wiring below still runs.
                if (!form.isEngineVersionSupported()) {
                    fragmentAborted = true;
                    Log.error("Form display aborted due to form engine version not supported - {}", form.getEngineVersionsStr());
                    Utilities.showMessage(context, context.getResources().getString(R.string.form_engine_error));
                    listener.fragmentAbort();
                }
            }

            // Transfer points are worked out for every form type once form and data are known.
            nextVisibleTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
            prevVisibleTransferPointPageNumber = TransferForm.getPrevVisibleTransferPointPageNumber(
                    nextVisibleTransferPointPageNumber, form, formData);
            Log.debug("onCreate(): prevVisibleTransferPointPageNumber={}, nextVisibleTransferPointPageNumber={}",
                    prevVisibleTransferPointPageNumber, nextVisibleTransferPointPageNumber);

            // Wires the data and this fragment into the form, so calculations and conditions call
            // setCalculationResult and setConditionResult.
            form.setFormData(formData);
            form.setDataAccess(da);
            form.setCalcCondResultListener(this);
            permissionManager = new PermissionManager(requireActivity(), this);
        } catch (IllegalArgumentException e) {
            // Shows the message, logs it, reports it to the crash reporter and aborts.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            Log.error("Error in onCreate", e);
            Crashes.trackError(e);
            fragmentAborted = true;
            listener.fragmentAbort();
        }
    }

    /**
     * Transfer forms get their own menu; section sub-forms clear the host activity's menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (formType == FORM_TYPE_TRANSFER) {
            inflater.inflate(R.menu.menu_transfer_form, menu);
        } else if (form != null && !form.isMainForm()) {
            // Only show the options menu for the main form
            menu.clear();
        }
    }

    /**
     * Records the container id so sub-fragments can be placed in it; container must not be null.
     * Aborted fragments return only the empty layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
        view = inflater.inflate(R.layout.fragment_form_pager, container, false);

        fragmentContainerId = container.getId();

        if (!fragmentAborted) {
            viewPager = (CustomViewPager) view.findViewById(R.id.form_viewpager);
            viewPager.setPageTransformer(true, new DepthPageTransformer());
            viewPager.setOnPageChangeListener(pageChangelistener);
            viewPager.setListener(this);

            pageViews = new ArrayList<View>();

            addPages();
        }

        return view;
    }

    /**
     * Allows deep links again now the form is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }

    /**
     * Sends with a Submit action when nobody can receive the transfer; the completion flag is true
     * except for transfer forms.
     */
    @Override
    public void onNoTransferUsersAvailable() {
        // Send data without the data transfer
        formData.setTransfer(-1,"", TransferActionType.Submit, null,
                formType != FORM_TYPE_TRANSFER, da.getNewEntityId());
        Analytics.INSTANCE.formTransferredNoUser();
        doSendForm();
    }

    /**
     * Decline maps to action 0 and cancel to 1, matching onTransferDeclineOrCancel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_transfer_form_decline:
                showTransferDeclineOrCancelDialog(0);
                return true;
            case R.id.menu_transfer_form_cancel:
                showTransferDeclineOrCancelDialog(1);
                return true;
            case R.id.menu_transfer_form_help:
            case R.id.form_menu_help:
            case R.id.form_time_menu_help:
                showInfoDialog(true);
                return true;
            case R.id.menu_transfer_form_decline_message:
                showTransferDeclineMessageDialog(transferForm);
                return true;
            default:
                return false;
        }
    }

    /**
     * Page list and table of contents pass a page number; it is turned into a pager position
     * before switching.
     */
    @Override
    public void onPageSelected(int pageNumber) {
        for (int i = 0; i < pageViews.size(); i++) {
            PageView pg = (PageView) pageViews.get(i);
            if (pg.getPageNumber() == pageNumber){
                viewPager.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * The save-work receiver is registered only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    /**
     * A hidden draft button also hides the save menu item; transfers hide the decline-message item
     * unless declined and the decline item for the first user.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (hideSaveDraft) {
            MenuItem saveItem = menu.findItem(R.id.form_menu_save);
            if (saveItem != null) {
                saveItem.setVisible(false);
            }
        } else if (formType == FORM_TYPE_TRANSFER) {
            if (!transferForm.getDeclined()) {
                // Hide decline message menu item
                MenuItem declineMessageItem = menu.findItem(R.id.menu_transfer_form_decline_message);
                if (declineMessageItem != null) {
                    declineMessageItem.setVisible(false);
                }
            }

            if (transferForm.isFirstUser()) {
                // Hide decline item in overflow options menu
                MenuItem declineItem = menu.findItem(R.id.menu_transfer_form_decline);
                if (declineItem != null) {
                    declineItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.SAVE_WORK");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Scroll offsets are recorded per page; focus index is copied into savedFieldIndex for
     * addPagesInit.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (module != null) {
            outState.putSerializable(MODULE, module);
        }
        if (orderJob != null) {
            outState.putLong(ORDER_JOB_ID, orderJob.getOrderJobId());
            outState.putInt(STATUS_INDEX, orderJob.getFormDataStatusIndex());
        }
        if (timekeepingEvent != null) {
            outState.putSerializable(TIMEKEEPING_EVENT, timekeepingEvent);
        }

        outState.putSerializable(FORM_DATA, formData);
        outState.putInt(CURRENT_ACTIVITY_FIELD_INDEX, currentActivityFieldIndex);
        outState.putInt(CURRENT_FIELD_INDEX, currentFieldIndex);
        if (currentFieldState != null) {
            outState.putSerializable(CURRENT_FIELD_STATE, (Serializable) currentFieldState);
        }
        if (pageViews != null) {
            // Sized by form pages because pageViews holds one view per form page.
            positions = new int[form.getPages().size()];
            int numPageViews = positions.length;
            for (int i = 0; i < numPageViews; i++) {
                int y = pageViews.get(i).getScrollY();
                positions[i] = y;
            }
            outState.putIntArray(POSITIONS, positions);
        }
        if (cameraTempImageFile != null) {
            outState.putSerializable(CAMERA_TEMP_IMAGE_FILE, cameraTempImageFile);
        }

        // Restored in addPagesInit() to set the focus on the field
        savedFieldIndex = currentFieldIndex;

        outState.putBoolean(IS_FORM_DRAFT, formDraft);
        if (deletedBinaryFiles != null) {
            outState.putStringArrayList(DELETED_IMAGE_FILES, (ArrayList) deletedBinaryFiles);
        }

        outState.putInt(FRAGMENT_CONTAINER_ID, fragmentContainerId);
        outState.putBoolean(HIDE_SAVE_DRAFT, hideSaveDraft);
        outState.putInt(LAST_RECEIVED_TRANSFER_PAGE_NUMBER, lastReceivedTransferPageNumber);
        outState.putBoolean(ALL_BINARIES_DOWNLOADED, allBinariesDownloaded);
        if (apiFieldValues != null) {
            outState.putSerializable(API_FIELD_VALUES, apiFieldValues);
        }
        outState.putBoolean(PAYMENT_PROCESSED, paymentProcessed);
        outState.putBoolean(PAGES_ADDED_ALREADY, pagesAddedAlready);
    }

    /**
     * Dismisses open field pickers and the help dialog so they do not outlive the stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((currentFieldDialog != null) && currentFieldDialog.isShowing()) {
            currentFieldDialog.dismiss();
        }
        if (dialogInfo != null) {
            if (dialogInfo.isShowing()) {
                dialogInfo.dismiss();
            }
            dialogInfo = null;
        }
    }

    /**
     * Action 0 declines and anything else cancels; the form is then sent.
     */
    @Override
    public void onTransferDeclineOrCancel(int transferAction, String decision) {
        formData.setTransfer(-1,"",
                transferAction == 0 ?
                        TransferActionType.Decline : TransferActionType.Cancel,
                decision, false, da.getNewEntityId());
        if (formData.isTransferCancel()) {
            Analytics.INSTANCE.transferCancelled();
        } else {
            Analytics.INSTANCE.transferDeclined();
        }
        doSendForm();
    }

    /**
     * Marks the data for transfer to the chosen user and sends; the completion flag is true except
     * for transfer forms.
     */
    @Override
    public void onTransferUserSelected(TransferUser user) {
        formData.setTransfer(user.getId(), user.getName(), TransferActionType.Transfer,
                null, formType != FORM_TYPE_TRANSFER, da.getNewEntityId());
        Analytics.INSTANCE.formTransferred();
        doSendForm();
    }

    /**
     * Finishes setup once the view exists; first dialogs wait while a declined transfer downloads
     * its binaries.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        if (!fragmentAborted) {
            addPagesInit();

            // onBinaryBatchDownloadComplete() shows the dialogs after downloading
            boolean binariesDownloading = downloadBinariesForDecline();

            if (!binariesDownloading) {
                showInitialDialogs();
            }
        }
    }

    @Override
    public void onExternalBinaryDownloadNeeded(@NonNull String fieldPath) {
    }

    /**
     * Batch tags for section items have no view in this pager, so only their download is kept.
     * Main form images refresh their thumbnail; single downloads also reopen the image or audio
     * screen that asked for them.
     */
    @Override
    public void onBinaryDownloadComplete(@NonNull BinaryTag binaryTag, boolean batchDownload) {
        Log.debug("onBinaryDownloadComplete(): {}, isBatch={}", binaryTag, batchDownload);

        if (!(batchDownload) || (batchDownload && !(binaryTag.isSection()))) {
            // Update UI or show activity
            String fieldPath = FieldPathUtils.buildPath(binaryTag.getPageIndex(), binaryTag.getFieldIndex());
            FieldView fieldView = fieldViewMap.get(fieldPath);
            if (fieldView != null) {
                if (binaryTag.getFfbd().getBinaryDataType() == FormFieldBinaryData.BINARY_TYPE_IMAGE) {
                    // Image
                    fieldView.updateThumbnail(binaryTag, false);
                    if (!batchDownload) {
                        // Launch edit image activity
                        Log.debug("onBinaryDownloadComplete(): Showing edit image activity");
                        showEditImageActivity(binaryTag);
                    }
                } else if ((binaryTag.getFfbd().getBinaryDataType() == FormFieldBinaryData.BINARY_TYPE_AUDIO) && !(batchDownload)) {
                    // Launch audio activity
                    Log.debug("onBinaryDownloadComplete(): Showing audio activity");
                    showAudioActivity(fieldView);
                }
            } else {
                Log.error("onBinaryDownloadComplete(): fieldView not found");
            }
        } else {
            // Suppress field UI update due to received section type in batch
            Log.error("onBinaryDownloadComplete(): Suppressing UI update because in batch and tag is a section");
        }

        // During a batch the progress dialog stays until onBinaryBatchDownloadComplete.
        if (!batchDownload) {
            closeProgressDialog();
        }
    }

    /**
     * Login errors are stored. A failed batch abandons the form: section sub-forms close,
     * transfers are cancelled and popped.
     */
    @Override
    public void onBinaryDownloadError(List<? extends BinaryTag> binaryTags, TransportError transportError, boolean batchDownload) {
        Log.debug("onBinaryDownloadError(): {} transportError={}, batchDownload={}",
                binaryTags, transportError.toString(), batchDownload);
        closeProgressDialog();
        Utilities.showMessage(context, transportError.toString());
        if (transportError.isUnauthroizedOrForbiddenOrGone()) {
            da.saveLoginError(transportError);
        }
        if(batchDownload) {
            // Batch download failed so abort
            if (formType == FORM_TYPE_SECTION) {
                finishCancelSectionForm();
            } else {
                // Transfer
                cancelForm();
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Marks binaries downloaded, so a recreated fragment skips the batch, then shows the first
     * dialogs.
     */
    @Override
    public void onBinaryBatchDownloadComplete() {
        Log.debug("onBinaryBatchDownloadComplete()");

        closeProgressDialog();

        allBinariesDownloaded = true;

        showInitialDialogs();
    }

    /**
     * New submissions that were never saved lose their folder and section items; drafts and
     * transfers get their section items back from the snapshot.
     */
    public void cancelForm() {
        // Cancel module form data and order status form data changes and other cleanup
        if (formType == FORM_TYPE_TRANSFER) {
            da.restoreSectionFormSnapshot(formHeaderId);
        } else if (!formDraft) {
            Utilities.deleteFolder(context, String.valueOf(formHeaderId));
            da.deleteSectionFormItems(formHeaderId);
        } else {
            da.restoreSectionFormSnapshot(formHeaderId);
        }

        da.savePaymentIntentInfo(null);
    }

    /**
     * Checks pages before the next transfer point, skipping read-only pages and custom list
     * children, and stops at the first failing field, highlighting it and returning false.
     */
    public boolean checkReqFields() {
        FieldView fieldView;
        PageView pageView;

        // Restrict the search area to prevent the user from sending
        // post-transfer data.
        int lastPageNumber = nextVisibleTransferPointPageNumber;
        // With no transfer point ahead every page is checked.
        if (lastPageNumber == -1) {
            lastPageNumber = pageViews.size();
        }
        for (int i = 0; i < lastPageNumber; i++) {
            pageView = (PageView) pageViews.get(i);

            if (pageView.isReadOnly()) {
                // Skip read-only pages
                continue;
            }

            for (int j = 0; j < pageView.getFieldViews().size(); j++) {
                FormField field;
                String value;
                // Field views are in a sparse map keyed by field index, so iteration uses keyAt.
                final int ref = pageView.getFieldViews().keyAt(j);
                fieldView = (FieldView) pageView.getFieldViews().get(ref);

                if (fieldView.getFormField().isCustomListChild()) {
                    continue;  // Ignore custom list children
                }

                switch (fieldView.getFormField().getControlType()) {
                    // Drop-down values no longer among the choices are cleared quietly; the
                    // required check below can then catch them.
                    case StaticDropDown:
                        if (fieldView.getFormField().getLookupValues() != null) {
                            if (!fieldView.getFormField().getLookupValues().containsKey(fieldView.getFormFieldData().getValue())) {
                                fieldView.getFormFieldData().setValue(null);
                            }
                        } else if (fieldView.getFormField().getValues() != null) {
                            if (!fieldView.getFormField().getValues().contains(fieldView.getFormFieldData().getValue())) {
                                fieldView.getFormFieldData().setValue(null);
                            }
                        }
                        break;
                    case Phone:
                        switch (fieldView.getFormField().getPhoneFormat()) {
                            case US:
                                if (fieldView.getFormFieldData().getValue() != null) {
                                    // Non-digits are removed and at least 10 digits are required:
                                    // "(555) 12-34" keeps 7 digits and fails.
                                    value = ((String) fieldView.getFormFieldData().getValue()).replaceAll("[^\\d]", "");
                                    if (value.length() < 10) {
                                        highlightField(context.getResources().getString(R.string.invalid_ptn), pageView, fieldView, i);
                                        return false;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case Email:
                        CustomEmailField customEmailField = (CustomEmailField) fieldView.getView();
                        // Empty email fields pass here; valid ones are normalized through
                        // updateEmailField.
                        if (!customEmailField.isEmpty()) {
                            if (!customEmailField.isValid()) {
                                highlightField(context.getResources().getString(R.string.invalid_email), pageView, fieldView, i);
                                return false;
                            }
                            fieldView.updateEmailField();
                        }
                        break;
                    case Repeatable:
                    case Table:
                        // Hidden section fields are exempt from the minimum item count.
                        int minCount = fieldView.getFormField().getSection().getMinInstanceCount();
                        field = fieldView.getFormField();
                        FormFieldData fieldData = fieldView.getFormFieldData();
                        int itemCount = da.getSectionFormItemsCount(formHeaderId, fieldData.getPageIndex(), fieldData.getFieldIndex());
                        if (itemCount < minCount && !fieldData.isHidden()) {
                            Log.debug("Min section form limit not reached: actual: {} min: {}", itemCount, minCount);
                            CharSequence warningMessage = String.format(getString(R.string.section_min_item_warning), field.getCaption(), minCount);
                            highlightField(warningMessage, pageView, fieldView, i);
                            return false;
                        }
                        break;
                    default:
                        break;
                }

                // A visible required field fails when it has no value and no list entries, except
                // NFC fields on devices without NFC support.
                if (fieldView.getFormField().isRequired()) {
                    if (fieldView.getVisibility() == View.VISIBLE) {
                        if (fieldView.getFormFieldData() == null || (fieldView.getFormFieldData().getValues() == null && fieldView.getFormFieldData().getValue() == null)) {
                            if (fieldView.getFormFieldDataList() == null || (fieldView.getFormFieldDataList().size() <= 0 &&
                                    (fieldView.getFormField().getControlType() != FieldControlType.NFC || !NfcManager.nfcNotSupported(requireContext())))) {
                                String message = String.format(context.getResources().getString(R.string.required_warning), fieldView.getFormField().getCaption());
                                highlightField(message, pageView, fieldView, i);
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Drops cached aggregate values of a section field so calculations use the changed item list.
     */
    public void clearSectionFormFieldAggValuesCache(int pageIndex, int sectionFieldIndex) {
        FormFieldData formFieldData = formData.findFieldValue(pageIndex, sectionFieldIndex);
        formFieldData.clearAggregatValuesCache();
    }

    /**
     * Tablet page list; tapping a row switches to that page.
     */
    public void createPageList(View v){
        pageList = (ListView)v.findViewById(R.id.form_listview);
        pageList.setAdapter(pageListAdapter);
        pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PageView page = (PageView) pageListAdapter.getItem(position);
                onPageSelected(page.getPageNumber());
            }
        });
    }

    /**
     * Called by a section sub-form on close: clears the aggregate cache, pops the sub-form and
     * optionally shows the item list.
     */
    public void sectionFormClosed(int pageIndex, int fieldIndex, boolean showList, boolean readOnly, FragmentManager fragmentManager) {
        // Called by section form fragment as a way to communicate back with module
        // form section field item list. The list will be called if showList == true.
        clearSectionFormFieldAggValuesCache(pageIndex, fieldIndex);
        fragmentManager.popBackStack();
        if (showList) {
            showSectionItemsListFragment(pageIndex, fieldIndex, readOnly, fragmentManager);
        }
    }

    /**
     * Opens an empty sub-form from the list; cancelToList true returns to the list on cancel.
     */
    public void sectionItemsListFragmentAdd(int pageIndex, int fieldIndex, FragmentManager fragmentManager) {
        showSectionFormFragment(pageIndex, fieldIndex, -1,true, false, fragmentManager);
    }

    /**
     * Opens a stored item from the list in read-only or editable mode.
     */
    public void sectionItemsListFragmentItemSelected(int pageNumber, int fieldIndex, int instanceNumber, boolean effectiveReadOnly, FragmentManager fragmentManager) {
        showSectionFormFragment(pageNumber, fieldIndex, instanceNumber,true, effectiveReadOnly, fragmentManager);
    }

    /**
     * Clears focus before validation so an edited field writes its value first.
     */
    public void sendForm() {
        Utilities.hideKeyboard(context, view);
        clearFieldFocus();

        if (checkReqFields()) {
            doSendFormWithTransferCheck();
        }

    }

    /**
     * Deletes queued files, drops the snapshot since the saved state is the new baseline, and
     * hands the data to the listener.
     */
    public void saveForm() {
        Utilities.hideKeyboard(context, view);
        clearFieldFocus();
        deleteDeletedBinaryFiles();
        da.savePaymentIntentInfo(null);

        if (formDraft || formType == FORM_TYPE_TRANSFER) {
            da.deleteSectionFormSnapshot(formHeaderId);
        }

        listener.onSaveFormDraft(formData, tag);
        if (formType == FORM_TYPE_MODULE) {
            if (!formDraft) {
                Analytics.INSTANCE.formDraftSavedFirst();
            } else {
                Analytics.INSTANCE.formDraftSavedAgain();
            }
        } else if (formType == FORM_TYPE_TRANSFER) {
            if (!formDraft) {
                Analytics.INSTANCE.transferDraftSavedFirst();
            } else {
                Analytics.INSTANCE.transferDraftSavedAgain();
            }
        }
    }

    /**
     * In a section sub-form, section field paths are mapped onto page 1 with the section field
     * index, where the sub-form keeps those fields.
     */
    @Override
    public void setCalculationResult(String fieldPath, Object result) {
        if (formType == FORM_TYPE_SECTION && FieldPathUtils.isSectionFieldPath(fieldPath)) {
            FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);
            fieldPath = FieldPathUtils.buildPath(1, pathValues.getSectionFieldIndex());
        }

        FieldView ff = getFieldView(fieldPath);
        if (ff != null) {
            ff.setValue(result);
        }
    }

    /**
     * A true result hides the field or page and false shows it. Section sub-forms map section
     * paths onto their own fields first.
     */
    @Override
    public void setConditionResult(String fieldPath, boolean result) {
        if (formType == FORM_TYPE_SECTION) {
            if (FieldPathUtils.isSectionFieldPath(fieldPath)) {
                FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);
                fieldPath = FieldPathUtils.buildPath(pathValues.getPageIndex(), pathValues.getSectionFieldIndex());
            }

            LinearLayout fieldLayout = getFieldView(fieldPath);
            if (fieldLayout != null) {
                fieldLayout.setVisibility(result ? View.GONE : View.VISIBLE);
            }
        } else {
            if (FieldPathUtils.isFieldPath(fieldPath)) {
                // Hide field
                LinearLayout fieldLayout = getFieldView(fieldPath);
                if (fieldLayout != null) {
                    fieldLayout.setVisibility(result ? View.GONE : View.VISIBLE);
                }
            } else {
                // Hide page
                PageView pageView = getPageView(fieldPath);
                if (pageView != null) {
                    // Hiding or showing a page can move transfer points, so both are recomputed.
                    pageView.setVisibility(result ? View.GONE : View.VISIBLE);

                    nextVisibleTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
                    prevVisibleTransferPointPageNumber = TransferForm.getPrevVisibleTransferPointPageNumber(
                            nextVisibleTransferPointPageNumber, form, formData);
                    Log.debug("setConditionResult(): prevVisibleTransferPointPageNumber={}, nextVisibleTransferPointPageNumber={}",
                            prevVisibleTransferPointPageNumber, nextVisibleTransferPointPageNumber);

                    boolean displayedPageHidden = (currentPageNumber == pageView.getPageNumber()) && result;
                    // If the page on screen was hidden, the pager moves to the nearest visible
                    // page before it; page 3 hidden searches back from 2, and page 0 stays at 0.
                    if (displayedPageHidden) {
                        // Jump to visible page
                        int nextPageIndex = (currentPageNumber > 0) ? getNextVisiblePage(currentPageNumber - 1, currentPageNumber, false) : 0;
                        if (nextPageIndex != currentPageNumber) {
                            viewPager.setCurrentItem(nextPageIndex);
                        }
                    }

                    // Page list and footer follow the new visibility.
                    updatePageListAdapter(pageView);
                    updateFooterButtons();
                }
            }
        }

    }

    /**
     * The opaque tag for the listener.
     */
    public Object getTag2() {
        return tag;
    }

    /**
     * Sets up footer buttons per form type, then Next, Previous and the table of contents for
     * forms with more than one page.
     */
    public void setFooterControls() {
        Button sendButton = (Button) view.findViewById(R.id.form_footer_button_send);
        Button draftButton = (Button) view.findViewById(R.id.form_footer_button_draft);
        Button cancelButton = (Button) view.findViewById(R.id.form_footer_button_cancel);
        Button saveButton = (Button) view.findViewById(R.id.form_footer_button_save_add);
        Button doneButton = (Button) view.findViewById(R.id.form_footer_button_done);

        switch (formType) {
            case FORM_TYPE_MODULE:
            case FORM_TYPE_ORDER:
            case FORM_TYPE_TRANSFER:
                // When draft saving is hidden, Cancel replaces the draft button and acts as the
                // back key.
                if (!hideSaveDraft) {
                    draftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveForm();
                        }
                    });
                } else {
                    // Save draft hidden
                    draftButton.setVisibility(View.GONE);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utilities.hideKeyboard(context, view);
                            ((FormActivity) listener).onBackPressed();
                        }
                    });
                    cancelButton.setVisibility(View.VISIBLE);
                }

                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendForm();
                    }
                });
                break;
            case FORM_TYPE_TIMEKEEPING:
            case FORM_TYPE_CREW_TIMEKEEPING:
                // Timekeeping forms have no drafts; cancelling goes to the matching activity.
                draftButton.setVisibility(View.GONE);
                // Set cancel button click handler
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.hideKeyboard(context, view);
                        if (formType == FORM_TYPE_TIMEKEEPING) {
                           ((TimekeepingActivity) listener).onCancelPressed(timekeepingEvent);
                        } else if (formType == FORM_TYPE_CREW_TIMEKEEPING) {
                            ((CrewTimekeepingActivityListener) listener).onCancelPressed(timekeepingEvent);
                        }
                    }
                });
                cancelButton.setVisibility(View.VISIBLE);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendForm();
                    }
                });
                break;
            // Section sub-forms have cancel, save-and-add and done. Read-only items keep only a
            // centred Close button; editing a stored item hides save-and-add.
            case FORM_TYPE_SECTION:
                draftButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);

                // Cancel handler
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelSectionForm();
                    }
                });
                cancelButton.setVisibility(View.VISIBLE);

                if (readOnly) {
                    // Once the cancel button is the only button it needs to be centered
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    cancelButton.setLayoutParams(lp);

                    // Set cancel button text and icon
                    cancelButton.setText(R.string.close_uc);
                    cancelButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_close_blue_32w, 0, 0);

                    // Hide save and add button
                    saveButton.setVisibility(View.GONE);
                } else {
                    // Save and add handler
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveAddSectionForm();
                        }
                    });
                    // Hide save and add button in edit mode
                    saveButton.setVisibility(isEditSectionFormItem()? View.GONE : View.VISIBLE);
                }

                if (readOnly) {
                    doneButton.setVisibility(View.GONE);
                } else {
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doneSectionForm();
                        }
                    });
                    doneButton.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Navigation controls are set up only for forms with more than one page.
        if (form.getPages() != null && form.getPages().size() > 1) {
            tocPages = (Button) view.findViewById(R.id.form_footer_button_pages);
            buttonNext = (TextViewRobotoRegular) view.findViewById(R.id.form_footer_button_next);
            buttonPrevious = (TextViewRobotoRegular) view.findViewById(R.id.form_footer_button_previous);
            updateFooterButtons();

            if (! tablet) {
                tocPages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormTocDialogFragment formTocFragment = FormTocDialogFragment.newInstance();
                        formTocFragment.setTargetFragment(FormPagerFragment.this, 0);
                        formTocFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.FormTocDialogFragment");
                    }
                });
            }
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next searches forward from the following page for a visible one before the
                    // next transfer point.
                    if (currentPageNumber < form.getPages().size() - 1) {
                        int nextPageNumber = currentPageNumber+1;

                        int newPageNumer = getNextVisiblePage(nextPageNumber, currentPageNumber, false);

                        if (newPageNumer != currentPageNumber) {
                            viewPager.setCurrentItem(newPageNumer);
                        }
                    }
                }
            });
            buttonPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Previous searches backward from the preceding page.
                    if (currentPageNumber > 0) {
                        int prevPageNumber = currentPageNumber-1;

                        int newPageNumer = getNextVisiblePage(prevPageNumber, currentPageNumber, false);

                        if (newPageNumer != currentPageNumber) {
                            viewPager.setCurrentItem(newPageNumer);
                        }
                    }
                }
            });
        }
    }

    /**
     * Blocks forward swipes onto the next transfer point or past it; with the next transfer point
     * at 4 and page 3 on screen, swiping forward is refused.
     */
    @Override
    public boolean isSwipeAllowed(boolean nextPage) {
        if (nextPage) {
            int hypotheticalNextPageNumber = currentPageNumber + 1 ;
            if ((nextVisibleTransferPointPageNumber != -1) && (hypotheticalNextPageNumber >= nextVisibleTransferPointPageNumber)) {
                // can not proceed past the next transfer point page
                return false;
            }
        }

        return true;
    }

    /**
     * Merges results of the screens started here into formData and the field view from
     * getCurrentActivityField. A result code other than OK only cleans temp files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.debug("onActivityResult - requestCode: {} resultCode: {}", requestCode, resultCode);

        if (resultCode == Activity.RESULT_OK) {

            // Gallery images are copied into the form folder under a new entity id, with an
            // overlay label.
            if (requestCode == GALLERY_INTENT) {
                Log.debug("onActivityResult - processing gallery image");

                String id;

                try {
                    Uri imageUri = intent.getData();
                    Log.debug("Gallery image URI: {}", imageUri.toString());
                    id = String.valueOf(da.getNewEntityId());
                    File storedPhotoFile = new File(Utilities.getImagePath(context, String.valueOf(formData.getFormHeaderId()), id, true, true));
                    Utilities.transferImage(context, null, imageUri, storedPhotoFile, getString(R.string.form_image_overlay), false);
                } catch (OutOfMemoryError e) {
                    Toast.makeText(context, getString(R.string.camera_oom_error), Toast.LENGTH_LONG).show();
                    Log.error("Error processing gallery image:", e);
                    Crashes.trackError(e);
                    return;
                } catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.error("Error processing gallery image:", e);
                    Crashes.trackError(e);
                    return;
                }

                FieldView fieldView = getCurrentActivityField();
                if (fieldView != null &&
                    fieldView.getFormField() != null && fieldView.getFormFieldDataList() != null) {
                    // Instance numbers follow the field's current entry count: a field with 2
                    // images gets instance 3.
                    FormFieldData data = new FormFieldData(getPageIndex(), fieldView.getFormField().getIndex(), fieldView.getFormFieldDataList().size()+1);
                    data.setCaptured(new CustomDateTime());
                    data.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                    FormFieldBinaryData ffbd = new FormFieldBinaryData();
                    ffbd.setId(id);
                    // Binary type 0 is set for every image, gallery or camera, and for signatures;
                    // audio uses 1.
                    ffbd.setBinaryDataType(0);
                    data.setValue(ffbd);
                    formData.getFieldValues().add(data);
                    fieldView.addImage(data, false);
                } else {
                    Toast.makeText(context, R.string.error_camera, Toast.LENGTH_SHORT).show();
                    Log.debug("onActivityResult - error processing gallery image");
                    Crashes.trackError(new Exception("Error processing camera image"));
                }
            } else if (requestCode == CAMERA_INTENT) {
                // Camera images move from the temp file to a file named by a new entity id; the
                // temp file reference is cleared whether or not this works.
                Log.debug("onActivityResult - processing camera image");

                String id;

                // Capture time is taken when the result arrives, before the image is processed.
                CustomDateTime dateTimeCamera = new CustomDateTime();

                try {
                    id = String.valueOf(da.getNewEntityId());
                    File storedPhotoFile = new File(Utilities.getImagePath(context, String.valueOf(formData.getFormHeaderId()), id, true, true));
                    Utilities.transferImage(context, cameraTempImageFile, null, storedPhotoFile, null, true);
                } catch (OutOfMemoryError e) {
                    Toast.makeText(context, getString(R.string.camera_oom_error), Toast.LENGTH_LONG).show();
                    Log.error("Error processing camera image:", e);
                    Crashes.trackError(e);
                    cleanupTempFiles(context, requestCode, formData.getFormHeaderId());
                    return;
                } catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.error("Error processing camera image:", e);
                    Crashes.trackError(e);
                    cleanupTempFiles(context, requestCode, formData.getFormHeaderId());
                    return;
                } finally {
                    cameraTempImageFile = null;
                }

                FieldView fieldView = getCurrentActivityField();
                if (fieldView != null &&
                    fieldView.getFormField() != null && fieldView.getFormFieldDataList() != null) {
                    FormFieldData data = new FormFieldData(getPageIndex(), fieldView.getFormField().getIndex(), fieldView.getFormFieldDataList().size()+1);
                    data.setCaptured(dateTimeCamera);
                    data.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                    FormFieldBinaryData ffbd = new FormFieldBinaryData();
                    ffbd.setId(id);
                    ffbd.setBinaryDataType(0);
                    data.setValue(ffbd);
                    formData.getFieldValues().add(data);
                    fieldView.addImage(data, false);
                } else {
                    Toast.makeText(context, R.string.error_camera, Toast.LENGTH_SHORT).show();
                    Log.debug("onActivityResult - error processing camera image");
                    Crashes.trackError(new Exception("Error processing camera image"));
                }
            } else if (requestCode == SIGNATURE_INTENT) {
                // The signature screen saved its own file and returns its id in the "id" extra.
                Log.debug("onActivityResult - processing signature");
                listener.onSignatureActivityVisibilityChange(false);

                FieldView fieldView = getCurrentActivityField();
                if (fieldView == null ||
                    fieldView.getFormField() == null || fieldView.getFormFieldDataList() == null) {
                    Toast.makeText(context, R.string.error_signature, Toast.LENGTH_SHORT).show();
                    Log.debug("onActivityResult - error processing signature");
                    Crashes.trackError(new Exception("Error processing signature"));
                } else {
                    FormFieldData data = new FormFieldData(getPageIndex(), fieldView.getFormField().getIndex(), fieldView.getFormFieldDataList().size()+1);
                    data.setCaptured(new CustomDateTime());
                    data.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                    FormFieldBinaryData ffbd = new FormFieldBinaryData();
                    ffbd.setId(intent.getStringExtra("id"));
                    ffbd.setBinaryDataType(0);
                    data.setValue(ffbd);
                    formData.getFieldValues().add(data);
                    fieldView.addImage(data, true);
                }
            } else if (requestCode == EDIT_INTENT) {
                // The image index in the tag is 0-based while field instances start at 1, hence
                // the +1.
                Log.debug("onActivityResult - processing image edit");

                BinaryTag binaryTag = (BinaryTag) intent.getSerializableExtra("binary_tag");
                boolean deleted = intent.getBooleanExtra("delete", false);

                FormFieldData data = formData.findFieldValue(binaryTag.getPageIndex(), binaryTag.getFieldIndex(), binaryTag.getImageIndex()+1);

                // Deleted image and thumbnail files are queued for deletion on save; edited notes
                // are copied into the stored data.
                if (deleted) {
                    if (deletedBinaryFiles == null) {
                        deletedBinaryFiles = new ArrayList<>();
                    }

                    String imgPath = Utilities.getImagePath(context, binaryTag.getFormHeaderId(),
                            binaryTag.getFfbd().getId(), false, true);
                    deletedBinaryFiles.add(imgPath);

                    String thumbPath = Utilities.getThumbnailPath(context, binaryTag.getFormHeaderId(),
                            binaryTag.getFfbd().getId(), false, true);
                    deletedBinaryFiles.add(thumbPath);

                    formData.removeFieldValue(data);
                    formData.setDirty(true);
                } else {
                    ((FormFieldBinaryData) data.getValue()).setNotes(binaryTag.getFfbd().getNotes());
                    data.setDirty(true);
                }

                FieldView fieldView = getFieldView(FieldPathUtils.buildPath(binaryTag.getPageIndex(), binaryTag.getFieldIndex()));
                fieldView.updateThumbnail(binaryTag, deleted);
            } else if (requestCode == CONTACTS_INTENT) {
                // Reads the first email row of the picked contact and adds it when it is a valid
                // address.
                Log.debug("onActivityResult - processing contact");
                Uri contactData = intent.getData();
                String contactId = contactData.getLastPathSegment();
                Cursor cursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        "contact_id=?", new String[]{contactId}, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        String email = cursor.getString(cursor.getColumnIndex("data1"));
                        if (email == null || email.length() == 0) {
                            Utilities.showMessage(context, getResources().getString(R.string.missing_contact_email));
                        }
                        if (!Utilities.isEmailValid(email)) {
                            Utilities.showMessage(context, getResources().getString(R.string.invalid_email));
                        } else {
                            getCurrentActivityField().addEmail(email);
                        }
                    } else {
                        Utilities.showMessage(context, getResources().getString(R.string.error_contact_email));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (requestCode == AUDIO_INTENT) {
                // Save adds a first recording or replaces the one there. Replacing queues the old
                // file for deletion and stores the new one under a new id so a cancelled draft
                // keeps the old file.
                Log.debug("onActivityResult - processing audio recording");
                try {
                    int result = intent.getIntExtra(AudioActivity.RESULT, AudioActivity.RESULT_CANCEL);
                    FieldView fieldView = getCurrentActivityField();
                    if (fieldView == null ||
                        fieldView.getFormField() == null || fieldView.getFormFieldDataList() == null) {
                        Toast.makeText(context, R.string.audio_error, Toast.LENGTH_SHORT).show();
                        Log.debug("onActivityResult - error processing audio recording");
                        Crashes.trackError(new Exception("Error processing audio recording"));
                    } else if (result == AudioActivity.RESULT_SAVE) {
                        if (fieldView.getFormFieldDataList().size() == 0) {
                            Log.debug("onActivityResult - saving new audio recording");
                            FormFieldData data = new FormFieldData(getPageIndex(), fieldView.getFormField().getIndex(), DEFAULT_AUDIO_FORM_DATA_INSTANCE);
                            data.setCaptured(new CustomDateTime());
                            Context localContext = context;
                            data.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(localContext));
                            FormFieldBinaryData ffbd = new FormFieldBinaryData();
                            ffbd.setId(String.valueOf(da.getNewEntityId()));
                            ffbd.setBinaryDataType(1);
                            String audioPath = Utilities.getAudioPath(context, String.valueOf(formHeaderId), ffbd.getId(), false, true);
                            String tempFilePath = intent.getStringExtra(AudioActivity.AUDIO_FILE_NAME);
                            EncryptDecryptFactory.create().encryptFile(tempFilePath, audioPath, true);
                            // AudioActivity returns milliseconds; the data stores whole seconds,
                            // so 45500 becomes 45.
                            ffbd.setDurationSeconds(intent.getIntExtra(AudioActivity.AUDIO_DURATION, 0) / 1000);
                            data.setValue(ffbd);
                            formData.getFieldValues().add(data);
                            fieldView.addAudio(data);
                            fieldView.setAudioFieldBannerRecordingDuration(ffbd.getDurationSeconds());
                        } else {
                            // Replace the existing recording
                            Log.debug("onActivityResult - updating existing audio recording");
                            FormFieldData data = fieldView.getFormFieldDataList().get(0);
                            data.setCaptured(new CustomDateTime());
                            Context localContext = context;
                            data.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(localContext));
                            FormFieldBinaryData ffbd = (FormFieldBinaryData) data.getValue();

                            // Delete the old binary
                            if (deletedBinaryFiles == null) {
                                deletedBinaryFiles = new ArrayList<>();
                            }
                            String audioPath = Utilities.getAudioPath(context, String.valueOf(formHeaderId), ffbd.getId(), false, true);
                            deletedBinaryFiles.add(audioPath);

                            // Update binary data
                            ffbd.setId(String.valueOf(da.getNewEntityId()));
                            audioPath = Utilities.getAudioPath(context, String.valueOf(formHeaderId), ffbd.getId(), false, true);
                            String tempFilePath = intent.getStringExtra(AudioActivity.AUDIO_FILE_NAME);
                            EncryptDecryptFactory.create().encryptFile(tempFilePath, audioPath, true);
                            ffbd.setDurationSeconds(intent.getIntExtra(AudioActivity.AUDIO_DURATION, 0) / 1000);
                            data.setDirty(true);
                            fieldView.setAudioFieldBannerRecordingDuration(ffbd.getDurationSeconds());
                        }
                    } else {
                        // User canceled or deleted
                        if (intent.getBooleanExtra(AudioActivity.EXISTING_AUDIO_DELETED, false)) {
                            // Delete audio
                            if (fieldView.getFormFieldDataList().size() > 0) {
                                // A deleted recording removes the entry at instance 1 and queues
                                // its file; the banner drops to 0.
                                Log.debug("onActivityResult - delete audio recording");
                                FormFieldData data = fieldView.getFormFieldDataList().get(0);
                                FormFieldBinaryData ffbd = (FormFieldBinaryData) data.getValue();
                                if (deletedBinaryFiles == null) {
                                    deletedBinaryFiles = new ArrayList<>();
                                }
                                String audioPath = Utilities.getAudioPath(context, String.valueOf(formHeaderId), ffbd.getId(), false, true);
                                deletedBinaryFiles.add(audioPath);

                                formData.removeFieldValue(data);
                                formData.setDirty(true);
                                fieldView.removeAudio(DEFAULT_AUDIO_FORM_DATA_INSTANCE);
                                fieldView.setAudioFieldBannerRecordingDuration(0);  // A single recording per audio field
                            }
                        }
                    }
                } catch (IOException | GeneralSecurityException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.error("Error processing audio recording:", e);
                    Crashes.trackError(e);
                }
                // Temp files are cleaned after every audio result.
                cleanupTempFiles(context, requestCode, formData.getFormHeaderId());
            } else if (requestCode == SCANNER_INTENT) {
                List<String> scans = (List<String>) intent.getStringArrayListExtra("scan_data");
                FieldView fieldView = getCurrentActivityField();
                // New scans continue after existing entries: 2 stored plus 3 new gives instances
                // 3, 4 and 5.
                int instance = fieldView.getFormFieldDataListSize()+1;
                for (String scan: scans) {
                    FormFieldData data = new FormFieldData(getPageIndex(), currentActivityFieldIndex, instance);
                    FormFieldScanData ffsd = new FormFieldScanData();
                    ffsd.setScanValue(scan);
                    data.setValue(ffsd);
                    fieldView.addScan(data);
                    formData.getFieldValues().add(data);
                    instance++;
                }
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("onActivityResult - scans: " + scans.toString());
                } else {
                    Log.debug("onActivityResult - scan");
                }
            } else if (requestCode == NFC_INTENT) {
                // NFC results arrive as JSON; numbering starts at 1 because the NFC screen opens
                // only when the field is empty.
                String scans = intent.getStringExtra("nfc_scans");
                List<NfcScan> nfcScans = BaseModel.getGson().fromJson(scans, new TypeToken<List<NfcScan>>(){}.getType());
                FieldView fieldView = getCurrentActivityField();
                int instance = 1;
                for (NfcScan nfcScan: nfcScans) {
                    FormFieldData data = new FormFieldData(getPageIndex(), currentActivityFieldIndex, instance);
                    data.setValue(nfcScan);
                    fieldView.addScan(data);
                    formData.getFieldValues().add(data);
                    instance++;
                }
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("onActivityResult - nfc: " + nfcScans.toString());
                } else {
                    Log.debug("onActivityResult - nfc");
                }
            } else if (requestCode == PAYMENT_INTENT) {
                // Make payment action was processed or skipped, continuing either way
                try {
                    // Missing or unreadable results still send the form, marked processed, after
                    // an error message.
                    if (intent == null) {
                        throw new IllegalArgumentException("Payment result intent not present");
                    }
                    String paymentResultDataEnc = intent.getStringExtra("payment_results_json_enc");
                    if (TextUtils.isEmpty(paymentResultDataEnc)) {
                        throw new IllegalArgumentException("Payment result data not present");
                    }
                    String paymentResultDataDec = EncryptDecryptFactory.create().decryptFromBase64String(paymentResultDataEnc);
                    PaymentResults paymentResults = BaseModel.fromJson(paymentResultDataDec, PaymentResults.class);
                    // Result 1 stores amount, currency and status; result 2 also stores the
                    // payment id. Other results leave payment unprocessed and the form unsent.
                    if (paymentResults.getResult() == 1) {
                        formData.setPaymentAmount(paymentResults.getAmount());
                        formData.setPaymentCurrencyCode(paymentResults.getCurrencyCode());
                        formData.setPaymentStatus(paymentResults.getPaymentStatus());
                        paymentProcessed = true;

                        // Continue final submission of form data
                        doSendForm();
                    } else if (paymentResults.getResult() == 2) {
                        formData.setPaymentAmount(paymentResults.getAmount());
                        formData.setPaymentCurrencyCode(paymentResults.getCurrencyCode());
                        formData.setPaymentId(paymentResults.getPaymentId());
                        formData.setPaymentStatus(paymentResults.getPaymentStatus());
                        paymentProcessed = true;

                        // Continue final submission of form data, including payment id
                        doSendForm();
                    }
                } catch (IllegalArgumentException | NoSuchAlgorithmException | NoSuchPaddingException |
                         InvalidAlgorithmParameterException | InvalidKeyException | KeyStoreException |
                         CertificateException | IOException | NoSuchProviderException |
                         UnrecoverableEntryException | BadPaddingException | IllegalBlockSizeException e) {
                    Utilities.showMessage(context, getString(R.string.payment_processing_error));
                    Log.error("onActivityResult - error processing payment");
                    paymentProcessed = true;
                    // Continue final submission of form data
                    doSendForm();
                }

            }
        } else {
            // Cancelled captures still leave temp files.
            Log.debug("onActivityResult - result code is not OK");
            cleanupTempFiles(context, requestCode, formData.getFormHeaderId());
        }
    }

    /**
     * Permission results go to PermissionManager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] grantedPermissions, @NonNull int[] grantState) {
        permissionManager.onRequestPermissionsResult(requestCode, grantedPermissions, grantState);
    }

    /**
     * Any instance number other than -1 is a stored item being edited.
     */
    public boolean isEditSectionFormItem() {
        return sectionFieldInstanceNum != -1;
    }

    /**
     * A right swipe loads the previous stored item (instance 3 to 2), a left swipe the next.
     */
    @Override
    public void swipeRight() {
        int instanceNum = sectionFieldInstanceNum - 1;
        loadSectionData(instanceNum);
    }

    @Override
    public void swipeLeft() {
        int instanceNum = sectionFieldInstanceNum + 1;
        loadSectionData(instanceNum);
    }

    /**
     * Back closes the topmost of the scan list, section item list or section sub-form; false means
     * none was open.
     */
    public static boolean handleBackPress(FragmentManager fragmentManager) {
        // Pop the top (on back press) fragment, returning true if handled
        Fragment fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ScannerListFragment");
        if (fragment != null) {
            fragmentManager.popBackStack();
            return true;
        }
        fragment = (SectionItemsListFragment) fragmentManager
            .findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment");
        if (fragment != null) {
            fragmentManager.popBackStack();
            return true;
        }
        fragment = fragmentManager.findFragmentByTag(SECTION_TAG);
        if (fragment != null) {
            FormPagerFragment pagerFragment = (FormPagerFragment) fragment;
            pagerFragment.cancelSectionForm();
            return true;
        }
        return false;
    }

    /**
     * Each help dialog is shown once per stored flag unless overrideShowFormHelp is true. Push
     * processing is paused while help is shown.
     */
    public void showInfoDialog(boolean overrideShowFormHelp) {
        if (overrideShowFormHelp || (formType == FORM_TYPE_TIMEKEEPING || formType == FORM_TYPE_CREW_TIMEKEEPING) && !da.getFormTimeHelpShown() ||
            (formType == FORM_TYPE_MODULE) && !da.getFormHelpShown() ||
                (formType == FORM_TYPE_SECTION && readOnly && !da.getFormSectionItemReadOnlyHelpShown())) {

            ((BaseActionBarActivity)getActivity()).getPushReceivedBroadcastReceiver().disablePushReceivedBroadcastProcessing();

            // Show form help now
            int dialogType;
            if (formType == FORM_TYPE_TIMEKEEPING || formType == FORM_TYPE_CREW_TIMEKEEPING) {
                da.setFormTimeHelpShown();
                dialogType = DialogInfo.TYPE_FORM_TIME;
            } else {
                if ((formType == FORM_TYPE_SECTION) & readOnly) {
                    da.setFormSectionItemReadOnlyHelpShown();
                    dialogType = DialogInfo.TYPE_FORM_SECTION_ITEM_READ_ONLY;
                } else {
                    da.setFormHelpShown();
                    dialogType = DialogInfo.TYPE_FORM;
                }
            }

            dialogInfo = new DialogInfo(getActivity(), dialogType, null, null);
            dialogInfo.show();
        }
    }

    /**
     * Shows the transfer's name, last user and decline notes.
     */
    public void showTransferDeclineMessageDialog(TransferForm transferForm) {
        TransferDeclineMessageDialogFragment transferDeclineMessageDialogFragment = TransferDeclineMessageDialogFragment
            .newInstance(transferForm.getName(), transferForm.getLastUserName(), transferForm.getDeclineNotes());
        transferDeclineMessageDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.TransferDeclineMessageDialogFragment");
    }

    /**
     * Decline names the user the transfer goes back to; cancel uses the literal "Me".
     */
    public void showTransferDeclineOrCancelDialog(int transferAction) {
        TransferDeclineOrCancelDialogFragment transferDeclineOrCancelDialogFragment = TransferDeclineOrCancelDialogFragment
                .newInstance(transferAction, (transferAction == 0) ?
                        transferForm.getDeclineToUserName() : "Me");
        transferDeclineOrCancelDialogFragment.setTargetFragment(this, 0);
        transferDeclineOrCancelDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment");
    }

    /**
     * Listed pages must be visible and before the next transfer point.
     */
    public void updatePageListAdapter(PageView pageView) {
        boolean visible = pageView.getVisibility() == View.VISIBLE;
        if (nextVisibleTransferPointPageNumber != -1 &&
                pageView.getPageNumber() >= nextVisibleTransferPointPageNumber) {
            visible = false;
        }
        this.pageListAdapter.updateList(pageView, visible);
    }

    /**
     * Settles pager moves: beyond the next transfer point the pager goes back to the page before
     * it, and a hidden page makes it jump to the nearest visible page in the swipe direction.
     */
    private ViewPager.OnPageChangeListener pageChangelistener = new ViewPager.OnPageChangeListener(){
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.debug("onPageSelected(): position={}", position);

            if (nextVisibleTransferPointPageNumber != -1 && position >= nextVisibleTransferPointPageNumber) {
                // Do not move past the next transfer point page
                position = nextVisibleTransferPointPageNumber - 1;
                // With the next transfer point at 4, landing on 5 goes back to 3 if page 3 is
                // visible.
                if (pageViews.get(position).getVisibility() == View.VISIBLE) {
                    viewPager.setCurrentItem(nextVisibleTransferPointPageNumber - 1);
                    return;
                }
            }
            if (pageViews.get(position).getVisibility() == View.GONE) {
                // Move to a visible page
                int nextPage = getNextVisiblePage(position, currentPageNumber, true);
                viewPager.setCurrentItem(nextPage);
            } else {
                // Only a visible page becomes current and updates the footer and list.
                currentPageNumber = position;

                updateFooterButtons();
                pageListAdapter.setSelectedPage(currentPageNumber);
            }
        }

    };

    /**
     * Saves the draft through the listener when a valid SAVE_WORK broadcast arrives.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.SAVE_WORK", null)) {
                return;
            }
            Log.debug("{} broadcast received - saving work", intent.getAction());
            listener.onSaveFormDraft(formData, tag);
        }
    };

    /**
     * Only read-only section sub-forms change swiping: false when the touch is in a thumbnail
     * strip of any page, else true. Other forms return false.
     */
    @Override
    public boolean overrideHorizontalSwipe(MotionEvent event) {
        if ((formType == FormPagerFragment.FORM_TYPE_SECTION) && readOnly) {
            // Allow horizontal scrolling of thumbnails instead of swiping pages
            // when the touch is inside a thumbnail strip.
            int touchedX = Math.round(event.getX());
            int touchedY = Math.round(event.getY());
            boolean insideRecyclerView = false;

            for (int i=0; i < viewPager.getChildCount(); i++) {
                LinearLayout pageLayout = (LinearLayout) ((PageView) viewPager.getChildAt(i)).getChildAt(0);
                insideRecyclerView = this.isHorizontalScrollViewTouched(touchedX, touchedY, pageLayout);
                if (insideRecyclerView) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
