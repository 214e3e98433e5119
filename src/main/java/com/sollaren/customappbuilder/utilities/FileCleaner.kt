/*
 * Deletes leftover files whose names start with temp_ and prunes empty folders. clean() always
 * sweeps the form HTML folder. It then sweeps and prunes the user folder only while DataAccess
 * reports both an open user database and a logged-in user. cleanForm() sweeps a single form folder
 * and removes the folder if that leaves it empty. Failures are logged and swallowed, so callers
 * never see them.
 */
package com.sollaren.customappbuilder.utilities

import android.content.Context

import com.sollaren.customappbuilder.data.DataAccess

import java.io.File
import java.io.IOException

import org.slf4j.LoggerFactory

class FileCleaner(private val context: Context)
{
    fun clean()
    {
        Log.debug("clean(): Start")

        try
        {
            Log.debug("clean(): Cleaning temp html files")

            val formHtmlPath = Utilities.getFormHtmlPath(context).absolutePath
            File(formHtmlPath).walkTopDown()
                .filter { it.isFile }
                .forEach {
                    if (it.name.startsWith(TEMP_FILE_PREFIX)) {
                        Log.debug("clean(): Deleting ${it.absolutePath}")
                        it.delete()
                    }
                }

            val dataAccess = DataAccess.getInstance()

            if (dataAccess.isUserDatabaseOpen() && dataAccess.isLoggedIn())
            {
                Log.debug("clean(): Cleaning temp form files")

                val path = Utilities.getUserFolderPath(context)
                File(path).walkTopDown()
                    .filter { it.isFile }
                    .forEach {
                        if (it.name.startsWith(TEMP_FILE_PREFIX)) {
                            Log.debug("clean(): Deleting ${it.absolutePath}")
                            it.delete()
                        }
                    }

                Log.debug("clean(): Cleaning empty form folders")

                // walkTopDown visits a folder before its children. A folder that holds only empty
                // subfolders is therefore still non-empty when checked, and it survives this pass.
                // Only the innermost empty folders are removed, plus the root itself if it was
                // empty.
                File(path).walkTopDown()
                    .filter { it.isDirectory }
                    .forEach {
                        if (it.listFiles().isEmpty()) {
                            Log.debug("clean(): Deleting ${it.absolutePath}")
                            it.delete()
                        }
                    }
            }
        }
        catch (e: Exception)
        {
            Log.error("clean(): ", e)
        }

        Log.debug("clean(): Finish")
    }

    companion object
    {
        private const val TEMP_FILE_PREFIX = "temp_"

        private val Log = LoggerFactory.getLogger(FileCleaner::class.java)

        @JvmStatic
        fun cleanForm(path: String)
        {
            try
            {
                Log.debug("cleanForm(): Cleaning $path")

                File(path).walkTopDown()
                    .filter { it.isFile }
                    .forEach {
                        if (it.name.startsWith(TEMP_FILE_PREFIX)) {
                            Log.debug("cleanForm(): Deleting ${it.absolutePath}")
                            it.delete()
                        }
                    }

                val file = File(path)
                // list() is null when path is not a readable directory, and in that case nothing
                // is removed.
                val fileList = file.list()

                if (fileList != null)
                {
                    // The folder is removed only when the sweep above left no entries at all,
                    // subfolders included.
                    if (fileList.isEmpty())
                    {
                        Log.debug("cleanForm(): Deleting ${file.absolutePath}")
                        file.delete()
                    }
                }
            }
            catch (e: IOException)
            {
                Log.error("cleanForm(): ", e)
            }

            Log.debug("cleanForm(): Finish")
        }
    }
}
