/*
 * Drives the terms-agreement step of signup: four required checkboxes, one optional checkbox and
 * an agree-all checkbox, plus three links that open policy pages in WebActivity. Each individual
 * checkbox click recomputes whether the host's actionButton is enabled from allRequiredChecked,
 * while agree-all sets all five boxes and the button directly. Checkbox state lives only in the
 * views, so each check reads it back through findViewById. onNextClick has no listener here; it
 * rechecks the required boxes before storing the optional box's state in SignupActivity.canProceed
 * and advancing.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.dormetro.android.R
import com.dormetro.android.ui.common.WebActivity
import com.dormetro.android.ui.signup.SignupActivity
import app.base.BaseActivity
import app.base.BaseFragment

class TermsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_terms, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Title and button label are set again each time the view is created, so returning to this
        // step restores them.
        super.onViewCreated(view, savedInstanceState)
        (activity as SignupActivity).setTitleText("약관 동의")
        (activity as SignupActivity).setActionButtonText("동의 및 계속 진행")

        // 서비스약관 보기 클릭
        requireView().findViewById<TextView>(R.id.tvTermsService).setOnClickListener { view ->
            onServiceTermsClick(view)
        }
        // 개인정보 처리방침 보기 클릭
        requireView().findViewById<TextView>(R.id.tvTermsPrivacy).setOnClickListener { view ->
            onPrivacyPolicyClick(view)
        }
        // 위치기반서비스 이용 약관 보기 클릭
        requireView().findViewById<TextView>(R.id.tvTermsLocation).setOnClickListener { view ->
            onLocationTermsClick(view)
        }
        // 모두 동의 클릭
        requireView().findViewById<CheckBox>(R.id.cbAgreeAll).setOnClickListener { view ->
            onAgreeAllToggled(view)
        }
        // 필수 항목 클릭
        requireView().findViewById<CheckBox>(R.id.cbRequiredTerm1).setOnClickListener { view ->
            onRequiredTerm1Click(view)
        }
        // 필수 항목 클릭
        requireView().findViewById<CheckBox>(R.id.cbRequiredTerm2).setOnClickListener { view ->
            onRequiredTerm2Click(view)
        }
        // 필수 항목 클릭
        requireView().findViewById<CheckBox>(R.id.cbRequiredTerm3).setOnClickListener { view ->
            onRequiredTerm3Click(view)
        }
        // 필수 항목 클릭
        requireView().findViewById<CheckBox>(R.id.cbRequiredTerm4).setOnClickListener { view ->
            onRequiredTerm4Click(view)
        }
        // 선택 항목 클릭
        requireView().findViewById<CheckBox>(R.id.cbOptionalTerm).setOnClickListener { view ->
            onOptionalTermClick(view)
        }
    }

    /**
     * Rechecks the required boxes instead of relying on the button's enabled state. Example: terms
     * 1 to 3 checked and 4 unchecked gives false, so a toast is shown and the step does not
     * change.
     */
    fun onNextClick() {
        // canProceed receives only the optional term's state, since all required terms are known
        // to be checked at this point.
        if (allRequiredChecked()) {
            (activity as SignupActivity)?.canProceed = requireView().findViewById<CheckBox>(R.id.cbOptionalTerm).isChecked
            (activity as SignupActivity)?.navigateToNextStep()
        } else {
            (activity as SignupActivity)?.showToastDefault("서비스 이용을 위해 필수항목 동의가 필요합니다.")
        }
    }

    /**
     * The optional box's handler also recomputes the button, though that box plays no part in
     * allRequiredChecked.
     */
    private fun onRequiredTerm3Click(view: View) {
        updateNextButton()
    }
    private fun onRequiredTerm4Click(view: View) {
        updateNextButton()
    }
    private fun onOptionalTermClick(view: View) {
        updateNextButton()
    }

    /**
     * Passes the page title and address as the extra_title and extra_url extras and starts
     * WebActivity from the host, which must be a BaseActivity.
     */
    private fun openWebPage(title: String, url: String) {
        val bundle = Bundle().apply {
            putString("extra_title", title)
            putString("extra_url", url)
        }

        val activity: Activity = activity as BaseActivity
        val intent = Intent(activity, WebActivity::class.java)
        intent.putExtras(bundle)

        activity.startActivity(intent)
    }

    /**
     * The action button lives in the host activity's layout, not this fragment's view, so it is
     * looked up through the activity.
     */
    private fun updateNextButton() {
        (activity as SignupActivity).findViewById<Button>(R.id.actionButton).isEnabled = allRequiredChecked()
    }

    /**
     * Only the four required boxes count. Example: all four checked and the optional box unchecked
     * returns true.
     */
    private fun allRequiredChecked(): Boolean {
        return requireView().findViewById<CheckBox>(R.id.cbRequiredTerm1).isChecked &&
                requireView().findViewById<CheckBox>(R.id.cbRequiredTerm2).isChecked &&
                requireView().findViewById<CheckBox>(R.id.cbRequiredTerm3).isChecked &&
                requireView().findViewById<CheckBox>(R.id.cbRequiredTerm4).isChecked
    }

    /**
     * Each policy link opens its page in WebActivity under a matching title.
     */
    private fun onServiceTermsClick(view: View) {
        openWebPage("이용 약관", "https://company.example/policy/terms.html")
    }

    private fun onPrivacyPolicyClick(view: View) {
        openWebPage("개인정보 처리방침", "https://company.example/policy/privacy.html")
    }

    private fun onLocationTermsClick(view: View) {
        openWebPage("위치기반 서비스 이용 약관", "https://company.example/policy/location.html")
    }

    /**
     * Reads agree-all after the click has toggled it and copies that state to all five boxes.
     * Individual box clicks never update agree-all.
     */
    private fun onAgreeAllToggled(view: View) {
        if (requireView().findViewById<CheckBox>(R.id.cbAgreeAll).isChecked) {
            // Setting isChecked in code does not fire the boxes' click listeners, so
            // updateNextButton is not run here; the button is set directly to the same value
            // allRequiredChecked would now return.
            requireView().findViewById<CheckBox>(R.id.cbRequiredTerm1).isChecked = true
            requireView().findViewById<CheckBox>(R.id.cbRequiredTerm2).isChecked = true
            requireView().findViewById<CheckBox>(R.id.cbRequiredTerm3).isChecked = true
            requireView().findViewById<CheckBox>(R.id.cbRequiredTerm4).isChecked = true
            requireView().findViewById<CheckBox>(R.id.cbOptionalTerm).isChecked = true
            (activity as SignupActivity).findViewById<Button>(R.id.actionButton).isEnabled = true
        } else {
            requireView().findViewById<CheckBox>(R.id.cbRequiredTerm1).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cbRequiredTerm2).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cbRequiredTerm3).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cbRequiredTerm4).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cbOptionalTerm).isChecked = false
            (activity as SignupActivity).findViewById<Button>(R.id.actionButton).isEnabled = false
        }
    }

    /**
     * Each required-box handler recomputes the button, so unchecking any one of them disables it.
     */
    private fun onRequiredTerm1Click(view: View) {
        updateNextButton()
    }

    private fun onRequiredTerm2Click(view: View) {
        updateNextButton()
    }
}
