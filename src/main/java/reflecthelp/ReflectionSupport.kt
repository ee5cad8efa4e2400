package reflecthelp

import com.google.gson.internal.reflect.ReflectionHelper
import java.lang.reflect.Constructor

object ReflectionSupport {
    /** Tells whether a class is a record. */
    @JvmField
    val recordHelper: (Class<*>) -> Boolean = ReflectionHelper::isRecord

    fun constructorToString(constructor: Constructor<*>): String = ReflectionHelper.constructorToString(constructor)
}
