/*
 * Edits the signed-in user's cover images in a vertical list built by hand. The stored list is
 * shown at once and replaced when the server's list arrives. Adding goes from the gallery through
 * uCrop to a multipart upload, and each cover gets its own delete button. Fetch, upload and delete
 * all go through changeCovers, so they share one loading, success and error path.
 */
package com.dormetro.android.ui.profile

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import app.base.BaseActivity
import com.bumptech.glide.Glide
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.data.CoverImages
import com.dormetro.android.network.ApiFactoryKt
import com.dormetro.android.network.data.response.CoverImageResponse
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.yalantis.ucrop.UCrop
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * The signed-in user's cover images, fetched again from the server and kept in AppPref, where
 * ProfileEditActivity reads them when this screen returns (request code 1002). A cover is added
 * from the gallery through the crop screen and uploaded, or removed; the server answers the list.
 */
class CoverImageEditActivity : BaseActivity() {

    /**
     * GetContent gives a null uri when the picker is left without a choice, and then nothing
     * happens.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { startCrop(it) }
    }

    private val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // A cancelled crop adds nothing.
        if (result.resultCode == Activity.RESULT_OK) {
            // A null output from uCrop uploads nothing.
            UCrop.getOutput(result.data!!)?.let { uploadCover(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cover_image_edit)
        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnAddCover).setOnClickListener { galleryLauncher.launch("image/*") }
        // Set before anything else, so the caller gets RESULT_OK however the screen is closed,
        // even with no change.
        setResult(Activity.RESULT_OK)
        // Shows the stored covers while loadCovers waits for the server.
        showCovers(AppPref.getUserCoverImages().coverImages.orEmpty())
        setupInsets()
        loadCovers()
    }

    private fun loadCovers() {
        changeCovers(SisApp.getImagesService().getCoverImages(SisApp.getUserId()))
    }

    private fun startCrop(sourceUri: Uri) {
        // uCrop's defaults write a JPEG of quality 90.
        val destinationUri = Uri.fromFile(File(cacheDir, "cover_${System.currentTimeMillis()}.jpg"))
        // The result is at most 1080 pixels on each side; larger crops are scaled down by uCrop.
        cropLauncher.launch(UCrop.of(sourceUri, destinationUri).withMaxResultSize(1080, 1080).getIntent(this))
    }

    /** Uploads the cropped file as the multipart part named "file". */
    private fun uploadCover(uri: Uri) {
        // The output uri is the file uri built in startCrop, so its path names the cropped file.
        val file = File(uri.path!!)
        changeCovers(SisApp.getImagesService().uploadCover(MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("image/*"), file))))
    }

    /** Every call answers the server's list, which is kept in AppPref and shown. */
    private fun changeCovers(call: Observable<CoverImageResponse>) {
        showLoading()
        addDisposable(
            call
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onCoversLoaded(it) }, { onLoadError(it) })
        )
    }

    private fun onCoversLoaded(response: CoverImageResponse) {
        hideLoading()
        if (response.isSuccess == true) {
            // A null list is stored and shown as empty.
            val covers = response.coverImages.orEmpty()
            // Stored before showing, so a return to the caller reads the same list that was last
            // drawn.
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
        // The whole list is rebuilt on each change.
        list.removeAllViews()
        for (cover in covers) {
            val imageView = ImageView(this).apply {
                // 200 dp in pixels; at a density of 2.0 that is 400 px.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * resources.displayMetrics.density).toInt())
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            list.addView(imageView)
            list.addView(ImageButton(this).apply {
                setImageResource(R.drawable.ic_close)
                contentDescription = getString(R.string.lbl_delete)
                // The delete button captures its cover's name and sends it to deleteCover, which
                // answers the new list.
                setOnClickListener { changeCovers(SisApp.getImagesService().deleteCover(cover)) }
            })
            Glide.with(this)
                .load(SisApp.createAuthorizedRequest(ApiFactoryKt.getBaseUrl() + "v1/images/cover/" + cover))
                .centerCrop()
                .into(imageView)
        }
    }
}
