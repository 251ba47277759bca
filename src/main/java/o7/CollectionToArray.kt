@file:JvmName("CollectionToArray")

package o7

// Shared result for empty collections
private val EMPTY: Array<Any?> = arrayOfNulls<Any>(0)

/**
 * Copies the elements into a new array sized by what the iterator actually yields, which may
 * differ from size. An empty collection, or one whose iterator yields nothing, gets the shared
 * empty array.
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    // size is read once. The iterator decides how many elements are really copied.
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var i = 0
            while (true) {
                val count = i + 1
                // After this store, count elements are in result.
                result[i] = iterator.next()
                if (count >= result.size) {
                    // When the array is full and the iterator is done, the array is returned with
                    // no copy.
                    if (!iterator.hasNext()) return result
                    // the collection has more elements than its size reported: grow by half
                    var newSize = (count * 3 + 1) ushr 1
                    // The result can fail to grow only when count * 3 + 1 overflows. Then it is
                    // capped at 2147483645, and an array already that large cannot grow at all.
                    // Normal example: count 10 gives 31 ushr 1 = 15.
                    if (newSize <= count) {
                        newSize = 2147483645
                        if (count >= 2147483645) throw OutOfMemoryError()
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // fewer elements than reported: return a copy with the proper size
                    return result.copyOf(count)
                }
                i = count
            }
        }
    }
    // The shared array has length zero, so nothing can be written into it.
    return EMPTY
}

/**
 * Fills the given array in place when it can hold size elements. Otherwise a new array of the same
 * component type is allocated. A partly used given array gets null right after the last element.
 */
@Suppress("UNCHECKED_CAST")
fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    var i = 0
    if (size == 0) {
        // A given array is never returned unchanged: with room, its first slot becomes null.
        if (array.isNotEmpty()) array[0] = null  // mark the end in the given array
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result: Array<Any?> =
                if (size <= array.size) array else java.lang.reflect.Array.newInstance(
                    array.javaClass.componentType, size) as Array<Any?>
            while (true) {
                val count = i + 1
                result[i] = iterator.next()
                if (count >= result.size) {
                    if (!iterator.hasNext()) return result
                    // the collection has more elements than its size reported: grow by half
                    var newSize = (count * 3 + 1) ushr 1
                    if (newSize <= count) {
                        newSize = 2147483645
                        if (count >= 2147483645) throw OutOfMemoryError()
                    }
                    // After growing, result is no longer the given array, so a later shrink
                    // returns a copy.
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    if (result === array) {
                        // Slots after this null keep whatever they held before.
                        array[count] = null  // mark the end if the given array was filled in place
                        return array
                    }
                    return result.copyOf(count)  // return a copy with proper size.
                }
                i = count
            }
        }
        // size was nonzero but the iterator yielded nothing.
        if (array.isNotEmpty()) array[0] = null
    }
    // This is also reached when a nonzero size met an empty iterator.
    return array
}
