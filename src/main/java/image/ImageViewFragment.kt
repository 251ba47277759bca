/*
 * Shows one image in a full-size ImageView, scaled to fit. Glide loads it through
 * SisApp.createAuthorizedRequest from the URL in the fragment's arguments.
 */
package image

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.dormetro.android.SisApp

/**
 * One page of ProfileImageViewActivity's pager: the image at the given URL, fitted to the page.
 */
class ImageViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments and !! throw if the fragment was made without newInstance; with(this)
        // ties the load to this fragment's lifecycle.
        Glide.with(this)
            .load(SisApp.createAuthorizedRequest(requireArguments().getString(ARG_URL)!!))
            .fitCenter()
            .into(view as ImageView)
    }

    companion object {
        private const val ARG_URL = "url"

        @JvmStatic
        fun newInstance(url: String): Fragment = ImageViewFragment().apply {
            arguments = Bundle().apply { putString(ARG_URL, url) }
        }
    }
}
