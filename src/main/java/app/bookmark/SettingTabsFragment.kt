/*
 * Shows a settings screen with two swipeable tabs, built on a TabPagerAdapter holding
 * MyListFragment and MyCommentsFragment. Once the view exists, the fragment sets the host
 * activity's toolbar title and hides its tip view, then attaches the adapter to the ViewPager. The
 * host must be a SettingActivity, otherwise the casts throw.
 */
package app.bookmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.feed.TabPagerAdapter
import app.base.BaseFragment
import com.dormetro.android.R
import com.dormetro.android.ui.setting.SettingActivity
import kotlinx.android.synthetic.main.fragment_setting_tabs.view.*

class SettingTabsFragment : BaseFragment() {

    //Variable
    private var pagerAdapter: TabPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_setting_tabs, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as SettingActivity).setToolbarTitleText(getString(R.string.setting_item_my_list))
        (activity as SettingActivity).hideTipView()

        val fragmentManager = requireActivity().supportFragmentManager
        // Tabs appear in the order the fragments are added, each under the title passed with it.
        pagerAdapter = TabPagerAdapter(fragmentManager).apply {
            addFragment(MyListFragment(), "글")
            addFragment(MyCommentsFragment(), "댓글")
        }

        view.viewPager.adapter = pagerAdapter
        // Links the tab strip to the pager so tapping a tab and swiping between pages stay in
        // step.
        view.tabLayout.setupWithViewPager(view.viewPager)
    }
}
