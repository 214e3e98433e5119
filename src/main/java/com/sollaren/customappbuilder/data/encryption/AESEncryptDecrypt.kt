/*
 * Encrypts and decrypts byte arrays, Base64 strings, streams and files with AES-GCM, using a
 * 256-bit key held in the Android keystore. Each crypto operation first gets the key from
 * getSecretKey, using the alias kept in the companion object and creating the key on first use. It
 * then builds a cipher with getCipher. Encrypted output starts with the IV length and the IV,
 * ahead of the cipher text, so decryption reads that header back before it builds its cipher.
 * setDefaultKeyAlias must run before any crypto call, and since the alias lives in the companion
 * object, one call sets it for every instance.
 */
package com.sollaren.customappbuilder.data.encryption

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.sollaren.customappbuilder.utilities.toByteArray
import com.sollaren.customappbuilder.utilities.toInt
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AESEncryptDecrypt : EncryptDecrypt {

    companion object {
        /**
         * The keystore key is created for GCM with no padding only, so this transformation has to
         * match the KeyGenParameterSpec built in getSecretKey.
         */
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * The tag length is in bits, so every cipher text grows by 16 bytes of authentication tag.
         */
        private const val AUTH_TAG_LENGTH = 128
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val AES_KEY_SIZE = 256
        /**
         * All instances share this value, and reading it before setDefaultKeyAlias has run throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var defaultKeyAlias: String

        /**
         * This lock guards key generation, so concurrent first calls do not each create a key for
         * the same alias.
         */
        private val secretKeySyncObj = Any()
    }

    /**
     * In encrypt mode the iv argument is ignored and the provider picks a fresh IV, which callers
     * read back from the cipher's iv. Decrypt mode needs the IV stored with the data, and any
     * other mode throws.
     */
    private fun getCipher(mode: Int, iv: ByteArray? = null, secretKey: SecretKey): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply {
            when (mode) {
                Cipher.ENCRYPT_MODE -> {
                    init(Cipher.ENCRYPT_MODE, secretKey)
                }

                Cipher.DECRYPT_MODE -> {
                    if (iv == null)
                        throw IllegalArgumentException("IV must be specified for decrypt mode")

                    init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(AUTH_TAG_LENGTH, iv))
                }
                else -> throw IllegalArgumentException("Mode must be encrypt or decrypt")
            }
        }

    /**
     * Loading with null initialises the Android keystore, which needs no stream or password.
     */
    private fun getKeyStore(type: String): KeyStore =
        KeyStore.getInstance(type).apply { load(null) }

    /**
     * Returns the stored AES key for the alias and generates it on first use. An empty alias
     * throws IllegalArgumentException.
     */
    private fun getSecretKey(alias: String): SecretKey {
        if (alias.isNullOrEmpty())
            throw IllegalArgumentException("Default key alias not specified")

        val keyStore = getKeyStore(ANDROID_KEY_STORE)

        if (!keyStore.containsAlias(alias)) {
            // Re-check under the lock so only one caller generates the key
            synchronized(secretKeySyncObj) {
                // The alias is checked again because another thread may have generated the key
                // while this one waited for the lock.
                if (!keyStore.containsAlias(alias)) {
                    val keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        ANDROID_KEY_STORE
                    )

                    val builder = KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    ).apply {
                        setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        setKeySize(AES_KEY_SIZE)
                        // Randomized encryption stops callers from supplying their own IV in
                        // encrypt mode, which is why getCipher passes none.
                        setRandomizedEncryptionRequired(true)
                        setUserAuthenticationRequired(false)

                        // setUnlockedDeviceRequired exists only from API 28, so older devices skip
                        // it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                            setUnlockedDeviceRequired(false)
                        }
                    }.build()

                    keyGenerator.init(builder)

                    // The keystore keeps the generated key under the alias, so later calls take
                    // the containsAlias branch.
                    return keyGenerator.generateKey()
                } else {
                    return (keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry)
                        .secretKey
                }
            }
        } else {
            return (keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry)
                .secretKey
        }
    }

    override fun setDefaultKeyAlias(keyAlias: String) {
        if (keyAlias.isNullOrEmpty())
            throw IllegalArgumentException("Default key alias cannot be empty")

        defaultKeyAlias = keyAlias
    }

    /**
     * The binary output of encryptData is Base64-encoded without line breaks, so it fits in a
     * single string value.
     */
    override fun encryptToBase64String(data: String): String =
        encryptData(data.toByteArray()).run {
            Base64.encodeToString(this, Base64.NO_WRAP)
        }

    /**
     * Reverses encryptToBase64String: it decodes the Base64 text, decrypts it and builds a string
     * from the plain bytes.
     */
    override fun decryptFromBase64String(data: String): String =
        Base64.decode(data, Base64.NO_WRAP).run {
            decryptData(this).run {
                String(this)
            }
        }

    // Output layout: IV length (4 bytes), IV, cipher text
    override fun encryptData(data: ByteArray): ByteArray =
        getCipher(Cipher.ENCRYPT_MODE, secretKey = getSecretKey(defaultKeyAlias))
            .run {
                // doFinal returns the cipher text with the 16-byte tag appended.
                val cipherText = doFinal(data)
                // With a 12-byte IV and 5 bytes of data, GCM yields 5 + 16 = 21 bytes, so the
                // buffer holds 4 + 12 + 21 = 37 bytes.
                ByteBuffer.allocate(4 + iv.size + cipherText.size).run {
                    putInt(iv.size)
                    put(iv)
                    put(cipherText)
                    array()
                }
            }

    override fun decryptData(encryptedData: ByteArray): ByteArray =
        ByteBuffer.wrap(encryptedData).run {
            getInt().run {
                // Only lengths 12 to 15 pass, so a corrupt or foreign header fails here before any
                // array is sized by it.
                if (this < 12 || this >= 16)
                    throw IllegalArgumentException("Invalid IV length")

                val iv = ByteArray(this)
                get(iv)

                // Everything after the IV counts as cipher text plus tag, and doFinal throws if
                // the tag does not verify against the key and IV.
                val cipherText = ByteArray(remaining())
                get(cipherText)

                getCipher(Cipher.DECRYPT_MODE, iv, secretKey = getSecretKey(defaultKeyAlias))
                    .doFinal(cipherText)
            }
        }

    override fun generateRandomKey(bits: Int): ByteArray {
        // For example, 256 bits gives a 32-byte array, while 100 bits throws because 100 % 8 is 4.
        if (bits % 8 > 0)
            throw IllegalArgumentException("Value must be a multiple of 8")

        return ByteArray(bits / 8).apply { SecureRandom().nextBytes(this) }
    }

    override fun getCipherOutputStream(outputStream: OutputStream): CipherOutputStream =
        getCipher(Cipher.ENCRYPT_MODE, secretKey = getSecretKey(defaultKeyAlias)).run {
            // The IV length and IV go to the raw stream unencrypted before the cipher stream wraps
            // it, forming the header that getCipherInputStream reads.
            outputStream.write(iv.size.toByteArray())
            outputStream.write(iv)

            CipherOutputStream(outputStream, this)
        }

    override fun encryptFile(srcFileName: String, dstFileName: String, delSrc: Boolean) {
        File(srcFileName).run {
            // A missing source file is skipped silently, with nothing written or deleted.
            if (exists()) {
                FileInputStream(this).use { fiStream ->
                    FileOutputStream(dstFileName).use { fos ->
                        getCipherOutputStream(fos).use { coStream ->
                            val buffer = ByteArray(1024)

                            // The nested use blocks close the cipher stream first, which finishes
                            // GCM encryption and writes the tag before the file stream closes.
                            var count = fiStream.read(buffer)
                            while (count != -1) {
                                coStream.write(buffer, 0, count)

                                count = fiStream.read(buffer)
                            }
                        }
                    }
                }

                // The source is deleted only after all streams have closed, so an exception during
                // encryption leaves it in place.
                if (delSrc) delete()
            }
        }
    }

    override fun getCipherInputStream(inputStream: InputStream): CipherInputStream {
        // This reads the 4-byte IV length prefix from the raw stream.
        val ivSize = ByteArray(4).run {
            inputStream.read(this)
            toInt()
        }

        if (ivSize < 12 || ivSize >= 16)
            throw IllegalArgumentException("Invalid IV length")

        val iv = ByteArray(ivSize)
        inputStream.read(iv)

        val cipher = getCipher(
            Cipher.DECRYPT_MODE,
            iv,
            secretKey = getSecretKey(defaultKeyAlias)
        )
        // The remaining bytes of inputStream are decrypted as they are read, and closing the
        // returned stream is left to the caller.
        return CipherInputStream(inputStream, cipher)
    }

    override fun decryptFile(srcFileName: String, dstFileName: String, delSrc: Boolean) {
        File(srcFileName).run {
            if (exists()) {
                // Mirrors encryptFile: getCipherInputStream consumes the header, then decrypted
                // bytes are copied into the destination in 1024-byte chunks.
                FileInputStream(this).use { fis -> getCipherInputStream(fis).use { ciStream ->
                    FileOutputStream(dstFileName).use { fos ->
                        val buffer = ByteArray(1024)

                        var count = ciStream.read(buffer)
                        while (count != -1) {
                            fos.write(buffer, 0, count)

                            count = ciStream.read(buffer)
                        }
                    }
                }
                }

                // As with encryptFile, deletion happens only after every stream has closed.
                if (delSrc) delete()
            }
        }
    }

    override fun readEncryptedFileAsByteArray(fileName: String): ByteArray? {
        File(fileName).run {
            // A missing file falls through to the null return.
            if (exists()) {
                return FileInputStream(this).use { fis -> getCipherInputStream(fis).use { ciStream ->
                    ByteArrayOutputStream().run {
                        val buffer = ByteArray(1024)

                        var count = ciStream.read(buffer)
                        while (count != -1) {
                            write(buffer, 0, count)

                            count = ciStream.read(buffer)
                        }

                        // This return leaves the method from inside the inline use blocks, which
                        // still close both streams on the way out.
                        return toByteArray()
                    }
                }
                }
            }
        }

        return null
    }
}
