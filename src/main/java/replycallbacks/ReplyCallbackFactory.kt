/*
 * Gives the app's reply callback type a second name in this package.
 */
package replycallbacks

typealias ReplyCallbackFactory = app.task.ReplyCallback
