@file:JvmName("o_2")

package f8

import d8.c_2

private val a = arrayOf<c_2>()

/** Collects the names of all elements, reusing the cached set when the descriptor keeps one. */
fun c_2.a(): Set<Any?> {
    if (this is e_2) {
        return b()
    }
    // Pre-sizing to e() avoids rehashing, and duplicate names collapse, so the set can hold fewer
    // than e() entries.
    val set = HashSet<Any?>(e())
    val count = e()
    for (i in 0 until count) {
        set.add(f(i))
    }
    return set
}

/** Returns the list as an array, or the shared empty array when the list is null or empty. */
fun List<c_2>?.b(): Array<c_2> {
    if (isNullOrEmpty()) {
        // Every null or empty list gets this one zero-length instance instead of a new allocation.
        return a
    }
    return toTypedArray()
}
