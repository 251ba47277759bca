package store

import com.dormetro.android.utils.AppPref.instance as AppPref

/**
 * Recent search texts, oldest first, kept in AppPref. getList() hands out the one list this store
 * edits, so an adapter built over it only needs notifyDataSetChanged after a change.
 */
class RecentSearchStore {
    private val list: MutableList<String> =
        (AppPref.getRecentSearchTexts() ?: emptyList<Any?>()).map { it.toString() }.toMutableList()

    fun getList(): MutableList<String> = list

    // A text searched again moves to the end instead of being listed twice.
    fun add(text: String) {
        // remove() drops only the first equal entry.
        list.remove(text)
        list.add(text)
        save()
    }

    fun remove(index: Int) {
        // An index out of range throws IndexOutOfBoundsException, and nothing is saved.
        list.removeAt(index)
        save()
    }

    fun clear() {
        list.clear()
        save()
    }

    // The text searched most recently; "" when the list is empty.
    fun last(): String = list.lastOrNull() ?: ""

    private fun save() {
        // Every change writes the whole list.
        AppPref.setRecentSearchTexts(list)
    }
}
