/*
 * Lets the user edit a people-nearby filter and stores it as JSON in app preferences. onCreateView
 * loads the stored filter, or a fresh PeopleFilter when nothing is stored, into savedFilter and
 * copies each field into modifyFilter. onViewCreated then sets the sliders, tag groups and
 * switches from those values and attaches listeners that write each user change back into
 * modifyFilter. Apply compares modifyFilter with savedFilter field by field and saves it and
 * notifies the listener only when something differs; Reset copies defaultFilter into modifyFilter
 * and redraws the widgets. Drinking, smoking, body-type and height edits first pass
 * checkSubscription.
 */
package com.dormetro.android.ui.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import app.base.BaseFragment2
import app.ui.FragmentExtensionsKt.colorOf
import app.ui.subscription.SubscriptionDialog
import com.google.gson.Gson
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.dormetro.android.R
import com.dormetro.android.data.PeopleFilter
import com.dormetro.android.enumtype.FirebaseAnalyticsParam
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.view.CheckTagGroup
import com.dormetro.android.view.CheckTagGroup.TagView
import kotlinx.android.synthetic.main.fragment_people_near_filter.*

class PeopleNearFilterFragment : BaseFragment2() {
    // Snapshot of the stored filter, set in onCreateView; applyFilter compares against it to
    // decide whether anything changed, so it must not be edited while the screen is open.
    private lateinit var savedFilter: PeopleFilter
    // Fresh PeopleFilter whose values Reset, the position checkbox and the height snap-back copy
    // from.
    private val defaultFilter = PeopleFilter()
    // Working copy that every listener edits; it is only written to preferences by applyFilter.
    private val modifyFilter = PeopleFilter()
    // Tag labels loaded from string arrays in onViewCreated; child 0 of each tag group is the
    // "all" tag and child i+1 matches filter value i.
    private lateinit var relationshipList: List<String>
    private lateinit var drinkingList: List<String>
    private lateinit var smokingList: List<String>
    private lateinit var bodyTypeList: List<String>
    // Gates drinking, smoking, body-type and height edits; set from outside or when the
    // subscription dialog is dismissed.
    private var subscribed = false
    private var subscriptionDialog: SubscriptionDialog? = null
    // Called after applyFilter has saved a changed filter, before the fragment dismisses itself.
    private var onApplyListener: (() -> Unit)? = null

    fun setOnApplyListener(listener: (() -> Unit)?) {
        onApplyListener = listener
    }

    fun setSubscribed(s: Boolean) {
        subscribed = s
    }

    // Counts the checked tags after the leading "all" tag and compares with the given count.
    private fun hasCheckedTagCount(tagGroup: CheckTagGroup, minCount: Int): Boolean {
        // Index 0 is skipped, so with drinking tags 1 and 3 checked the count is 2 whatever state
        // the "all" tag has.
        var i = 0
        for (index in 1 until tagGroup.childCount) {
            if ((tagGroup.getChildAt(index) as TagView).isChecked()) {
                ++i
            }
        }
        return i == minCount
    }

    private fun applyFilter() {
        // Lists are compared with Kotlin's structural equality, so equal contents in the same
        // order count as unchanged even though modifyFilter holds copies.
        if (modifyFilter.distance != savedFilter.distance ||
                modifyFilter.ageMin != savedFilter.ageMin || modifyFilter.ageMax != savedFilter.ageMax ||
                modifyFilter.position != savedFilter.position || modifyFilter.positionMin != savedFilter.positionMin ||
                modifyFilter.positionMax != savedFilter.positionMax ||
                modifyFilter.single != savedFilter.single || modifyFilter.couple != savedFilter.couple ||
                modifyFilter.marred != savedFilter.marred ||
                modifyFilter.drinkings != savedFilter.drinkings ||
                modifyFilter.smokings != savedFilter.smokings ||
                modifyFilter.heightMin != savedFilter.heightMin || modifyFilter.heightMax != savedFilter.heightMax ||
                modifyFilter.bodyTypeList != savedFilter.bodyTypeList ||
                modifyFilter.city != savedFilter.city ||
                modifyFilter.online != savedFilter.online) {
            // The whole modifyFilter is serialised and replaces the stored filter; onCreateView
            // reads it back the next time the screen opens.
            AppPref.setPeopleNearFilter(Gson().toJson(modifyFilter))
            LogUtil.logDebug("onApply data save")
            AnalyticsUtils.logEvent("people_near_filter_apply")
            if (null != onApplyListener) {
                onApplyListener!!()
            }
        }
        // Dismissal happens whether or not anything was saved, so Apply with no changes simply
        // closes the screen.
        dismiss()
    }

