/*
 * localeFor parses a BCP 47 tag, such as "pt-BR", into a Locale.
 */
package localization

import android.content.Context
import java.util.Locale

class LocalizedResources(@JvmField val context: Context) {
    companion object {
        @JvmStatic
        fun localeFor(tag: String): Locale = Locale.forLanguageTag(tag)
    }
}
