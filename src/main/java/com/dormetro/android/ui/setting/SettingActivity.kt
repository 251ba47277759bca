/*
 * Hosts one settings-area screen, chosen by an integer type from the launching intent. onCreate
 * reads the type and the optional report reference extras. For most types it logs an analytics
 * event, and on first creation it adds the matching fragment to the container. Hosted fragments
 * call the public helpers to set the toolbar title, show the toolbar button, hide the tip view or
 * finish with a report-complete result. Back and toolbar-up both go through onBackPressed, which
 * lets the FAQ web view go back before the activity closes.
 */
package com.dormetro.android.ui.setting

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.BaseActivity
import app.base.BaseFragment
import app.bookmark.AccountSettingsFragment
import app.bookmark.BookmarkFragment
import app.bookmark.FaqFragment
import app.bookmark.InviteFragment
import app.bookmark.PushSettingFragment
import app.bookmark.ReportFragment
import app.bookmark.SettingTabsFragment
import app.bookmark.SubscriptionFragment
import app.bookmark.TermsFragment
import app.bookmark.VersionFragment
import com.dormetro.android.R
import app.ui.FragmentExtensionsKt.addFragment
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
class SettingActivity : BaseActivity() {
    /**
     * Views found by findCachedView, keyed by id; only non-null lookups are stored.
     */
    private val viewCache = mutableMapOf<Int, View>()

    val currentBaseFragment: BaseFragment
        get() {
            // Read afresh on each access; the container must hold a BaseFragment, otherwise the
            // cast throws.
            return supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // The intent must carry extras or the !! throws. If extras exist but lack EXTRA_TYPE,
        // getInt yields 0, which selects TYPE_EVENT_NOTI_SETTING.
        val type = intent.extras?.getInt(EXTRA_TYPE)!!
        // Missing reference info reads as an empty string and a missing id as -1, so the help
        // branch can tell a plain help visit from a referenced report.
        val referenceInfo = intent.extras?.getString(EXTRA_REFERENCE_INFO, "")!!
        val referenceId = intent.extras?.getLong(EXTRA_REFERENCE_ID, -1L)!!

        val toolbar = findCachedView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar, R.drawable.toolbar_icon)

        // Runs only on first creation, because after recreation the fragment manager restores the
        // existing fragment and adding again would stack a duplicate.
        if (savedInstanceState == null) when (type) {
            TYPE_EVENT_NOTI_SETTING -> {
                AnalyticsUtils.logEvent("more_noti_setting")
                addFragment(this, PushSettingFragment(), R.id.fragmentContainer)
            }
            TYPE_EVENT_ACC_SETTING -> {
                AnalyticsUtils.logEvent("more_acc_setting")
                addFragment(this, AccountSettingsFragment(), R.id.fragmentContainer)
            }
            TYPE_EVENT_INVITE -> {
                AnalyticsUtils.logEvent("more_invite")
                addFragment(this, InviteFragment(), R.id.fragmentContainer)
            }
            TYPE_EVENT_HELP -> {
                // With reference info the report screen gets the positions and reference passed along
                if (!referenceInfo.isBlank()) {
                    // Absent indices default to -1 and are forwarded as they are, under the same
                    // keys as the reference info and id. Unlike the plain help path, this branch
                    // logs no analytics event.
                    val topIndex = intent.extras?.getInt(EXTRA_TOP_INDEX, -1)!!
                    val middleIndex = intent.extras?.getInt(EXTRA_MIDDLE_INDEX, -1)!!
                    val fragment = ReportFragment()
                    val args = Bundle().apply {
                        putInt(EXTRA_TOP_INDEX, topIndex)
                        putInt(EXTRA_MIDDLE_INDEX, middleIndex)
                        putString(EXTRA_REFERENCE_INFO, referenceInfo)
                        putLong(EXTRA_REFERENCE_ID, referenceId)
                    }
                    fragment.arguments = args
                    addFragment(this, fragment, R.id.fragmentContainer)
                } else {
                    AnalyticsUtils.logEvent("more_help")
                    addFragment(this, ReportFragment(), R.id.fragmentContainer)
                }
            }
            TYPE_EVENT_FAQ -> {
                AnalyticsUtils.logEvent("more_faq")
                addFragment(this, FaqFragment(), R.id.fragmentContainer)
            }
            TYPE_EVENT_TERMS -> {
                AnalyticsUtils.logEvent("more_terms")
                addFragment(this, TermsFragment(), R.id.fragmentContainer)
            }
            TYPE_EVENT_VERSION -> {
                AnalyticsUtils.logEvent("more_ver")
                addFragment(this, VersionFragment(), R.id.fragmentContainer)
            }
            TYPE_EVENT_MY_LIST -> {
                AnalyticsUtils.logEvent("more_mylist")
                addFragment(this, SettingTabsFragment(), R.id.fragmentContainer)
            }
            TYPE_EVENT_SUBSCRIPTION -> {
                AnalyticsUtils.logEvent("more_subscription_setting")
                addFragment(this, SubscriptionFragment(), R.id.fragmentContainer)
            }
            TYPE_BOOKMARK -> {
                AnalyticsUtils.logEvent("more_bookmark")
                addFragment(this, BookmarkFragment(), R.id.fragmentContainer)
            }
            else -> {
                // An unknown type, such as 10, falls back to the invite screen without logging an
                // event.
                addFragment(this, InviteFragment(), R.id.fragmentContainer)
            }
        }

