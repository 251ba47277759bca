package com.dormetro.android.ui.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import app.base.BaseActivity
import com.dormetro.android.R
import com.dormetro.android.ui.main.MainActivity

/**
 * Shown once after sign-up (IntroActivity starts it); goes on to Main, which opens the profile
 * registration for the action "action_profile".
 */
class WelcomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        findViewById<Button>(R.id.btn_start).setOnClickListener { onStartClick(it) }
        setupInsets()
    }

    /**
     * finish() removes this screen, so Back from Main does not return to the welcome page.
     */
    private fun onStartClick(v: View) {
        val intent = Intent(this, MainActivity::class.java)
        // Main reads this action to open the profile registration.
        intent.action = "action_profile"
        startActivity(intent)
        finish()
    }
}