    private fun resetFilter() {
        AnalyticsUtils.logEvent("people_near_filter_reset")
        // Lists are copied with toMutableList so that later in-place add and clear calls on
        // modifyFilter never touch defaultFilter's lists.
        modifyFilter.distance = defaultFilter.distance
        modifyFilter.ageMin = defaultFilter.ageMin
        modifyFilter.ageMax = defaultFilter.ageMax
        modifyFilter.position = defaultFilter.position
        modifyFilter.positionMin = defaultFilter.positionMin
        modifyFilter.positionMax = defaultFilter.positionMax
        modifyFilter.single = defaultFilter.single
        modifyFilter.couple = defaultFilter.couple
        modifyFilter.marred = defaultFilter.marred
        modifyFilter.city = defaultFilter.city
        modifyFilter.online = defaultFilter.online
        modifyFilter.drinkings = defaultFilter.drinkings.toMutableList()
        modifyFilter.smokings = defaultFilter.smokings.toMutableList()
        modifyFilter.heightMin = defaultFilter.heightMin
        modifyFilter.heightMax = defaultFilter.heightMax
        modifyFilter.bodyTypeList = defaultFilter.bodyTypeList.toMutableList()
        // After the model is reset, each widget is pushed to the new values; the tag update
        // helpers read modifyFilter, so the assignments above must come first.
        distanceSeekBar.setValue(modifyFilter.distance.toFloat())
        ageSeekBar.setValue(
                modifyFilter.ageMin.toFloat(),
                modifyFilter.ageMax.toFloat())
        positionSeekBar.setValue(
                modifyFilter.positionMin.toFloat(),
                modifyFilter.positionMax.toFloat())
        // Reset always leaves the position slider enabled, matching the position value taken from
        // defaultFilter.
        setPositionEnabled(true)
        updateRelationshipTags()
        updateDrinkingTags()
        updateSmokingTags()
        heightSeekBar.setValue(
                modifyFilter.heightMin.toFloat(),
                modifyFilter.heightMax.toFloat())
        updateHeightText()
        updateBodyTypeTags()
        citySwitch.isChecked = modifyFilter.city
        onlineSwitch.isChecked = modifyFilter.online
    }

    private fun onCloseClick(view: View?) {
        dismiss()
    }

    private fun onResetClick(view: View?) {
        resetFilter()
    }

    private fun onApplyClick(view: View?) {
        applyFilter()
    }

    private fun onPositionClick(view: View) {
        // The checkbox's selected state, not its checked state, records whether position 0 is
        // active; position -1 means the slider range applies.
        if (view.isSelected) {
            modifyFilter.position = -1
            positionCheckBox.isSelected = false
            setPositionEnabled(true)
        } else {
            // The range is reset to the default before position becomes 0; if setValue fires the
            // slider listener, which sets position to -1 and deselects the checkbox, the lines
            // after it override that.
            modifyFilter.positionMin = defaultFilter.positionMin
            modifyFilter.positionMax = defaultFilter.positionMax
            positionSeekBar.setValue(
                    modifyFilter.positionMin.toFloat(),
                    modifyFilter.positionMax.toFloat())
            modifyFilter.position = 0
            positionCheckBox.isSelected = true
            setPositionEnabled(false)
        }
    }

