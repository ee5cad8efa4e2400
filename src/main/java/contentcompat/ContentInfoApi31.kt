/*
 * Thin wrappers over the Android 12 ContentInfo.Builder. createBuilder needs a non-null clip and
 * throws NullPointerException otherwise, and the other methods forward to the builder's setters.
 */
package contentcompat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

object ContentInfoApi31 {
    fun createBuilder(clip: ClipData?, flags: Int): ContentInfo.Builder = ContentInfo.Builder(clip!!, flags)

    fun setExtras(builder: ContentInfo.Builder, extras: Bundle?) {
        builder.setExtras(extras)
    }

    fun setLinkUri(builder: ContentInfo.Builder, uri: Uri?) {
        builder.setLinkUri(uri)
    }

    fun setFlags(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }
}
