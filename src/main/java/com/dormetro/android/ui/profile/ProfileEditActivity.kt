/*
 * Edits the signed-in user's profile. onCreate wires the click handlers and initScreen loads the
 * current profile. The load result sets isFirstSave. During first registration, every edit stays
 * in profileDetail and is sent in one request by the save button once validateProfile passes.
 * Otherwise each bottom-sheet choice is sent to the server at once. A profile image goes from the
 * gallery to a square UCrop crop, then to a cache file, then to a multipart upload. Text fields
 * are edited in ProfileEditSubActivity and cover images in CoverImageEditActivity, and both return
 * through onActivityResult. Every screen update goes through refreshProfileViews, which reads
 * profile, profileDetail and the cover images cached in AppPref.
 */
package com.dormetro.android.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import app.base.BaseActivity

import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.data.CoverImages
import com.dormetro.android.data.UserProfile
import com.dormetro.android.data.UserProfileDetail
import com.dormetro.android.enumtype.BodyType
import com.dormetro.android.enumtype.CityType
import com.dormetro.android.enumtype.Drinking
import com.dormetro.android.enumtype.Position
import com.dormetro.android.enumtype.Relationship
import com.dormetro.android.enumtype.Smoking
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.network.data.response.MyProfileResponse
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.view.BottomSheetListView
import com.dormetro.android.view.TitleTextView
import com.dormetro.android.view.TitleTextViewArrow
import com.yalantis.ucrop.UCrop

import de.hdodenhof.circleimageview.CircleImageView

import app.base.BaseBottomSheetDialog

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Implements View.OnClickListener so that all text rows registered in onCreate share one dispatch
 * by view id in onClick.
 */
class ProfileEditActivity : BaseActivity(), View.OnClickListener {
    /**
     * Server copy of the whole user record. It is set only when getMyProfile returns a user. Its
     * profileImage is what validateProfile checks and refreshProfileViews shows.
     */
    private var profile: UserProfile? = null
    /**
     * The editable detail part. It starts as an empty detail so views can be filled before
     * loading, and onMyProfileLoaded puts back an empty one if the server sends none. Sub editors
     * receive and return it whole.
     */
    private var profileDetail: UserProfileDetail? = UserProfileDetail("")

    /**
     * True when the server reports no registered profile. It shows the save button and keeps
     * single-field choices local instead of sending them at once.
     */
    private var isFirstSave: Boolean = false

