/*
 * Shows an image with a title and body text taken from the fragment arguments, and keeps an
 * animated vector image looping while the fragment is resumed and visible. newInstance packs the
 * three values into a Bundle, and onViewCreated reads them back under the same keys. Every view
 * lookup goes through an id-to-view cache, which onDestroyView empties. onResume registers a
 * restart-on-end callback and onPause removes it, while setUserVisibleHint starts or stops the
 * animation as visibility changes.
 */
package app.detail

import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.dormetro.android.R

class ImageDetailFragment: Fragment() {

    /**
     * Holds views from the current view hierarchy only, so its entries go stale once that
     * hierarchy is destroyed.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    fun clearViewCache() = viewCache.clear()
    // 先查缓存，没有时从当前视图查找并放入缓存；视图不存在时返回 null
    fun findCachedView(@IdRes id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_image_detail, container, false)


   /**
    * Clearing the cache here means a recreated view is looked up fresh instead of returning views
    * from the destroyed one.
    */
   override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Removes every callback on the drawable, including the one onResume adds, so repeated resume
     * and pause cycles leave at most one restart callback registered.
     */
    override fun onPause() {
        super.onPause()
        if ((findCachedView(R.id.detail_image) as ImageView).drawable is AnimatedVectorDrawableCompat) {
            ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawableCompat).clearAnimationCallbacks()
        } else if ((findCachedView(R.id.detail_image) as ImageView).drawable is AnimatedVectorDrawable) {
            ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawable).clearAnimationCallbacks()
        }
    }

    /**
     * The non-null casts here require the view to exist, which holds between onViewCreated and
     * onDestroyView.
     */
    override fun onResume() {
        super.onResume()

        // 动画结束后重新开始，实现循环播放
        if ((findCachedView(R.id.detail_image) as ImageView).drawable is AnimatedVectorDrawableCompat) {
            ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawableCompat).registerAnimationCallback(object: Animatable2Compat.AnimationCallback(){
                // Restarts whatever drawable the image view currently holds, so the animation
                // loops until onPause clears the callbacks.
                override fun onAnimationEnd(drawable: Drawable?) {
                    ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawableCompat).start()
                }
            })
        } else if ((findCachedView(R.id.detail_image) as ImageView).drawable is AnimatedVectorDrawable) {
            ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawable).registerAnimationCallback(object: Animatable2.AnimationCallback(){
                override fun onAnimationEnd(drawable: Drawable?) {
                    ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawable).start()
                }
            })
        }


        // Starts playback only when the fragment is marked visible; later visibility changes are
        // handled in setUserVisibleHint.
        if(userVisibleHint) {
            if ((findCachedView(R.id.detail_image) as ImageView).drawable is AnimatedVectorDrawableCompat) {
                ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawableCompat).start()
            } else if ((findCachedView(R.id.detail_image) as ImageView).drawable is AnimatedVectorDrawable) {
                ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawable).start()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! throws only when no arguments Bundle was set; a missing image key still yields 0
        // from getInt.
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.detail_image) as ImageView).setImageResource(arguments?.getInt("extra_img_res")!!)
        (findCachedView(R.id.detail_title) as TextView).text = arguments?.getString("extra_title")
        (findCachedView(R.id.detail_contents) as TextView).text = arguments?.getString("extra_contents")
    }

    /**
     * This can be called before the view exists or after it is gone.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // 可能在视图创建之前被调用，此时视图为 null
        if(isVisibleToUser) {
            // The nullable cast makes the check false while there is no view, so the non-null
            // casts inside run only once a view has been found.
            if ((findCachedView(R.id.detail_image) as ImageView?)?.drawable is AnimatedVectorDrawableCompat) {
                ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawableCompat).start()
            } else if ((findCachedView(R.id.detail_image) as ImageView?)?.drawable is AnimatedVectorDrawable) {
                ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawable).start()
            }
        } else {
            // Stops playback when the fragment is hidden, and does nothing while there is no view.
            if ((findCachedView(R.id.detail_image) as ImageView?)?.drawable is AnimatedVectorDrawableCompat) {
                ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawableCompat).stop()
            } else if ((findCachedView(R.id.detail_image) as ImageView?)?.drawable is AnimatedVectorDrawable) {
                ((findCachedView(R.id.detail_image) as ImageView).drawable as AnimatedVectorDrawable).stop()
            }
        }
    }

    companion object {
        fun newInstance(imgRes:Int, title:String, contents: String) =
            ImageDetailFragment().apply {
                    // These keys must match the ones read in onViewCreated, and the capacity of 3
                    // covers the three entries.
                    arguments = Bundle(3).apply {
                        putInt("extra_img_res", imgRes)
                        putString("extra_title", title)
                        putString("extra_contents", contents)
                        }
                }
        }
}
