/*
 * Runs a lock-passcode reset in two steps: an identity check in a CertFragment dialog opened with
 * request code 1030, then a LockPasscodeFragment that takes over layout_container. The public
 * callbacks advanceOrFinish, showResultText and showNoMatch report the check's outcome and close
 * the dialog, which is found again by the shared "authDialog" tag. passcodeStepShown records which
 * step is active, is kept across recreation through the saved-state bundle, and decides what
 * advanceOrFinish and the back key do.
 */
package com.dormetro.android.ui.find

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.auth.LockPasscodeFragment
import app.base.BaseActivity
import app.cert.CertFragment
import com.dormetro.android.R
import app.ui.FragmentExtensionsKt.addFragment
import app.ui.FragmentExtensionsKt.colorOf

/**
 * Reset Lock Passcode screen (app_reset_lock_passcode_activity): after the identity check in
 * CertFragment the form is replaced by [LockPasscodeFragment].
 */
class ResetLockPasscodeActivity : BaseActivity() {

    private var passcodeStepShown = false

    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    private val helpEmail = "help@support.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle means a fresh start on the form; otherwise the restored flag keeps back
        // handling and advanceOrFinish on the step the user had reached.
        passcodeStepShown = savedInstanceState?.getBoolean("passcodeStepShown") ?: false
        setContentView(R.layout.app_reset_lock_passcode_activity)
        setupToolbar(view(R.id.toolbar) as Toolbar, R.drawable.ic_toolbar_back)
        applyEmailHighlight()
        (view(R.id.btn_auth) as Button).setOnClickListener { onAuthClick(it) }
        setupInsets()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("passcodeStepShown", passcodeStepShown)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { onBackPressed(); return true }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // while the passcode step is shown, back closes the screen on the first stage
        // and resets the passcode fragment on any later one
        if (passcodeStepShown) {
            // Only a LockPasscodeFragment in the container is handled, so with any other fragment
            // there back does nothing.
            val frag = supportFragmentManager.findFragmentById(R.id.layout_container)
            if (frag is LockPasscodeFragment) {
                // Stage 0 leaves the screen; a later stage calls resetState and stays, so back
                // steps out of passcode entry instead of closing mid-way.
                if (frag.stage == 0) finish() else frag.resetState()
            }
        } else {
            finish()
        }
    }

    /** Looks up a view by id and caches it once found. */
    fun view(id: Int): View? {
        var found: View? = viewCache[id]
        if (found == null) {
            found = findViewById(id)
            if (found != null) viewCache[id] = found
        }
        return found
    }

    /**
     * Colors the help address inside the notice text; no click span is added here, so tapping it
     * opens nothing.
     */
    private fun applyEmailHighlight() {
        val body = (view(R.id.txt_help_notice) as TextView).text
        val emailIdx = body.indexOf(helpEmail)
        val spannable = SpannableStringBuilder(body)
        spannable.setSpan(ForegroundColorSpan(colorOf(this, R.color.primary)),
            emailIdx, emailIdx + helpEmail.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        (view(R.id.txt_help_notice) as TextView).setText(spannable, TextView.BufferType.SPANNABLE)
    }

    private fun onAuthClick(v: View) = showAuthDialog()

    private fun showAuthDialog() {
        val f = CertFragment()
        f.arguments = Bundle().apply { putInt("req_code", 1030) }
        f.show(supportFragmentManager, "authDialog")
    }

    /**
     * Finds the dialog that showAuthDialog added under the same tag.
     */
    private fun dismissAuthDialog() { (supportFragmentManager.findFragmentByTag("authDialog") as CertFragment).dismiss() }

    /**
     * First call: replaces the form with [LockPasscodeFragment]. Once the passcode step
     * is shown: finishes with RESULT_OK.
     */
    fun advanceOrFinish() {
        // Reached on a second call, after the passcode fragment is already showing, so the caller
        // receives RESULT_OK.
        if (passcodeStepShown) {
            setResult(RESULT_OK)
            finish()
        } else {
            dismissAuthDialog()
            // The form views are removed before the fragment is added to the same container; the
            // flag is set last, so the next call takes the finish branch.
            val container = findViewById<LinearLayout>(R.id.layout_container)
            container.removeAllViews()
            addFragment(this, LockPasscodeFragment.newInstance(0), R.id.layout_container)
            passcodeStepShown = true
        }
    }

    /**
     * Replaces only the title; the special notice keeps its current text and visibility.
     */
    fun showResultText(text: String?) {
        dismissAuthDialog()
        (view(R.id.txt_title) as TextView).text = text
    }

    fun showNoMatch() {
        dismissAuthDialog()
        (view(R.id.txt_title) as TextView).text = "일치하는 정보가 없습니다."
        (view(R.id.txt_special_notice) as TextView).visibility = View.VISIBLE
        (view(R.id.txt_special_notice) as TextView).text = "입력한 정보가 회원정보와 일치하는지 확인해주세요."
    }
}
