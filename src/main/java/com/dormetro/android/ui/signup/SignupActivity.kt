/*
 * Runs the signup and unlock flow as a sequence of fragments in one container. On first creation
 * it starts at the passcode screen when a login token is stored, and otherwise at the permission
 * screen. The shared action button forwards to the current fragment's submit method. Fragments
 * call navigateToNextStep, handleCertResult or signUpWithEmail to advance, and each picks the next
 * fragment by checking the type of the one shown now. Back handling closes the activity from
 * certain cert and passcode states, and a completed passcode step finishes with RESULT_OK.
 */
package com.dormetro.android.ui.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.auth.AccessPermissionFragment
import app.auth.CertAuthFragment
import app.auth.EmailSignupFragment
import app.auth.EmailVerifyFragment
import app.auth.LockPasscodeFragment
import app.auth.PasswordSignupFragment
import app.auth.SignupPhoneFragment
import app.auth.TermsFragment
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.R
import app.ui.FragmentExtensionsKt.addFragment
import app.ui.FragmentExtensionsKt.replaceFragment
import com.google.android.gms.tasks.Task
import com.dormetro.android.SisApp
import com.dormetro.android.ui.common.DormantAccountActivity
import com.dormetro.android.ui.intro.IntroActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
class SignupActivity : BaseActivity() {
    /**
     * Views found by findCachedView, keyed by id; failed lookups are not kept.
     */
    private val viewCache = mutableMapOf<Int, View>()
    var savedInput: String? = null

    var canProceed: Boolean = false

