/*
 * Shows a searchable list of key/value choices and reports the user's pick back to the caller
 * through a local broadcast rather than an activity result. onCreate decrypts the optional title
 * and data extras from Base64 with one EncryptDecrypt instance, parses the data into an ordered
 * map and hands it to CustomDropDownSearchAdapter, whose filter is rerun on every change in the
 * search field. A row click arrives at onClick, which broadcasts the key and value and finishes;
 * back or the toolbar home button instead broadcasts a close flag. Receivers read either broadcast
 * with the static getters in the companion object.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import databinding.ActivityDropDownSearchBinding
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.ui.adapter.CustomDropDownSearchAdapter
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DropDownSearchActivity : BaseActionBarActivity(), CustomDropDownSearchAdapter.ClickListener {
    companion object {
        private val Log: Logger = LoggerFactory.getLogger(DropDownSearchActivity::class.java)

        /**
         * Extra names shared by the launching intent (TITLE, DATA) and the result broadcast
         * (SELECTED_KEY, SELECTED_VALUE, SEARCH_CLOSED).
         */
        const val TITLE = "title"
        const val SELECTED_KEY = "selected_key"
        const val SELECTED_VALUE = "selected_value"
        const val SEARCH_CLOSED = "search_closed"
        const val DATA = "data"

        /**
         * Action of the local broadcast; a receiver must register for this action with
         * LocalBroadcastManager to see the selection or the close.
         */
        const val DROP_DOWN_BROADCAST = "com.sollaren.customappbuilder.DROP_DOWN_BROADCAST"

        @JvmStatic
        fun getSelectedKey(intent: Intent): String {
            // A missing extra yields "" so callers never get null; a close broadcast carries no
            // key, so this returns "" for it.
            return intent.getStringExtra(SELECTED_KEY) ?: ""
        }

        @JvmStatic
        fun getSelectedValue(intent: Intent): String {
            return intent.getStringExtra(SELECTED_VALUE) ?: ""
        }

        @JvmStatic
        fun isSearchClosed(intent: Intent): Boolean {
            // Only the presence of the extra is checked, not its value, because sendBroadcast adds
            // the flag only when the search was closed.
            return intent.hasExtra(SEARCH_CLOSED)
        }

    }

    private lateinit var binding: ActivityDropDownSearchBinding
    /**
     * Held as the generic adapter type; the text watcher casts it back to
     * CustomDropDownSearchAdapter to reach its filter.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Returns the plaintext of a Base64 ciphertext, or "" when the input is empty, when decryption
     * gives null or empty text, or when any of the listed crypto, keystore or IO exceptions is
     * thrown. Failures are logged and not rethrown, so the screen still opens, with a blank title
     * or an empty list.
     */
    private fun decryptString(encData: String, encryptDecrypt: EncryptDecrypt): String {
        var result = ""

        try {

            if (encData.isEmpty()) {
                Log.error("decryptString(): Encrypted data is empty")
            } else {
                val decString = encryptDecrypt.decryptFromBase64String(encData)
                if (decString == null || decString.isEmpty()) {
                    Log.error("decryptString(): Decrypted data is empty")
                } else {
                    result = decString
                }
            }
        } catch (ex: IllegalArgumentException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: NoSuchAlgorithmException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: NoSuchPaddingException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: InvalidAlgorithmParameterException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: InvalidKeyException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: KeyStoreException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: CertificateException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: IOException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: NoSuchProviderException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: UnrecoverableEntryException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: BadPaddingException) {
            Log.error("decryptString(): ", ex)
        } catch (ex: IllegalBlockSizeException) {
            Log.error("decryptString(): ", ex)
        }

        return result
    }

    /**
     * Builds exactly one of two payloads: the close flag alone, or key plus value. The defaults
     * let onBackPressed pass only searchClosed, and delivery stays inside the app process through
     * LocalBroadcastManager.
     */
    private fun sendBroadcast(key: String = "", value: String = "", searchClosed: Boolean = false) {
        val intent = Intent(DROP_DOWN_BROADCAST).apply {
            if (searchClosed) {
                putExtra(SEARCH_CLOSED, true)
            } else {
                putExtra(SELECTED_KEY, key)
                putExtra(SELECTED_VALUE, value)
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * super runs first, so the activity is already finishing when the close flag goes out;
     * receivers learn that no item was chosen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        sendBroadcast(searchClosed = true)
    }

    /**
     * Sends the selection and closes the screen; this path does not go through onBackPressed, so
     * no close flag is sent alongside the selection.
     */
    override fun onClick(key: String, value: String) {
        sendBroadcast(key, value)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.debug("onCreate(): Enter")

        binding = ActivityDropDownSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        Utilities.setTheme(this)

        // The same EncryptDecrypt instance decrypts both the title and the data extras.
        val encryptDecrypt = EncryptDecryptFactory.create()

        // Without a TITLE extra the action bar title is left as it is.
        if (intent.hasExtra(TITLE)) {
            val titleEnc = intent.getStringExtra(TITLE)
            // A null extra becomes "", which decryptString logs and turns into an empty title.
            val title = decryptString(titleEnc ?: "", encryptDecrypt)

            Utilities.setTitle(this, title)
        }

        viewManager = LinearLayoutManager(this)

        recyclerView = findViewById(R.id.activityDropDownList)
        // Lets RecyclerView skip re-measuring its own size each time the filtered items change.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)

        // If the drawable cannot be loaded, the decoration keeps its default divider.
        val divider = ContextCompat.getDrawable(this, R.drawable.list_row_divider)
        if (divider != null) {
            dividerItemDecoration.setDrawable(divider)
        }

        recyclerView.addItemDecoration(dividerItemDecoration)

        // Without a DATA extra no adapter is attached and the search field gets no listener, so
        // the list stays blank.
        if (intent.hasExtra(DATA)) {
            val dataEnc = intent.getStringExtra(DATA)
            val dataString = decryptString(dataEnc ?: "", encryptDecrypt)

            // Entries are "key=value" pairs separated by commas; values are URI-encoded
            val data = LinkedHashMap<String, String>()

            // Example: the decrypted text "a=One,b=Two%20Three" gives the map {a=One, b=Two Three}
            // in input order, because LinkedHashMap keeps insertion order; a repeated key keeps
            // its first position but takes the later value, and empty parts such as one after a
            // trailing comma are skipped.
            val parts: List<String> = dataString.split(",")
            for (part in parts) {
                if (part.isNotEmpty()) {
                    val keyVal: List<String> = part.split("=")
                    // Uri.decode turns percent escapes back into characters, so a value can carry
                    // an encoded comma or '=' without breaking the two splits above.
                    data[keyVal[0]] = Uri.decode(keyVal[1])
                }
            }

            // Inflated against the RecyclerView for its layout params but not attached to it; it
            // is passed to the adapter.
            val emptyView: TextView = getEmptyListView(this, recyclerView)
            // The activity is passed twice, as the Context and as the ClickListener, so row clicks
            // reach onClick.
            viewAdapter = CustomDropDownSearchAdapter(this, data, this, emptyView)
            recyclerView.adapter = viewAdapter

            binding.searchInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Each keystroke reruns the filter with the whole current text, not only the
                // changed characters.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    (viewAdapter as CustomDropDownSearchAdapter).filter.filter(s.toString())
                }
            })


        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow goes through onBackPressed, so it also sends the close
                // broadcast.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Passing the parent with attachToRoot false gives the view its layout params without adding
     * it; the cast requires the layout's root element to be a TextView.
     */
    private fun getEmptyListView(context: Context, parentView: ViewGroup): TextView {
        return LayoutInflater
            .from(context)
            .inflate(R.layout.custom_list_empty_message, parentView, false) as TextView
    }
}
