/*
 * A one-shot demo: a single-thread executor does the work, and main waits at most five seconds on
 * the completer's future. get throws TimeoutException past that. Main then prints the value and
 * shuts the executor down.
 */
package example

import app.bridge.CallbackAdapter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs a function on an executor through CallbackAdapter (kind 16) and prints the future's value. */
fun main() {
    val executor = Executors.newSingleThreadExecutor()
    val completer = v.i_2()
    CallbackAdapter(executor, { 6 * 7 }).a(completer)
    println("The future completed with " + completer.future.get(5, TimeUnit.SECONDS))
    executor.shutdown()
}
