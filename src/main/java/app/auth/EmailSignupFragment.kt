/*
 * Runs the email step of signup: the layout holds an email field, and tapping its container
 * focuses the field and opens the keyboard. sendVerificationEmail posts the address with the
 * device UUID to the signup service. On success it stores the address in
 * SignupActivity.savedInput, where the password step reads it, and moves the activity to the next
 * step.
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
 * Sends an invite code to the entered email address.
 */
class EmailSignupFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_email_signup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as SignupActivity).setTitleText("계정 등록")
        (activity as SignupActivity).setActionButtonText("다음")

        (findCachedView(R.id.containerEmail) as LinearLayout).setOnClickListener {
            (findCachedView(R.id.etEmail) as EditText).requestFocus()
            KeyboardUtils.showKeyboard(findCachedView(R.id.etEmail) as EditText)
        }
    }

    /**
     * Clearing the cache after the view is torn down keeps a recreated view from being served
     * views of the old hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Returns the cached view for id, or looks it up once and caches it. If there is no fragment
     * view or no such id, the non-local return yields null and nothing is stored, so a later call
     * tries again.
     */
    fun findCachedView(id: Int): View? =
        viewCache.getOrPut(id) { view?.findViewById(id) ?: return null }

    override fun clearViews() {
        viewCache.clear()
    }

    fun sendVerificationEmail() {
        val email = (findCachedView(R.id.etEmail) as EditText).text.toString()
        // The text comes from toString, so only the blank test matters: "   " is rejected with a
        // toast and no request is sent.
        if (email.isNullOrBlank()) {
            (activity as BaseActivity).showToast("이메일을 입력해주세요.")
            return
        }
        val base = activity as BaseActivity
        base.showLoading()
        val disposable = SisApp.getSignupService()
            .sendEmail(email, AppPref.getDeviceUuid())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resp ->
                (activity as BaseActivity).hideLoading()
                // The email is kept on the activity before navigating, because the password step
                // reads it from savedInput.
                if (resp.isSuccess) {
                    (activity as SignupActivity).savedInput = email
                    (activity as BaseActivity).showToast("이메일로 발송된 초대코드를 확인해주세요.")
                    (activity as SignupActivity).navigateToNextStep()
                } else {
                    (activity as BaseActivity).showAlert(resp.resultMessage!!)
                }
            }, { err ->
                (activity as BaseActivity).hideLoading()
                // Failures only hide the loader and print the trace, so the user sees no message.
                err?.printStackTrace()
            })
        base.addDisposable(disposable)
    }
}