    private fun onRelationshipTagClick(view: View?) {
        // Each tag group handler flips the clicked tag itself and then works out what the group as
        // a whole means.
        view as TagView
        val c = relationshipTagGroup.getChildAt(0) as TagView
        // Tapping the "all" tag when it is off checks it and clears the others; tapping it when
        // already on leaves the tags unchanged, and all three flags end up true.
        if (view === c) {
            if (!view.isChecked()) {
                checkAllTags(relationshipTagGroup)
            }
        } else if (view.isChecked() && hasCheckedTagCount(relationshipTagGroup, 1)) {
            checkAllTags(relationshipTagGroup)
            modifyFilter.single = true
            modifyFilter.couple = true
            modifyFilter.marred = true
            return
        } else {
            view.setChecked(!view.isChecked())
            // With 3 individual tags, checking the third one collapses the selection into "all";
            // e.g. single and couple are on, marred is tapped, so the count reaches 3 and only the
            // "all" tag stays checked.
            if (hasCheckedTagCount(relationshipTagGroup, 3)) {
                checkAllTags(relationshipTagGroup)
            } else {
                setTagChecked(relationshipTagGroup, 0, false)
            }
        }
        // Flags are rebuilt from the tag states: "all" means every flag true, otherwise each flag
        // follows child 1, 2 or 3.
        if (c.isChecked()) {
            modifyFilter.single = true
            modifyFilter.couple = true
            modifyFilter.marred = true
        } else {
            modifyFilter.single = false
            modifyFilter.couple = false
            modifyFilter.marred = false
            if ((relationshipTagGroup.getChildAt(1) as TagView).isChecked()) {
                modifyFilter.single = true
            }
            if ((relationshipTagGroup.getChildAt(2) as TagView).isChecked()) {
                modifyFilter.couple = true
            }
            if ((relationshipTagGroup.getChildAt(3) as TagView).isChecked()) {
                modifyFilter.marred = true
            }
        }
    }

    private fun onDrinkingTagClick(view: View?) {
        // Without a subscription the subscription dialog is shown and the click changes neither
        // the tags nor the filter.
        if (checkSubscription(FirebaseAnalyticsParam.BTN_PEOPLE_NEAR_FILTER_DRINK.text)) {
            return
        }
        view as TagView
        val c = drinkingTagGroup.getChildAt(0) as TagView
        if (view === c) {
            if (!view.isChecked()) {
                checkAllTags(drinkingTagGroup)
            }
        } else if (view.isChecked() && hasCheckedTagCount(drinkingTagGroup, 1)) {
            checkAllTags(drinkingTagGroup)
            modifyFilter.drinkings.clear()
            return
        } else {
            view.setChecked(!view.isChecked())
            // Four individual drinking tags exist, so checking the fourth collapses the selection
            // into "all" and empties the list.
            if (hasCheckedTagCount(drinkingTagGroup, 4)) {
                checkAllTags(drinkingTagGroup)
            } else {
                setTagChecked(drinkingTagGroup, 0, false)
            }
        }
        if (c.isChecked()) {
            modifyFilter.drinkings.clear()
        } else {
            // The list is rebuilt in index order, so child 1..4 become values 0..3; e.g. children
            // 2 and 4 checked give [1, 3].
            modifyFilter.drinkings.clear()
            if ((drinkingTagGroup.getChildAt(1) as TagView).isChecked()) {
                modifyFilter.drinkings.add(0)
            }
            if ((drinkingTagGroup.getChildAt(2) as TagView).isChecked()) {
                modifyFilter.drinkings.add(1)
            }
            if ((drinkingTagGroup.getChildAt(3) as TagView).isChecked()) {
                modifyFilter.drinkings.add(2)
            }
            if ((drinkingTagGroup.getChildAt(4) as TagView).isChecked()) {
                modifyFilter.drinkings.add(3)
            }
        }
    }

