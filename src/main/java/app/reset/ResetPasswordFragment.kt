/*
 * Password step of a reset flow hosted by ResetPwdActivity. When the view is created, the host's
 * button is set to the "next" label and confirm is disabled. A TextWatcher then enables confirm
 * only while the field holds at least eight characters. The public submitPassword reads the field
 * and sends it to the user info service, working on the IO scheduler and handling results on the
 * main thread. Success stores the "vph" result item into the host's mode and shows the change
 * result. A rejected request shows an alert whose listener refocuses the field.
 */
package app.reset

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import app.ui.KeyboardUtils
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.network.data.response.BaseResponse
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.ui.reset.ResetPwdActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ResetPasswordFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fr_reset_pwd, container, false)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The host must be a ResetPwdActivity. Confirm starts disabled and stays off until the watcher
     * sees a long enough entry.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ResetPwdActivity).updateButton(getString(R.string.next))
        (activity as ResetPwdActivity).setConfirmEnabled(false)

        requireView().findViewById<EditText>(R.id.etPassword).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Null, empty and short text all disable confirm. For example, "abc" keeps it off,
                // while "abcdefgh" (eight characters) turns it on.
                if (null != s && s.isNotEmpty()) {
                    if (s.length >= 8) {
                        (activity as ResetPwdActivity).setConfirmEnabled(true)
                    } else {
                        (activity as ResetPwdActivity).setConfirmEnabled(false)
                    }
                } else {
                    (activity as ResetPwdActivity).setConfirmEnabled(false)
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        // Tapping anywhere in the container focuses the field and opens the keyboard, the same
        // steps onRetryFocus performs.
        requireView().findViewById<LinearLayout>(R.id.rst_pwd_pwd_container).setOnClickListener { onPasswordContainerClick(it) }
    }

    private fun onPasswordContainerClick(v: View) {
        requireView().findViewById<EditText>(R.id.etPassword).requestFocus()
        KeyboardUtils.showKeyboard(requireView().findViewById<EditText>(R.id.etPassword))
    }

    /**
     * Not called anywhere in this fragment. It reads whatever text the field currently holds when
     * invoked.
     */
    fun submitPassword() {
        val pwd = requireView().findViewById<EditText>(R.id.etPassword).text.toString()
        // This rejects only empty or whitespace-only text, showing a toast and sending nothing.
        // The eight-character rule lives only in the watcher's control of confirm.
        if (pwd.isNullOrBlank()) {
            (activity as BaseActivity).showToastDefault(getString(R.string.header_current_pwd))
            return
        }

        (activity as BaseActivity).showLoading()
        // Loading is shown first, and both handlers hide it. The disposable is owned by the host
        // activity.
        val disposable = SisApp.getUserInfoService()
            .changePwdConfirm(pwd)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onChangePasswordResponse(it) },
                { onChangePasswordError(it) })

        (activity as BaseActivity).addDisposable(disposable)
    }

    /**
     * On success, mode is written before showChangeResult runs, so the host already has the "vph"
     * value when it shows the result.
     */
    private fun onChangePasswordResponse(response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()
        if (response?.isSuccess()!!) {
            (activity as ResetPwdActivity).mode = response?.getResultItem("vph")!!
            (activity as ResetPwdActivity).showChangeResult()
        } else {
            // On failure, the server's result message is shown in an alert, and the alert's
            // listener returns focus and the keyboard to the password field.
            val message = response?.resultMessage
            (activity as BaseActivity).showAlertWithListener(message!!,{onRetryFocus(it)})
        }
    }

    private fun onRetryFocus(v: View) {
        requireView().findViewById<EditText>(R.id.etPassword).requestFocus()
        KeyboardUtils.showKeyboard(requireView().findViewById<EditText>(R.id.etPassword))
    }

    /**
     * Errors hide loading and defer to the activity's handleError. Nothing refocuses the field,
     * and its text is kept.
     */
    private fun onChangePasswordError(t: Throwable) {
        (activity as BaseActivity).hideLoading()
        (activity as BaseActivity).handleError(t)
    }
}
