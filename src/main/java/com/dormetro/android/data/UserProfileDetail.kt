/*
 * Serializable profile detail keyed by nickname, so data-class equals and copy compare nickname
 * alone. Two helpers derive display strings: a comma-joined character list and a location text.
 */
package com.dormetro.android.data

import com.dormetro.android.enumtype.BodyType
import com.dormetro.android.enumtype.CityType
import com.dormetro.android.enumtype.Drinking
import com.dormetro.android.enumtype.Position
import com.dormetro.android.enumtype.Relationship
import com.dormetro.android.enumtype.Smoking
import java.io.Serializable

data class UserProfileDetail(var nickname:String): Serializable{
    var age: Int = 0
    var height: Int = 0
    var bodyType: BodyType? = null
    var live: CityType? = null
    var liveDetail: String? = null
    var message: String? = null
    var position: Position? = null
    var characters : List<String>? = null
    var relationship: Relationship? = null
    var interest : List<String>? = null
    var likes : List<String>? = null
    var smoking: Smoking? = null
    var drinking: Drinking? = null
    var instagram = ""

    /**
     * A separator is added only after non-blank text, so ["x", "y"] gives "x, y" and a null list
     * gives "".
     */
    fun getCharacterText():String{
        var chars = ""
        characters?.let {
            it.forEach{item->
                if(!chars.isBlank()) chars += ", "
                chars += item
            }
        }
        return chars
    }

    /**
     * A non-blank liveDetail wins; otherwise live.text, or "" when both are null.
     */
    fun getLiveText():String{
        liveDetail?.let {
            if(!it.isBlank()) return it
        }
        live?.let {
            return it.text
        }

        return ""
    }
}
