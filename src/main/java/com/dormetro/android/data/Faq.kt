/*
 * Serializable FAQ entry whose display title carries its subcategory in brackets.
 */
package com.dormetro.android.data

import com.dormetro.android.enumtype.FaqCategory

import java.io.Serializable

data class Faq(
    var id: Long? = null,
    var title: String? = null,
    var contents: String? = null,
    var subCategory: FaqCategory? = null,
    var visible: Boolean = false
) : Serializable {

    fun getTitleText(): String {
        // A null subCategory or title prints as "null", e.g. "[null] Title".
        return "[" +  subCategory?.text + "] " + title
    }
}