    private fun onSmokingTagClick(view: View?) {
        if (checkSubscription(FirebaseAnalyticsParam.BTN_PEOPLE_NEAR_FILTER_SMOKE.text)) {
            return
        }
        view as TagView
        val c = smokingTagGroup.getChildAt(0) as TagView
        if (view === c) {
            if (!view.isChecked()) {
                checkAllTags(smokingTagGroup)
            }
        } else if (view.isChecked() && hasCheckedTagCount(smokingTagGroup, 1)) {
            checkAllTags(smokingTagGroup)
            modifyFilter.smokings.clear()
            return
        } else {
            view.setChecked(!view.isChecked())
            // Three individual smoking tags, so the third checked one collapses into "all".
            if (hasCheckedTagCount(smokingTagGroup, 3)) {
                checkAllTags(smokingTagGroup)
            } else {
                setTagChecked(smokingTagGroup, 0, false)
            }
        }
        if (c.isChecked()) {
            modifyFilter.smokings.clear()
        } else {
            // Children 1..3 become values 0..2, added in ascending order.
            modifyFilter.smokings.clear()
            if ((smokingTagGroup.getChildAt(1) as TagView).isChecked()) {
                modifyFilter.smokings.add(0)
            }
            if ((smokingTagGroup.getChildAt(2) as TagView).isChecked()) {
                modifyFilter.smokings.add(1)
            }
            if ((smokingTagGroup.getChildAt(3) as TagView).isChecked()) {
                modifyFilter.smokings.add(2)
            }
        }
    }

    private fun onBodyTypeTagClick(view: View?) {
        if (checkSubscription(FirebaseAnalyticsParam.BTN_PEOPLE_NEAR_FILTER_BODYTYPE.text)) {
            return
        }
        view as TagView
        val c = bodyTypeTagGroup.getChildAt(0) as TagView
        if (view === c) {
            if (!view.isChecked()) {
                checkAllTags(bodyTypeTagGroup)
            }
        } else if (view.isChecked() && hasCheckedTagCount(bodyTypeTagGroup, 1)) {
            checkAllTags(bodyTypeTagGroup)
            modifyFilter.bodyTypeList.clear()
            return
        } else {
            view.setChecked(!view.isChecked())
            // Six individual body-type tags, so the sixth checked one collapses into "all";
            // children 1..6 become values 0..5 below.
            if (hasCheckedTagCount(bodyTypeTagGroup, 6)) {
                checkAllTags(bodyTypeTagGroup)
            } else {
                setTagChecked(bodyTypeTagGroup, 0, false)
            }
        }
        if (c.isChecked()) {
            modifyFilter.bodyTypeList.clear()
        } else {
            modifyFilter.bodyTypeList.clear()
            if ((bodyTypeTagGroup.getChildAt(1) as TagView).isChecked()) {
                modifyFilter.bodyTypeList.add(0)
            }
            if ((bodyTypeTagGroup.getChildAt(2) as TagView).isChecked()) {
                modifyFilter.bodyTypeList.add(1)
            }
            if ((bodyTypeTagGroup.getChildAt(3) as TagView).isChecked()) {
                modifyFilter.bodyTypeList.add(2)
            }
            if ((bodyTypeTagGroup.getChildAt(4) as TagView).isChecked()) {
                modifyFilter.bodyTypeList.add(3)
            }
            if ((bodyTypeTagGroup.getChildAt(5) as TagView).isChecked()) {
                modifyFilter.bodyTypeList.add(4)
            }
            if ((bodyTypeTagGroup.getChildAt(6) as TagView).isChecked()) {
                modifyFilter.bodyTypeList.add(5)
            }
        }
    }

    private fun onCityChecked(view: View?) {
        // The switch has already toggled when the click arrives, so its current state is copied
        // straight into the filter.
        modifyFilter.city = (view as Switch).isChecked
    }

    private fun onOnlineChecked(view: View?) {
        modifyFilter.online = (view as Switch).isChecked
    }

    private fun showSubscriptionDialog(referrer: String) {
        // Both calls are skipped when the dialog is null, which is only the case before
        // onViewCreated has created it.
        subscriptionDialog?.referrer = referrer
        subscriptionDialog?.show(requireActivity().supportFragmentManager, "subscriptionsDialog")
    }

    private fun setTagChecked(tagGroup: CheckTagGroup, index: Int, checked: Boolean) {
        val tag = tagGroup.getChildAt(index) as TagView
        tag.setChecked(checked)
    }

    private fun checkAllTags(tagGroup: CheckTagGroup) {
        // "All" means child 0 checked and every other child unchecked.
        setTagChecked(tagGroup, 0, true)
        for (index in 1 until tagGroup.childCount) {
            setTagChecked(tagGroup, index, false)
        }
    }

