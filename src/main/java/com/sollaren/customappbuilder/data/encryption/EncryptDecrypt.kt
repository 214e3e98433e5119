/*
 * Declares the encryption contract that AESEncryptDecrypt implements and EncryptDecryptFactory
 * returns. It covers a key alias setter, string, byte-array, stream and file operations, and
 * random key generation. The @Throws lists expose the checked keystore and cipher exceptions to
 * Java callers, because Kotlin itself has no checked exceptions. Each encrypt method has a decrypt
 * counterpart that reads back the format it writes.
 */
package com.sollaren.customappbuilder.data.encryption

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface EncryptDecrypt {
    /**
     * Must be called with a non-empty alias before any other crypto method, because
     * AESEncryptDecrypt uses it to find or create its keystore key.
     */
    fun setDefaultKeyAlias(keyAlias: String)
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, NoSuchPaddingException::class,
        BadPaddingException::class, IllegalBlockSizeException::class)
    fun encryptToBase64String(data: String): String
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, NoSuchPaddingException::class,
        BadPaddingException::class, IllegalBlockSizeException::class)
    fun decryptFromBase64String(data: String): String
    /**
     * The output carries its own IV header, so decryptData needs nothing but these bytes and the
     * same key alias.
     */
    fun encryptData(data: ByteArray): ByteArray
    fun decryptData(encryptedData: ByteArray): ByteArray
    /**
     * Returns random bytes unrelated to the keystore key, and bits must be a multiple of 8.
     */
    fun generateRandomKey(bits: Int): ByteArray
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, NoSuchPaddingException::class)
    /**
     * Writes the IV header to outputStream immediately; data written to the returned stream is
     * encrypted, and closing it completes the cipher text.
     */
    fun getCipherOutputStream(outputStream: OutputStream): CipherOutputStream
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, NoSuchPaddingException::class)
    /**
     * delSrc defaults to true, so the plaintext source is removed unless callers pass false.
     */
    fun encryptFile(srcFileName: String, dstFileName: String, delSrc: Boolean = true)
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, NoSuchPaddingException::class)
    /**
     * Consumes the IV header from inputStream before returning, so the stream must be positioned
     * at the start of encrypted data.
     */
    fun getCipherInputStream(inputStream: InputStream): CipherInputStream
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, NoSuchPaddingException::class)
    /**
     * delSrc defaults to true here as well, so the encrypted source is deleted after decryption
     * unless callers pass false.
     */
    fun decryptFile(srcFileName: String, dstFileName: String, delSrc: Boolean = true)
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, NoSuchPaddingException::class)
    /**
     * Returns null instead of throwing when the file is missing.
     */
    fun readEncryptedFileAsByteArray(fileName: String): ByteArray?
}
