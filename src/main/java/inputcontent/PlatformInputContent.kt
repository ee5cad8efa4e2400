/*
 * Builds an InputContentInfo; uri and description must not be null, or construction throws
 * NullPointerException.
 */
package inputcontent

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

class PlatformInputContent(uri: Uri?, description: ClipDescription?, linkUri: Uri?) {
    @JvmField
    val info = InputContentInfo(uri!!, description!!, linkUri)
}
