package contentfallback

import android.content.ClipDescription
import android.net.Uri

/** Input content before SDK 25: the content URI, its description and the link URI. */
class ContentTriple(
    @JvmField val uri: Uri?,
    @JvmField val description: ClipDescription?,
    @JvmField val linkUri: Uri?,
    @JvmField val kind: Int,
)
