/*
 * Hosts a four-page people section (near, hot, favorite, new) in a ViewPager joined to a
 * TabLayout. The pager adapter is built lazily, the first time the fragment is told it is visible
 * to the user. After that, each later visible hint and each page selection go through
 * onTabSelected, which refreshes the current page and logs a view event for the hot and new lists.
 * refreshCurrentTab scrolls the current page back to the top instead. The pager setup calls
 * requireView, so the first visible hint must come after onCreateView.
 */
package com.dormetro.android.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.feed.TabPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.R

class PeopleTabFragment : Fragment(){

    /**
     * Stays null until the first visible hint, and its null state is the only marker that the
     * pager has not been built yet.
     */
    private var adapter: TabPagerAdapter? = null


    /**
     * Returns without doing anything when there is no view. Index 0 and index 2 map to their own
     * page types, and any other index (1 or 3) maps to PeopleListFragment; with the as? casts, a
     * page of an unexpected type is simply skipped.
     */
    fun refreshCurrentTab(){
        val viewPager = view?.findViewById<ViewPager>(R.id.people_pager) ?: return
        when(viewPager.currentItem){
            0 ->{(adapter?.getItem(viewPager.currentItem) as? PeopleNearFragment)?.scrollToTop()}
            2 ->{(adapter?.getItem(viewPager.currentItem) as? FavoriteFragment)?.scrollToTop()}
            else ->{(adapter?.getItem(viewPager.currentItem) as? PeopleListFragment)?.scrollToTop()}
        }
    }
    /**
     * Reads the adapter from the pager rather than from the field. The casts here are plain as
     * casts, so the page order added in setUserVisibleHint must match these indexes: 0 near, 1
     * hot, 2 favorites, 3 new.
     */
    fun onTabSelected(){
        val viewPager = view?.findViewById<ViewPager>(R.id.people_pager) ?: return
        val adapter=viewPager.adapter as?TabPagerAdapter ?:return
        when(viewPager.currentItem){
            0 -> (adapter.getItem(viewPager.currentItem) as PeopleNearFragment).refreshIfReady()
            1 -> {
                AnalyticsUtils.logEvent("people_hot_view")
                val fragment = adapter.getItem(viewPager.currentItem) as PeopleListFragment
                fragment.refresh()
            }
            2 -> (adapter.getItem(viewPager.currentItem) as FavoriteFragment).refreshCurrentTab()
            else -> {
                AnalyticsUtils.logEvent("people_new_view")
                (adapter.getItem(viewPager.currentItem) as PeopleListFragment).refresh()
            }
        }
    }

    /**
     * Only page selection triggers a refresh; the scroll callbacks are left empty.
     */
    private val pageChangeListener = object: ViewPager.OnPageChangeListener{
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) { onTabSelected() }
        override fun onPageScrollStateChanged(state: Int) {}
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_people_tab,container,false)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if(!isVisibleToUser)
            return

        // The order of the addFragment calls fixes the page indexes that both when blocks depend
        // on.
        if(adapter == null){
            adapter = TabPagerAdapter(childFragmentManager)
            adapter?.addFragment(PeopleNearFragment.newInstance(), getString(R.string.tab_near))
            adapter?.addFragment(PeopleListFragment.newInstance(PeopleListFragment.Type.hot), getString(R.string.tab_hot))
            adapter?.addFragment(FavoriteFragment.newInstance(), getString(R.string.tab_fav))
            adapter?.addFragment(PeopleListFragment.newInstance(PeopleListFragment.Type.new), getString(R.string.tab_new))

            requireView().findViewById<ViewPager>(R.id.people_pager).apply {

                adapter = this@PeopleTabFragment.adapter
                currentItem = 0
                // A limit of 4 is more than the three pages beside the current one, so all four
                // pages stay alive while the user switches between them.
                offscreenPageLimit = 4
                addOnPageChangeListener(pageChangeListener)

            }.run { requireView().findViewById<TabLayout>(R.id.people_tabs).setupWithViewPager(this)}
        }
        else{
            // Once the pager exists, becoming visible again only refreshes whichever page is
            // current.
            onTabSelected()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object

}