    val currentBaseFragment: BaseFragment
        get() {
            // Re-read on every access; the container must hold a BaseFragment or the cast throws.
            return supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        val toolbar = findCachedView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar, R.drawable.toolbar_icon)
        // Guarded so a restored fragment is not joined by a second one after recreation. The
        // action button listener below is set on every creation, because listeners are not
        // restored.
        if (savedInstanceState == null) {
            if (!AppPref.getLoginToken().isBlank()) {
                // A non-blank stored login token skips the signup steps and opens the passcode
                // screen at stage 0.
                addFragment(this, LockPasscodeFragment.newInstance(0), R.id.fragmentContainer)
            } else {
                addFragment(this, AccessPermissionFragment(), R.id.fragmentContainer)
            }
        }
        (findCachedView(R.id.actionButton) as Button).setOnClickListener { v -> onSubmitClicked(v) }
        setupInsets()
    }

    override fun onBackPressed() {
        // One entry left closes the activity; otherwise the checks below choose between closing,
        // popping and resetting.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            // A cert screen in finish mode or login mode closes the whole activity instead of
            // going back one step.
            if (currentBaseFragment is CertAuthFragment && (currentBaseFragment as CertAuthFragment).finishMode) {
                finish()
                return
            }
            if (currentBaseFragment is CertAuthFragment && (currentBaseFragment as CertAuthFragment).loginMode) {
                finish()
                return
            }
            if (currentBaseFragment is LockPasscodeFragment) {
                // Only the first stage leaves the screen; later stages start over
                if ((currentBaseFragment as LockPasscodeFragment).stage == 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    (currentBaseFragment as LockPasscodeFragment).resetState()
                }
            } else {
                supportFragmentManager.popBackStack()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Toolbar up follows the same back rules as the hardware back press.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // Looks a view up once and keeps it by id
    fun findCachedView(id: Int): View? {
        // Only successful lookups are cached; a missing id is searched again next time.
        return viewCache[id] ?: findViewById<View?>(id)?.also { viewCache[id] = it }
    }

    fun restartIntroWithLoginDialog() {
        val intent = Intent(this, IntroActivity::class.java)
        // CLEAR_TASK combined with NEW_TASK empties the current task, so the intro becomes its
        // only activity, and it opens with the login dialog flag set.
        intent.flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("extra_login_dialog", true)
        startActivity(intent)
        finish()
    }

    fun setTitleText(title: String) {
        (findCachedView(R.id.titleText) as TextView).text = title
    }

    fun setActionButtonText(text: String) {
        // Blank text, such as "" or "  ", hides the button; any other text shows it with that
        // label.
        if (text.isBlank()) {
            (findCachedView(R.id.actionButton) as Button).visibility = View.GONE
        } else {
            (findCachedView(R.id.actionButton) as Button).visibility = View.VISIBLE
            (findCachedView(R.id.actionButton) as Button).text = text
        }
    }

    /**
     * The order is permission, terms, phone, cert, and separately email, verify, password,
     * passcode stage 0, then RESULT_OK. The cert screen is left through handleCertResult, and for
     * any other fragment this call does nothing.
     */
    fun navigateToNextStep() {
        if (currentBaseFragment is AccessPermissionFragment) {
            replaceFragment(this, TermsFragment(), R.id.fragmentContainer)
        } else if (currentBaseFragment is TermsFragment) {
            replaceFragment(this, SignupPhoneFragment(), R.id.fragmentContainer)
        } else if (currentBaseFragment is SignupPhoneFragment) {
            replaceFragment(this, CertAuthFragment(), R.id.fragmentContainer)
        } else if (currentBaseFragment is EmailSignupFragment) {
            AnalyticsUtils.logEvent("signup_acc_email")
            replaceFragment(this, EmailVerifyFragment(), R.id.fragmentContainer)
        } else if (currentBaseFragment is EmailVerifyFragment) {
            replaceFragment(this, PasswordSignupFragment(), R.id.fragmentContainer)
        } else if (currentBaseFragment is PasswordSignupFragment) {
            AnalyticsUtils.logEvent("signup_acc_pw")
            replaceFragment(this, LockPasscodeFragment.newInstance(0), R.id.fragmentContainer)
        } else if (currentBaseFragment is LockPasscodeFragment) {
            AnalyticsUtils.logEvent("signup_complete")
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // 0 moves on to email signup, 2 reports an existing registration, any other code shows the message
    fun handleCertResult(resultCode: Int, message: String?) {
        // The current fragment must be a CertAuthFragment or the cast throws; its dialog is
        // dismissed before any outcome is shown.
        val certFragment = currentBaseFragment as CertAuthFragment
        certFragment.dismissCertDialog()
        when (resultCode) {
            0 -> {
                replaceFragment(this, EmailSignupFragment(), R.id.fragmentContainer)
            }
            // For code 1 and for the fallback branch, message must be non-null or the !! throws.
            1 -> {
                (currentBaseFragment as CertAuthFragment).showFailure(message!!)
            }
            2 -> {
                (currentBaseFragment as CertAuthFragment).showAlreadyRegistered()
            }
            else -> {
                (currentBaseFragment as CertAuthFragment).showFailure(message!!)
            }
        }
    }

    private fun onSubmitClicked(view: View) {
        submitCurrentStep()
    }

    private fun submitCurrentStep() {
        // The action button does nothing for fragments not listed here, including the cert and
        // passcode screens.
        val fragment = currentBaseFragment
        if (fragment is SignupPhoneFragment) {
            fragment.submitPhone()
        } else if (fragment is AccessPermissionFragment) {
            (findCachedView(R.id.actionButton) as Button).isEnabled = false
            fragment.proceedToNext()
        } else if (fragment is TermsFragment) {
            fragment.onNextClick()
        } else if (fragment is EmailSignupFragment) {
            fragment.sendVerificationEmail()
        } else if (fragment is EmailVerifyFragment) {
            fragment.verifyEmailCode()
        } else if (fragment is PasswordSignupFragment) {
            fragment.submitSignup()
        }
    }

    fun signUpWithEmail(email: String, verify: String) {
        // Signs in to an existing Firebase account, using verify as the password. The listener is
        // activity-scoped, so Firebase detaches it when the activity stops.
        SisApp.firebaseAuth
            .signInWithEmailAndPassword(email, verify)
            .addOnCompleteListener(this) { task -> onSignInComplete(task) }
    }

    private fun onSignInComplete(task: Task<*>) {
        if (task.isSuccessful) {
            // After a successful sign-in, resets the friend-info loaded flag and then advances
            // from whichever fragment is current.
            SisApp.friendInfoLoaded = false
            hideLoading()
            navigateToNextStep()
        } else {
            LogUtil.logDebugWithTag("SisChat", "signInWithEmail:failed. " + task.exception)
            // On failure the exception is logged, the session is logged out and an alert is shown
            // whose button closes the activity.
            SisApp.logout()
            hideLoading()
            showAlertWithListener("문제가 발생하였습니다. 고객센터(contact@service.example)로 문의 바랍니다. [CODE-A211]") { view -> closeOnError(view) }
        }
    }

    private fun closeOnError(view: View) {
        finish()
    }

    fun openDormantAccount(uid: String) {
        // Starts the dormant account screen with arguments built from uid; this activity is not
        // finished.
        val bundle = DormantAccountActivity.Companion.createArguments(uid)
        val intent = Intent(this, DormantAccountActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }
}
