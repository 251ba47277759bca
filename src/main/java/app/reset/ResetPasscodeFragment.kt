/*
 * Collects a passcode from ten on-screen digit buttons, shows it in a PinView, and sends it to the
 * user info service once it reaches four digits. The only state is the passcode string: digit taps
 * append to it, backspace trims it, and clearPasscode empties it after a rejected or failed
 * request. The request runs on the IO scheduler, and its result comes back on the main thread.
 * Success hands off to ResetPasscodeActivity. Any other outcome clears the entry and then shows an
 * alert or passes the error to the host activity.
 */
package app.reset

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.network.data.response.CodeLoginResponse
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.ui.reset.ResetPasscodeActivity
import com.dormetro.android.view.PinView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ResetPasscodeFragment : BaseFragment(), View.OnClickListener{

    /**
     * Digits entered so far, in tap order. Both failure paths reset it to empty, so the next four
     * taps start a fresh attempt.
     */
    private var passcode = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fr_reset_passcode, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All ten digit buttons share this fragment as their listener. onClick takes the digit
        // from the button's label, so each label must be exactly the digit it enters.
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_1).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_2).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_3).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_4).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_5).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_6).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_7).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_8).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_9).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fr_reset_passcode_number_0).setOnClickListener(this)

        requireView().findViewById<ImageButton>(R.id.fr_reset_passcode_backspace).setOnClickListener { onDeleteClick(it) }
    }

    override fun onClick(v: View?) {
        // The cast assumes only digit Buttons reach this listener, since backspace has its own
        // lambda. For example, tapping "1" and then "2" gives the passcode "12".
        val number = (v as Button).text.toString()
        passcode += number
        // The PinView is refreshed on every tap, so it shows the current length before anything is
        // submitted.
        requireView().findViewById<PinView>(R.id.fr_reset_passcode_pv).setText(passcode)

        // the passcode is submitted as soon as four digits have been entered
        if (passcode.length == 4) {
            // Only the tap that makes the length exactly four sends the request. The passcode is
            // not cleared here, so it keeps its four digits while the request is pending.
            submitPasscode()
        }
    }

    private fun onDeleteClick(v: View) {
        // On empty input backspace does nothing. Otherwise it drops the last digit, so "123"
        // becomes "12", and the PinView is updated to match.
        if (passcode.isNotEmpty()) {
            passcode = passcode.substring(0, passcode.length - 1)

            requireView().findViewById<PinView>(R.id.fr_reset_passcode_pv).setText(passcode)
        }
    }


    /**
     * Both failure handlers call this, so a rejected or failed request leaves the field and the
     * PinView empty.
     */
    private fun clearPasscode() {
        passcode = ""
        requireView().findViewById<PinView>(R.id.fr_reset_passcode_pv).setText(passcode)
    }

    private fun submitPasscode() {
        (activity as BaseActivity).showLoading()

        // Loading is shown before subscribing, and each handler hides it again. The disposable is
        // given to the host activity rather than kept here, so the subscription's lifetime follows
        // the activity.
        val disposable = SisApp.getUserInfoService()
            .changePasscodeConfirm(passcode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onChangePasscodeResponse(it) },
                { onChangePasscodeError(it) })

        (activity as BaseActivity).addDisposable(disposable)
    }

    /**
     * On success, ResetPasscodeActivity shows its completion step and finishes. Otherwise the
     * entry is cleared and the server's result message is shown as an alert.
     */
    private fun onChangePasscodeResponse(response: CodeLoginResponse?) {
        (activity as BaseActivity).hideLoading()

        if (response?.isSuccess()!!) {
            (activity as ResetPasscodeActivity).showCompletionAndFinish()
        } else {
            clearPasscode()
            (activity as BaseActivity).showAlert(response!!.resultMessage!!)
        }
    }

    /**
     * Errors from the request stream hide loading and clear the entry, then go to the activity's
     * handleError.
     */
    private fun onChangePasscodeError(t: Throwable) {
        (activity as BaseActivity).hideLoading()
        clearPasscode()
        (activity as BaseActivity).handleError(t)
    }
}
