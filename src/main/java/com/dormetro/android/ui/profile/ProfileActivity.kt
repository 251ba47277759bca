/*
 * Shows another user's profile and lets the viewer like, chat, block or report. onCreate needs the
 * uid extra and wires the buttons. loadProfile fetches the profile, and showProfile fills the
 * texts and the two images, each loaded through an authorized request. The like state lives in
 * AppPref and the button mirrors it: toggleFavorite asks the server first and changes AppPref only
 * on success. Blocking asks for confirmation, sends the request, and on success returns a flag to
 * the caller and closes.
 */
package com.dormetro.android.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseActivity
import app.dialog.ItemPickerSheet
import com.bumptech.glide.Glide
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.UserProfile
import com.dormetro.android.enumtype.ProfileViewEnterType
import com.dormetro.android.network.ApiFactoryKt
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.network.data.response.UserProfileResponse
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Another user's profile, loaded by uid: photo, cover, nickname and details, with like, chat,
 * block and the report sheet.
 */
class ProfileActivity : BaseActivity() {

    /**
     * Set once in onCreate from the required extra; the non-null assertion throws if the caller
     * leaves it out.
     */
    private lateinit var uid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        uid = intent.getStringExtra(EXTRA_UID)!!

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnMore).setOnClickListener {
            ItemPickerSheet().show(supportFragmentManager, "profileReport")
        }
        findViewById<ImageView>(R.id.profileCover).setOnClickListener {
            // A tap on the cover opens the image viewer for the same uid.
            startActivity(Intent(this, ProfileImageViewActivity::class.java).putExtra("extra_uid", uid))
        }
        findViewById<Button>(R.id.btnLike).setOnClickListener { toggleFavorite() }
        findViewById<Button>(R.id.btnChat).setOnClickListener { openChatWithUid(uid) }
        findViewById<Button>(R.id.btnBlock).setOnClickListener {
            // The cancel action does nothing; only confirming sends the block.
            showAlertWithCancel(getString(R.string.profile_block_confirm), { blockUser() }, { })
        }
        // Set from AppPref before the profile loads, so it does not wait for the network.
        updateLikeButton()
        setupInsets()
        loadProfile()
    }

    private fun loadProfile() {
        showLoading()
        addDisposable(
            SisApp.getUserInfoService().getUserProfile(uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onProfileLoaded(it) }, { onError(it) })
        )
    }

    private fun onProfileLoaded(response: UserProfileResponse) {
        hideLoading()
        val user = response.user
        // A success with no user counts as failure: an alert, then finish when it is dismissed.
        if (response.isSuccess != true || user == null) {
            showAlertWithListener(response.resultMessage.orEmpty()) { finish() }
            return
        }
        showProfile(user)
    }

    private fun showProfile(user: UserProfile) {
        val detail = user.userInfo
        findViewById<TextView>(R.id.profileNickname).text = detail?.nickname
        findViewById<TextView>(R.id.profileMessage).text = detail?.message
        // One line per known detail, skipping nulls. Age and height appear only when above 0, and
        // the live and character texts only when not blank. For example, age 0 with height 180
        // gives no age line and "180cm" as the first height line.
        findViewById<TextView>(R.id.profileInfo).text = listOfNotNull(
            detail?.age?.takeIf { it > 0 }?.let { "${it}세" },
            detail?.getLiveText()?.takeIf { it.isNotBlank() },
            detail?.height?.takeIf { it > 0 }?.let { "${it}cm" },
            detail?.bodyType?.text,
            detail?.position?.text,
            detail?.relationship?.text,
            detail?.smoking?.text,
            detail?.drinking?.text,
            detail?.getCharacterText()?.takeIf { it.isNotBlank() }
        ).joinToString("\n")
        // With no image name, the views keep whatever the layout shows.
        if (!user.profileImage.isNullOrBlank()) {
            loadImage("v1/images/profile/" + user.profileImage, findViewById(R.id.profilePhoto))
        }
        if (!user.coverMainImage.isNullOrBlank()) {
            loadImage("v1/images/cover/" + user.coverMainImage, findViewById(R.id.profileCover))
        }
    }

    private fun loadImage(path: String, imageView: ImageView) {
        Glide.with(this)
            .load(SisApp.createAuthorizedRequest(ApiFactoryKt.getBaseUrl() + path))
            .centerCrop()
            .into(imageView)
    }

    /** The server keeps the like (the other user's liked-me list); AppPref follows its answer. */
    private fun toggleFavorite() {
        // The direction is taken from AppPref before the request, so it toggles the last confirmed
        // state.
        val add = !AppPref.isFavorite(uid)
        val people = SisApp.getPeopleService()
        addDisposable(
            (if (add) people.addFavorite(uid) else people.removeFavorite(uid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.isSuccess != true) {
                        // On failure AppPref is left as it was; the button is refreshed in both
                        // cases.
                        showToastDefault(response.resultMessage.orEmpty())
                    } else if (add) AppPref.addFavorite(uid) else AppPref.removeFavorite(uid)
                    updateLikeButton()
                }, { onError(it) })
        )
    }

    private fun updateLikeButton() {
        findViewById<Button>(R.id.btnLike).isSelected = AppPref.isFavorite(uid)
    }

    private fun blockUser() {
        // hideLoading runs in onBlocked or onError.
        showLoading()
        addDisposable(
            SisApp.getUserInfoService().addBlockUser(uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onBlocked(it) }, { onError(it) })
        )
    }

    private fun onBlocked(response: BaseResponse) {
        hideLoading()
        if (response.isSuccess == true) {
            // The chat screen that opened this profile rebuilds itself on this result.
            setResult(Activity.RESULT_OK, Intent().putExtra("is_profile_block", true))
            finish()
        } else {
            showToastDefault(response.resultMessage.orEmpty())
        }
    }

    private fun onError(e: Throwable) {
        hideLoading()
        if (!handleError(e)) {
            e.printStackTrace()
        }
    }

    /**
     * The position picked in the report sheet; extra_type 3 and top_idx 1 open the report page in
     * SettingActivity with it as the reason.
     */
    fun openSettings(position: Int) {
        val bundle = Bundle()
        bundle.putInt("extra_type", 3)
        bundle.putInt("top_idx", 1)
        bundle.putInt("middle_idx", position)
        // The reference is a text that carries the uid; unlike MeetViewActivity, no reference_id
        // is sent.
        bundle.putString("reference_info", "from ProfileActivity. uid: $uid")
        // Started without a result launcher, so a finished report does not close this screen.
        startActivity(Intent(this, SettingActivity::class.java).putExtras(bundle))
    }

    companion object {
        private const val EXTRA_UID = "extra_uid"
        /**
         * Written by start; this class never reads it back.
         */
        private const val EXTRA_ENTER_TYPE = "extra_enter_type"

        /**
         * Only builds the Intent; the caller has to launch it.
         */
        @JvmStatic
        fun start(context: Context, uid: String, type: ProfileViewEnterType): Intent =
            Intent(context, ProfileActivity::class.java)
                .putExtra(EXTRA_UID, uid)
                .putExtra(EXTRA_ENTER_TYPE, type)
    }
}
