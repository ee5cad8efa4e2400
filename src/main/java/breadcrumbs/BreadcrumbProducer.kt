/*
 * Lets a breadcrumb source be handed a BreadcrumbReceiver, which may be null.
 */
package breadcrumbs

import crashcore.BreadcrumbReceiver

interface BreadcrumbProducer {
    fun registerReceiver(receiver: BreadcrumbReceiver?)
}
