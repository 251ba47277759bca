/*
 * Runs the email-verification step of signup inside SignupActivity: it sets the host's title and
 * action button, lets the user resend the verification email once, and checks the typed code with
 * the signup service. Both requests send the device UUID from AppPref, run on the io scheduler,
 * deliver results on the main thread and register their disposable with the host BaseActivity.
 * Loading is shown before each request and hidden in every result and error handler.
 * verifyEmailCode has no listener in this fragment, and its success hands control back through
 * navigateToNextStep.
 */
package app.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.ui.signup.SignupActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import app.base.BaseActivity
import app.base.BaseFragment
import app.ui.KeyboardUtils
import app.ui.colorOf
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EmailVerifyFragment : BaseFragment() {

    /**
     * Set only after a successful send; once true, resend taps show a toast instead of calling the
     * service. It is a plain field, so a recreated fragment instance starts at false again.
     */
    private var isCodeSent: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_email_verify, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // These casts require the host to be a SignupActivity; any other host throws
        // ClassCastException here.
        super.onViewCreated(view, savedInstanceState)
        (activity as SignupActivity).setTitleText("계정 등록")
        (activity as SignupActivity).setActionButtonText("다음")

        // 포커스 영역
        requireView().findViewById<LinearLayout>(R.id.layoutAccountCode).setOnClickListener { view ->
            focusAccountCode(view)
        }

        // 재받기
        requireView().findViewById<TextView>(R.id.tvResend).setOnClickListener { view ->
            onResendClick(view)
        }
    }

    /**
     * A tap anywhere in the code row focuses the code field and opens the soft keyboard, so the
     * row works as a larger touch target; the view argument is unused.
     */
    private fun focusAccountCode(view: View) {
        requireView().findViewById<EditText>(R.id.etAccountCode).requestFocus()
        KeyboardUtils.showKeyboard(requireView().findViewById<EditText>(R.id.etAccountCode))
    }

    private fun onResendClick(view: View) {
        // Example: the first tap, with isCodeSent false, sends; after a successful send a second
        // tap only shows the once-only toast.
        if (!isCodeSent) {
            sendVerificationEmail()
        } else {
            (activity as BaseActivity)?.showToastDefault( "재발송은 한번만 가능합니다.\n이메일로 발송된 초대코드를 확인해주세요.")
        }
    }

    private fun sendVerificationEmail() {
        (activity as BaseActivity)?.showLoading()

        // Sends to the address held in SignupActivity.savedInput; the !! throws
        // NullPointerException if it is null.
        val disposable = SisApp.getSignupService()
            .sendEmail(
                (activity as SignupActivity).savedInput!!,
                AppPref.getDeviceUuid()
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onSendEmailResult(it)
                },
                {
                    onSendEmailError(it)
                }
            )

        (activity as BaseActivity)?.addDisposable(disposable)
    }

    private fun onSendEmailResult(result: BaseResponse) {
        (activity as BaseActivity)?.hideLoading()

        if (result.isSuccess()) {
            // Marking the code as sent only here, not before the request, means a failed or
            // errored send still allows another try.
            isCodeSent = true

            (activity as BaseActivity)?.showToastDefault("${(activity as SignupActivity).savedInput!!} \n위 메일로 인증메일이 재발송되었습니다.\n메일을 확인해주세요.")
            // Recolours the resend text so the user can see the single resend has been used.
            requireView().findViewById<TextView>(R.id.tvResend).setTextColor((activity as BaseActivity).colorOf(R.color.textResent))

        } else {
            (activity as BaseActivity)?.showAlert(result.getResultMessage() ?: getString(R.string.msg_load_error))
        }
    }

    /**
     * Errors only hide loading and print the stack trace; no message is shown and isCodeSent stays
     * unchanged.
     */
    private fun onSendEmailError(t: Throwable) {
        (activity as BaseActivity)?.hideLoading()

        t.printStackTrace()
    }

    fun verifyEmailCode() {
        val code = requireView().findViewById<EditText>(R.id.etAccountCode).text.toString()

        // isBlank treats whitespace-only input as empty, so no request is made; otherwise the code
        // is sent untrimmed.
        if (code.isBlank()) {
            (activity as BaseActivity)?.showToastDefault( "인증번호를 입력해주세요.")
            return
        }

        (activity as BaseActivity)?.showLoading()

        val disposable = SisApp.getSignupService()
            .emailCodeValidate(
                code,
                AppPref.getDeviceUuid()
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onEmailCodeValidated(it)
                },
                {
                    onEmailCodeError(it)
                }
            )

        (activity as BaseActivity)?.addDisposable(disposable)
    }

    /**
     * Success advances the signup flow; failure shows the server message, or the generic
     * load-error string when it is null, leaving the user on this step to retry.
     */
    private fun onEmailCodeValidated(result: BaseResponse) {
        (activity as BaseActivity)?.hideLoading()

        if (result.isSuccess()) {
            (activity as SignupActivity)?.navigateToNextStep()

        } else {
            (activity as BaseActivity)?.showAlert(result.getResultMessage() ?: getString(R.string.msg_load_error))
        }
    }

    private fun onEmailCodeError(t: Throwable) {
        (activity as BaseActivity)?.hideLoading()

        t.printStackTrace()
    }
}
