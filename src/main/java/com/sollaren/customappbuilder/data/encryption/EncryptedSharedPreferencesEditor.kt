/*
 * Wraps a SharedPreferences.Editor so that string, boolean, int and long values are encrypted
 * through EncryptDecrypt and stored as Base64 strings. Floats, string sets, remove and clear go
 * straight to the wrapped editor unchanged. Each put method returns this wrapper rather than the
 * inner editor, so chained calls keep passing through the encryption path. As with any editor,
 * nothing is persisted until apply or commit is called.
 */
package com.sollaren.customappbuilder.data.encryption

import android.content.SharedPreferences
import android.util.Base64

internal class EncryptedSharedPreferencesEditor(
    private val sharedPreferencesEditor: SharedPreferences.Editor,
    private val encryptDecrypt: EncryptDecrypt
) : SharedPreferences.Editor {
    override fun putString(key: String?, value: String?): SharedPreferences.Editor {
        // Null or empty strings are stored as-is without encryption, so whatever reads them back
        // must not try to decrypt them.
        val newEditor = if (value.isNullOrEmpty())
            sharedPreferencesEditor.putString(key, value)
        else
            sharedPreferencesEditor.putString(key, encryptString(stringVal = value))
        return this
    }

    override fun apply() {
        sharedPreferencesEditor.apply()
    }

    override fun clear(): SharedPreferences.Editor {
        sharedPreferencesEditor.clear()
        return this
    }

    override fun commit(): Boolean {
        return sharedPreferencesEditor.commit()
    }

    override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor {
        // Booleans, ints and longs are stored as encrypted strings of their toString form, for
        // example 42 becomes the encryption of "42", so the underlying preferences hold a String
        // under that key rather than a Boolean, Int or Long.
        sharedPreferencesEditor.putString(key, encryptString(stringVal = value.toString()))
        return this
    }

    override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
        sharedPreferencesEditor.putFloat(key, value)
        return this
    }

    override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
        sharedPreferencesEditor.putString(key, encryptString(stringVal = value.toString()))
        return this
    }

    override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
        sharedPreferencesEditor.putString(key, encryptString(stringVal = value.toString()))
        return this
    }

    override fun putStringSet(
        key: String?,
        values: MutableSet<String>?
    ): SharedPreferences.Editor {
        sharedPreferencesEditor.putStringSet(key, values)
        return this
    }

    override fun remove(key: String?): SharedPreferences.Editor {
        sharedPreferencesEditor.remove(key)
        return this
    }

    private fun encryptString(stringVal: String): String {
        // NO_WRAP keeps the encoded ciphertext on one line with no inserted newline characters.
        return Base64.encodeToString(
            encryptDecrypt.encryptData(stringVal.toByteArray()),
            Base64.NO_WRAP
        )
    }
}