    /**
     * Activity result launchers must be registered before the activity is started, which is why
     * all three are property initializers.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        onImageSelected(uri)
    }

    /**
     * Its answer arrives in onPermissionResult, which opens the gallery only when the permission
     * was granted.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        onPermissionResult(isGranted)
    }

    /**
     * Receives the UCrop screen's result and passes it to onCropResult, which uploads the cropped
     * file.
     */
    private val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onCropResult(result)
    }

    companion object {
        private const val TAG = "ProfileEditActivity"
    }

    /**
     * Called by SelectDialogFragment with the same type numbers: 0 height, 1 body type, 2
     * position, 3 relationship, 4 smoking, 5 drinking. For height the value is the height itself;
     * for the others it is an index into the enum's values(), whose order the dialog list was
     * built from. For example, row 2 of the smoking sheet sets Smoking.values()[2]. Any other type
     * changes nothing but still refreshes or saves.
     */
    fun onSelectDialogValue(type: Int, position: Int) {
        LogUtil.logDebugWithTag(TAG, "onSelectDialogValue, type : ${type}, position : ${position}")
        when (type) {
            0 -> {
                profileDetail?.height = position
            }
            1 -> {
                profileDetail?.bodyType = BodyType.values()[position]
            }
            2 -> {
                profileDetail?.position = Position.values()[position]
            }
            3 -> {
                profileDetail?.relationship = Relationship.values()[position]
            }
            4 -> {
                profileDetail?.smoking = Smoking.values()[position]
            }
            5 -> {
                profileDetail?.drinking = Drinking.values()[position]
            }
        }
        LogUtil.logDebugWithTag(TAG, "onSelectDialogValue, isFirstSave is ${isFirstSave}")
        // In first registration the change stays local until the save button is pressed.
        // Afterwards the whole detail is sent right away, and views are refreshed only once the
        // save succeeds.
        if (isFirstSave) {
            refreshProfileViews()
        } else {
            showLoading()
            val disposable = SisApp.getUserInfoService().setProfileDetail(profileDetail!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        onDetailSaved(response)
                    },
                    { error ->
                        onDetailSaveError(error)
                    }
                )
            addDisposable(disposable)
        }
    }

    /**
     * On success the cached user info gets the new detail and chat user info is updated. On
     * failure profileDetail already holds the choice, but the views are not refreshed.
     */
    private fun onDetailSaved(response: BaseResponse) {
        hideLoading()
        if (response.isSuccess!!) {
            val userInfo = AppPref.getUserInfo()
            userInfo.userInfo = profileDetail
            AppPref.setUserInfo(userInfo)
            refreshProfileViews()
            chatUserInfoUpdate()
        } else {
            showToastDefault(response.resultMessage!!)
        }
    }

    private fun onDetailSaveError(error: Throwable) {
        hideLoading()
        // Only errors that handleError does not report as handled get their stack trace printed.
        if (!handleError(error)) {
            error.printStackTrace()
        }
    }

    /**
     * Runs after every load outcome, whether success, server failure or error. The save button is
     * shown and wired only in first registration, and the views are filled in every case.
     */
    private fun setupSubmitButton() {
        if (isFirstSave) {
            findViewById<Button>(R.id.btn_save).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // 맨 처음 저장할 때는
                    // 1. 프로필 이미지
                    // 2. 커버 이미지
                    // 3. 닉네임
                    // 4. 지역
                    // 5. 키
                    // 6. 체형
                    // 7. 성향
                    // 8. 성격
                    // 9. 연애상태

                    // 가 모두 설정되었어야 함.
                    if (!validateProfile()) {
                        // 검증 안됨. 에러메시지 및 종료
                        return@setOnClickListener
                    }
                    // 저장
                    saveProfileDetail()
                }
            }
        }
        refreshProfileViews()
    }

    private fun checkStoragePermission() {
        // From API 33 the image content picker is used without a storage permission, so the
        // permission is requested only on 12L and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) { // android 12L 이하 (API < 33)
            // When the permission is already granted the gallery opens directly. Otherwise the
            // user's answer comes back through permissionLauncher.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            } else {
                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        } else { // android 13 이상
            openGallery()
        }
    }

    /**
     * 갤러리 열기 (파일 선택)
     */
    private fun openGallery() {
        // GetContent with an image wildcard MIME type. If the picker is dismissed, onImageSelected
        // receives null.
        galleryLauncher.launch("image/*")
    }

    /**
     * 갤러리에서 파일 선택 후 uri 전달
     * @param uri : user selected iamge uri
     */
    private fun onImageSelected(uri: Uri?) {
        // A null Uri means nothing was picked, so no crop is started.
        uri?.let {
            startCrop(it)
        }
    }

    /**
     * Receives the cropped file's Uri from onCropResult. The content is copied into a cache file
     * and sent as the multipart part named "file".
     */
    private fun uploadProfileImage(uri: Uri) {
        LogUtil.logDebugWithTag(TAG, "processImageFile. uri : $uri")
        showLoading()

        // copyUriToFile returns null when no input stream can be opened for the Uri.
        val file = copyUriToFile(this, uri)
        val requestFile = RequestBody.create(MediaType.parse("image/*"), file)

        val body = MultipartBody.Part.createFormData("file", file?.name, requestFile)

        val disposable = SisApp.getImagesService().uploadProfile(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onImageUploaded(response)
                },
                { error ->
                    onImageUploadError(error)
                }
            )
        addDisposable(disposable)
    }

    private fun onImageUploaded(response: BaseResponse) {
        hideLoading()

        if (response.isSuccess!!) {
            // The server returns the stored file name under "filename". It is written to both the
            // cached user info and profile, because refreshProfileViews and validateProfile read
            // profile.
            val path = response.getResultItem("filename")
            val userInfo = AppPref.getUserInfo().apply {
                profileImage = path!!
            }
            AppPref.setUserInfo(userInfo)

            profile?.profileImage = path

            chatUserInfoUpdate()
            refreshProfileViews()
        } else {
            showToastDefault(response.resultMessage!!)
        }
    }

    private fun onImageUploadError(error: Throwable) {
        hideLoading()
        if (!handleError(error)) {
            error.printStackTrace()
        }
    }

    /**
     * 프로필 사진 영역 이미지 영역 클릭
     */
    private fun onProfileImageClick(view: View) {
        // 저장소 권한 확인 후 갤러리 열기
        checkStoragePermission()
    }

    /**
     * 프로필 사진 영역 수정 아이콘 클릭
     */
    private fun onProfileImageEditClick(view: View) {
        // 저장소 권한 확인 후 갤러리 열기
        checkStoragePermission()
    }

    /**
     * 커버 이미지 변경 아이콘 클릭
     */
    private fun onCoverEditIconClick(view: View) {
        // Both cover handlers open the same editor. Its result returns with request code 1002 and
        // only triggers a refresh.
        openCoverImageEditor()
    }

    /**
     * 커버 이미지 변경 영역 클릭
     */
    private fun onCoverEditClick(view: View) {
        openCoverImageEditor()
    }

    /**
     * 사용자 접근 권한 요청 결과 checkStoragePermission()
     */
    private fun onPermissionResult(isGranted: Boolean) {
        // A denial only shows a message and leaves the current image as it is.
        if (isGranted) {
            openGallery()
        } else {
            showToastDefault(getString(R.string.msg_external_storage_permission))
        }
    }

    /**
     * 맨 처음 저장
     */
    private fun saveProfileDetail() {
        // The event is logged before the request, so it is recorded even if the save then fails.
        AnalyticsUtils.logEvent("profile_reg_complete")
        showLoading()

        // First registration uses setFirstProfileDetail; later single-field changes use
        // setProfileDetail.
        val disposable = SisApp.getUserInfoService().setFirstProfileDetail(profileDetail!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onProfileSaved(response)
                },
                { error ->
                    onProfileSaveError(error)
                }
            )
        addDisposable(disposable)
    }

    private fun onProfileSaved(response: BaseResponse) {
        hideLoading()
        if (response.isSuccess!!) {
            // profile takes the saved detail and the whole record is cached. isProfileRegistered
            // is then set, and RESULT_OK tells the caller that registration completed before this
            // screen closes.
            profile!!.userInfo = profileDetail
            AppPref.setUserInfo(profile!!)
            AppPref.isProfileRegistered = true
            chatUserInfoUpdate()
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            showToastDefault(response.resultMessage!!)
        }
    }

    private fun onProfileSaveError(error: Throwable) {
        hideLoading()
        if (!handleError(error)) {
            error.printStackTrace()
        }
    }

    /**
     * 이미지 선택후 자를 화면으로 전환 (androidx.activity.result.ActivityResultContracts.StartActivityForResult())
     */
    private fun startCrop(sourceUri: Uri) {
        // The timestamp gives each crop a distinct file name in the cache directory.
        val destinationUri = Uri.fromFile(File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg"))

        val mimeType = getMimeType(this, sourceUri)
        // PNG sources stay PNG. JPEG, any other type and an unknown (null) type are all written as
        // JPEG.
        val compressFormat = when (mimeType) {
            "image/png" -> Bitmap.CompressFormat.PNG
            "image/jpeg", "image/jpg" -> Bitmap.CompressFormat.JPEG
            else -> Bitmap.CompressFormat.JPEG
        }

        val options = UCrop.Options().apply {
            setCompressionFormat(compressFormat)
            // 압축 품질 설정 (PNG는 무손실 압축이므로 JPEG만 적용됨)
            if (compressFormat == Bitmap.CompressFormat.JPEG) {
                setCompressionQuality(90)
            }
            setFreeStyleCropEnabled(false)
            setHideBottomControls(true)
        }

        // A fixed 1:1 ratio with free-style cropping off keeps the result square, and the output
        // is capped at 360 by 360 pixels. For example, a 1080 by 1080 selection comes back at most
        // 360 by 360.
        val uCrop = UCrop.of(sourceUri, destinationUri)
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(360, 360)
            .withOptions(options)

        val intent = uCrop.getIntent(this)
        cropLauncher.launch(intent)
    }

    /**
     * 이미지 자르기 화면에서 돌아옴
     */
    private fun onCropResult(result: ActivityResult) {
        // Cancelled crops are ignored. UCrop.getOutput reads the destination Uri back from the
        // returned intent.
        if (result.resultCode == Activity.RESULT_OK) {
            val croppedUri = UCrop.getOutput(result.data!!)
            croppedUri?.let {
                uploadProfileImage(it)
            }
        }
    }

    /**
     * 이미지 파일의 MIME 타입 가져오기
     */
    private fun getMimeType(context: Context, uri: Uri): String? {
        // content Uris ask the resolver. Other Uris, such as the file Uri used for crops, are
        // matched by extension. For example, photo.PNG gives PNG, which is lowercased to png and
        // maps to image/png.
        return if (uri.scheme == "content") {
            context.contentResolver.getType(uri)
        } else {
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        }
    }

    /**
     * 커버 이미지 편집 Activity 열기
     */
    private fun openCoverImageEditor() {
        startActivityForResult(Intent(this, CoverImageEditActivity::class.java), 1002)
    }

    /**
     * Type numbers as used in onClick: 0 nickname, 1 prof_message, 2 prof_address, 3 stv_tag, 4
     * stv_sns, 5 stv_receive, 6 si_instagram. The current detail and the first-save flag are
     * passed along, and the edited detail comes back under the same key with request code 1000.
     */
    private fun openSubEditor(type: Int) {
        val extra = Bundle().apply {
            putInt("type", type)
            putBoolean("extra_is_first", isFirstSave)
            putSerializable("temp_user_detail", profileDetail)
        }
        startActivityForResult(Intent(this, ProfileEditSubActivity::class.java).apply {
            putExtras(extra)
        }, 1000)
    }

    /**
     * 받은 데이터로 필드 갱신
     */
    private fun refreshProfileViews() {
        // Images
        if (profile?.profileImage != null && profile?.profileImage!!.isNotBlank()) {
            LogUtil.logDebugWithTag(TAG, "profileImage : ${profile?.profileImage}")
            findViewById<CircleImageView>(R.id.img_profile).apply {
                // The image URL is a fixed base path plus the stored file name, loaded through
                // SisApp.createAuthorizedRequest. Nothing is loaded while profileImage is blank.
                val str = "https://media.example:8443/api/v1/images/profile/" + profile?.profileImage
                Glide.with(this.context)
                    .load(SisApp.createAuthorizedRequest(str))
                    .fitCenter()
                    .into(this)
            }
        }

        // Only the first cached cover image is shown. When the list is empty the view is left
        // untouched.
        if (AppPref.getUserCoverImages().coverImages != null && AppPref.getUserCoverImages().coverImages!!.size > 0) {
            findViewById<ImageView>(R.id.img_cover).apply {
                val str = "https://media.example:8443/api/v1/images/cover/" + AppPref.getUserCoverImages().coverImages!![0]
                Glide.with(this.context)
                    .load(SisApp.createAuthorizedRequest(str))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .fitCenter()
                    .into(this)
            }
        }
        // Nickname
        findViewById<TextView>(R.id.tv_nick).apply {
            text = profileDetail?.nickname
        }
        // Message
        findViewById<TitleTextView>(R.id.prof_message).apply {
            setText(profileDetail?.message)
        }
        // Age
        findViewById<TitleTextView>(R.id.tv_age).apply {
            // Age 0 is shown as a dash, otherwise the number with the age suffix. The row is
            // read-only; onClick only shows a toast.
            setText(if (profileDetail?.age == 0) {
                "-"
            } else {
                profileDetail?.age.toString() + "세"
            })
        }
        // Address
        if (profileDetail?.live != null && profileDetail?.live == CityType.FOREIGN_COUNTRY) {
            findViewById<TitleTextView>(R.id.prof_address).apply {
                val text = profileDetail?.live?.text + " " + profileDetail?.liveDetail
                setText(text)
            }
        } else {
            findViewById<TitleTextView>(R.id.prof_address).apply {
                setText(profileDetail?.live?.text)
            }
        }
        // Height
        findViewById<TitleTextView>(R.id.tv_height).apply {
            // Height 0 is shown as empty text. Any other value is shown as the plain number.
            setText(if (profileDetail?.height == 0) "" else profileDetail?.height.toString())
        }
        // BodyType
        findViewById<TitleTextView>(R.id.si_body_type).apply {
            setText(profileDetail?.bodyType?.text)
        }
        // Position
        findViewById<TitleTextView>(R.id.tv_position).apply {
            setText(profileDetail?.position?.text)
        }
        // Relationship
        findViewById<TitleTextView>(R.id.tv_relation).apply {
            setText(profileDetail?.relationship?.text)
        }
        // Smoking
        findViewById<TitleTextView>(R.id.si_smoking).apply {
            setText(profileDetail?.smoking?.text)
        }
        // Drinking
        findViewById<TitleTextView>(R.id.si_drinking).apply {
            setText(profileDetail?.drinking?.text)
        }
        // Instagram
        findViewById<TitleTextView>(R.id.si_instagram).apply {
            setText(profileDetail?.instagram)
        }
    }

    /**
     * Uri를 캐시 디렉토리에 파일로 복사
     */
    private fun copyUriToFile(context: Context, uri: Uri): File? {
        // The temp file always gets a .jpg suffix whatever the content. Its name becomes the
        // upload part's file name.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        val file = File.createTempFile("upload_", ".jpg", context.cacheDir)
        val outputStream = FileOutputStream(file)

        inputStream.copyTo(outputStream)
        inputStream.close()
        outputStream.close()

        return file
    }

    /**
     * Image views get their own lambdas, while text rows use this activity as listener. initScreen
     * runs last, after every listener has been set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_profile)

        // Set toolbar
        findViewById<Toolbar>(R.id.profileToolbar).apply {
            setupToolbar(this, R.drawable.ic_new_arrow_back_24px)
        }

        // Set click listeners
        findViewById<ImageView>(R.id.img_edit_profile).apply {
            setOnClickListener { view ->
                onProfileImageEditClick(view)
            }
        }
        findViewById<CircleImageView>(R.id.img_profile).apply {
            setOnClickListener { view ->
                onProfileImageClick(view)
            }
        }
        findViewById<ImageView>(R.id.img_cover_edit_mini).apply {
            setOnClickListener { view ->
                onCoverEditIconClick(view)
            }
        }
        findViewById<ImageView>(R.id.img_cover).apply {
            setOnClickListener { view ->
                onCoverEditClick(view)
            }
        }
        findViewById<ImageView>(R.id.img_edit_nick).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TextView>(R.id.tv_nick).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.prof_message).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.tv_age).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.prof_address).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.tv_height).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.si_body_type).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.tv_position).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextViewArrow>(R.id.stv_tag).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.tv_relation).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.si_smoking).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.si_drinking).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextViewArrow>(R.id.stv_sns).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextViewArrow>(R.id.stv_receive).apply {
            setOnClickListener(this@ProfileEditActivity)
        }
        findViewById<TitleTextView>(R.id.si_instagram).apply {
            setOnClickListener(this@ProfileEditActivity)
        }

        initScreen()
    }

    private fun initScreen() {
        // The loading indicator is hidden by whichever path ends the flow: the login check,
        // onMyProfileLoaded or onLoadError.
        showLoading()

        // 로그인 상태인지 체크
        if (StaticConfig.UID.isEmpty()) {
            // An empty UID means no logged-in user. The profile is not requested, and dismissing
            // the alert closes the screen.
            hideLoading()
            showReloginMessage()
            return
        }

        // 최신 정보 가져온다.
        loadMyProfile()
    }

    private fun showReloginMessage() {
        showAlertWithListener(
            msg = "재로그인 후 다시 시도해주세요.",
        ) { onReloginClick(it) }
    }

    private fun onReloginClick(view: View) {
        finish()
    }

    private fun loadMyProfile() {
        // Requested on the io scheduler with results observed on the main thread. The subscription
        // is added to the activity's disposables like every other request here.
        val disposable = SisApp.getUserInfoService().getMyProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    onMyProfileLoaded(response)
                },
                { error ->
                    onLoadError(error)
                }
            )
        addDisposable(disposable)
    }

    private fun onMyProfileLoaded(response: MyProfileResponse?) {
        hideLoading()
        if (response?.isSuccess!!) {
            AppPref.isProfileRegisteredRequireChecked = true

            // 프로필 설정 여부 저장
            val isProfileRegistered = response.getResultItem("isProfileRegistered")!!.lowercase() == "true"
            AppPref.isProfileRegistered = isProfileRegistered
            isFirstSave = isProfileRegistered.not()

            // Without a user in the response, profile and profileDetail keep their previous
            // values.
            if (response.user != null) {
                profile = response.user
                profileDetail = response.user?.userInfo
            }

            // Cover images are cached in AppPref. refreshProfileViews and validateProfile read
            // them from there, not from this response.
            AppPref.setUserCoverImages(CoverImages(response.coverImages))
            if (profileDetail == null) {
                profileDetail = UserProfileDetail("")
            }
            setupSubmitButton()
        } else {
            // Failure still sets up the screen. It then shows the server message, or a generic
            // retry message when there is none, and dismissing either one closes the activity.
            setupSubmitButton()
            response?.resultMessage?.also {
                showAlertWithListener(
                    msg = it,
                ) { onMessageDismissClick(it) }
            } ?: kotlin.run {
                val message = getString(R.string.msg_retry_error)
                showAlertWithListener(
                    msg = message,
                ) { onRetryDismissClick(it) }
            }
        }
    }

    private fun onMessageDismissClick(view: View) {
        finish()
    }

    private fun onRetryDismissClick(view: View) {
        finish()
    }

    private fun onLoadError(e: Throwable?) {
        hideLoading()
        // Errors also set up the screen first. If handleError does not handle the error, a retry
        // message is shown, and dismissing it finishes the activity.
        setupSubmitButton()
        e?.printStackTrace()
        if (!handleError(e!!)) {
            e.printStackTrace()
            val message = getString(R.string.msg_retry_error)
            showAlertWithListener(
                msg = message,
            ) { onLoadErrorDismissClick(it) }
        }
    }

    private fun onLoadErrorDismissClick(view: View) {
        finish()
    }

    /**
     * Checks fields in the order listed in setupSubmitButton and stops at the first missing one,
     * showing a single toast. Height 0 and -1 both count as unset, and characters must be non-null
     * and non-empty.
     */
    private fun validateProfile(): Boolean {
        // 프로필 이미지 존재 여부
        if (profile?.profileImage.isNullOrBlank()) {
            showToastDefault("프로필 이미지를 등록해 주세요.")
            return false
        }
        // 커버 이미지 3장 확보만 되면 되고, 번호는 중요하지 않음
        if (AppPref.getUserCoverImages().coverImages.orEmpty().size < 3) {
            showToastDefault("커버 이미지를 등록해 주세요.")
            return false
        }

        LogUtil.logDebugWithTag(TAG, "userDetail data : " + profileDetail?.toString())

        if (profileDetail?.nickname.isNullOrBlank()) {
            showToastDefault("닉네임을 입력해 주세요.")
            return false
        }

        if (profileDetail?.live == null) {
            showToastDefault("지역을 입력해 주세요.")
            return false
        }

        if (profileDetail?.height == 0 || profileDetail?.height == -1) {
            showToastDefault("키를 선택해 주세요.")
            return false
        }

        if (profileDetail?.bodyType == null) {
            showToastDefault("체형을 선택해 주세요.")
            return false
        }

        if (profileDetail?.position == null) {
            showToastDefault("성향을 선택해 주세요.")
            return false
        }

        if (profileDetail?.characters == null || profileDetail?.characters?.isEmpty() == true) {
            showToastDefault("성격을 입력해 주세요.")
            return false
        }

        if (profileDetail?.relationship == null) {
            showToastDefault("연애상태를 선택해 주세요.")
            return false
        }

        return true
    }

    /**
     * dialogType picks the list: 0 heights from 130 to 200, 1 body types, 2 positions, 3
     * relationships, 4 smoking, 5 drinking. onItemSelected casts the host activity to
     * ProfileEditActivity to report the choice.
     */
    class SelectDialogFragment(private val dialogType: Int? = null) : BaseBottomSheetDialog() {

        private fun onDismissClick(view: View) {
            dismiss()
        }

        private fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Height rows send the tapped text as a number. For example, row 45 shows 175 and
            // sends 175. All other lists send the row index.
            if (dialogType == null || dialogType != 0) {
                (activity as ProfileEditActivity).onSelectDialogValue(dialogType!!, position)
            } else {
                (activity as ProfileEditActivity).onSelectDialogValue(dialogType!!, (view as TextView).text.toString().toInt())
            }
            // The sheet closes after any choice, and the parent activity then decides whether to
            // save or only refresh.
            dismiss()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // Inflate "profile_edit_dialog_select"
            val layoutInflater = layoutInflater
            // The sheet layout holds the dismiss button and the BottomSheetListView that gets the
            // adapter below.
            val view = layoutInflater.inflate(R.layout.profile_edit_dialog_select, null).rootView
            // Set dismiss button click listener
            view.findViewById<Button>(R.id.btn_dismiss).apply {
                setOnClickListener { onDismissClick(it) }
            }
            // Set adapter
            if (dialogType == null || dialogType != 0) {
                if (dialogType == null || dialogType != 1) {
                    if (dialogType == null || dialogType != 2) {
                        if (dialogType == null || dialogType != 3) {
                            if (dialogType == null || dialogType != 4) {
                                if (dialogType != null && dialogType == 5) {
                                    view.findViewById<BottomSheetListView>(R.id.bslv).apply {
                                        this.adapter = ArrayAdapter(requireActivity(), R.layout.item_textview, Drinking.values().map { it.text })
                                    }
                                }
                            }
                            else {
                                view.findViewById<BottomSheetListView>(R.id.bslv).apply {
                                    this.adapter = ArrayAdapter(requireActivity(), R.layout.item_textview, Smoking.values().map { it.text })
                                }
                            }
                        } else {
                            view.findViewById<BottomSheetListView>(R.id.bslv).apply {
                                this.adapter = ArrayAdapter(requireActivity(), R.layout.item_textview, Relationship.values().map { it.text })
                            }
                        }
                    } else {
                        view.findViewById<BottomSheetListView>(R.id.bslv).apply {
                            this.adapter = ArrayAdapter(requireActivity(), R.layout.item_textview, Position.values().map { it.text })
                        }
                    }
                } else {
                    view.findViewById<BottomSheetListView>(R.id.bslv).apply {
                        this.adapter = ArrayAdapter(requireActivity(), R.layout.item_textview, BodyType.values().map { it.text })
                    }
                }
            } else {
                // 71 entries, from 130 through 200 inclusive, so row index plus 130 equals the
                // height.
                val heightList = arrayListOf<String>().apply {
                    for (i in 130..200) {
                        add(i.toString())
                    }
                }
                view.findViewById<BottomSheetListView>(R.id.bslv).apply {
                    this.adapter = ArrayAdapter(requireActivity(), R.layout.item_textview, heightList)
                }
            }
            // Set click listener to list component
            view.findViewById<BottomSheetListView>(R.id.bslv).apply {
                // One listener serves every list type, and onItemSelected decides what value to
                // send.
                setOnItemClickListener { parent, view, position, id -> onItemSelected(parent, view, position, id) }
            }
            return view
        }
    }

    /**
     * Request 1000 is ProfileEditSubActivity. On RESULT_OK the returned detail replaces
     * profileDetail as a whole. Request 1002 only refreshes, since refreshProfileViews reads cover
     * images from AppPref. super is called only outside the 1000 branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // result code of ProfileEditSubActivity
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // Get result data
                val extra = data?.extras
                val userDetail = extra?.getSerializable("temp_user_detail") as UserProfileDetail?
                profileDetail = userDetail

                refreshProfileViews()
            }
        } else {
            // result code of CoverImageEditActivity
            if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
                // Refresh views
                refreshProfileViews()
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Text fields open ProfileEditSubActivity. Fixed-choice fields open a SelectDialogFragment
     * whose type number matches onSelectDialogValue, each with its own tag.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_edit_nick, R.id.tv_nick -> {
                openSubEditor(0)
            }
            R.id.prof_message -> {
                openSubEditor(1)
            }
            R.id.tv_age -> {
                showToastDefault("나이는 수정불가합니다.")
            }
            R.id.prof_address -> {
                openSubEditor(2)
            }
            R.id.tv_height -> {
                val dialog = SelectDialogFragment(0)
                dialog.show(supportFragmentManager, "dialog_height")
            }
            R.id.si_body_type -> {
                val dialog = SelectDialogFragment(1)
                dialog.show(supportFragmentManager, "dialog_body_type")
            }
            R.id.tv_position -> {
                val dialog = SelectDialogFragment(2)
                dialog.show(supportFragmentManager, "dialog_position")
            }
            R.id.stv_tag -> {
                openSubEditor(3)
            }
            R.id.tv_relation -> {
                val dialog = SelectDialogFragment(3)
                dialog.show(supportFragmentManager, "dialog_relationship")
            }
            R.id.si_smoking -> {
                val dialog = SelectDialogFragment(4)
                dialog.show(supportFragmentManager, "dialog_smoking")
            }
            R.id.si_drinking -> {
                val dialog = SelectDialogFragment(5)
                dialog.show(supportFragmentManager, "dialog_drinking")
            }
            R.id.stv_sns -> {
                openSubEditor(4)
            }
            R.id.stv_receive -> {
                openSubEditor(5)
            }
            R.id.si_instagram -> {
                openSubEditor(6)
            }
            null -> {
                // nop
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow acts like the back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
