/*
 * Pairs a markable user id reference with the store that writes it.
 */
package metadata

import metadatastore.RolloutsStateStore
import java.util.concurrent.atomic.AtomicMarkableReference

class RolloutsStateHolder(@JvmField val userId: AtomicMarkableReference<String?>, @JvmField val store: RolloutsStateStore)
