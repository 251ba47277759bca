/*
 * Hosts a two-step passcode reset in one fragment container. It starts with ResetPasscodeFragment.
 * The first showCompletionAndFinish call swaps in LockPasscodeFragment at stage 0, and the second
 * shows a toast and closes. Back presses and the toolbar home button share one rule set, based on
 * the back stack size and the lock fragment's stage.
 */
package com.dormetro.android.ui.reset

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.auth.LockPasscodeFragment
import app.base.BaseActivity
import app.base.BaseFragment
import app.reset.ResetPasscodeFragment
import com.dormetro.android.R
import app.ui.FragmentExtensionsKt.addFragment
import app.ui.FragmentExtensionsKt.replaceFragment

class ResetPasscodeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_passcode)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar, R.drawable.ic_back)

        // The fragment is added only on first creation, since the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            addFragment(this, ResetPasscodeFragment(), R.id.fragment_container)
        }

        setupInsets()
    }

    override fun onBackPressed() {
        when {
            // A single back stack entry means there is nothing left to return to, so the screen
            // closes.
            supportFragmentManager.backStackEntryCount == 1 -> {
                finish()
            }
            currentFragment is LockPasscodeFragment -> {
                // 첫 단계면 종료하고, 아니면 입력 상태를 되돌린다.
                if ((currentFragment as LockPasscodeFragment).stage == 0) {
                    finish()
                } else {
                    (currentFragment as LockPasscodeFragment).resetState()
                }
            }
            else -> {
                // Any other fragment type returns to the previous back stack entry.
                supportFragmentManager.popBackStack()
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
     * Requires the container to hold a BaseFragment, because the cast throws otherwise.
     */
    private val currentFragment: BaseFragment
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseFragment

    /**
     * Advances the flow by one step based on which fragment is shown. Any other fragment type is
     * ignored.
     */
    fun showCompletionAndFinish() {
        val fragment = currentFragment
        when (fragment) {
            is ResetPasscodeFragment -> {
                replaceFragment(this, LockPasscodeFragment.newInstance(0), R.id.fragment_container)
            }
            is LockPasscodeFragment -> {
                showToastDefault("보안코드 변경이 완료되었습니다.")
                finish()
            }
        }
    }
}