    private fun updateAgeText() {
        // Equal ends show one number, e.g. 30 and 30 give "30", while 18 and 40 give "18 - 40".
        if (modifyFilter.ageMin == modifyFilter.ageMax) {
            ageTextView.text = modifyFilter.ageMin.toString()
        } else {
            ageTextView.text =
                    "${modifyFilter.ageMin} - ${modifyFilter.ageMax}"
        }
        // A maximum of 55 gets a trailing plus, e.g. 18 and 55 give "18 - 55+".
        if (modifyFilter.ageMax == 55) {
            ageTextView.text = ageTextView.text.toString() + "+"
        }
    }

    private fun updateBodyTypeTags() {
        // An empty list is shown as "all"; otherwise only the listed tags are checked, and tags
        // not in the list keep whatever state they already had.
        if (modifyFilter.bodyTypeList.isEmpty()) {
            checkAllTags(bodyTypeTagGroup)
        } else {
            for (i in modifyFilter.bodyTypeList) {
                // Filter value i maps to child i + 1 because child 0 is the "all" tag.
                setTagChecked(bodyTypeTagGroup, i + 1, true)
            }
        }
    }

    private fun updateDrinkingTags() {
        if (modifyFilter.drinkings.isEmpty()) {
            checkAllTags(drinkingTagGroup)
        } else {
            for (item in modifyFilter.drinkings) {
                setTagChecked(drinkingTagGroup, item + 1, true)
            }
        }
    }

    private fun updateHeightText() {
        heightTextView.text = modifyFilter.heightText
    }

    private fun setPositionEnabled(enabled: Boolean) {
        // Disabling also switches the line and progress colours to the disabled pair so the slider
        // looks inactive.
        positionSeekBar.isEnabled = enabled
        if (enabled) {
            positionSeekBar.setProgressColor(
                    colorOf(requireActivity(), R.color.seek_bar_line),
                    colorOf(requireActivity(), R.color.seek_bar_progress))
        } else {
            positionSeekBar.setProgressColor(
                    colorOf(requireActivity(), R.color.seek_bar_line_disabled),
                    colorOf(requireActivity(), R.color.seek_bar_progress_disabled))
        }
        // The text comes from modifyFilter, so the position value must be set before this call.
        positionTextView.text = modifyFilter.positionText
    }

    private fun updateRelationshipTags() {
        // Unlike the list-based groups, every individual tag is set explicitly here, so no earlier
        // tag state survives.
        if (modifyFilter.single && modifyFilter.couple && modifyFilter.marred) {
            checkAllTags(relationshipTagGroup)
        } else {
            setTagChecked(relationshipTagGroup, 0, false)
            setTagChecked(relationshipTagGroup, 1, modifyFilter.single)
            setTagChecked(relationshipTagGroup, 2, modifyFilter.couple)
            setTagChecked(relationshipTagGroup, 3, modifyFilter.marred)
        }
    }

    private fun updateSmokingTags() {
        if (modifyFilter.smokings.isEmpty()) {
            checkAllTags(smokingTagGroup)
        } else {
            for (item in modifyFilter.smokings) {
                setTagChecked(smokingTagGroup, item + 1, true)
            }
        }
    }

