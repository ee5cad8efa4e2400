package contentinfo

import android.net.Uri
import android.os.Bundle

interface ContentBuilder {
    fun build2(): ContentInfoHolder

    fun setExtras(extras: Bundle?)

    fun setUri(p0: Uri?)

    fun setFlags(p0: Int)
}

class ContentInfoHolder(@JvmField val a: io.flutter.embedding.engine.i_2)
