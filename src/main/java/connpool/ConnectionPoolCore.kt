/*
 * Holds a TaskScheduler, exposed as a plain Java field.
 */
package connpool

import taskrunner.TaskScheduler

class ConnectionPoolCore(@JvmField val scheduler: TaskScheduler)
