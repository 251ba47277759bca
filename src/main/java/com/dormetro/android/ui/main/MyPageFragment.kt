/*
 * Shows the user's page: a profile image, the subscription state and menu entries that open
 * SettingActivity with a numeric type. Subscription state lives in `subscribed`. It starts false
 * and changes only when a status request succeeds. That request runs after the subscription dialog
 * is dismissed or when the host calls refreshSubscription. The flag then picks which subscription
 * controls are shown and whether tapping the status text does anything. The host can also call
 * loadProfileImage to redraw the avatar after the stored profile changes.
 */
package com.dormetro.android.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.enumtype.FirebaseAnalyticsParam
import com.dormetro.android.network.data.response.BaseResponse
import app.base.BaseActivity
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AnalyticsUtils
import com.dormetro.android.utils.AppPref

import de.hdodenhof.circleimageview.CircleImageView

import com.bumptech.glide.Glide

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import app.ui.subscription.SubscriptionDialog

class MyPageFragment : Fragment() {

    /**
     * Created on the first subscribe tap and reused afterwards, so its dismiss callback is
     * attached only once.
     */
    private var subscriptionDialog: SubscriptionDialog? = null
    /**
     * Only onSubscriptionStatusLoaded writes this, and only for a successful response. Until then
     * the page treats the user as not subscribed.
     */
    private var subscribed = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_page, container, false)
    }

    /**
     * Binds every click handler through a method reference, then draws the stored profile image if
     * there is one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textVersion = requireView().findViewById<TextView>(R.id.menu_6)
        textVersion.text = "v 1.8.10"
        requireView().findViewById<LinearLayout>(R.id.layout_profile_setting).setOnClickListener(::onProfileSettingClick)
        requireView().findViewById<TextView>(R.id.text_subscription_status).setOnClickListener(::onSubscriptionStatusClick)
        requireView().findViewById<Button>(R.id.btn_subscribe).setOnClickListener(::onSubscribeButtonClick)
        requireView().findViewById<ConstraintLayout>(R.id.layout_branch_detail).setOnClickListener(::onBranchDetailClick)
        requireView().findViewById<TextView>(R.id.menu_0).setOnClickListener(::onMenu0Click)
        requireView().findViewById<TextView>(R.id.menu_1).setOnClickListener(::onMenu1Click)
        requireView().findViewById<TextView>(R.id.menu_2).setOnClickListener(::onMenu2Click)
        requireView().findViewById<TextView>(R.id.menu_7).setOnClickListener(::onMenu7Click)
        requireView().findViewById<TextView>(R.id.menu_9).setOnClickListener(::onMenu9Click)
        requireView().findViewById<TextView>(R.id.menu_3).setOnClickListener(::onMenu3Click)
        requireView().findViewById<TextView>(R.id.menu_4).setOnClickListener(::onMenu4Click)
        requireView().findViewById<TextView>(R.id.menu_5).setOnClickListener(::onMenu5Click)
        requireView().findViewById<TextView>(R.id.menu_6).setOnClickListener(::onMenu6Click)

        // A profile image is loaded only when the stored name is non-null and not blank. The name
        // is appended to the profile image path before `SisApp.createAuthorizedRequest` resolves it.
        var userInfo = AppPref.instance.userInfo
        if (userInfo.profileImage != null)
        {
            if(!userInfo.profileImage!!.isBlank()) {
                // The full path goes through SisApp.createAuthorizedRequest, and Glide loads that
                // result into the circular image view with a circle crop.
                var url = SisApp.createAuthorizedRequest("https://api.example:8443/app/v1/images/profile/" + userInfo.profileImage)
                Glide.with(requireView().findViewById<CircleImageView>(R.id.image_profile).context)
                    .load(url)
                    .circleCrop()
                    .into(requireView().findViewById<CircleImageView>(R.id.image_profile))
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Logs the analytics event, then asks the host, cast to MainActivity, to start profile
     * registration. The non-null assertion throws if the fragment has no activity.
     */
    private fun onProfileSettingClick(view: View) {
        AnalyticsUtils.instance.logEvent("more_profile_setting")

        (activity as MainActivity?)!!.startProfileRegister()
    }

    /**
     * Settings type 8 is reachable only here and only when subscribed. For other users the tap
     * does nothing.
     */
    private fun onSubscriptionStatusClick(view: View) {
        if (subscribed) {
            openSettings(8)
        }
    }

    /**
     * Logs the click with a referral parameter, builds the dialog once and sets its referrer
     * before every show. Its dismiss callback re-reads the status so the buttons match the server
     * after the dialog closes.
     */
    private fun onSubscribeButtonClick(view: View) {
        AnalyticsUtils.instance.logEventWithParam("driving_subscribe_click", "referral", FirebaseAnalyticsParam.BTN_MORE_MEMBERSHIPUPDATE_BUTTON.getText())
        if (subscriptionDialog == null) {
            subscriptionDialog = SubscriptionDialog().apply {
                onDismissCallback = {
                    loadSubscriptionStatus()
                }
            }
        }
        subscriptionDialog?.referrer = FirebaseAnalyticsParam.MORE_MEMBERSHIPUPDATE_BUTTON.getText()
        subscriptionDialog?.show(requireActivity().supportFragmentManager, "subscriptionsDialog")
    }

    /**
     * Shows a fixed toast through the host BaseActivity and opens nothing.
     */
    private fun onBranchDetailClick(view: View) {
        (activity as BaseActivity?)!!.showToast("지갑 상세")
    }

    /**
     * Each menu handler passes its menu number as the settings type, for example menu_7 opens type
     * 7. Type 8 is left to the status text.
     */
    private fun onMenu0Click(view: View) {
        openSettings(0)
    }

    private fun onMenu1Click(view: View) {
        openSettings(1)
    }

    private fun onMenu2Click(view: View) {
        openSettings(2)
    }

    private fun onMenu7Click(view: View) {
        openSettings(7)
    }

    private fun onMenu9Click(view: View) {
        openSettings(9)
    }


    private fun onMenu3Click(view: View) {
        openSettings(3)
    }

    private fun onMenu4Click(view: View) {
        openSettings(4)
    }

    private fun onMenu5Click(view: View) {
        openSettings(5)
    }

    private fun onMenu6Click(view: View) {
        openSettings(6)
    }

    /**
     * The safe cast skips the request when the host is not a BaseActivity or the fragment is
     * detached. getStatus runs on the io scheduler and results arrive on the main thread, so the
     * handlers may touch views. The disposable is handed to the host through addDisposable.
     */
    private fun loadSubscriptionStatus() {
        val baseActivity = activity as? BaseActivity
        baseActivity?.let { activity ->
            val disposable = SisApp.getSubscriptionsService().getStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onSubscriptionStatusLoaded(it)
                }, {
                    onSubscriptionStatusError(it)
                })
            activity.addDisposable(disposable)
        }
    }

    /**
     * A null or unsuccessful response leaves both the flag and the buttons unchanged. A result
     * item "status" of "Y" gives subscribed = true, and any other value gives false.
     */
    private fun onSubscriptionStatusLoaded(data: BaseResponse?) {
        if (data != null && data.isSuccess) {
            subscribed = data.getResultItem("status") == "Y"
            updateSubscriptionButtons()
        }
    }

    /**
     * The host's handleError gets the throwable first. The stack trace is printed only when
     * handleError returns false.
     */
    private fun onSubscriptionStatusError(e: Throwable) {
        if (!(activity as BaseActivity?)!!.handleError(e)) {
            e.printStackTrace()
        }
    }

    // Opens SettingActivity on the screen selected by the given type
    private fun openSettings(requestCode: Int) {
        val bundle = Bundle()
        // The code travels in the intent extras under "extra_type". startActivity is used, so no
        // result comes back despite the parameter name.
        bundle.putInt("extra_type", requestCode)

        val activityParam = requireActivity()
        val intent = Intent(activityParam, SettingActivity::class.java)
        intent.putExtras(bundle)
        activityParam.startActivity(intent)
    }

    /**
     * Needs a live view, since requireView throws otherwise. When subscribed, the button becomes
     * INVISIBLE, which keeps its layout space, and a check icon appears at the end of the status
     * text. Otherwise every drawable is cleared and the button is shown again.
     */
    private fun updateSubscriptionButtons() {
        if (subscribed) {
            requireView().findViewById<Button>(R.id.btn_subscribe).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.text_subscription_status)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
        } else {
            requireView().findViewById<TextView>(R.id.text_subscription_status)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            requireView().findViewById<Button>(R.id.btn_subscribe).visibility = View.VISIBLE
        }
    }

    /**
     * Public hook that lets the host re-fetch the subscription status and update the buttons.
     */
    fun refreshSubscription() {
        loadSubscriptionStatus()
    }

    /**
     * Follows the same non-null, non-blank rule as onViewCreated, but checks the nullable view
     * first. Called with no view, it returns without loading anything.
     */
    fun loadProfileImage(){
        var userInfo = AppPref.instance
        if (userInfo.userInfo.profileImage != null)
        {
            if(!userInfo.userInfo.profileImage!!.isBlank()) {
                var image_profile = view?.findViewById<CircleImageView>(R.id.image_profile)

                if (image_profile != null) {
                    var url = SisApp.createAuthorizedRequest("https://api.example:8443/app/v1/images/profile/" + userInfo.userInfo.profileImage)
                    Glide.with(this.requireView().findViewById<CircleImageView>(R.id.image_profile).context)
                        .load(url)
                        .circleCrop()
                        .into(
                            this.requireView().findViewById<CircleImageView>(R.id.image_profile))
                }
            }
        }
    }

}
