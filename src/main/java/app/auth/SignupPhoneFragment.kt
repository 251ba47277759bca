/*
 * Shows the phone-number step of signup. It must be hosted by SignupActivity, since every activity
 * cast here throws otherwise. Once the view exists, it sets the activity's title and action-button
 * text. A tap on the number's container focuses the field and raises the keyboard. The activity's
 * action button calls submitPhone, which checks the number, hides the keyboard, stores the number
 * in savedInput and asks the activity for the next step.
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
import com.dormetro.android.ui.signup.SignupActivity

/**
 * Phone step of signup, before the phone certification: takes the mobile number and moves on.
 */
class SignupPhoneFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_signup_phone, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as SignupActivity).setTitleText(getString(R.string.title_cert_phone))
        (activity as SignupActivity).setActionButtonText("다음")

        // The whole container is the tap target, so taps beside the field still focus it.
        view.findViewById<LinearLayout>(R.id.containerPhone).setOnClickListener {
            view.findViewById<EditText>(R.id.etPhone).requestFocus()
            KeyboardUtils.showKeyboard(view.findViewById<EditText>(R.id.etPhone))
        }
    }

    /**
     * Called by SignupActivity's action button; a blank number stops here with a toast.
     */
    fun submitPhone() {
        val phone = requireView().findViewById<EditText>(R.id.etPhone).text.toString()
        // Only blank input is refused. Any other text, including non-digits or spaces around the
        // number, is passed on unchanged.
        if (phone.isBlank()) {
            (activity as BaseActivity).showToast("휴대폰 번호를 입력해주세요.")
            return
        }
        // The keyboard is hidden once the number passes, and the number is stored on the activity
        // before navigateToNextStep runs, so it is in place for the next step.
        KeyboardUtils.hideKeyboard(requireView().findViewById<EditText>(R.id.etPhone))
        (activity as SignupActivity).savedInput = phone
        (activity as SignupActivity).navigateToNextStep()
    }
}
