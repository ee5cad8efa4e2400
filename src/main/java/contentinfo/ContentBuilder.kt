/*
 * Builds input content step by step: set the extras, URI and flags, then build yields a
 * ContentInfoHolder.
 */
package contentinfo

import android.net.Uri
import android.os.Bundle

interface ContentBuilder {
    fun build(): ContentInfoHolder

    fun setExtras(extras: Bundle?)

    fun setUri(uri: Uri?)

    fun setFlags(flags: Int)
}

class ContentInfoHolder(@JvmField val a: io.flutter.embedding.engine.i_2)
