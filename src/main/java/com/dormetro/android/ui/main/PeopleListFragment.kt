/*
 * Shows one of two people lists in a grid and loads more pages as the user scrolls. page, lastPage
 * and loading form the paging state. The scroll listener asks for the next page only when the list
 * cannot scroll further down, no request is running, and the last page has not been seen. loadPage
 * calls the service with the type's name; onPageLoaded replaces the rows for page 0 and appends
 * them otherwise. A failed request steps page back so the same page is asked for again. Loading
 * needs a BaseActivity host, and opening a profile needs MainActivity.
 */
package com.dormetro.android.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import com.bumptech.glide.Glide
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.User
import com.dormetro.android.network.ApiFactoryKt
import com.dormetro.android.network.data.response.PeopleResponse
import com.dormetro.android.utils.AppPref.instance as AppPref
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The Hot or New people list: pages of 30 users from PeopleService.getList, three to a row.
 */
class PeopleListFragment : Fragment() {

    /**
     * type.name is sent as the list kind, so renaming a constant changes the request.
     */
    enum class Type { hot, new }

    /**
     * Passed to MainActivity when a profile is opened; this fragment produces only hot and new.
     */
    enum class ViewType { near, hot, new }

    /**
     * Zero-based page index sent with each request.
     */
    private var page = 0
    /**
     * Set when a page returns fewer than PAGE_SIZE users: 30 rows mean more may follow, 12 mean
     * the end. If the final page holds exactly 30, one more request returns 0 rows and sets it
     * then.
     */
    private var lastPage = false
    /**
     * Keeps the scroll listener from starting a second request while one is running.
     */
    private var loading = false
    private val users = mutableListOf<User>()

    /**
     * Read from the arguments on each access; requireArguments throws if the fragment was not
     * given arguments, as newInstance does.
     */
    private val type: Type
        get() = requireArguments().getSerializable(ARG_TYPE) as Type

    /**
     * Null before the view exists and after it is destroyed, so every use is null-safe.
     */
    private val listView: RecyclerView?
        get() = view?.findViewById(R.id.peopleListView)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_people_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView?.apply {
            layoutManager = GridLayoutManager(activity, 3)
            adapter = UserAdapter()
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false once the bottom row is fully shown.
                    if (!recyclerView.canScrollVertically(1) && !loading && !lastPage) {
                        page++
                        loadPage()
                    }
                }
            })
        }
    }

    /**
     * The users are not cleared here. Old rows stay on screen until the page-0 answer arrives, and
     * onPageLoaded clears them then.
     */
    fun refresh() {
        page = 0
        lastPage = false
        loadPage()
    }

    fun scrollToTop() {
        listView?.smoothScrollToPosition(0)
    }

    private fun loadPage() {
        // Without a BaseActivity host nothing is requested, and loading stays false.
        val activity = activity as? BaseActivity ?: return
        loading = true
        activity.showLoading()
        activity.addDisposable(
            SisApp.getPeopleService().getList(type.name, page, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onPageLoaded(it) }, { onLoadError(it) })
        )
    }

    private fun onPageLoaded(response: PeopleResponse) {
        // loading is reset before the host check, so a detached fragment does not block later
        // loads.
        loading = false
        val activity = activity as? BaseActivity ?: return
        activity.hideLoading()
        if (response.isSuccess == true) {
            val list = response.list.orEmpty()
            // Page 0 replaces the list; later pages append to it.
            if (page == 0) users.clear()
            users.addAll(list)
            lastPage = list.size < PAGE_SIZE
            listView?.adapter?.notifyDataSetChanged()
        } else {
            // Stepping back means the next bottom scroll asks for the same page again. For
            // example, a failure on page 3 sets page to 2, and the next scroll increments it back
            // to 3.
            if (page > 0) page--
            activity.showAlert(response.resultMessage.orEmpty())
        }
    }

    private fun onLoadError(e: Throwable) {
        loading = false
        // Same step back as a failed response, done before the host check so it happens even when
        // detached.
        if (page > 0) page--
        val activity = activity as? BaseActivity ?: return
        activity.hideLoading()
        if (!activity.handleError(e)) {
            e.printStackTrace()
        }
    }

    private fun onUserClick(user: User) {
        // Rows without a uid cannot be opened.
        if (user.uid.isBlank()) return
        val viewType = if (type == Type.hot) ViewType.hot else ViewType.new
        (activity as? MainActivity)?.openProfileFromList(user, viewType)
    }

    /**
     * Reads users directly, so positions are indexes into that list, and notifyDataSetChanged must
     * follow each change to it.
     */
    private inner class UserAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = users.size

        /**
         * The holder keeps no view references, so bind looks each view up by id.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_people_list, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val user = users[position]
            val itemView = holder.itemView
            itemView.findViewById<TextView>(R.id.user_name).text = user.nickname
            itemView.findViewById<TextView>(R.id.city_text).text = user.getLiveText()
            itemView.findViewById<ImageView>(R.id.me_mark_image).visibility =
                if (user.uid == SisApp.getUserId()) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.heart_image).visibility =
                if (AppPref.isFavorite(user.uid)) View.VISIBLE else View.GONE
            itemView.setOnClickListener { onUserClick(user) }
            val imageView = itemView.findViewById<ImageView>(R.id.profile_image)
            // No profile image name means the bundled default; otherwise the image URL is fetched
            // through the authorized request.
            if (user.profileImage.isNullOrBlank()) {
                imageView.setImageResource(R.drawable.img_profile_default)
            } else {
                Glide.with(imageView.context)
                    .load(SisApp.createAuthorizedRequest(ApiFactoryKt.getBaseUrl() + "v1/images/profile/" + user.profileImage))
                    .centerCrop()
                    .into(imageView)
            }
        }
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val PAGE_SIZE = 30

        /**
         * Stores the type under ARG_TYPE, where the type property reads it.
         */
        fun newInstance(type: Type): PeopleListFragment = PeopleListFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_TYPE, type) }
        }
    }
}
