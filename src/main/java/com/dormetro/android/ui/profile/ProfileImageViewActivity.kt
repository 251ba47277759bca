/*
 * Shows images full screen in a swipeable pager with a "current / total" page counter. The images
 * come from one of two sources. If the intent carries a non-blank uid, cover image ids are fetched
 * from the images service and appended as URLs. Otherwise a serialized ImageData supplies the URL
 * list and the starting index. The adapter is created before either source fills it, and the page
 * listener keeps the counter in step as the user swipes.
 */
package com.dormetro.android.ui.profile

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.base.BaseActivity
import com.dormetro.android.SisApp
import com.dormetro.android.network.data.response.CoverImageResponse
import image.ImageViewFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import com.dormetro.android.R

class ProfileImageViewActivity : BaseActivity() {

    /**
     * When this is non-blank, images are loaded remotely and no ImageData is read from the intent.
     */
    private var uid: String? = null
    private var imageData: ImageData? = null
    private var adapter: ImagePagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_image_view)

        uid = intent.extras!!.getString("extra_uid")

        // The image list is read only when the uid is missing or blank, and the cast expects an
        // ImageData under this key.
        if (uid.isNullOrBlank()) {
            imageData = intent.extras!!.getSerializable("extra_image_list") as ImageData
        }

        adapter = ImagePagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.pager).adapter = adapter

        // 최초 보여질 이미지
        findViewById<ViewPager>(R.id.pager).currentItem = 0

        findViewById<ViewPager>(R.id.pager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    // pass
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // pass
                }

                @SuppressLint("SetTextI18n")
                override fun onPageSelected(position: Int) {
                    // The counter is 1-based: position 2 of 5 items shows "3 / 5".
                    findViewById<TextView>(R.id.txtPage).text = "${position + 1} / ${adapter!!.count}"

                }
            })

        if (!uid.isNullOrBlank()) {
            // 커버이미지를 로딩한다.
            Handler(Looper.getMainLooper()).postDelayed({
                loadCoverImages()
            }, 200)
        } else if (imageData != null) {
            // 이미지 데이터 화면에 표시
            if (adapter != null)
                // Items are filled before the index is set, because ViewPager clamps currentItem
                // to the adapter count.
                adapter!!.setItems(imageData!!.images!!)
            findViewById<ViewPager>(R.id.pager).currentItem = imageData!!.position
            // The counter is set directly because selecting page 0, which is already current, does
            // not fire onPageSelected. For example, position 3 of 5 images shows "4 / 5".
            findViewById<TextView>(R.id.txtPage).text =
                "${findViewById<ViewPager>(R.id.pager).currentItem + 1} / ${adapter!!.count}"
        }

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            finish()
        }

        setupInsets()
    }

    /**
     * The request runs on the io scheduler and its result arrives on the main thread. The
     * subscription goes to addDisposable, and both outcomes hide the loading indicator.
     */
    private fun loadCoverImages() {
        showLoading()

        addDisposable(
            SisApp.getImagesService().getCoverImages(uid!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onCoverImagesLoaded(it)
                }, {
                    onLoadError(it)
                })
        )
    }

    private fun onCoverImagesLoaded(response: CoverImageResponse?) {
        hideLoading()

        // Each returned id becomes one page, with a data-set change per id. The counter then shows
        // "1 / n" for the first page.
        if (response != null && response.isSuccess!!) {
            for (id in response.coverImages!!) {
                adapter?.addItem("https://media.example:8443/app/v1/images/cover/$id")
            }
            findViewById<TextView>(R.id.txtPage).text = "1 / ${adapter!!.count}"
        } else {
            showToastDefault(response!!.resultMessage!!)
        }
    }

    /**
     * Errors that handleError does not consume are only printed.
     */
    private fun onLoadError(e: Throwable) {
        hideLoading()
        if (!handleError(e)) {
            e.printStackTrace()
        }
    }

    /**
     * Passed through the intent as Serializable. Position is the index of the first image to show.
     */
    class ImageData : Serializable {
        var images: ArrayList<String>? = null
        var position: Int = 0
    }

    /**
     * Keeps its own list of image URLs and builds one ImageViewFragment per URL when the pager
     * asks for a page.
     */
    class ImagePagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {
        private val items = ArrayList<String>()

        override fun getCount() = items.size

        override fun getItem(i: Int): Fragment = ImageViewFragment.newInstance(items[i])

        fun addItem(item: String) {
            items.add(item)
            notifyDataSetChanged()
        }

        /**
         * Replaces the contents with a copy of the given list rather than keeping a reference to
         * it.
         */
        fun setItems(items: ArrayList<String>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }
    }

    companion object
}
