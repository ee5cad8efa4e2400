/*
 * Counts how often a() runs on each instance, and collects failure codes in one list shared by
 * every instance.
 */
package f4

/** The target of CallbackAdapter's delayed work; [b] records the code of a failed task. */
open class u_2 {
    @JvmField
    var runs = 0

    open fun a() {
        runs++
    }

    companion object {
        @JvmField
        val failures = ArrayList<Int>()

        @JvmStatic
        fun b(code: Int) {
            failures.add(code)
        }
    }
}
