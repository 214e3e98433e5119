/*
 * Loads one module's Form off the main thread and caches it process-wide, with at most one load
 * running at a time. loadForm hands back the cached form at once when the same module was loaded
 * last, ignores a repeat request for the module already in flight, and cancels a load for a
 * different module before starting a new LoaderTask. The task reads the form through DataAccess in
 * the background; its callback then runs on the main thread, stores form and lastModule, clears
 * the task and notifies whichever listener registered last. clear drops the task and the form but
 * keeps lastModule and the listener.
 */
package com.sollaren.customappbuilder.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.Module
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object FormLoader {
    private val Log: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Only the latest listener is held; each loadForm call replaces it, so a caller can receive
     * the result of a load started for someone else.
     */
    private var listener: FormLoaderListener? = null
    private var loaderTask: LoaderTask? = null
    private var lastModule: Module? = null

    var form: Form? = null

    fun clear() {
        Log.debug("clear(): Enter")

        // A cancelled AsyncTask never calls onPostExecute, so the callback does not run and no
        // listener hears about this load.
        loaderTask?.cancel(true)
        loaderTask = null
        form = null

    }

    /**
     * Both conditions are needed: after a failed load form is null, so the same module is loaded
     * again on the next request.
     */
    fun isFormLoaded(module: Module): Boolean {
        if (lastModule == module && form != null) {
            Log.debug("isFormLoaded(): The form is already loaded")
            return true
        }

        Log.debug("isFormLoaded(): The form is not loaded yet")

        return false
    }

    fun loadForm(context: Context, listener: FormLoaderListener, module: Module) {
        Log.debug("loadForm(): Enter")

        this.listener = listener

        if (isFormLoaded(module)) {
            Log.debug("loadForm(): The form is already loaded - calling listener")
            // The listener is called synchronously, before loadForm returns.
            form?.let { listener.formLoaded(module, it) }
            return
        }

        if (loaderTask != null) {
            // A request for the module the running task is loading waits on that task.
            if (loaderTask?.module == module) {
                Log.debug("loadForm(): Requested form is already loading")
                return
            }
            Log.debug("loadForm(): A different form is already loading - cancelling it")
            loaderTask?.cancel(true)
            loaderTask = null
        }

        Log.debug("loadForm(): Starting form loader")

        // The task keeps the application context, so a running load does not hold on to the
        // calling activity.
        val taskContext = context.applicationContext
        // Runs from onPostExecute on the main thread; a null form means the read failed and is
        // reported as formLoadError.
        val loadCallback: (Form?) -> Unit = { loadedForm ->
            form = loadedForm
            lastModule = module
            loaderTask = null

            if (loadedForm != null) {
                Log.debug("loadForm(): Form loaded - calling listener")
                this.listener?.formLoaded(module, loadedForm)
            } else {
                Log.debug("loadForm(): Error loading form - calling listener")
                this.listener?.formLoadError()
            }
        }

        val task = LoaderTask(taskContext, module, loadCallback)
        task.execute()
        loaderTask = task
    }

    /**
     * The lint warning is suppressed because the context stored by the task is the application
     * context passed from loadForm.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoaderTask(
        val context: Context,
        val module: Module,
        val loadCallback: (Form?) -> Unit
    ) : android.os.AsyncTask<Void?, Void?, Form?>() {
        override fun doInBackground(vararg params: Void?): Form? {
            Log.debug(
                "doInBackground(): Loading form: Name={} CompanyModuleId={} Version={}",
                module.name, module.companyModuleId, module.version
            )

            var form: Form? = null

            // Cancellation is checked once before the read; a cancel that arrives during the read
            // is not seen here, only by onPostExecute being skipped.
            if (!isCancelled) {
                val dataAccess = DataAccess.getInstance()
                form = dataAccess.getModuleForm(
                    context,
                    module.companyModuleId,
                    module.version,
                    module.defaultLangPack
                )

                Log.debug("doInBackground(): Form load finished")
            } else {
                Log.debug("doInBackground(): Form load cancelled")
            }

            return form
        }

        override fun onPostExecute(form: Form?) {
            loadCallback(form)
        }
    }
}
