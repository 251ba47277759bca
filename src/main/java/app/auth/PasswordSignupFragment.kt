/*
 * Runs the password step of signup: both password fields are checked, then submitSignup sends the
 * passwords, device UUID, push token and the activity's canProceed flag to the signup service. A
 * successful reply must carry both tokens. These are stored in AppPref together with the contact
 * data and the email saved earlier in SignupActivity.savedInput, and then control passes to
 * signUpWithEmail. Views come from an id-keyed cache that onDestroyView empties.
 */
package app.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import app.base.BaseActivity
import app.base.BaseFragment
import app.ui.KeyboardUtils
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.ui.signup.SignupActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Submits the password (entered twice) together with the device id, then stores
 * the returned login tokens and contact data and hands over to SignupActivity.
 */
class PasswordSignupFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_password_signup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as SignupActivity).setTitleText("계정 등록")
        (activity as SignupActivity).setActionButtonText("다음")

        (findCachedView(R.id.containerEmail) as LinearLayout).setOnClickListener {
            (findCachedView(R.id.et_password) as EditText).requestFocus()
            KeyboardUtils.showKeyboard(findCachedView(R.id.et_password) as EditText)
        }

        (findCachedView(R.id.ll_password_re_container) as LinearLayout).setOnClickListener {
            (findCachedView(R.id.etPasswordRe) as EditText).requestFocus()
            KeyboardUtils.showKeyboard(findCachedView(R.id.etPasswordRe) as EditText)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * A missing fragment view or id returns null without caching, so the lookup is retried on the
     * next call.
     */
    fun findCachedView(id: Int): View? =
        viewCache.getOrPut(id) { view?.findViewById(id) ?: return null }

    override fun clearViews() {
        viewCache.clear()
    }

    fun submitSignup() {
        val pw = (findCachedView(R.id.et_password) as EditText).text.toString()
        val pwRe = (findCachedView(R.id.etPasswordRe) as EditText).text.toString()
        // Blank is tested before equality, so two empty fields report missing input rather than a
        // mismatch.
        if (pw.isNullOrBlank() || pwRe.isNullOrBlank()) {
            (activity as BaseActivity).showToast("비밀번호를 입력해주세요.")
            return
        }
        // Comparison is exact: "abc1" and "abc1 " differ and show the mismatch toast.
        if (pw != pwRe) {
            (activity as BaseActivity).showToast("비밀번호가 일치하지 않습니다.")
            return
        }
        val pref = AppPref
        val deviceId = pref.getDeviceUuid()
        val canIgnore = (activity as SignupActivity).canProceed
        // The email step sets this after its send succeeds; it is saved with the contact data
        // below.
        val email = (activity as SignupActivity).savedInput

        val base = activity as BaseActivity
        base.showLoading()
        val disposable = SisApp.getSignupService()
            .requestSignup(deviceId, pw, pwRe, canIgnore, pref.getDevicePushToken())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resp ->
                if (resp.isSuccess) {
                    // uid is required in a successful response
                    resp.getResultItem("uid")!!
                    val loginToken = resp.getResultItem("token")
                    val refreshToken = resp.getResultItem("refreshToken")
                    val phone = resp.getResultItem("phone")!!
                    val chatId = resp.getResultItem("chatId")!!
                    val verify = resp.getResultItem("verify")!!
                    // The tokens are checked before anything is stored, so a reply lacking either
                    // one leaves AppPref unchanged and shows a generic error.
                    if (loginToken == null || refreshToken == null) {
                        (activity as BaseActivity).hideLoading()
                        (activity as BaseActivity).showAlert("예상하지 못 한 오류가 발생하였습니다.\n잠시 후 다시 시도해 주세요.")
                        return@subscribe
                    }
                    // Tokens and contact data are written before signUpWithEmail is called.
                    pref.setLoginToken(loginToken, refreshToken)
                    pref.setUserContact(email!!, phone, chatId, verify)
                    (activity as SignupActivity).signUpWithEmail(chatId, verify)
                } else {
                    (activity as BaseActivity).hideLoading()
                    (activity as BaseActivity).showAlert(resp.resultMessage!!)
                }
            }, { err ->
                (activity as BaseActivity).hideLoading()
                // When handleError returns false, an alert is shown whose listener finishes the
                // activity.
                if (!(activity as BaseActivity).handleError(err!!)) {
                    (activity as BaseActivity).showAlertWithListener(
                        "회원가입에 실패하였습니다. 고객센터(help@support.example)로 문의 바랍니다. [CODE-A201]"
                    ) { (activity as BaseActivity).finish() }
                }
                // The trace is printed whether or not handleError dealt with the error.
                err.printStackTrace()
            })
        base.addDisposable(disposable)
    }
}
