/*
 * Runs a one-time migration that moves locally stored data into encrypted form, guarded by a
 * timestamp in the plain shared preferences. update() reads that timestamp and, only when it is
 * absent, does four things in order: it moves pictures from external storage into internal user
 * data, copies selected preference values into the encrypted preferences, re-exports plain SQLite
 * databases through SQLCipher under an encrypted_ name, and writes encrypted_ copies of form and
 * user data files. The order matters because the moved pictures must sit under the userdata folder
 * before encryptFiles walks it. The timestamp is written last, so an exception in any step leaves
 * it unset and the whole sequence runs again on the next update() call.
 */
package com.sollaren.customappbuilder.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt
import com.sollaren.customappbuilder.data.encryption.EncryptedSharedPreferences
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter
import com.sollaren.customappbuilder.utilities.Utilities
import java.io.File
import java.io.FileInputStream
import kotlin.io.copyRecursively
import kotlin.io.deleteRecursively
import net.sqlcipher.database.SQLiteDatabase
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/***
 * Class responsible for transforming forward any unencrypted data to the locally encrypted version
 */
class DataUpdater(private val context: Context, private val encryptDecrypt: EncryptDecrypt) {

    companion object {
        private const val SHARED_PREF_ENCRYPTED_KEY = "sharedPrefEncrypted"
        private const val DATABASE_EXT = ".db"
        private const val ENCRYPTION_PREFIX = "encrypted_"
        private const val FORMS_FOLDER_NAME = "forms"
        private const val UTIL_DATABASE_NAME = "utilDatabase.db"
        private const val USER_NAME_KEY = "userName"
        private const val ACCESS_TOKEN_KEY = "accessTokenKey"
        private const val LOGGED_IN_KEY = "loggedIn"
        private const val LOGIN_ERROR_KEY = "loginError"
        private const val USER_DATABASE_NAME_KEY = "userDatabaseName"
        private const val REFRESH_TOKEN_KEY = "refreshTokenKey"
        private const val ACCESS_TOKEN_EXPIRES_KEY = "accessTokenExpiresKey"
        private const val SESSION_ID_KEY = "sessionIdKey"
        private const val CAB_API_DOMAIN_INDEX_KEY = "cabApiDomainIndex"
        /**
         * Public name shared by the plain preferences file and the encrypted preferences built in
         * getEncryptedSharedPreferences.
         */
        const val SHARED_PREF_KEY = "com.sollaren.cab.da_shared_pref"
        private const val SQLITE_HEADER = "SQLite format 3"
        private const val USER_DATA_PATH = "/userdata/"
        /**
         * Holds epoch milliseconds in the plain preferences; its presence alone marks the
         * migration as done.
         */
        const val DATA_UPDATED_AT_KEY = "dataUpdatedAt"
        private val log: Logger = LoggerFactory.getLogger(DataUpdater::class.java)
    }

    /**
     * Produces encrypted_<databaseName> from databaseName. A file starting with the SQLite header
     * is exported through SQLCipher and then deleted, any other existing file is only renamed, and
     * a missing file is left alone.
     */
    private fun encryptDatabase(databaseName: String, password: String) {
        log.debug("encryptDatabase(): Start, database={}", databaseName)
        val encryptedDatabaseName = "$ENCRYPTION_PREFIX$databaseName"
        val encryptedDatabase = context.getDatabasePath(encryptedDatabaseName)
        // Names not ending in .db, such as "3.db-journal", fail this check and fall through to the
        // rename branch.
        if (isStandardSqliteDb(databaseName)) {
            log.debug("encryptDatabase(): Encrypting")
            val decryptedDatabase = getDatabase(context, databaseName, "")
            try {

            //Clean up in case the encrypted version exists and the un-encrypted version does not
            if (encryptedDatabase.exists()) {
                // A leftover target is reported to analytics and removed so the export writes into
                // a fresh file.
                val errorMsg = "encryptDatabase(): " + encryptedDatabaseName + " exists before migration"
                Analytics.encryptionMigrationIssue(mapOf("errorMsg" to errorMsg))
                context.deleteDatabase(encryptedDatabaseName)
            }

            // ATTACH creates the target file keyed with password, sqlcipher_export copies every
            // schema object and row of the open plain database into it, and DETACH releases it.
            decryptedDatabase.rawExecSQL("ATTACH DATABASE '" + encryptedDatabase.absolutePath + "' AS encrypted KEY '" + password + "'")
            decryptedDatabase.rawExecSQL("select sqlcipher_export('encrypted')")
            decryptedDatabase.rawExecSQL("DETACH DATABASE encrypted")
            } finally {
                // Closing in finally releases the plain file on success and on failure, before
                // deleteDatabase runs.
                decryptedDatabase.close()
            }
            log.debug("encryptDatabase(): Encrypted")
            // The plain copy is removed only after a completed export; a failed delete throws, so
            // update() never records the timestamp.
            if (!context.deleteDatabase(databaseName)) {
                throw IllegalStateException("Could not delete database: $databaseName")
            }
        }
        else if (context.getDatabasePath(databaseName).exists()) {
            // Already encrypted
            log.debug("encryptDatabase(): Already encrypted or is DB temp file, renaming to {}", encryptedDatabaseName)
            // Anything that is not a plain SQLite file is only renamed so it carries the
            // encrypted_ prefix.
            context.getDatabasePath(databaseName).renameTo(encryptedDatabase)
        }
        log.debug("encryptDatabase(): Finished, database={}", encryptedDatabaseName)
    }

