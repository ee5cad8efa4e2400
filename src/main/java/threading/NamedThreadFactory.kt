/*
 * Creates executor threads; the atomic counter numbers them uniquely even under concurrent calls,
 * and daemon status keeps them from holding the process open.
 */
package threading

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Makes daemon threads named "<name>-1", "<name>-2" and so on. */
class NamedThreadFactory(private val name: String) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread {
        val thread = Thread(runnable, name + "-" + count.incrementAndGet())
        thread.isDaemon = true
        return thread
    }
}
