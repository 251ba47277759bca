/*
 * Mutable, serializable profile detail keyed by uid, so data-class equals and copy use uid only
 * and the body fields are set after construction. getCharacterText builds display text, and
 * isProfileValid checks required fields.
 */
package com.dormetro.android.data

import com.dormetro.android.enumtype.BodyType
import com.dormetro.android.enumtype.CityType
import com.dormetro.android.enumtype.Drinking
import com.dormetro.android.enumtype.Position
import com.dormetro.android.enumtype.Relationship
import com.dormetro.android.enumtype.Smoking
import java.io.Serializable

data class UserDetail(var uid:String): Serializable{
    constructor():this("")
    var age: Int = 0
    var height: Int = 0
    var bodyType: BodyType? = null
    var live: CityType? = null
    var liveDetail: String? = null
    var nickname = ""
    var message = ""
    var coverImages :ArrayList<String>? = null
    var position: Position? = null
    var characters : List<String>? = null
    var relationship: Relationship? = null
    var interest : List<String>? = null
    var likes : List<String>? = null
    var user: User? = null
    var smoking: Smoking? = null
    var drinking: Drinking? = null
    var instagram: String = ""

    /**
     * Adds ", " only once chars is non-blank, so ["", "a"] gives "a" and null gives "".
     */
    fun getCharacterText():String{
        var chars: String = ""
        characters?.let {
            it.forEach{item->
                if(!chars.isBlank()) chars += ", "
                chars += item
            }
        }
        return chars
    }

    /**
     * Fails on the first missing required field; height 0 counts as missing, but an empty
     * characters list passes.
     */
    fun isProfileValid():Boolean {
        if (nickname.isBlank()) return false
        if (live == null) return false
        if (height == 0) return false
        if (bodyType == null) return false
        if (position == null) return false
        if (characters == null) return false
        if(relationship == null) return false

        return true;
    }
}
