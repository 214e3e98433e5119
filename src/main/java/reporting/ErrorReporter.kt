package reporting

import com.microsoft.appcenter.crashes.Crashes
import org.slf4j.LoggerFactory

/**
 * Reports a handled (non-fatal) exception: written to the log and sent to App Center Crashes.
 * Java reaches it as ErrorReporter.reporter, ErrorReporter.instance or ErrorReporter.INSTANCE.
 */
object ErrorReporter {
    private val Log = LoggerFactory.getLogger(ErrorReporter::class.java)

    @JvmField
    val reporter: ErrorReporter = this

    @JvmField
    val instance: ErrorReporter = this

    fun report(t: Throwable) {
        Log.error("Reported error", t)
        Crashes.trackError(t)
    }

    fun reportError(t: Throwable) = report(t)
}
