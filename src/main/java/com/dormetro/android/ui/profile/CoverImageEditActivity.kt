package com.dormetro.android.ui.profile

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import app.base.BaseActivity
import com.bumptech.glide.Glide
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.CoverImages
import com.dormetro.android.network.ApiFactoryKt
import com.dormetro.android.network.data.response.CoverImageResponse
import com.dormetro.android.utils.AppPref.instance as AppPref
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The signed-in user's cover images, fetched again from the server and kept in AppPref, where
 * ProfileEditActivity reads them when this screen returns (request code 1002).
 */
class CoverImageEditActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cover_image_edit)
        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { finish() }
        setResult(Activity.RESULT_OK)
        showCovers(AppPref.getUserCoverImages().coverImages.orEmpty())
        setupInsets()
        loadCovers()
    }

    private fun loadCovers() {
        showLoading()
        addDisposable(
            SisApp.getImagesService().getCoverImages(SisApp.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onCoversLoaded(it) }, { onLoadError(it) })
        )
    }

    private fun onCoversLoaded(response: CoverImageResponse) {
        hideLoading()
        if (response.isSuccess == true) {
            val covers = response.coverImages.orEmpty()
            AppPref.setUserCoverImages(CoverImages(covers))
            showCovers(covers)
        } else {
            showToastDefault(response.resultMessage.orEmpty())
        }
    }

    private fun onLoadError(e: Throwable) {
        hideLoading()
        if (!handleError(e)) {
            e.printStackTrace()
        }
    }

    private fun showCovers(covers: List<String>) {
        val list = findViewById<LinearLayout>(R.id.coverList)
        list.removeAllViews()
        for (cover in covers) {
            val imageView = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * resources.displayMetrics.density).toInt())
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            list.addView(imageView)
            Glide.with(this)
                .load(SisApp.createAuthorizedRequest(ApiFactoryKt.getBaseUrl() + "v1/images/cover/" + cover))
                .centerCrop()
                .into(imageView)
        }
    }
}
