package j0

import androidx.lifecycle.h0_2
import kotlin.reflect.KClass

class c_2 {
    private val a: MutableList<f_2<*>> = ArrayList()

    /** Registers an initializer for the given class. */
    fun <T : Any> a(clazz: KClass<T>, initializer: (Any?) -> T) {
        a.add(f_2(clazz.java, initializer))
    }

    /** Builds a factory holding all registered initializers. */
    fun b(): h0_2.b_2 {
        // The initializers are copied into a new array, so ones registered after this call are not
        // in this factory.
        return b_2(*a.toTypedArray())
    }
}
