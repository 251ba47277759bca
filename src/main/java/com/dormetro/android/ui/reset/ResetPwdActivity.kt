/*
 * Hosts password change in one container with a shared confirm button. A temporary login starts at
 * ResetPwdFragment and blocks back navigation. Otherwise the flow starts at ResetPasswordFragment
 * and moves to ResetPwdFragment through showChangeResult. Confirm clicks go to whichever fragment
 * is current, and fragments can enable, hide or relabel the button.
 */
package com.dormetro.android.ui.reset

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.utils.AppPref.instance as AppPref
import app.reset.ResetPasswordFragment
import app.reset.ResetPwdFragment
import com.dormetro.android.R
import app.ui.FragmentExtensionsKt.addFragment
import app.ui.FragmentExtensionsKt.replaceFragment

class ResetPwdActivity : BaseActivity() {
    /**
     * Set to "tmp" for a temporary login; only that value is checked.
     */
    var mode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar, R.drawable.ic_back)

        // The mode is set on every creation, before the savedInstanceState check, so back blocking
        // survives recreation.
        if (AppPref.isTempLogin()) {
            mode = "tmp"
            if (savedInstanceState == null)
                addFragment(this, ResetPwdFragment(), R.id.fragment_container)
        } else if (savedInstanceState == null)
            addFragment(this, ResetPasswordFragment(), R.id.fragment_container)

        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            submit()
        }

        setupInsets()
    }

    override fun onBackPressed() {
        // 임시 비밀번호 모드에서는 뒤로 가기를 무시한다.
        if ("tmp" == mode)
            return

        when {
            supportFragmentManager.backStackEntryCount == 1 -> {
                finish()
            }
            // This returns from ResetPwdFragment to the previous entry.
            currentFragment is ResetPwdFragment -> {
                supportFragmentManager.popBackStack()
            }
            else -> {
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sends confirm to the current fragment's own submit method, and ignores other fragment types.
     */
    private fun submit() {
        when (val fragment = currentFragment) {
            is ResetPasswordFragment -> {
                fragment.submitPassword()
            }
            is ResetPwdFragment -> {
                fragment.submit()
            }
        }
    }

    private val currentFragment: BaseFragment
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseFragment

    fun setConfirmEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.btnConfirm).isEnabled = enabled
    }

    /**
     * The first call replaces ResetPasswordFragment with ResetPwdFragment, and the second finishes
     * with a toast.
     */
    fun showChangeResult() {
        when (val fragment = currentFragment) {
            is ResetPasswordFragment -> {
                replaceFragment(this, ResetPwdFragment(), R.id.fragment_container)
            }
            is ResetPwdFragment -> {
                showToastDefault("비밀번호 변경이 완료되었습니다.")
                finish()
            }
        }
    }

    /**
     * Blank text, such as "" or "  ", removes the button from layout. Any other text shows it with
     * that label.
     */
    fun updateButton(text: String) {
        if (text.isBlank()) {
            findViewById<Button>(R.id.btnConfirm).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.btnConfirm).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnConfirm).text = text
        }
    }
}