    /**
     * Migrates utilDatabase.db and every database whose name starts with a digit, all under the
     * one password from DataAccess. alreadyEncrypted only changes what is logged.
     */
    private fun encryptDatabases() {
        log.debug("encryptDatabases(): Start")
        val password = DataAccess.getDatabasePassword()
        var alreadyEncrypted = true
        if (context.getDatabasePath(UTIL_DATABASE_NAME).exists()) {
            alreadyEncrypted = false
            encryptDatabase(UTIL_DATABASE_NAME, password)
        }
        // Renamed outputs start with "e" and are skipped, while "3.db" and "3.db-journal" both
        // pass the digit test.
        for (databaseName in context.databaseList() ?: emptyArray()) {
            if (databaseName[0].isDigit()) {
                alreadyEncrypted = false
                encryptDatabase(databaseName, password)
            }
        }
        if (alreadyEncrypted) {
            log.debug("encryptDatabases(): Already encrypted or empty")
        }
        log.debug("encryptDatabases(): Finish")
    }

    /**
     * Writes a sibling file, so /files/forms/a.json becomes /files/forms/encrypted_a.json.
     */
    private fun encryptFile(file: String) {
        log.debug("encryptFile(): Start, file={}", file)
        val unencryptedFile = File(file)
        val encryptedFileName = "$ENCRYPTION_PREFIX${unencryptedFile.name}"
        val encryptedFile = "${unencryptedFile.parent}/${encryptedFileName}"
        encryptDecrypt.encryptFile(file, encryptedFile, true)
        log.debug("encryptFile(): Finish, file={}", encryptedFile)
    }

    /**
     * Encrypts form HTML files, form definitions and user data files
     */
    private fun encryptFiles() {
        // Walks three folders: the form HTML and forms folders directly, and userdata two levels
        // down through encryptUserFolders.
        log.debug("encryptFiles(): Start")
        // Form HTML files
        val kbPath = Utilities.getFormHtmlPath(context).absolutePath
        encryptFolder(kbPath)

        // Form definitions
        val formsPath = "${context.filesDir.absolutePath}/$FORMS_FOLDER_NAME"
        encryptFolder(formsPath)

        // userdata files
        val userDataPath = "${context.filesDir.absolutePath}$USER_DATA_PATH"
        encryptUserFolders(userDataPath)
        log.debug("encryptFiles(): Finish")
    }

    /**
     * Visits only the folder's direct entries, and a missing folder lists as null and does
     * nothing. Entries already carrying the prefix are skipped, so outputs from an earlier run are
     * not encrypted again.
     */
    private fun encryptFolder(folder: String) {
        log.debug("encryptFolder(): Start, folder={}", folder)
        File(folder).listFiles()?.forEach {
            if (!it.name.startsWith(ENCRYPTION_PREFIX)) {
                encryptFile(it.absolutePath)
            }
            else {
                log.debug("encryptFolder(): Already encrypted, file={}", it.name)
            }
        }
        log.debug("encryptFolder(): Finish")
    }

