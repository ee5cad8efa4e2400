/*
 * Holds one StoreSource, exposed as a plain Java field.
 */
package app.wrapper

import datastorecore.StoreSource

class SourceHolder(@JvmField val source: StoreSource)
