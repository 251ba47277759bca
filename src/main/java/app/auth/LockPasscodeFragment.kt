/*
 * Collects a four-digit lock code twice through an on-screen keypad and registers it with the
 * server. Digit taps append to input and mirror it in the PinView. At four digits, stage 0 stores
 * firstPin and switches to confirmation, while stage 1 stores confirmPin and calls submitRegLock.
 * A matching pair is sent through an Rx call on the io scheduler, and on success the returned
 * tokens are saved and the host's concrete type picks the next step. The starting stage comes from
 * the arguments set by newInstance and is read in onCreateView, before onViewCreated picks the
 * guide text.
 */
package app.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.network.ApiFactory
import com.dormetro.android.network.data.response.CodeLoginResponse
import com.dormetro.android.ui.find.ResetLockPasscodeActivity
import com.dormetro.android.ui.reset.ResetPasscodeActivity
import com.dormetro.android.ui.signup.SignupActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.view.PinView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LockPasscodeFragment : BaseFragment(), View.OnClickListener {

    @field:JvmField
    val viewCache = mutableMapOf<Int, View>()

    /**
     * Digits typed so far in the current stage, kept as text.
     */
    private var input = ""
    /**
     * 0 while the first code is being entered, 1 while it is being confirmed.
     */
    var stage = 0
        private set
    private var firstPin = ""
    private var confirmPin = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // stage is already read from the arguments in onCreateView, so a fragment created with
        // stage 1 opens straight on the confirm guide.
        if (stage == 0) {
            (findCachedView(R.id.tv_passcode_guide) as TextView).setText(R.string.passcode_enter_guide)
        } else {
            (findCachedView(R.id.tv_passcode_guide) as TextView).setText(R.string.passcode_confirm_guide)
        }

        if (activity is SignupActivity) {
            (activity as SignupActivity?)!!.setTitleText("보안코드 등록")
            (activity as SignupActivity?)!!.setActionButtonText("")
        } else if (activity is ResetPasscodeActivity) {
        }
        (findCachedView(R.id.btn_key_0) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_key_1) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_key_2) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_key_3) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_key_4) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_key_5) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_key_6) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_key_7) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_key_8) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_key_9) as Button).setOnClickListener(this)
        (findCachedView(R.id.btn_delete) as ImageButton).setOnClickListener { view -> this.onBackspace(view) }
    }

    private fun onBackspace(v: View) {
        // Empty input is ignored; otherwise the last digit is dropped, so "123" becomes "12".
        if (input.isNotEmpty()) {
            input = input.substring(0, input.length - 1)
            (findCachedView(R.id.pin_view) as PinView).setText(input)
        }
    }

    /**
     * Used after a server rejection: clears both codes and, through resetState, returns to stage 0
     * so the user starts over.
     */
    private fun clearFirstPin() {
        firstPin = ""
        input = ""

        (findCachedView(R.id.pin_view) as PinView).setText("")
        resetState()
    }

    /**
     * Used on a mismatch: keeps firstPin and the stage, so only the confirmation has to be
     * retyped.
     */
    private fun clearConfirmPin() {
        confirmPin = ""
        input = ""

        (findCachedView(R.id.pin_view) as PinView).setText("")
    }

    private fun switchToConfirmStep() {
        input = ""
        (findCachedView(R.id.pin_view) as PinView).setText(input)

        stage = 1
        (findCachedView(R.id.tv_passcode_guide) as TextView?)!!.setText(R.string.passcode_confirm_guide)
    }

    /**
     * The comparison is local, so 1234 followed by 1243 shows the error and stays on the confirm
     * step without any network call.
     */
    private fun submitRegLock() {
        if (firstPin != confirmPin) {
            (findCachedView(R.id.tv_passcode_error) as TextView).setText("보안코드가 일치하지 않습니다.")
            clearConfirmPin()
            return
        }

        (activity as BaseActivity).showLoading()

        val baseActivity = activity as BaseActivity
        // Results are observed on the main thread because both handlers touch views and the host
        // activity.
        val disposable = ApiFactory().createUserInfoService().regLock(firstPin, confirmPin)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { codeLoginResponse -> this.onRegLockSuccess(codeLoginResponse) },
                { throwable -> this.onRegLockError(throwable) }
            )

        baseActivity.addDisposable(disposable)
    }

    private fun onRegLockSuccess(codeLoginResponse: CodeLoginResponse?) {
        (activity as BaseActivity).hideLoading()

        if (codeLoginResponse?.isSuccess!!) {
            // On success any lock block is cleared first, then the token pair goes into
            // preferences and the access token into SisApp.savedToken, all before the host moves
            // on.
            AppPref.clearLockBlock()
            AppPref.setAccessToken(codeLoginResponse?.token!!, codeLoginResponse?.refreshToken!!)
            SisApp.savedToken = codeLoginResponse?.token!!

            // The host's type selects the follow-up: signup advances a step, passcode reset shows
            // completion, and lock reset advances or finishes.
            if (activity is SignupActivity) {
                (activity as SignupActivity?)!!.navigateToNextStep()
            } else if (activity is ResetPasscodeActivity) {
                (activity as ResetPasscodeActivity).showCompletionAndFinish()
            } else if (activity is ResetLockPasscodeActivity) {
                (activity as ResetLockPasscodeActivity).advanceOrFinish()
            }
        } else {
            // A rejected registration restarts from the first code and shows the server's message,
            // or a generic retry message when that message is null.
            clearFirstPin()
            (activity as BaseActivity).showAlert(codeLoginResponse!!.resultMessage ?: getString(R.string.msg_retry_error))
        }
    }

    /**
     * Transport or parsing errors keep both codes and the stage; the loading indicator is hidden
     * and the host's error handler takes the throwable.
     */
    private fun onRegLockError(throwable: Throwable?) {
        throwable?.printStackTrace()
        (activity as BaseActivity).hideLoading()
        (activity as BaseActivity).handleError(throwable!!)
    }

    /**
     * Returns the screen to stage 0 and clears the error text, but leaves firstPin to
     * clearFirstPin.
     */
    fun resetState() {
        input = ""
        (findCachedView(R.id.pin_view) as PinView).setText(input)
        confirmPin = ""
        stage = 0
        (findCachedView(R.id.tv_passcode_guide) as TextView?)!!.setText(R.string.passcode_enter_guide)
        (findCachedView(R.id.tv_passcode_error) as TextView).setText("")
    }

    override fun onClick(view: View?) {
        // The clicked view is taken to be a digit Button; its label is appended, so input "12"
        // plus key "3" gives "123".
        input += (view as Button).text.toString()
        (findCachedView(R.id.pin_view) as PinView).setText(input)
        // A stage completes only when exactly four characters have been typed.
        if (input.length == 4) {
            if (stage == 0) {
                firstPin = input
                switchToConfirmStep()
            } else {
                confirmPin = input
                this.submitRegLock()
            }
        }
    }

    /**
     * Same lookup-and-cache as CertAuthFragment: returns null before the view exists or for an
     * absent id.
     */
    fun findCachedView(viewId: Int): View? {
        var view: View? = viewCache[viewId]
        if (view == null) {
            val rootView = getView()
            if (rootView != null) {
                view = rootView.findViewById<View>(viewId)
                if (view != null) {
                    viewCache[viewId] = view
                } else {
                    view = null
                }
            }
        }
        return view
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val bundle = getArguments()
        // Arguments are required; a fragment built without newInstance has none, and the `!!`
        // throws.
        stage = bundle!!.getInt("extra_view_type")

        val view = inflater.inflate(R.layout.fragment_lock_passcode, container, false)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache so a recreated view is looked up afresh.
        clearCachedViews()
    }

    override fun clearCachedViews() {
        viewCache.clear()
    }

    companion object {
        /**
         * Stores the stage under the key onCreateView reads: 0 starts at entry, 1 at confirmation.
         */
        fun newInstance(stage: Int): LockPasscodeFragment {
            val fragment = LockPasscodeFragment()
            val args = Bundle()
            args.putInt("extra_view_type", stage)

            fragment.setArguments(args)
            return fragment
        }
    }
}
