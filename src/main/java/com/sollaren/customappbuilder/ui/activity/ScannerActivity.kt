package com.sollaren.customappbuilder.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import databinding.ScannerBinding
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.FormField
import com.sollaren.customappbuilder.models.ScanParameters
import com.sollaren.customappbuilder.models.ValidationTypes
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.PermissionManager
import com.att.workforcemanager.sec.R
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CameraPreview
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Screen that displays a live barcode scanner
 *
 */
class ScannerActivity : BaseFragmentActivity(), ISaveWork, BarcodeCallback, InputDialogInterface, ConfirmDialogFragment.Listener {

	private var initialScanCount: Int = 0
	private lateinit var binding: ScannerBinding
	private lateinit var successSound: MediaPlayer
	private lateinit var errorSound: MediaPlayer
	private lateinit var handler: Handler
	private lateinit var scanData: MutableList<String>
	private lateinit var scannerFormField: FormField
	private lateinit var vibrator: Vibrator
	private lateinit var permissionManager: PermissionManager

	override fun canSaveWork(): Boolean {
		return false
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// This must run before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE)

		binding = ScannerBinding.inflate(layoutInflater)
		setContentView(binding.root)
		//prevent screen from locking due to inactivity
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		handler = Handler()
		// Scans made before a configuration change come back from the saved bundle, so the count
		// and the returned list survive rotation; a fresh start begins with an empty list.
		scanData = savedInstanceState?.let { it.getStringArrayList(SCAN_DATA) as MutableList<String> } ?: ArrayList()

		// The default generic scan ignores any passed form field: one entry, no validation, no
		// manual entry.
		if (intent.hasExtra(DEFAULT_SINGLE_GENERIC_SCAN)) {
			// Default generic single scan. initialScanCount is at 0.
			initialScanCount = 0
			updateStatusLabel()
			scannerFormField = FormField().apply {
				entryLimit = 1
				scanParameters = ScanParameters().apply {
					validationType = ValidationTypes.None
					allowManualEntry = false
				}
			}
		} else {
			initialScanCount = intent.getIntExtra(INITIAL_SCAN_COUNT, 0)
			updateStatusLabel()
			// This extra is required outside the default generic scan; without it the cast fails
			// and onCreate throws.
			scannerFormField = intent.getSerializableExtra(SCANNER_FORM_FIELD) as FormField
		}

		setupScreenButtons()
		updateStatusLabel()
		initScanner(intent)
		initBeepAndVibrate()
		permissionManager = PermissionManager(this, null)
		requestPermissions()
	}

	override fun onPause() {
		super.onPause()
		binding.scannerView.pause()
	}

