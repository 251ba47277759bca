/*
 * Holds mutable people-search criteria with defaults and turns them into display text.
 * isDefaultState checks each criterion against the constructor defaults, so the two must change
 * together. resetPremiumFilter restores only the drinking, smoking, height and body-type criteria.
 */
package com.dormetro.android.data

import java.io.Serializable

data class PeopleFilter(var lat : Double? = null,
                        var lon : Double? = null,
                        var distance: Int = 170,
                        var ageMin : Int = 19,
                        var ageMax : Int = 55,
                        var position :Int = -1,
                        var positionMin: Int = 1,
                        var positionMax: Int = 5,
                        var isSingle : Boolean = true,
                        var isCouple : Boolean = true,
                        var isMarred : Boolean = true,
                        var isCity : Boolean = false,
                        var isOnline : Boolean = false,
                        var drinkings: List<Int> = kotlin.collections.ArrayList(),
                        var smokings: List<Int> = kotlin.collections.ArrayList(),
                        var heightMin : Int = 130,
                        var heightMax : Int = 200,
                        var bodyTypeList : List<Int> = kotlin.collections.ArrayList()) : Serializable{


    fun getDistanceText() : String {
        // A distance of 170 gets a fixed label instead of a km value; any other value, such as 50,
        // yields "50km".
        if(distance == 170)
            return "무한대"

        return distance.toString() + "km"
    }

    fun getHeightText() : String {
        return heightMin.toString() + " - " + heightMax.toString() + "cm"
    }

    fun getPositionText() : String {
        // A position of 0 overrides the range; the default of -1 falls through to the range check.
        if(position == 0)
            return "플라토닉만"

        // The full 1 to 5 range collapses to a single label.
        if(positionMin == 1 && positionMax == 5)
            return "전체"

        // Values outside 1 to 4, including 5, keep the Only Give label; for example, positionMin 2
        // gives Take.
        var positionTextMin = "Only Give"
        when(positionMin){
            1 -> {
                positionTextMin = "Only Take"
            }
            2 -> {
                positionTextMin = "Take"
            }
            3 -> {
                positionTextMin = "Give&Take"
            }
            4 -> {
                positionTextMin = "Give"
            }
        }

        // Uses the same mapping as the minimum.
        var positionTextMax = "Only Give"
        when(positionMax){
            1 -> {
                positionTextMax = "Only Take"
            }
            2 -> {
                positionTextMax = "Take"
            }
            3 -> {
                positionTextMax = "Give&Take"
            }
            4 -> {
                positionTextMax = "Give"
            }
        }

        // Equal labels print once: min 3 and max 3 give Give&Take, while min 2 and max 4 give Take
        // - Give.
        if(positionTextMin == positionTextMax) {
            return positionTextMin
        }
        else {
            return "$positionTextMin - $positionTextMax"
        }
    }

    /**
     * Returns false at the first criterion that differs from its default; lat and lon are never
     * checked.
     */
    fun isDefaultState() : Boolean
    {
        // 거리:km -> 무제한
        if(distance != 170)
            return false

        // 연령
        if(ageMin != 19)
            return false

        if(ageMax != 55)
            return false

        // 포지션
        if(position != -1)
            return false

        if(positionMin != 1)
            return false

        if(positionMax != 5)
            return false

        // 결혼 상태
        if(isSingle == false)
            return false

        if(isCouple == false)
            return false

        if(isMarred == false)
            return false

        // 음주스타일
        if(drinkings.isNullOrEmpty() == false)
            return false

        // 흡연스타일
        if(smokings.isNullOrEmpty() == false)
            return false

        // 키
        if(heightMin != 130)
            return false

        if(heightMax != 200)
            return false

        // 체형
        if(bodyTypeList.isNullOrEmpty() == false)
            return false

        // 도시팩
        if(isCity)
            return false

        // 온라인
        if(isOnline)
            return false

        return true;
    }

    /**
     * Assigns new empty lists rather than clearing the old ones, so lists handed out earlier keep
     * their contents.
     */
    fun resetPremiumFilter() {
        drinkings = kotlin.collections.ArrayList()
        smokings = kotlin.collections.ArrayList()
        heightMin = 130
        heightMax = 200
        bodyTypeList = kotlin.collections.ArrayList()
    }
}
