/*
 * Gives Executor another name; any java.util.concurrent.Executor can be used.
 */
package executors

typealias CallbackExecutor = java.util.concurrent.Executor
