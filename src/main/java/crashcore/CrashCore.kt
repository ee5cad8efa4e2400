/*
 * Crash-recording pieces: CrashCore holds the start time, workers and log file, and LogWriteTask
 * appends one timestamped line to that file. ReportCoordinator flushes cached reports on a chosen
 * executor. CrashController logs app exception events and offers a future for handling unsent
 * reports.
 */
package crashcore

import android.util.Log
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class CrashWorkers(@JvmField val diskWriter: ExecutorService)

/** The crash recorder: its start time, its workers and its log file. */
class CrashCore(@JvmField val startTime: Long, @JvmField val workers: CrashWorkers, @JvmField val logFile: File)

class BreadcrumbReceiver(@JvmField val core: CrashCore)

/** Writes one line, "<time> <text>", to the crash log. */
class LogWriteTask(private val core: CrashCore, private val time: Long, private val text: String, private val kind: Int) : Runnable {
    override fun run() {
        // appendText creates the file if it is missing; time 1500 with text boot appends the line
        // "1500 boot".
        core.logFile.appendText(time.toString() + " " + text + "\n")
    }
}

class BackgroundWorker(@JvmField val executor: Executor)

/** Sends the cached reports through [send]. */
class ReportCoordinator(private val cachedReports: MutableList<String>, private val send: (String) -> Unit) {
    fun sendReports(transportState: Any?, executor: Executor) {
        executor.execute {
            // Sending and clearing happen under one lock, so code that also locks the list can't
            // add a report between them and have it cleared unsent.
            synchronized(cachedReports) {
                cachedReports.forEach(send)
                cachedReports.clear()
            }
        }
    }
}

class CrashController(
    @JvmField val reportCoordinator: ReportCoordinator,
    @JvmField val backgroundWorker: BackgroundWorker,
    private val appExceptionEvents: List<String>,
) {
    @JvmField
    val unsentReportsHandled = CompletableFuture<Void?>()

    companion object {
        @JvmStatic
        fun logAppExceptionEvents(controller: CrashController) {
            for (event in controller.appExceptionEvents) {
                Log.i("FirebaseCrashlytics", "App exception event: " + event)
            }
        }
    }
}
