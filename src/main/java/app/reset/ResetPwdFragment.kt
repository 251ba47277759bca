/*
 * Collects a new password twice and submits it through the host ResetPwdActivity. Text watchers on
 * both fields turn the activity's confirm button on only while both fields hold at least eight
 * characters. submit() then checks that neither is blank, that they match and that the activity's
 * mode is set. Only then does it call changePwd off the main thread. Both the success and the
 * error handler hide the loading indicator, and success also clears the temporary-login flag.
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
import app.base.BaseActivity
import app.base.BaseFragment
import app.ui.KeyboardUtils
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.ui.reset.ResetPwdActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_reset_pwd.view.*

class ResetPwdFragment : BaseFragment() {
    //View
    private lateinit var btnPassword: LinearLayout
    private lateinit var btnPasswordRe: LinearLayout
    // These are assigned in onViewCreated, so calling submit before the view exists throws
    // UninitializedPropertyAccessException.
    private lateinit var editPwd: EditText
    private lateinit var editPwdRe: EditText

    // The activity is cast again on every access, so this throws if the fragment is detached or
    // hosted by another activity.
    private val mActivity: ResetPwdActivity get() = activity as ResetPwdActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_reset_pwd, container, false)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mActivity.updateButton(getString(R.string.complete))
        // The button starts disabled until both watchers see long enough input.
        mActivity.setConfirmEnabled(false)

        btnPassword = view.llPassword
        btnPassword.setOnClickListener { onPasswordRowClick(it) }

        btnPasswordRe = view.llPasswordRe
        btnPasswordRe.setOnClickListener { onPasswordReRowClick(it) }

        editPwd = view.etPassword
        // The watcher reads editPwdRe, which is assigned further down. This works because
        // afterTextChanged only fires on later edits, after that assignment has run.
        editPwd.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                if(s==null || s.isEmpty()) {
                    mActivity.setConfirmEnabled(false)
                    return
                }

                // Only the lengths are checked here. For example, 8 and 7 characters keep the
                // button disabled, while 8 and 8 enable it even if the texts differ, since
                // matching is left to submit.
                if(s.length >= 8 && editPwdRe.text.toString().length>=8)
                    mActivity.setConfirmEnabled(true)
                else
                    mActivity.setConfirmEnabled(false)
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        editPwdRe = view.etPasswordRe
        editPwdRe.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                if(s==null || s.isEmpty()) {
                    mActivity.setConfirmEnabled(false)
                    return
                }

                // This mirrors the first watcher, with the roles of the two fields swapped.
                if(s.length >= 8 && editPwd.text.toString().length>=8)
                    mActivity.setConfirmEnabled(true)
                else
                    mActivity.setConfirmEnabled(false)
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }

    // Tapping anywhere on a row focuses its field and opens the keyboard.
    private fun onPasswordRowClick(v: View) {
        editPwd.requestFocus()
        KeyboardUtils.showKeyboard(editPwd)
    }

    private fun onPasswordReRowClick(v: View) {
        editPwdRe.requestFocus()
        KeyboardUtils.showKeyboard(editPwdRe)
    }

    private fun handleChangeResult(response: BaseResponse?) {
        (activity as BaseActivity).hideLoading()

        // On success the temporary-login flag is cleared before the activity shows the result.
        // Otherwise the server's message is shown in an alert.
        if(response?.isSuccess!!) {
            AppPref.setTempLogin(false)
            mActivity.showChangeResult()
        } else {
            (activity as BaseActivity).showAlert(response?.resultMessage!!)
        }
    }

    // Network and parsing failures are passed on to the activity's shared error handling.
    private fun handleChangeError(e: Throwable?) {
        (activity as BaseActivity).hideLoading()
        (activity as BaseActivity).handleError(e!!)
    }

    // The checks run in order and stop at the first failure, so each attempt shows at most one
    // toast. For example, "password1" against "password2" passes the blank check but stops at the
    // mismatch. A field of only spaces counts as blank. The eight-character minimum is not checked
    // again here.
    fun submit() {
        val pwd = editPwd.text.toString()
        val pwdRe = editPwdRe.text.toString()

        // Only the lengths are logged, never the passwords themselves
        LogUtil.logDebug("pwd : ${pwd.length}")
        LogUtil.logDebug("pwdRe : ${pwdRe.length}")

        if(pwd.isBlank() || pwdRe.isBlank()) {
            (activity as BaseActivity).showToastDefault("비밀번호를 입력해주세요.")
            return
        }

        if(pwd != pwdRe) {
            (activity as BaseActivity).showToastDefault("비밀번호가 일치하지 않습니다.")
            return
        }

        // mode is taken from the activity and sent as the first argument of changePwd. If it is
        // blank, no request is made.
        val mode = this.mActivity.mode

        if(mode.isBlank()) {
            (activity as BaseActivity).showToastDefault("현재 비밀번호를 다시 확인해주세요.")
            return
        }

        (activity as BaseActivity).showLoading()

        (activity as BaseActivity).addDisposable(
                SisApp.getUserInfoService().changePwd(mode, pwd, pwdRe)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { response -> handleChangeResult(response) },
                                { e -> handleChangeError(e) }
                        )
        )
    }
}
