/*
 * Wraps a private SharedPreferences file so that string, int, long and boolean values are read
 * back as Base64 cipher text. They are decrypted through encryptDecrypt and then parsed to the
 * requested type. Writes go through the editor from edit, which receives the underlying editor and
 * the same encryptDecrypt. getAll, getFloat and getStringSet return stored values without
 * decrypting them, and listeners are registered directly on the underlying preferences.
 */
package com.sollaren.customappbuilder.data.encryption

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

class EncryptedSharedPreferences(
    val context: Context,
    val name: String,
    private val encryptDecrypt: EncryptDecrypt
) : SharedPreferences {
    private var sharedPreferences: SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getAll(): MutableMap<String, *> = sharedPreferences.all

    /**
     * Expects the format that encryptToBase64String produces: unwrapped Base64 around encryptData
     * output.
     */
    private fun decryptString(value: String): String =
        Base64.decode(value, Base64.NO_WRAP).run {
            String(encryptDecrypt.decryptData(this))
        }

    override fun getString(key: String?, defValue: String?): String? {
        // A key that is present but holds an empty string returns that empty string rather than
        // defValue.
        if (contains(key)) {
            // Each value is read as a String, so a key stored with another type makes getString
            // throw ClassCastException.
            return sharedPreferences.getString(key, null).run {
                if (this.isNullOrEmpty()) this
                else decryptString(this)
            }
        }

        return defValue
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        sharedPreferences.getStringSet(key, defValues)

    override fun getInt(key: String?, defValue: Int): Int {
        if (contains(key)) {
            return sharedPreferences.getString(key, null).run {
                // A stored empty string yields 0 rather than defValue, and decrypted text that is
                // not a number throws NumberFormatException.
                if (this.isNullOrEmpty()) 0
                else decryptString(this).toInt()
            }
        }

        return defValue
    }

    override fun getLong(key: String?, defValue: Long): Long {
        if (contains(key)) {
            return sharedPreferences.getString(key, null).run {
                // getLong follows the same rules: an empty string gives 0, and text that is not a
                // number throws.
                if (this.isNullOrEmpty()) 0
                else decryptString(this).toLong()
            }
        }

        return defValue
    }

    override fun getFloat(key: String?, defValue: Float): Float =
        sharedPreferences.getFloat(key, defValue)

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        if (contains(key)) {
            return sharedPreferences.getString(key, null).run {
                // Decrypted text other than "true" in any letter case gives false.
                if (this.isNullOrEmpty()) false
                else decryptString(this).toBoolean()
            }
        }

        return defValue
    }

    override fun contains(key: String?): Boolean = sharedPreferences.contains(key)

    /**
     * Each call wraps a fresh underlying editor.
     */
    override fun edit(): SharedPreferences.Editor =
        EncryptedSharedPreferencesEditor(
            sharedPreferences.edit(),
            encryptDecrypt
        )

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