    // Shows the subscription dialog when not subscribed; returns true if the action is blocked.
    private fun checkSubscription(referrer: String): Boolean {
        // Returns true when the caller should drop the user's action.
        if (!subscribed) {
            showSubscriptionDialog(referrer)
        }
        return !subscribed
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A blank stored string means no filter has been saved yet, and the defaults of a new
        // PeopleFilter are used.
        val data = AppPref.getPeopleNearFilter()
        savedFilter = if (data.isBlank()) {
            PeopleFilter()
        } else {
            Gson().fromJson(data, PeopleFilter::class.java)
        }
        modifyFilter.distance = savedFilter.distance
        modifyFilter.ageMin = savedFilter.ageMin
        modifyFilter.ageMax = savedFilter.ageMax
        modifyFilter.position = savedFilter.position
        modifyFilter.positionMin = savedFilter.positionMin
        modifyFilter.positionMax = savedFilter.positionMax
        modifyFilter.single = savedFilter.single
        modifyFilter.couple = savedFilter.couple
        modifyFilter.marred = savedFilter.marred
        modifyFilter.city = savedFilter.city
        // Lists are copied so that edits to modifyFilter never change savedFilter, which
        // applyFilter compares against.
        modifyFilter.drinkings = savedFilter.drinkings.toMutableList()
        modifyFilter.smokings = savedFilter.smokings.toMutableList()
        modifyFilter.heightMin = savedFilter.heightMin
        modifyFilter.heightMax = savedFilter.heightMax
        modifyFilter.bodyTypeList = savedFilter.bodyTypeList.toMutableList()
        modifyFilter.online = savedFilter.online
        // The layout is inflated without a parent; the synthetic view references used later
        // resolve against this view.
        return layoutInflater.inflate(R.layout.fragment_people_near_filter, null).rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dismissing the subscription dialog in any way marks the screen as subscribed, which
        // lifts the gates in checkSubscription.
        subscriptionDialog = SubscriptionDialog()
        subscriptionDialog!!.onDismissCallback = { setSubscribed(true) }
        closeButton.setOnClickListener(this::onCloseClick)
        resetButton.setOnClickListener(this::onResetClick)
        applyButton.setOnClickListener(this::onApplyClick)
        // Sliders start from savedFilter, which at this point holds the same values as
        // modifyFilter.
        distanceSeekBar.setValue(savedFilter.distance.toFloat())
        distanceTextView.text = savedFilter.distanceText
        distanceSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(seekBar: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // Distance uses only the left thumb's value.
                modifyFilter.distance = leftValue.toInt()
                distanceTextView.text = modifyFilter.distanceText
            }

            override fun onStartTrackingTouch(seekBar: RangeSeekBar?, isLeft: Boolean) {}

            override fun onStopTrackingTouch(seekBar: RangeSeekBar?, isLeft: Boolean) {}
        })
        ageSeekBar.setValue(
                savedFilter.ageMin.toFloat(),
                savedFilter.ageMax.toFloat())
        updateAgeText()
        ageSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(seekBar: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                modifyFilter.ageMin = leftValue.toInt()
                modifyFilter.ageMax = rightValue.toInt()
                updateAgeText()
            }

            override fun onStartTrackingTouch(seekBar: RangeSeekBar?, isLeft: Boolean) {}
            override fun onStopTrackingTouch(seekBar: RangeSeekBar?, isLeft: Boolean) {}
        })
        positionSeekBar.setValue(
                savedFilter.positionMin.toFloat(),
                savedFilter.positionMax.toFloat())
        positionTextView.text = savedFilter.positionText
        positionSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(seekBar: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // Any range change turns position 0 off again, so the checkbox and the slider
                // never stand for the filter at the same time.
                modifyFilter.position = -1
                positionCheckBox.isSelected = false
                modifyFilter.positionMin = leftValue.toInt()
                modifyFilter.positionMax = rightValue.toInt()
                positionTextView.text = modifyFilter.positionText.toString()
            }

            override fun onStartTrackingTouch(seekBar: RangeSeekBar?, isLeft: Boolean) {}
            override fun onStopTrackingTouch(seekBar: RangeSeekBar?, isLeft: Boolean) {}
        })
        // Both the selected and checked states are set, but onPositionClick reads only isSelected.
        positionCheckBox.isSelected = modifyFilter.position == 0
        positionCheckBox.isChecked = modifyFilter.position == 0
        positionCheckBox.setOnClickListener(this::onPositionClick)
        if (positionCheckBox.isSelected) {
            setPositionEnabled(false)
        }
        relationshipList = listOf(*
                requireActivity().resources.getStringArray(
                        requireActivity().resources.getIdentifier(
                                "type_relationship", "array", requireActivity().packageName
                        )
                )
        )
        // Tags must be set before updateRelationshipTags, which indexes the group's children by
        // position.
        relationshipTagGroup.setTags(relationshipList)
        relationshipTagGroup.setOnCheckTagClickListener(this::onRelationshipTagClick)
        updateRelationshipTags()
        drinkingList = listOf(*
                requireActivity().resources.getStringArray(
                        requireActivity().resources.getIdentifier(
                                "type_drinking", "array", requireActivity().packageName
                        )
                )
        )
        drinkingTagGroup.setTags(drinkingList)
        drinkingTagGroup.setOnCheckTagClickListener(this::onDrinkingTagClick)
        updateDrinkingTags()
        smokingList = listOf(*
                requireActivity().resources.getStringArray(
                        requireActivity().resources.getIdentifier(
                                "type_smoking", "array", requireActivity().packageName
                        )
                )
        )
        smokingTagGroup.setTags(smokingList)
        smokingTagGroup.setOnCheckTagClickListener(this::onSmokingTagClick)
        updateSmokingTags()
        heightSeekBar.setValue(
                savedFilter.heightMin.toFloat(),
                savedFilter.heightMax.toFloat())
        updateHeightText()
        heightSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(seekBar: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                modifyFilter.heightMin = leftValue.toInt()
                modifyFilter.heightMax = rightValue.toInt()
                updateHeightText()
            }
            override fun onStartTrackingTouch(seekBar: RangeSeekBar?, isLeft: Boolean) {}

            override fun onStopTrackingTouch(seekBar: RangeSeekBar?, isLeft: Boolean) {
                // Without a subscription the height range snaps back to the default.
                if (checkSubscription(FirebaseAnalyticsParam.BTN_PEOPLE_NEAR_FILTER_HEIGHT.text)) {
                    // The reset waits 400 ms before restoring the default height range and its
                    // text, while the subscription dialog is shown.
                    Handler(Looper.getMainLooper()).postDelayed({
                        modifyFilter.heightMin = defaultFilter.heightMin
                        modifyFilter.heightMax = defaultFilter.heightMax
                        heightSeekBar.setValue(
                            modifyFilter.heightMin.toFloat(),
                            modifyFilter.heightMax.toFloat())
                        updateHeightText()
                    }, 400)
                }
            }
        })
        bodyTypeList = listOf(*
                requireActivity().resources.getStringArray(
                        requireActivity().resources.getIdentifier(
                                "type_body", "array", requireActivity().packageName
                        )
                )
        )
        bodyTypeTagGroup.setTags(bodyTypeList)
        bodyTypeTagGroup.setOnCheckTagClickListener(this::onBodyTypeTagClick)
        updateBodyTypeTags()
        // Switches are set before their listeners are attached, and the listeners react to clicks,
        // so this initial value is not written back.
        citySwitch.isChecked = modifyFilter.city
        citySwitch.setOnClickListener(this::onCityChecked)
        onlineSwitch.isChecked = modifyFilter.online
        onlineSwitch.setOnClickListener(this::onOnlineChecked)
    }
}