	override fun onDestroy() {
		successSound.release()
		errorSound.release()
		super.onDestroy()
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	override fun onResume() {
		super.onResume()
		binding.scannerView.resume()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Restored in onCreate, so the collected scans are not lost when the activity is
		// recreated.
		outState.putStringArrayList(SCAN_DATA, scanData as ArrayList<String>?)
	}

	companion object {

		val Log: Logger = LoggerFactory.getLogger(ScannerActivity::class.java)

		/**
		 * Duration to display a scan status toast before continuing
		 */
		private const val SCAN_TOAST_DURATION: Long = 2000

		/**
		 * Duration to vibrate for when a scan fails
		 */
		private const val ERROR_VIBRATION_DURATION: Long = 500

		/**
		 * Duration to vibrate for when a scan is successful
		 */
		private const val SUCCESS_VIBRATION_DURATION: Long = 100

		/**
		 * Parameter name for the initial scan count
		 */
		const val INITIAL_SCAN_COUNT: String = "initial_scan_count"

		/**
		 * Parameter name for the scanner form field
		 */
		const val SCANNER_FORM_FIELD: String = "scanner_form_field"

		/**
		 * ID for displaying the manual entry dialog
		 */
		private const val DIALOG_ID_MANUAL_ENTRY = 1

		/**
		 * key to use for saving values in the onSaveInstanceState() call and for the result data
		 */
		const val SCAN_DATA = "scan_data"

		/**
		 * Time in milli-seconds to close this screen after a period of user
		 * inactivity
		 */
		private const val INACTIVITY_TIMEOUT: Long = 2 * 60 * 1000

		/**
		 * error code for a scan limit reached error
		 */
		private const val SCAN_LIMIT_REACHED = 1

		/**
		 * error code for an invalid scan result error
		 */
		private const val INVALID_SCAN = 2

		/**
		 * Intent extra data name for a default single generic scan
		 */
		const val DEFAULT_SINGLE_GENERIC_SCAN: String = "default_single_generic_scan"
	}

	override fun barcodeResult(result: BarcodeResult) {
		processScanResult(result)
	}

	/**
	 * Responsible for stopping any scanner related activity and closing the screen
	 */
	private fun closeScreen() {
		// The timeout must not fire after the result is set. The result is RESULT_OK on every
		// path, including permission denial and inactivity, carrying whatever scans were
		// collected, possibly none.
		stopInactivityTimer()
		val returnIntent = Intent()
		returnIntent.putStringArrayListExtra(SCAN_DATA, scanData as ArrayList<String>?)
		setResult(Activity.RESULT_OK, returnIntent)
		finish()
	}

	/**
	 * initializes beep and vibrate
	 */
	private fun initBeepAndVibrate() {
		successSound = MediaPlayer.create(this, R.raw.success_beep)
		errorSound = MediaPlayer.create(this, R.raw.error_beep)
		vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
	}

	private fun initScanner(intent: Intent) {
		binding.scannerView.barcodeView.addStateListener(scannerStateListener)
		binding.scannerView.initializeFromIntent(intent)
	}

	private val scannerStateListener = object : CameraPreview.StateListener {
		override fun previewSized() {
			// Nothing to do
		}

		override fun previewStarted() {
			// Nothing to do
		}

		override fun previewStopped() {
			// Nothing to do
		}

		override fun cameraError(error: Exception) {
			// Log errors with opening/accessing the camera
			Log.error("Scanner camera error: ", error)
		}

		override fun cameraClosed() {
			// Nothing to do
		}
	}

	/**
	 * Vibrates and plays an audio notification for when the scan fails
	 */
	private fun playErrorAndVibrate() {
		// Durations are in milliseconds: 500 for an error, 100 for a success, so the two can be
		// told apart by feel.
		vibrator.vibrate(ERROR_VIBRATION_DURATION)
		errorSound.start()
	}

	/**
	 * Vibrates and plays an audio notification for when the scan is a valid value
	 */
	private fun playSuccessAndVibrate() {
		vibrator.vibrate(SUCCESS_VIBRATION_DURATION)
		successSound.start()
	}

	/**
	 * Processes the scan result to update the screen appropriately
	 *
	 * @param result
	 */
	private fun processScanResult(result: BarcodeResult) {
		// The view finder is hidden as soon as a result arrives; startScan shows it again.
		hideScanViewFinder()
		processScanResult(result.text)
	}

	/**
	 * Requests permissions.
	 */
	private fun requestPermissions() {
		// Request the camera permission
		val permissions = arrayOf(Manifest.permission.CAMERA)
		val currentPermissionHistory = DataAccess.getInstance().permissionHistory

		permissionManager.requestPermissions(permissions, currentPermissionHistory, object : PermissionManager.Listener {
			override fun onGranted(permissionsApproved: String, isAccuracySet: Boolean) {
				startScan()
				startInactivityTimer()
			}

			override fun onDenied(permissionsRequested: String, permissionsDenied: String) {
				// Denying the camera closes the screen at once with the current list.
				closeScreen()
			}

			override fun savePermissionHistory(permissionHistory: Set<String>) {
				DataAccess.getInstance().savePermissionHistory(permissionHistory)
			}
		}, R.string.camera_permission_info, false, true)
	}

	/**
	 * Attaches the buttons click events
	 */
	private fun setupScreenButtons() {
		binding.closeButton.setOnClickListener { closeScreen() }
		if (scannerFormField.scanParameters.allowManualEntry) {
			binding.manualEntryButton.setOnClickListener { showManualEntryDialog() }
		} else {
			binding.manualEntryButton.visibility = View.GONE
		}
	}

	/**
	 * Display a custom toast depending on the type of status message
	 *
	 * @param message
	 * @param isError
	 * true if the message is an error message
	 */
	private fun showCustomToast(message: String, isError: Boolean = false) {
		val t = Toast(this)
		t.duration = Toast.LENGTH_SHORT
		t.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
		val view = layoutInflater.inflate(R.layout.dialog_scan_status, null)
		t.view = view
		val statusImageView = view.findViewById<ImageView>(R.id.dialog_scan_success_icon)
		val errorImageView = view.findViewById<ImageView>(R.id.dialog_scan_error_icon)
		val textView = view.findViewById<TextView>(R.id.dialog_scan_message)
		if (isError) {
			statusImageView.visibility = View.GONE
			errorImageView.visibility = View.VISIBLE
		} else {
			statusImageView.visibility = View.VISIBLE
			errorImageView.visibility = View.GONE
		}
		textView.text = message
		t.show()
	}

	/**
	 * Shows an error toast depending on the error type
	 *
	 * @param error
	 */
	private fun showErrorToast(error: Int) {
		// Codes other than the two known ones show a generic error message.
		val message: String = when (error) {
			SCAN_LIMIT_REACHED -> getString(R.string.scan_limit_reached)
			INVALID_SCAN -> getString(R.string.invalid_scan_value)
			else -> getString(R.string.unknown_error)
		}
		showCustomToast(message, true)
	}

	/**
	 * Launch the dialog that will allow the user to manually enter the barcode
	 * value
	 */
	private fun showManualEntryDialog() {
		// Scanning stops while the dialog is open; dialogCancel restarts it. The inactivity timer
		// keeps running during the dialog.
		stopScan()
		val dialog = InputDialogFragment.newInstance(DIALOG_ID_MANUAL_ENTRY, getString(R.string.enter_barcode))
		dialog.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.InputDialogFragment")
	}

	private fun startScan() {
		showScanViewFinder()
		binding.scannerView.decodeSingle(this)
	}

	private fun stopScan() {
		hideScanViewFinder()
		binding.scannerView.barcodeView.stopDecoding()
	}

	/**
	 * Sets the label containing the scan count
	 */
	private fun updateStatusLabel() {
		// Stored scans plus the count passed in by the caller; e.g. initialScanCount 3 with 2
		// scans here shows 5. The label stays hidden while the total is 0 and is never hidden
		// again once shown.
		val scanCount = scanData.size + initialScanCount
		if (scanCount > 0) {
			binding.statusText.visibility = View.VISIBLE
			binding.statusText.text = getString(R.string.scan_status, scanCount)
		}
	}

	private fun processScanResult(scan: String) {
		if (BuildConfigUtils.isCabInternal()) {
			Log.debug("processScanResult(): scan={}", scan)
		}
		// Manual entry stays disabled until resumeScannerWithDelay re-enables it, so a typed value
		// cannot be processed while the feedback for this one is showing.
		disableManualEntry()
		// The inactivity timer is stopped here and restarted on every path except a successful
		// single scan, so the two-minute timeout counts from the last scan.
		stopInactivityTimer()
		// With an entry limit of 1 a valid scan ends the screen; any other limit keeps scanning
		// until the user closes it.
		if (scannerFormField.entryLimit == 1) {
			// single scan mode
			if (!scannerFormField.validateScanText(scan)) {
				showErrorToast(INVALID_SCAN)
				playErrorAndVibrate()
				resumeScannerWithDelay()
				startInactivityTimer()
			} else {
				showSuccessToast(scan)
				playSuccessAndVibrate()
				scanData.add(scan)
				// The close waits SCAN_TOAST_DURATION so the toast and beep finish first.
				closeScreenWithDelay()
			}
		} else {
			// multiple scan mode
			if (!scannerFormField!!.checkScanCount(scanData.size + initialScanCount)) {
				showErrorToast(SCAN_LIMIT_REACHED)
				playErrorAndVibrate()
				// The limit check uses the count before this scan is added; a rejected scan is
				// dropped, but scanning resumes so the user can still close the screen.
				resumeScannerWithDelay()
			} else if (!scannerFormField!!.validateScanText(scan)) {
				showErrorToast(INVALID_SCAN)
				playErrorAndVibrate()
				resumeScannerWithDelay()
			} else {
				showSuccessToast(scan)
				playSuccessAndVibrate()
				scanData.add(scan)
				updateStatusLabel()
				resumeScannerWithDelay()
			}
			startInactivityTimer()
		}
	}

	/**
	 * Closes this activity with a delay
	 */
	private fun closeScreenWithDelay() {
		handler.postDelayed({
			// The close button or the inactivity timeout may already have finished the activity
			// during the delay.
			if (!isFinishing) {
				closeScreen()
			}
		}, SCAN_TOAST_DURATION)
	}

	private fun disableManualEntry() {
		binding.manualEntryButton.isEnabled = false
	}

	private fun enableManualEntry() {
		binding.manualEntryButton.isEnabled = true
	}

	private fun hideScanViewFinder() {
		binding.scannerView.viewFinder.visibility = View.GONE
	}

	/**
	 * Resumes the scanner activity with a delay
	 */
	private fun resumeScannerWithDelay() {
		handler.postDelayed({
			if (!isFinishing) {
				startScan()
				// disableManualEntry ran when the scan arrived, so the button is re-enabled here,
				// but only when this field allows manual entry.
				if (scannerFormField.scanParameters.allowManualEntry) {
					enableManualEntry()
				}
			}
		}, SCAN_TOAST_DURATION)
	}

	private fun showScanViewFinder() {
		binding.scannerView.viewFinder.visibility = View.VISIBLE
	}

	/**
	 * Shows a successful scan toast message
	 *
	 * @param scan
	 */
	private fun showSuccessToast(scan: String) {
		val message = getString(R.string.scan_success_message, scan)
		showCustomToast(message, false)
	}

	private fun startInactivityTimer() {
		handler.postDelayed(inactivityTimeoutCallback, INACTIVITY_TIMEOUT)
	}

	private fun stopInactivityTimer() {
		handler.removeCallbacks(inactivityTimeoutCallback)
	}

	/**
	 * Runnable that is called when the inactivity timeout has expired
	 */
	private val inactivityTimeoutCallback = Runnable {
		if (!isFinishing) {
			Log.debug("inactivityTimeoutCallback(): Closing scanner screen due to inactivity")
			closeScreen()
		}
	}

	override fun dialogCancel(dialogId: Int) {
		startScan()
	}

	/**
	 * Negative and positive responses go to the permission manager, while OK and cancel belong to
	 * the manual entry dialog.
	 */
	override fun dialogNegative(dialogId: Int, data: Any?) {
		permissionManager.dialogNegative(dialogId, data)
	}

	override fun dialogOk(dialogId: Int, value: String?) {
		// A typed value goes through the same limit and validation checks as a camera scan. A null
		// value throws.
		processScanResult(value!!)
	}

	override fun dialogPositive(dialogId: Int, data: Any?) {
		permissionManager.dialogPositive(dialogId, data)
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		// Key events go to the scanner view first and fall back to the default handling only when
		// it does not consume them.
		return binding.scannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
	}

	override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {
		// Nothing to do
	}
}
