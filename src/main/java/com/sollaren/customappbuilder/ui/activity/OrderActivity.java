/*
 * Runs the dispatch screen. A list of order jobs fills one container, and the user drills into it
 * by replacing that container with an order detail, a status form pager, or section item screens,
 * each pushed onto the back stack. Fragments report actions through the listener callbacks. The
 * activity passes changes to the data access singleton and then refreshes the list fragment, which
 * it finds by tag. One flag, shared by the status button, the status dialog result and its cancel,
 * stops a second status dialog from opening while one is pending. Static helpers check engine
 * version support, raise a failure notification and show push dialogs.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.models.OrderJobTag;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderListFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderPushDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends BaseActionBarActivity implements OrderActivityListener, AlertDialogFragment.Listener
{
	// Constants
	public static final int REMOVED_ORDER_SELECTED = 1;
	/**
	 * Intent extra that opens one order's detail screen straight from launch. onCreate removes it
	 * from the intent after reading it.
	 */
	public static final String ORDER_JOB_ID = "order_job_id";
	public static final String MODULE_NAME = "module_name";

	// Members
	private IDataAccess da;
	/**
	 * Set when the status dialog is opened, so repeated button presses are ignored. It is cleared
	 * by onStatusSelected and onStatusCancelled.
	 */
	private boolean inhibitStatusButtonPress = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.debug("OrderActivity.onCreate");

		setContentView(R.layout.activity_orders);
		Utilities.setTheme(this);

		da = DataAccess.getInstance();
		Intent intent;

		// Orders are shown only for a logged-in session that is not logging out. Otherwise
		// MainActivity is started with the activities above it cleared, and this screen closes.
		if (da.isLoggedIn() && !da.isLoggingOut())
		{
			Utilities.setTitle(this, getResources().getString(R.string.dispatch));

			boolean addedListFragment = false;
			// When the activity is recreated, the fragment manager restores the list fragment, so
			// a new one is added only if none exists under this tag. This tag must match the ones
			// in addListFragment and updateOrderListFragment.
			OrderListFragment fragment = (OrderListFragment)fragmentManager.findFragmentByTag(
				"com.sollaren.customappbuilder.ui.fragment.OrdersListFragment");

			if (fragment == null)
			{
				fragment = addListFragment();
				addedListFragment = true;
			}

			intent = getIntent();
			if (intent.hasExtra(ORDER_JOB_ID))
			{
				long orderJobId = intent.getLongExtra(ORDER_JOB_ID, -1);
				intent.removeExtra(ORDER_JOB_ID);

				// An order with any unsupported engine version is not opened, only reported. A
				// supported order is marked read before its detail screen is shown.
				if (checkOrderEngineVersionsMismatch(orderJobId))
					Utilities.showMessage(this, getResources().getString(R.string.order_form_engine_error));
				else
				{
					da.markOrderJobRead(orderJobId);
					showOrderReadFragment(orderJobId);
				}
			}
			else if (addedListFragment)
			{
				// The info dialog appears only when the list was freshly added and no order was
				// requested through the intent.
				fragment.showInfoDialog(da, this, false);
			}

			Log.debug("Google Maps API Key: {}", Utilities.getSha1Hex(getString(R.string.google_maps_key)));
		}
		else
		{
			Log.error("Can't display order screen - not logged in or logging out in progress");

			intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear activity stack
			startActivity(intent);

			finish();
		}
	}

	private OrderListFragment addListFragment()
	{
		Log.debug("OrderActivity.addListFragment");

		OrderListFragment orderListFragment = OrderListFragment.newInstance();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Neither this transaction nor its tag goes on the back stack, so the list is the bottom
		// screen that back presses return to.
		transaction.replace(R.id.orders_container, orderListFragment,
			"com.sollaren.customappbuilder.ui.fragment.OrdersListFragment");
		transaction.commit();

		return orderListFragment;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Only the list is refreshed. Extras on the new intent are not read here, and getIntent
		// still returns the original intent because setIntent is not called.
		updateOrderListFragment();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.debug("OrderActivity.onResume");
		IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS");
		// Registered only while resumed and paired with the unregister in onPause. Order update
		// broadcasts that arrive while paused do not refresh the list.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.debug("OrderActivity.onPause");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// On leaving the screen, listeners are told to refresh the orders badge, since orders may
		// have been read or changed here.
		Broadcast.send(this, "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");
	}

	@Override
	public void onOrderSelected(long orderJobId)
	{
		Log.debug("OrderActivity.onOrderSelected - orderJobId: {}", orderJobId);
		showOrderReadFragment(orderJobId);
	}

	@Override
	public void onRemovedOrderSelected(long orderJobId)
	{
		Log.debug("OrderActivity.onRemovedOrderSelected - orderJobId: {}", orderJobId);
		// Dismissing this alert calls dialogDismissed with REMOVED_ORDER_SELECTED, which deletes
		// the order locally if it is still removed.
		showAlertDialogFragment(REMOVED_ORDER_SELECTED, R.string.order_removed, orderJobId);
	}

	@Override
	public void onUnreadOrderSelected(long orderJobId)
	{
		Log.debug("OrderActivity.onUnreadOrderSelected - orderJobId: {}", orderJobId);

		// The order is only marked read and the list refreshed; its detail screen is not opened.
		da.markOrderJobRead(orderJobId);
		updateOrderListFragment();
	}

	@Override
	public void onTransportError()
	{
		// Unlike the logout path in onCreate, this start adds no clear-top flag.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);

		finish();
	}

	public void onStatusButtonPressed(long orderJobId)
	{
		// The first press sets the flag and opens the dialog. Later presses only log until the
		// dialog reports a selection or a cancel.
		if (!inhibitStatusButtonPress)
		{
			inhibitStatusButtonPress = true;
			Log.debug("OrderActivity.onStatusButtonPressed - orderJobId: {}", orderJobId);
			showOrderStatusDialogFragment(orderJobId);
		}
		else
		{
			Log.debug("OrderActivity.onStatusButtonPressed - inhibit");
		}
	}

	/**
	 * Checks three definitions in order and stops at the first unsupported one: the order built
	 * from the job, the custom fields definition for the job's order definition, and the order
	 * form for that definition. A missing job, empty order list, or null definition or form counts
	 * as supported. Example: the order is supported, the fields definition is null and the form is
	 * unsupported, so the result is true.
	 */
	public static boolean checkOrderEngineVersionsMismatch(long orderJobId)
	{
		boolean engineVersionMismatch = false;

		IDataAccess da = DataAccess.getInstance();
		OrderJob orderJob = da.getOrderJob(orderJobId);

		if (orderJob != null)
		{
			// getOrders takes a list, so the single job is wrapped. Only the first order returned
			// is checked.
			List<OrderJob> orderJobs = new ArrayList<>();
			orderJobs.add(orderJob);

			List<Order> orders = da.getOrders(orderJobs, false);

			if (orders != null && orders.size() > 0)
			{
				Order order = orders.get(0);
				if (!order.isEngineVersionSupported())
				{
					engineVersionMismatch = true;

					Log.error("checkOrderEngineVersionsMismatch(): Order engine version not supported - {}",
						order.getEngineVersionsStr());
				}
			}

			if (!engineVersionMismatch)
			{
				ClientCustomFieldsDefinition fieldsDefinition =
					da.getClientCustomFieldsDefinition(orderJob.getOrderDefinitionId());
				if (fieldsDefinition != null && !fieldsDefinition.isEngineVersionSupported())
				{
					engineVersionMismatch = true;

					Log.error("checkOrderEngineVersionsMismatch(): Custom fields engine version not supported - {}",
						fieldsDefinition.getEngineVersionsStr());
				}
			}

			if (!engineVersionMismatch)
			{
				Form form = da.getOrderForm(orderJob.getOrderDefinitionId());
				if (form != null && !form.isEngineVersionSupported())
				{
					engineVersionMismatch = true;

					Log.error("checkOrderEngineVersionsMismatch(): Order form engine version not supported - {}",
						form.getEngineVersionsStr());
				}
			}
		}

		return engineVersionMismatch;
	}

	public static void createOrderStatusSubmissionFailedNotification(Context context)
	{
		String title = context.getString(R.string.order_status_submission_failure_notification1);
		String message = context.getString(R.string.order_status_submission_failure_notification2);

		boolean autoCancel = true;

		// Tapping the notification brings up MainActivity as a launcher entry. NEW_TASK is needed
		// because the context may not be an activity.
		Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		NotificationMgr.createNotification(context, 1009,
			title, message, null, true, false, false, -1, autoCancel, "cab_high_importance_channel",
			intent);
	}

	public static void handlePushReceived(FragmentManager manager, Object data)
	{
		// data must be an OrderJobInfo, or the cast throws ClassCastException. A push carrying
		// only silent updates shows no dialog.
		OrderJobInfo orderJobInfo = (OrderJobInfo)data;

		Log.debug("OrderActivity.handlePushReceived: {}", orderJobInfo.toString());

		if (orderJobInfo.onlySilentUpdatesPresent())
		{
			Log.debug("OrderActivity.handlePushReceived.silentUpdate");
		}
		else
		{
			OrderPushDialogFragment pushDialogFragment = OrderPushDialogFragment.newInstance(orderJobInfo);
			Fragment existingFragment = manager.findFragmentByTag(PushReceivedBroadcastReceiver.TAG);

			// Replace any push dialog that is already showing
			FragmentTransaction transaction = manager.beginTransaction();
			if (existingFragment != null)
				transaction.remove(existingFragment);

			transaction.add(pushDialogFragment, PushReceivedBroadcastReceiver.TAG);
			// commitNow applies the remove and add at once, so the next push finds this dialog
			// under the tag and replaces it.
			transaction.commitNow();
		}
	}

	public void showOrderStatusDialogFragment(long orderJobId)
	{
		Log.debug("OrderActivity.showOrderStatusDialogFragment - orderJobId: {}", orderJobId);

		OrderStatusDialogFragment orderStatusDialogFragment = OrderStatusDialogFragment.newInstance(orderJobId);
		orderStatusDialogFragment.show(fragmentManager,
			"com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment");
	}

	@Override
	public void onStatusSelected(long orderJobId, OrderStatus orderStatus)
	{
		Log.debug("OrderActivity.onStatusSelected - orderJobId: {} orderStatus.label: {} orderStatus.index: {}",
			orderJobId, orderStatus.getLabel(), orderStatus.getIndex());

		boolean showForm = true;
		boolean orderListChange = false;

		// A status form with an unsupported engine aborts the change before anything is submitted.
		// The flag is cleared so the status button works again.
		if (orderStatus.getForm() != null && !orderStatus.getForm().isEngineVersionSupported())
		{
			Log.error("Order status change aborted due to form engine version not supported - {}",
				orderStatus.getForm().getEngineVersionsStr());

			Utilities.showMessage(this, getResources().getString(R.string.form_engine_error));
			inhibitStatusButtonPress = false;
			showForm = false;
		}

		if (showForm)
		{
			// The status update is submitted before any form is shown, and an open detail screen
			// is updated in place.
			da.submitOrderJobStatusUpdate(this, orderJobId, orderStatus);

			NewOrderReadFragment orderReadFragment = (NewOrderReadFragment)fragmentManager.findFragmentByTag(
				"com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment");

			if (orderReadFragment != null)
				orderReadFragment.updateOrderStatus(orderStatus);

			// A final status with no form takes the order off the active list: the detail screen
			// is popped and the list refreshed. With a form, the pager opens, and for a final
			// status any saved draft for that status index is replaced with null.
			if (orderStatus.getForm() == null)
			{
				if (orderStatus.isFinalStatus())
					orderListChange = true;
			}
			else
			{
				showOrderStatusFormFragment(orderJobId, orderStatus.getIndex());

				if (orderStatus.isFinalStatus())
					da.saveOrderJobStatusFormData(orderJobId, orderStatus.getIndex(), null);
			}

			inhibitStatusButtonPress = false;

			if (orderListChange)
			{
				// popBackStack is asynchronous, so the detail screen is removed after this method
				// returns.
				fragmentManager.popBackStack();
				updateOrderListFragment();
			}
		}
	}

	@Override
	public void onStatusCancelled()
	{
		Log.debug("OrderActivity.onStatusCancelled");

		inhibitStatusButtonPress = false;
	}

	private void showOrderReadFragment(long orderJobId)
	{
		Log.debug("OrderActivity.showOrderReadFragment - orderJobId: {}", orderJobId);

		NewOrderReadFragment orderReadFragment = NewOrderReadFragment.newInstance(orderJobId);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.orders_container, orderReadFragment,
			"com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment");
		// Back stack entry so that back returns from the detail screen to the list.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void showOrderStatusFormFragment(long orderJobId, int statusIndex)
	{
		Log.debug("OrderActivity.showOrderStatusFormFragment - orderJobId: {} statusIndex: {}", orderJobId, statusIndex);

		// The home button stays hidden while the form pager is shown. onSendForm and
		// onSaveFormDraft show it again.
		hideHomeBackButton();

		FormPagerFragment formPagerFragment = FormPagerFragment.newInstance(
			da.getModule(ModuleType.Dispatching).getName(), orderJobId, statusIndex);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.orders_container, formPagerFragment,
			"com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void onContinueFormButtonPressed(long orderJobId, int statusIndex)
	{
		Log.debug("OrderActivity.onContinueFormButtonPressed - orderJobId: {} statusIndex: {}", orderJobId,
			statusIndex);

		showOrderStatusFormFragment(orderJobId, statusIndex);
	}

	@Override
	public void onSendForm(Form form, FormData formData, Object tagObject)
	{
		try
		{
			// tagObject must be an OrderJobTag carrying the job id and status index given to the
			// pager.
			OrderJobTag tag = (OrderJobTag)tagObject;

			Log.debug("OrderActivity.onSendForm() - orderJobId: {} statusIndex: {}", tag.getOrderJobId(),
				tag.getStatusIndex());

			OrderJob job = da.submitOrderJobStatusFormUpdate(this, tag.getOrderJobId(), tag.getStatusIndex(),
				form, formData);

			updateOrderListFragment();
			// The first pop removes the form pager. If the job is now final or removed, a second
			// pop removes the detail screen and leaves the list. Otherwise the detail screen stays
			// and is told no saved form data remains.
			fragmentManager.popBackStack();

			if (job.statusIsFinal() || job.getSyncStatus() == SyncStatusType.Removed)
				fragmentManager.popBackStack();
			else
				orderReadSetBottomNavBarVisibility(false);

			showHomeBackButton();

			int resId = formData.hasPayment() ? R.string.payment_successful_form_submitted : R.string.form_submitted;
			Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
		}
		catch (IllegalArgumentException ex)
		{
			// If submission throws, none of the pops above have run, so the form pager stays on
			// screen with the error shown.
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
			Log.error("onSendForm: ", ex);
		}
	}

	@Override
	public void onSaveFormDraft(FormData formData, Object tagObject)
	{
		OrderJobTag tag = (OrderJobTag)tagObject;

		Log.debug("OrderActivity.onSaveFormDraft() - orderJobId: {} statusIndex: {}", tag.getOrderJobId(),
			tag.getStatusIndex());

		// The draft is stored under the job and status index. The detail screen is then marked as
		// having saved data, so it can offer to continue the form.
		da.saveOrderJobStatusFormData(tag.getOrderJobId(), tag.getStatusIndex(), formData);

		fragmentManager.popBackStack();

		orderReadSetBottomNavBarVisibility(true);
		showHomeBackButton(); // As this is called from the Form Pager and it hid the button, so...
	}

	@Override
	public void onSectionItemsButtonPressed(long orderJobId, FormField sectionField)
	{
		showSectionItemsListFragment(orderJobId, sectionField);
	}

	@Override
	public void onSectionItemPressed(long orderJobId, FormField sectionField, int index)
	{
		showSectionFormFragment(orderJobId, sectionField, index);
	}

	@Override
	public void onAttachmentItemPressed(long orderJobId, CustomDateTime dateTime,
		ArrayList<FormFieldData> attachmentFields)
	{
		AttachmentsListActivity.showAttachmentsListScreen(this, orderJobId, dateTime,
			IDataAccess.BinaryModuleType.Order, attachmentFields);
	}

	@Override
	public void onSignatureActivityVisibilityChange(boolean visible)
	{
		setSignatureActivityVisible(visible);
	}

	@Override
	public void onBackPressed()
	{
		Log.debug("OrderActivity.onBackPressed");

		// The pager gets the first chance to handle back. If it does not consume it, back goes
		// ahead only when no form pager is visible under this tag.
		if (!FormPagerFragment.handleBackPress(fragmentManager))
		{
			FormPagerFragment formPagerFragment = (FormPagerFragment)fragmentManager
				.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment");

			if (formPagerFragment == null || !formPagerFragment.isVisible())
				super.onBackPressed();
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the orders update action refreshes the list; other intents reaching the
			// receiver are ignored.
			if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS", null))
				updateOrderListFragment();
		}
	};

	@Override
	public void dialogDismissed(int id, long orderJobId, long tag2)
	{
		if (id == REMOVED_ORDER_SELECTED)
		{
			// Checked again on dismissal because the order's state may have changed while the
			// alert was open.
			if (da.getOrderJobRemovedOrDeleted(orderJobId))
			{
				da.markOrderJobDeleted(this, orderJobId);
				updateOrderListFragment();
			}
			else
				Log.warn("dialogDismissed(): Order is not removed or deleted any more, Id={}", orderJobId);
		}
	}

	private void updateOrderListFragment()
	{
		Log.debug("OrderActivity.updateOrderListFragment");

		OrderListFragment listFragment = (OrderListFragment)fragmentManager.findFragmentByTag(
			"com.sollaren.customappbuilder.ui.fragment.OrdersListFragment");

		// Does nothing when the list fragment is not attached under its tag.
		if (listFragment != null)
			listFragment.updateOrders(SortOrder.Ascending);
	}

	@Override
	public void fragmentAbort()
	{
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// The keyboard is hidden before navigating up so it does not stay open over the
			// previous screen.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void hideHomeBackButton()
	{
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	private void showHomeBackButton()
	{
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	public void triggerBackPress()
	{
		// Calls the base back handling directly, skipping this class's form pager check, so
		// fragments can leave even while a pager is visible.
		super.onBackPressed();
	}

	private void showSectionFormFragment(long orderJobId, FormField sectionField, int index)
	{
		int pageIndex = sectionField.getPageIndex();
		int fieldIndex = sectionField.getIndex();
		// The section is identified by a path built from its page and field indexes. index selects
		// the item within that section.
		String sectionPath = FieldPathUtils.buildPath(pageIndex, fieldIndex);
		boolean isSection = true;

		FormPagerFragment formPagerFragment = FormPagerFragment.newInstance(null, orderJobId,
			sectionPath, index, false, isSection, 1);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.orders_container, formPagerFragment,
			"com.sollaren.customappbuilder.ui.fragment.FormPagerFragmenSection");
		transaction.addToBackStack("com.sollaren.customappbuilder.ui.fragment.FormPagerFragmenSection").commit();
	}

	public void showSectionItemsListFragment(long orderJobId, FormField sectionField)
	{
		boolean inRevIndexReference = true;
		SectionItemsListFragment fragment = SectionItemsListFragment.newInstance(orderJobId, sectionField,
			inRevIndexReference);

		fragmentManager.beginTransaction().replace(R.id.orders_container, fragment,
			"com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment").addToBackStack(
			"com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment").commit();
	}

	private void orderReadSetBottomNavBarVisibility(boolean hasSavedFormData)
	{
		Log.debug("OrderActivity.orderReadSetBottomNavBarVisibility - hasSavedFormData: {}", hasSavedFormData);

		NewOrderReadFragment newOrderReadFragment = (NewOrderReadFragment)
			fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.NewOrderReadFragment");

		// Does nothing when no detail screen is attached under its tag.
		if (newOrderReadFragment != null)
			newOrderReadFragment.updateHasSavedFormDataState(hasSavedFormData);
	}
}
