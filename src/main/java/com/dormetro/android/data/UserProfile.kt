/*
 * Serializable image references plus nested detail, keyed by uid; only uid affects equals.
 */
package com.dormetro.android.data

import java.io.Serializable

data class UserProfile(var uid:String): Serializable{
    var profileImage:String? = null
    var profileImageFileName: String? = null
    var profileImageUrl:String? = null
    var coverMainImage: String? = null
    var userInfo:UserProfileDetail? = null
}
