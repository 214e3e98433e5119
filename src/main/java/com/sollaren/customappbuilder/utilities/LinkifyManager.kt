package com.sollaren.customappbuilder.utilities

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextLinks
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.slf4j.LoggerFactory

/**
 * Turns web addresses, e-mail addresses and phone numbers in field text into links. The text is
 * classified off the main thread (with the system TextClassifier where there is one, else
 * Linkify) and the result is handed back on the main thread while the owner's lifecycle lasts.
 */
class LinkifyManager {

    fun interface Callback {
        fun onLinkifyResult(result: Spannable)
    }

    companion object {
        private val Log = LoggerFactory.getLogger(LinkifyManager::class.java)

        @Volatile
        private var textClassifier: TextClassifier? = null

        fun initTextClassifier(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                textClassifier = context.getSystemService(TextClassificationManager::class.java)?.textClassifier
            }
        }

        fun requestLinkify(text: String?, lifecycleOwner: LifecycleOwner, callback: Callback) {
            if (text.isNullOrEmpty()) {
                return
            }
            lifecycleOwner.lifecycleScope.launch {
                val result = withContext(Dispatchers.Default) { linkify(text) }
                callback.onLinkifyResult(result)
            }
        }

        /**
         * Applied only while the view still shows the text that was classified.
         */
        fun applyLinkifyResult(textView: TextView, result: Spannable) {
            if (textView.text.toString() == result.toString()) {
                textView.text = result
                textView.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        private fun linkify(text: String): Spannable {
            val spannable = SpannableString(text)
            val classifier = textClassifier
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && classifier != null && classifier != TextClassifier.NO_OP) {
                try {
                    val links = classifier.generateLinks(TextLinks.Request.Builder(text).build())
                    if (links.links.isNotEmpty()) {
                        links.apply(spannable, TextLinks.APPLY_STRATEGY_REPLACE, null)
                        return spannable
                    }
                } catch (e: Exception) {
                    Log.error("linkify(): ", e)
                }
            }
            Linkify.addLinks(spannable, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
            return spannable
        }
    }
}
