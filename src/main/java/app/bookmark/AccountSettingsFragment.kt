/*
 * Shows the signed-in account's phone and email with parts hidden, and wires four buttons:
 * password reset, passcode reset, logout and account leave. Each button first logs an analytics
 * event. Three of them just start another activity, while logout calls the server on an IO thread
 * and handles the reply on the main thread. A successful logout clears the app session, sign-in,
 * cached friend lists and the friend and group databases, then restarts at the intro screen. The
 * host must be a SettingActivity that is also a BaseActivity, since the handlers cast the activity
 * to both.
 */
package app.bookmark

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.FriendDB
import com.dormetro.android.chat.data.GroupDB
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.ui.intro.IntroActivity
import com.dormetro.android.ui.reset.ResetPasscodeActivity
import com.dormetro.android.ui.reset.ResetPwdActivity
import com.dormetro.android.ui.setting.LeaveActivity
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import app.base.BaseActivity
import app.base.BaseFragment

import com.dormetro.android.R

class AccountSettingsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_account_settings, container, false)
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    /**
     * Phone and email are read from preferences only here, so a change made on a reset screen
     * appears only when the view is created again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as SettingActivity).setToolbarTitleText(getString(R.string.title_setting_account))

        val pref = AppPref

        val strPhone = pref.userPhone
        // A blank phone gives an empty label; maskPhone can still return "" when the number does
        // not fit its format.
        view.findViewById<TextView>(R.id.tvPhone).text = if (strPhone.isBlank()) "" else maskPhone(strPhone)
        view.findViewById<TextView>(R.id.tvEmail).text = maskEmail(pref.userEmail)

        view.findViewById<TextView>(R.id.btnResetPwd).setOnClickListener { v ->
            openPasswordReset(v)
        }
        view.findViewById<TextView>(R.id.btnResetPasscode).setOnClickListener { v ->
            openPasscodeReset(v)
        }
        view.findViewById<TextView>(R.id.btnLogout).setOnClickListener { v ->
            onLogoutClick(v)
        }
        view.findViewById<TextView>(R.id.btnLeave).setOnClickListener { v ->
            openLeaveScreen(v)
        }
    }

    private fun onLogoutClick(view: View) {
        AnalyticsUtils.logEvent("logout")
        logout3()
    }

    private fun openPasswordReset(view: View) {
        AnalyticsUtils.logEvent("pw_reset")
        startActivity(Intent(activity, ResetPwdActivity::class.java))
    }

    private fun openPasscodeReset(view: View) {
        AnalyticsUtils.logEvent("passcode_reset")
        startActivity(Intent(activity, ResetPasscodeActivity::class.java))
    }

    /**
     * The loading indicator is shown before the request and hidden by both onLogoutResponse and
     * onLogoutError. The subscription is handed to the activity through addDisposable.
     */
    private fun logout3() {
        (activity as BaseActivity).showLoading()

        val d = SisApp.getUserInfoService().logout().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLogoutResponse, this::onLogoutError);
        (activity as BaseActivity).addDisposable(d);
    }

    private fun onLogoutResponse(response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()

        if (response!!.isSuccess!!) {
            val app = SisApp

            // Local cleanup runs only after the server reports success. The alert's listener then
            // moves to the intro screen.
            app.logout()
            app.firebaseAuth.signOut()
            app.listFriend = null
            app.listFriendId = null
            FriendDB.getInstance(activity!!).dropDB()
            GroupDB.getInstance(activity!!).dropDB()
            (activity as BaseActivity).showAlertWithListener("로그아웃 되었습니다.") { view -> navigateToIntro(view) }
        } else {
            // On failure an alert appears only when the server sent a non-blank message; otherwise
            // only the loading indicator goes away.
            if (response.resultMessage?.isNotBlank()!!) {
                (activity as BaseActivity).showAlert(response.resultMessage!!)
            }
        }
    }

    private fun navigateToIntro(view: View) {
        val i = Intent(activity, IntroActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity of the current task, so going back from
        // the intro screen cannot return to settings.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        (activity as BaseActivity).startActivity(i)
        (activity as BaseActivity).finish()
    }

    private fun onLogoutError(e: Throwable?) {
        (activity as BaseActivity).hideLoading()
        if (e != null) {
            e.printStackTrace()
        }
        // When handleError returns false, the trace is printed a second time.
        if (!(activity as BaseActivity).handleError(e!!)) {
            e.printStackTrace()
        }
    }

    private fun openLeaveScreen(view: View) {
        AnalyticsUtils.logEvent("del_account_view")
        startActivity(Intent(activity, LeaveActivity::class.java))
    }

    // Hides the middle of the part before "@"; the domain is shown as is.
    private fun maskEmail(email: String): String {
        var ret = ""
        if (!email.isBlank()) {
            val parts = email.split("@")
            if (parts[0].length < 5) {
                if (parts[0].length < 2) {
                    ret = "*@" + parts[1]
                } else {
                    val name = parts[0].substring(2, parts[0].length)
                    ret = "**" + name + "@" + parts[1]
                }
            } else {
                val x = parts[0].length - 4
                var t = ""
                for (i in 1..x) {
                    t += "*"
                }
                val head = parts[0].substring(0, 2)
                val tail = parts[0].substring(parts[0].length - 2, parts[0].length)
                ret = "$head$t$tail"
                ret = "$ret@${parts[1]}"
            }
        }
        return ret
    }

    // Only 11-digit numbers starting with "010" are shown (partly hidden); anything else gives "".
    private fun maskPhone(phone: String): String {
        val pp = phone
        var ret = ""
        if (!pp.isBlank() && pp.startsWith("010")
                && pp.length == 11) {
            // For "01012345678", front is "010", mid is "12" and t is "56", giving
            // "010-12**-56**". The digits "34" and "78" are replaced by stars.
            val front = pp.substring(0, 3)
            val mid = pp.substring(3, 5)
            val t = pp.substring(7, 9)
            ret = "$front-$mid**-$t**"
        }

        return ret
    }
}
