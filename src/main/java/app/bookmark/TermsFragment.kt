/*
 * Lists the policy and guideline entries. onViewCreated sets the toolbar title and attaches a
 * click listener to each of four text buttons. Each handler takes the tapped button's own text as
 * the page title and pairs it with that entry's fixed address. openWebPage then passes both to
 * WebActivity in an Intent. Views come from a per-fragment id cache that is emptied in
 * onDestroyView.
 */
package app.bookmark

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.R
import com.dormetro.android.ui.common.WebActivity
import com.dormetro.android.ui.setting.SettingActivity

class TermsFragment : BaseFragment() {

    private fun openTerms(view: View) {
        // The title comes from the label the user tapped, so the page heading matches the button
        // text.
        val title = (view as TextView).text.toString()
        val guidelinesUrl = "https://app.example/policy/terms.html"
        openWebPage(title, guidelinesUrl)
    }

    private fun openPrivacy(view: View) {
        val title = (view as TextView).text.toString()
        val guidelinesUrl = "https://app.example/policy/privacy.html"
        openWebPage(title, guidelinesUrl)
    }

    private fun openLocation(view: View) {
        val title = (view as TextView).text.toString()
        val guidelinesUrl = "https://app.example/policy/location.html"
        openWebPage(title, guidelinesUrl)
    }

    private fun openGuidelines(view: View) {
        val title = (view as TextView).text.toString()
        val guidelinesUrl = "https://guide.example/guidelines"
        openWebPage(title, guidelinesUrl)
    }

    /**
     * The title and address travel as the extras extra_title and extra_url, and the page is
     * started through the host activity rather than the fragment.
     */
    private fun openWebPage(title: String, url: String){
        val bundle = Bundle().apply {
            putString("extra_title", title)
            putString("extra_url", url)
        }
        val baseActivity = activity as BaseActivity
        val intent = Intent(baseActivity, WebActivity::class.java).apply {
            putExtras(bundle)
        }
        baseActivity.startActivity(intent)
    }


    private val viewCache = mutableMapOf<Int, View>()
    /**
     * The first call for an id searches the current view and caches a hit; a miss is not stored
     * and is looked up again on the next call.
     */
    fun <T : View> getCachedView(@IdRes resourceId: Int): T {
        var cachedView = viewCache[resourceId]
        if (cachedView == null) {
            cachedView = view?.findViewById(resourceId)
            if (cachedView != null) {
                viewCache[resourceId] = cachedView
            }
        }
        return cachedView as T
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fmt_bookmark_terms, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Emptied once the view is gone so that no references to the old view tree survive into a
        // recreated view.
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as SettingActivity).setToolbarTitleText(getString(R.string.setting_item_term))

        getCachedView<TextView>(R.id.btn_terms).apply {
            setOnClickListener { openTerms(it) }
        }

        getCachedView<TextView>(R.id.btn_privacy).apply {
            setOnClickListener { openPrivacy(it) }
        }

        getCachedView<TextView>(R.id.btn_location).apply {
            setOnClickListener { openLocation(it) }
        }

        getCachedView<TextView>(R.id.btn_guideline).apply {
            setOnClickListener { openGuidelines(it) }
        }

    }
}
