package com.sollaren.customappbuilder.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.ui.fragment.PaymentArgs
import com.sollaren.customappbuilder.ui.fragment.PaymentResults
import com.sollaren.customappbuilder.ui.fragment.PaymentSummaryFragmentArgs
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R

/**
 * Takes the payment of a form being sent. Started with the encrypted JSON of a [PaymentArgs];
 * its screens (summary, collect on a card reader or with a card typed in by hand) follow the
 * payment navigation graph. Returns RESULT_OK with the encrypted JSON of a [PaymentResults] when
 * the payment was taken, skipped or cannot be taken, and RESULT_CANCELED when the user cancels
 * (the form is then not sent).
 */
class PaymentActivity : BaseActionBarActivity(), PaymentActivityListener {
    companion object {
        const val PAYMENT_ARGS_JSON_ENC = "payment_args_json_enc"
        const val PAYMENT_RESULTS_JSON_ENC = "payment_results_json_enc"
    }

    private lateinit var paymentArgs: PaymentArgs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment)

        Utilities.setTheme(this)
        Utilities.setTitle(this, getString(R.string.payment_title))

        val args = try {
            intent.getStringExtra(PAYMENT_ARGS_JSON_ENC)?.let {
                BaseModel.fromJson(EncryptDecryptFactory.create().decryptFromBase64String(it), PaymentArgs::class.java)
            }
        } catch (e: Exception) {
            Log.error("onCreate(): Could not read the payment arguments", e)
            null
        }
        if (args == null) {
            Log.error("onCreate(): No payment arguments")
            onPaymentCancel()
            return
        }
        paymentArgs = args

        // Also on a re-creation: setting the graph restores the saved back stack
        val navController = (supportFragmentManager.findFragmentById(R.id.payment_nav_host_fragment) as NavHostFragment).navController
        val graph = navController.navInflater.inflate(R.xml.payment_navigation)
        navController.setGraph(graph, PaymentSummaryFragmentArgs(args.amountCents, args.amountFormatted,
            args.currencyCode, args.entityType, args.entityId).toBundle())
    }

    override fun onPaymentCancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onPaymentSkip() {
        finishWithResults(PaymentResults(PaymentResults.RESULT_NO_PAYMENT, paymentArgs.amount, paymentArgs.currencyCode,
            null, PaymentResults.PAYMENT_STATUS_SKIPPED))
    }

    override fun onPaymentUndefined() {
        finishWithResults(PaymentResults(PaymentResults.RESULT_NO_PAYMENT, paymentArgs.amount, paymentArgs.currencyCode,
            null, PaymentResults.PAYMENT_STATUS_NOT_COLLECTABLE))
    }

    override fun onPaymentSuccess(paymentId: Long) {
        finishWithResults(PaymentResults(PaymentResults.RESULT_PAID, paymentArgs.amount, paymentArgs.currencyCode,
            paymentId, PaymentResults.PAYMENT_STATUS_PAID))
    }

    private fun finishWithResults(results: PaymentResults) {
        val resultsJsonEnc = EncryptDecryptFactory.create().encryptToBase64String(results.toJson())
        setResult(RESULT_OK, Intent().putExtra(PAYMENT_RESULTS_JSON_ENC, resultsJsonEnc))
        finish()
    }
}
