/*
 * Mutable, serializable user record whose six constructor values alone drive data-class equals and
 * copy, while the body fields default to zero, empty or null.
 */
package com.dormetro.android.data

import com.dormetro.android.enumtype.CityType
import com.dormetro.android.enumtype.Relationship
import java.io.Serializable
import java.math.BigDecimal

data class User(
    var uid:String,
    var nickname: String,
    var location:BigDecimal,
    var profileImageUrl:String,
    var isOnline: Boolean,
    var isHeart: Boolean
):Serializable{
    /**
     * Gives blank strings, zero location and false flags.
     */
    constructor():this("","",0.toBigDecimal(),"",false,false)
    constructor(uid:String):this(uid,"",0.toBigDecimal(),"",false,false)
    var age=0
    var coverMainImage: String? = null
    var live:CityType? = null
    var liveDetail:String? = null
    var profileImage: String? = null
    var relationship: Relationship? = null
    var email: String = ""
    var phone: String = ""
    var verify: String = ""

    /**
     * Prefers non-blank liveDetail, then live.text, else ""; e.g. liveDetail " " with live set
     * returns live.text.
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