        setupInsets()
    }

    override fun onBackPressed() {
        // With one back stack entry left the activity closes instead of popping it; a deeper stack
        // pops one entry.
        if (supportFragmentManager.backStackEntryCount == 1) {
            // The FAQ screen may consume the back press for its own navigation
            if (supportFragmentManager.fragments.last() is FaqFragment) {
                val faq = supportFragmentManager.fragments.last() as FaqFragment
                // A true result means the FAQ screen handled the press itself, so the activity
                // stays open.
                if (faq.webViewGoBack()) {
                    return
                }
            }
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Toolbar up is routed through onBackPressed, so it follows the same FAQ and back stack
        // rules.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // Looks a view up once and keeps it by id
    fun findCachedView(id: Int): View? {
        // A null lookup is not cached, so a later call for the same id searches again.
        return viewCache[id] ?: findViewById<View?>(id)?.also { viewCache[id] = it }
    }

    fun hideTipView() {
        // The layout must contain tipView, or the !! throws.
        findCachedView(R.id.tipView)!!.visibility = View.GONE
    }

    fun finishWithReportComplete() {
        // The activity's own launch intent is returned as result data, so the caller receives its
        // original extras plus EXTRA_REPORTING_COMPLETE set to true.
        setResult(Activity.RESULT_OK, intent.putExtra(EXTRA_REPORTING_COMPLETE, true))
        finish()
    }

    fun setToolbarTitleText(title: String) {
        (findCachedView(R.id.titleText) as TextView).text = title
    }

    /**
     * Makes the toolbar button visible and replaces any earlier listener; nothing in this class
     * hides it again.
     */
    fun showButtonWithListener(clickListener: View.OnClickListener) {
        (findCachedView(R.id.settingButton) as Button).visibility = View.VISIBLE
        (findCachedView(R.id.settingButton) as Button).setOnClickListener(clickListener)
    }

    /**
     * Extra keys and screen type codes shared with the callers that launch this activity and read
     * its result.
     */
    companion object {
        val EXTRA_TYPE = "extra_type"

        val EXTRA_TOP_INDEX = "top_idx"

        val EXTRA_MIDDLE_INDEX = "middle_idx"

        val EXTRA_REFERENCE_INFO = "reference_info"

        val EXTRA_REFERENCE_ID = "reference_id"

        val EXTRA_REPORTING_COMPLETE = "extra_reporting_complete"

        val TYPE_EVENT_INVITE = 2

        val TYPE_EVENT_HELP = 3

        val TYPE_EVENT_FAQ = 4

        val TYPE_EVENT_TERMS = 5

        val TYPE_EVENT_VERSION = 6

        val TYPE_EVENT_MY_LIST = 7

        val TYPE_EVENT_SUBSCRIPTION = 8

        val TYPE_BOOKMARK = 9

        /**
         * Private, so only this class can name types 0 and 1; a caller reaches them by passing the
         * raw values or by leaving out the type key.
         */
        private val TYPE_EVENT_NOTI_SETTING = 0

        private val TYPE_EVENT_ACC_SETTING = 1
    }
}
