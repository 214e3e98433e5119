/*
 * Builds an AESEncryptDecrypt keyed by the application's package name, and since the alias lives
 * in a companion object, each call resets it for every instance.
 */
package com.sollaren.customappbuilder.data.encryption

import com.sollaren.customappbuilder.main.MainApp

class EncryptDecryptFactory {
    companion object {
        @JvmStatic
        fun create(): EncryptDecrypt {
            return AESEncryptDecrypt().run {
                setDefaultKeyAlias(MainApp.getAppContext().packageName)
                return this
            }
        }
    }
}
