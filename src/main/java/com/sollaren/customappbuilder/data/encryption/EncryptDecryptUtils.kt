package com.sollaren.customappbuilder.data.encryption

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.slf4j.LoggerFactory

/**
 * Carries a string map through an intent as the Base64 cipher text of its JSON.
 */
class EncryptDecryptUtils {
    companion object {
        private val Log = LoggerFactory.getLogger(EncryptDecryptUtils::class.java)

        /**
         * Returns "" when the map cannot be encrypted.
         */
        @JvmStatic
        fun encryptHashMap(map: HashMap<String, String>, encryptDecrypt: EncryptDecrypt, gson: Gson): String =
            try {
                encryptDecrypt.encryptToBase64String(gson.toJson(map))
            } catch (e: Exception) {
                Log.error("encryptHashMap()", e)
                ""
            }

        /**
         * Returns null when the text cannot be decrypted or parsed.
         */
        @JvmStatic
        fun decryptHashMap(encrypted: String, encryptDecrypt: EncryptDecrypt, gson: Gson): HashMap<String, String>? =
            try {
                gson.fromJson(encryptDecrypt.decryptFromBase64String(encrypted),
                    object : TypeToken<HashMap<String, String>>() {}.type)
            } catch (e: Exception) {
                Log.error("decryptHashMap()", e)
                null
            }
    }
}