    private fun encryptSharedPreferences() {
        log.debug("encryptSharedPreferences(): Start")
        val encryptedSharedPref = getEncryptedSharedPreferences()
        val sharedPref = getSharedPreferences()

        try {
            // The value read here is discarded; the call only probes the stored type of the token
            // expiry.
            sharedPref.getLong(ACCESS_TOKEN_EXPIRES_KEY, -1)
        }
        // If the stored value has another type, the old data is treated as obsolete
        // and the preferences are flagged as already migrated.
        catch (e: ClassCastException) {
            val encryptedSharedPrefEditor = encryptedSharedPref.edit()
            encryptedSharedPrefEditor.putBoolean(SHARED_PREF_ENCRYPTED_KEY, true)
            encryptedSharedPrefEditor.commit()
        }

        // Each key is copied only when present, with null or -1 meaning absent, so a stored value
        // of -1 is not carried over. loggedIn is always written and defaults to false. The flag
        // goes into the same commit, so a later run skips the copy.
        if (!encryptedSharedPref.getBoolean(SHARED_PREF_ENCRYPTED_KEY, false)) {
            val encryptedSharedPrefEditor = encryptedSharedPref.edit()
            var tempString = sharedPref.getString(USER_NAME_KEY, null)
            if (tempString != null) {
                encryptedSharedPrefEditor.putString(USER_NAME_KEY, tempString)
            }
            tempString = sharedPref.getString(USER_DATABASE_NAME_KEY, null)
            if (tempString != null) {
                encryptedSharedPrefEditor.putString(USER_DATABASE_NAME_KEY, tempString)
            }
            tempString = sharedPref.getString(LOGIN_ERROR_KEY, null)
            if (tempString != null) {
                encryptedSharedPrefEditor.putString(LOGIN_ERROR_KEY, tempString)
            }
            var tempInt = sharedPref.getInt(CAB_API_DOMAIN_INDEX_KEY, -1)
            //Read in Int to test if it is there
            if (tempInt != -1) {
                encryptedSharedPrefEditor.putInt(CAB_API_DOMAIN_INDEX_KEY, tempInt)
            }
            tempString = sharedPref.getString(REFRESH_TOKEN_KEY, null)
            if (tempString != null) {
                encryptedSharedPrefEditor.putString(REFRESH_TOKEN_KEY, tempString)
            }
            tempString = sharedPref.getString(ACCESS_TOKEN_KEY, null)
            if (tempString != null) {
                encryptedSharedPrefEditor.putString(ACCESS_TOKEN_KEY, tempString)
            }
            var tempLong = sharedPref.getLong(ACCESS_TOKEN_EXPIRES_KEY, -1)
            if (tempLong != -1L) {
                encryptedSharedPrefEditor.putLong(ACCESS_TOKEN_EXPIRES_KEY, tempLong)
            }
            tempLong = sharedPref.getLong(SESSION_ID_KEY, -1)
            if (tempLong != -1L) {
                encryptedSharedPrefEditor.putLong(SESSION_ID_KEY, tempLong)
            }
            encryptedSharedPrefEditor.putBoolean(LOGGED_IN_KEY, sharedPref.getBoolean(LOGGED_IN_KEY, false))
            encryptedSharedPrefEditor.putBoolean(SHARED_PREF_ENCRYPTED_KEY, true)
            encryptedSharedPrefEditor.commit()
        }
        else {
            log.debug("encryptSharedPreferences(): Already encrypted")
        }
        log.debug("encryptSharedPreferences(): Finish")
    }

    /**
     * Second level of the userdata walk: hands each subfolder whose name starts with a digit to
     * encryptFolder.
     */
    private fun encryptUserFolder(folder: String) {
        log.debug("encryptUserFolder(): Start, folder={}", folder)
        File(folder).listFiles()?.forEach {
            if (it.isDirectory && it.name[0].isDigit()) {
                encryptFolder(it.absolutePath)
            }
        }
        log.debug("encryptUserFolder(): Finish")
    }

    /**
     * Together with encryptUserFolder, this encrypts only files at userdata/<digit…>/<digit…>/,
     * such as userdata/12/7/photo.jpg. Files sitting directly in the first-level folders are not
     * touched.
     */
    private fun encryptUserFolders(folder: String) {
        log.debug("encryptUserFolders(): Start")
        // User data files
        val userDataPath = File(folder)
        userDataPath.listFiles()?.forEach {
            if (it.isDirectory && it.name[0].isDigit()) {
                encryptUserFolder(it.absolutePath)
            }
        }
        log.debug("encryptUserFolders(): Finish")
    }

    /**
     * Returns null when no timestamp is stored and otherwise an ISO string without milliseconds.
     * update() uses that string only for the presence check and for logging.
     */
    private fun getDataUpdatedAt(): String? {
        val sharedPref = getSharedPreferences()
        val updateDateTimestamp = sharedPref.getLong(DATA_UPDATED_AT_KEY, -1)
        if (updateDateTimestamp == -1L) {
            return null
        }
        else {
            return CustomDateTime(updateDateTimestamp).toString(CustomDateTimeFormatter.isoNoMsDateTimeFormatter)
        }
    }