// PeopleFilter names its flags isSingle, isCouple, isMarred, isCity and isOnline, and keeps its
// lists as List and its texts as functions; this screen reads and edits them under their short names
// and in place.
private var PeopleFilter.single: Boolean get() = isSingle; set(value) { isSingle = value }
/**
 * Each accessor reads and writes the matching is-prefixed property of PeopleFilter.
 */
private var PeopleFilter.couple: Boolean get() = isCouple; set(value) { isCouple = value }
private var PeopleFilter.marred: Boolean get() = isMarred; set(value) { isMarred = value }
private var PeopleFilter.city: Boolean get() = isCity; set(value) { isCity = value }
private var PeopleFilter.online: Boolean get() = isOnline; set(value) { isOnline = value }
/**
 * The casts need the list to really be mutable; on modifyFilter they operate on the toMutableList
 * copies made in onCreateView and resetFilter.
 */
private fun List<Int>.clear() = (this as MutableList<Int>).clear()
private fun List<Int>.add(element: Int) = (this as MutableList<Int>).add(element)
/**
 * Display texts come from the filter's own getters, so they follow the values currently stored in
 * it.
 */
private val PeopleFilter.distanceText: String get() = getDistanceText()
private val PeopleFilter.heightText: String get() = getHeightText()
private val PeopleFilter.positionText: String get() = getPositionText()
