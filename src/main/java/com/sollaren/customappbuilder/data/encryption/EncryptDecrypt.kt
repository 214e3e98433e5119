package com.sollaren.customappbuilder.data.encryption

import java.io.InputStream
import java.io.OutputStream
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

/**
 * The key-based methods need setDefaultKeyAlias first. encryptFile and decryptFile delete the
 * source unless told not to.
 */
interface EncryptDecrypt {
    fun setDefaultKeyAlias(keyAlias: String)
    fun encryptToBase64String(data: String): String
    fun decryptFromBase64String(data: String): String
    fun encryptData(data: ByteArray): ByteArray
    fun decryptData(encryptedData: ByteArray): ByteArray
    fun generateRandomKey(bits: Int): ByteArray
    fun getCipherOutputStream(outputStream: OutputStream): CipherOutputStream
    fun encryptFile(srcFileName: String, dstFileName: String, delSrc: Boolean = true)
    fun getCipherInputStream(inputStream: InputStream): CipherInputStream
    fun decryptFile(srcFileName: String, dstFileName: String, delSrc: Boolean = true)
    fun readEncryptedFileAsByteArray(fileName: String): ByteArray?
}
