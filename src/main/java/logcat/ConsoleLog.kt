/*
 * Parses logcat lines for console capture. ProcessLogState holds the config and a volatile running
 * flag that other threads can read. ConsoleLogParser turns a line into a level, tag, message and
 * optional time, trying threadtime before brief and returning null when neither matches.
 */
package logcat

import com.posthog.PostHogConfig
import java.util.Calendar
import java.util.GregorianCalendar

/** Whether console lines are captured. */
fun interface ConsoleLogConfig {
    fun isEnabled(): Boolean
}

/** A console capture: [running] while its lines are read. */
class ProcessLogState(@JvmField val options: PostHogConfig, @JvmField var config: ConsoleLogConfig?) {
    @Volatile
    @JvmField
    var running = false
}

class ConsoleLogEntry(
    @JvmField val level: String,
    @JvmField val tag: String?,
    @JvmField val message: String?,
    @JvmField val timestamp: GregorianCalendar?,
)

/** Reads logcat lines, in the "threadtime" form (with a time) and the "brief" form (without). */
class ConsoleLogParser {
    fun parse(line: String): ConsoleLogEntry? {
        THREADTIME.matchEntire(line)?.let { match ->
            val v = match.groupValues
            val time = GregorianCalendar()
            // The line has no year, so the current year is used; months count from zero, so "12"
            // becomes 11.
            time.set(time.get(Calendar.YEAR), v[1].toInt() - 1, v[2].toInt(), v[3].toInt(), v[4].toInt(), v[5].toInt())
            // The set call above keeps the current time's milliseconds, so they are replaced with
            // the logged ones.
            time.set(Calendar.MILLISECOND, v[6].toInt())
            return ConsoleLogEntry(level(v[7]), v[8], v[9], time)
        }
        BRIEF.matchEntire(line)?.let { match ->
            val v = match.groupValues
            return ConsoleLogEntry(level(v[1]), v[2], v[3], null)
        }
        return null
    }

    /**
     * V, D and any other letter become debug; "W/Net( 42): slow" yields warn, tag Net and message
     * slow.
     */
    private fun level(letter: String): String = when (letter) {
        "E", "F", "A" -> "error"
        "W" -> "warn"
        "I" -> "info"
        else -> "debug"
    }

    private companion object {
        val THREADTIME = Regex("""(\d\d)-(\d\d)\s+(\d\d):(\d\d):(\d\d)\.(\d{3})\s+\d+\s+\d+\s+([VDIWEFA])\s+(.*?)\s*: (.*)""")
        val BRIEF = Regex("""([VDIWEFA])/(.*?)\s*\(\s*\d+\): (.*)""")
    }
}
