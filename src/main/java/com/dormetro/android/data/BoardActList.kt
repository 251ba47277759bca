package com.dormetro.android.data

import com.dormetro.android.enumtype.BoardItemType
import java.io.Serializable

/**
 * One entry of my posts / my comments / the activity list: the item and the board it belongs to.
 */
data class BoardActList(
    var id: Long? = null,
    var bid: Long? = null,
    var itemType: BoardItemType? = null,
    var contents: String? = null,
    var boardTitle: String? = null,
    var createOn: Long? = null,
    var categoryData: FeedCategory? = null
) : Serializable
