/*
 * Formats a constructor as text through Gson's internal ReflectionHelper.
 */
package reflecthelp

import com.google.gson.internal.reflect.ReflectionHelper
import java.lang.reflect.Constructor

object ReflectionSupport {
    fun constructorToString(constructor: Constructor<*>): String = ReflectionHelper.constructorToString(constructor)
}