    /**
     * loadLibs must run before any SQLCipher open; openOrCreateDatabase creates the file if it is
     * missing.
     */
    private fun getDatabase(context: Context, databaseName: String, password: String): SQLiteDatabase {
        SQLiteDatabase.loadLibs(context)
        return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(databaseName), password, null)
    }

    /**
     * Reads 15 bytes, the length of SQLITE_HEADER, and compares them as text. In a shorter file
     * the unread bytes stay zero, so the match fails.
     */
    private fun isStandardSqliteDb(databaseName: String): Boolean {
        if (databaseName.endsWith(DATABASE_EXT)) {
            FileInputStream(context.getDatabasePath(databaseName)).use {
                val bytes = ByteArray(15)
                it.read(bytes)
                val header = bytes.decodeToString()
                log.debug("isStandardSqliteDb(): header={}", header)
                return header == SQLITE_HEADER
            }
        } else {
            return false
        }
    }

    /**
     * Moves the app's external Pictures folder into internal userdata by copying and then
     * deleting. A failed copy or a failed delete keeps copySuccess true and loops again. The
     * attempt check runs before the increment, so it stops the loop on the pass where
     * attemptsToCopy is 6, which is the seventh pass.
     */
    private fun migrateBinaryData() {
        log.debug("migrateBinaryData() start")
        val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val targetDir = File(context.filesDir.absolutePath, USER_DATA_PATH)
        var copySuccess = true
        var attemptsToCopy = 0
        // check if Files to Copy
        var filesToCopy = picturesDir?.listFiles()
        while (copySuccess) {
            // filesToCopy is listed once before the loop, so it only decides whether migration
            // starts. canWrite is checked because the source must be deleted afterwards.
            if(picturesDir != null && filesToCopy != null && filesToCopy.isNotEmpty() && picturesDir.canWrite()) {
                log.debug("Migrating directory {} to {}", picturesDir, targetDir)
                // The contents of Pictures land directly in userdata, and overwrite=true replaces
                // files already there with the same relative path.
                val copied = picturesDir.copyRecursively(targetDir, true)
                log.debug("Copy operation result={}", copied)

                if (copied) {
                    val deleted = picturesDir.deleteRecursively()
                    log.debug("Delete operation result={}", deleted)
                    copySuccess = !deleted

                    if (deleted) {
                        log.debug("Migration completed successfully.")
                    }
                }

                if (attemptsToCopy > 5) {
                    log.error("Migration failed 5 times, Stopping migration attempts.")
                    copySuccess = false
                }

                attemptsToCopy++
            } else{
                log.debug("No binary files to migrate")
                copySuccess = false
            }
        }
        log.debug("migrateBinaryData() exit")
    }

    /**
     * commit() writes synchronously, so the mark is on disk before update() reports timing.
     */
    private fun setDataUpdatedAt(timestamp: Long) {
        val sharedPref = getSharedPreferences()
        val sharedPrefEditor = sharedPref.edit()
        sharedPrefEditor.putLong(DATA_UPDATED_AT_KEY, timestamp)
        sharedPrefEditor.commit()
    }

    /**
     * Public entry point. Calling it again after a completed run only logs the stored time.
     */
    fun update() {
        log.debug("update(): Start")
        val dataUpdatedAt = getDataUpdatedAt()

        if (dataUpdatedAt == null) {
            val startTime = System.currentTimeMillis()
            migrateBinaryData()
            encryptSharedPreferences()
            encryptDatabases()
            encryptFiles()
            setDataUpdatedAt(System.currentTimeMillis())
            // Covers all four steps and is sent to analytics in milliseconds.
            val timeToMigrate = System.currentTimeMillis() - startTime
            Analytics.encryptionMigration(mapOf("timeToMigrateMs" to timeToMigrate))
        }
        else {
            log.debug("update(): Data already updated at {}", dataUpdatedAt)
        }
        log.debug("update(): Finish")
    }

    /**
     * A new instance is built on each call, using the same file name as the plain preferences
     * together with encryptDecrypt.
     */
    private fun getEncryptedSharedPreferences(): EncryptedSharedPreferences {
        return EncryptedSharedPreferences(context, SHARED_PREF_KEY, encryptDecrypt)
    }

    private fun getSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
    }
}
