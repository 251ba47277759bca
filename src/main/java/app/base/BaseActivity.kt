/*
 * Gives every activity the same dialogs, toasts, loading indicator, window-inset handling, error
 * handling and navigation to the intro, lock, web and chat screens. onCreate sets FLAG_SECURE, and
 * onDestroy disposes every subscription collected through addDisposable. onStart adds the app-wide
 * Firebase auth listener and onStop removes it. onResume opens the lock screen when
 * SisApp.tokenExpired is set, unless the current activity is one of four exempt screens. The chat
 * helpers look up a user in Firebase Realtime Database, then start ChatActivity. Both lookup
 * callbacks call hideLoading, so a loading dialog shown before the lookup is removed on success
 * and on failure.
 */
package app.base

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.dialog.AlertDialogFragment
import app.dialog.AlertWithCancelFragment
import app.dialog.AnimatedVectorDialog
import app.exception.ApiException
import app.exception.AuthException
import app.exception.LoginExpiredException
import app.exception.TemporaryErrorException
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.FriendDB
import com.dormetro.android.chat.data.GroupDB
import com.dormetro.android.chat.data.SharedPreferenceHelper
import com.dormetro.android.chat.data.StaticChild
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.chat.model.User
import com.dormetro.android.data.BannerEventLogDTO
import com.dormetro.android.ui.chat.ChatActivity
import com.dormetro.android.ui.common.BlockAccountActivity
import com.dormetro.android.ui.common.WebActivity
import com.dormetro.android.ui.intro.IntroActivity
import com.dormetro.android.ui.lock.LockActivity
import com.dormetro.android.ui.splash.SplashActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Holds every subscription passed to addDisposable. onDestroy calls clear(), which disposes
     * those still running and leaves the container reusable.
     */
    private val disposables by lazy { CompositeDisposable() }

    companion object

    /**
     * Records that showLoading has requested the dialog, even before the add transaction runs.
     * showLoading only commits while this is false, so the same fragment is never added twice.
     */
    private var isLoading = false

    /**
     * One instance per activity, reused across every show and hide cycle. It is added under the
     * tag "loading".
     */
    private var loadingDialog: AnimatedVectorDialog = AnimatedVectorDialog()

    /**
     * On confirm this signs out of the app and Firebase, clears the cached friend lists and drops
     * the local friend and group databases. It then restarts at IntroActivity, the same teardown
     * handleError runs for LoginExpiredException.
     */
    private fun showReloginError() {
        showAlertWithListener("대화 연동에 오류가 발생했습니다.\n재로그인 해 주세요.",  View.OnClickListener {
            SisApp.logout()
            SisApp.firebaseAuth.signOut()
            SisApp.listFriend = null
            SisApp.listFriendId = null

            FriendDB.getInstance(this).dropDB()
            GroupDB.getInstance(this).dropDB()

            val intent = Intent(this, IntroActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, so
            // Back cannot return to screens of the signed-out user.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        })
    }

    private fun setSecureFlag() {
        try {
            // 화면 캡처 방지
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } catch (e: Exception) {
            LogUtil.logErrorWithTag("BaseActivity", "occurred exception! window flag add.. (FLAG_SECURE)")
        }
    }

    /**
     * Packs the four values under the StaticConfig keys as extras for ChatActivity. It does not
     * check them for blank values.
     */
    private fun openChat(chatId: String, suid: String, friendName: String, avatar: String) {
        val bundle = Bundle()
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_FRIEND, friendName)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_AVATA, avatar)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_ID, chatId)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_SUID, suid)
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Unlike showReloginError, this does not finish the current activity itself; handleError calls
     * finish right after it.
     */
    fun goToIntro() {
        val intent = Intent(this, IntroActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun addDisposable(d: Disposable) {
        disposables.add(d)
    }

    /**
     * Every alert helper shows its dialog under the tag "alert". Its button dismisses whatever
     * AlertDialogFragment the manager finds under that tag.
     */
    fun showAlert(msg: String) {
        AlertDialogFragment(
            null, msg, null,
            View.OnClickListener {
                (supportFragmentManager.findFragmentByTag("alert") as? AlertDialogFragment)?.dismiss()
            }
        ).show(supportFragmentManager, "alert")
    }

    /**
     * The dialog is dismissed first and the caller's listener runs afterwards, receiving the
     * clicked view.
     */
    fun showAlertWithListener(msg: String, onClickListener: View.OnClickListener) {
        AlertDialogFragment(
            null, msg, null,
            View.OnClickListener {
                (supportFragmentManager.findFragmentByTag("alert") as? AlertDialogFragment)?.dismiss()
                onClickListener.onClick(it)
            }
        ).show(supportFragmentManager, "alert")
    }

    fun showAlertWithTitle(msg: String, title: String, onClickListener: View.OnClickListener) {
        AlertDialogFragment(
            title, msg, null,
            View.OnClickListener {
                (supportFragmentManager.findFragmentByTag("alert") as? AlertDialogFragment)?.dismiss()
                onClickListener.onClick(it)
            }
        ).show(supportFragmentManager, "alert")
    }

    /**
     * Uses an empty title. Only the confirm button is wrapped with dismissal; onCancelListener is
     * passed through unchanged.
     */
    fun showAlertWithCancel(msg: String, onClickListener: View.OnClickListener, onCancelListener: DialogInterface.OnCancelListener) {
        AlertWithCancelFragment(
            "", msg,
            View.OnClickListener {
                (supportFragmentManager.findFragmentByTag("alert") as? AlertWithCancelFragment)?.dismiss()
                onClickListener.onClick(it)
            },
            onCancelListener
        ).show(supportFragmentManager, "alert")
    }

    /**
     * WindowInsets 적용 유틸:
     * 루트 뷰에 IME + System BarInsets만큼 paddingBottom을 적용한다.
     * - maxOf(ime.bottom, system.bottom)로 중복되는 inset 처리를 방지하여 화면 겹침을 해소한다.
     */
    protected fun applyInsetsPadding(contentView: View) {
        // Example: keyboard open with an IME bottom of 840 px and a navigation bar of 48 px gives
        // a bottom padding of 840; keyboard closed gives 48. The other three paddings are kept. A
        // view holds only one such listener, so this replaces any listener set by
        // applyInsetsTarget or setupInsets on the same view.
        contentView.let { content ->
            ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val bottom = maxOf(imeInsets.bottom, systemBarInsets.bottom)
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
                insets
            }
        }
    }

    /**
     * 키보드 올라올 때 타겟 뷰(예: bottomInputContainer)를 translateY로 올린다.
     */
    protected fun applyInsetsTarget(contentView: View, targetView: View) {
        // Example: keyboard at 840 px and navigation bar at 48 px set the padding to 840 and move
        // the target up 840 px. With the keyboard closed, the padding is 48 and the target moves
        // up 48. This listener replaces any other inset listener on contentView.
        ViewCompat.setOnApplyWindowInsetsListener(contentView) { v, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottom = maxOf(imeInsets.bottom, systemBarInsets.bottom)
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)

            // 키보드가 있으면 ime 높이, 없으면 시스템 바 높이만큼 입력창을 위로 이동
            val totalBottomInset = if (imeInsets.bottom > 0) imeInsets.bottom else systemBarInsets.bottom
            // A negative translation moves the view up. It changes only drawing position, not
            // layout, so the sibling views do not move.
            targetView.translationY = -totalBottomInset.toFloat()

            insets
        }
    }

    /**
     * Edge-to-Edge + Insets 구성
     * - 상태 바 / 내비게이션 바 높이만큼 커버 뷰의 높이를 맞춘다.
     *
     * 사용법: 각 Activity의 onCreate에서 setContentView 이후 호출
     */
    protected fun setupInsets() {
        // With decor fitting turned off, content draws under the status and navigation bars, so
        // the cover views and inset listeners have to supply that spacing. The layout must contain
        // a view with id mainLayout, which receives the listener.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.mainLayout)) { _, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // top status bar / bottom nav bar 높이만큼 크기를 확보해 차단색이 보이도록 보강
            findViewById<View?>(R.id.statusBarCover)?.layoutParams?.height = sb.top
            val navBg = findViewById<View?>(R.id.navBg)
            navBg?.layoutParams?.height = sb.bottom // 동일 백그라운드색 처리

            // inset 패딩은 여기서 넣지 않음 (applyInsetsPadding 에서 적용)
            insets
        }
    }

    /**
     * Writes the local profile to the Firebase user node keyed by the signed-in uid, then caches
     * the same User through SharedPreferenceHelper. A missing profile detail gives an empty name.
     * Without a Firebase user, nothing is written.
     */
    fun chatUserInfoUpdate() {
        // 사용자 정보 갱신
        if (SisApp.firebaseUser != null && !SisApp.firebaseUser?.uid.isNullOrBlank()) {
            LogUtil.logDebugWithTag("SisChat", "chatUserInfoUpdate, fUser.uid: " + SisApp.firebaseUser?.uid)
            val pref = AppPref.getUserInfo()
            val userProfileDetail = pref.userInfo
            val userInfo = User()
            if (userProfileDetail != null) {
                userInfo.name = userProfileDetail.nickname
            } else {
                LogUtil.logDebugWithTag("SisChat", "chatUserInfoUpdate, 왜인지 userProfileDetail 이 null 임. 그래서 name 은 땡땡입력")
                userInfo.name = ""
            }
            userInfo.avata = pref.profileImage
            val userRef = FirebaseDatabase.getInstance().reference
                .child(StaticChild.USER + "/" + SisApp.firebaseUser?.uid)
            // setValue replaces the whole node, including suid, when an app user id exists.
            // Otherwise updateChildren touches only name and avata, leaving any stored suid in
            // place.
            if (SisApp.getUserId().isNotBlank()) {
                userInfo.suid = SisApp.getUserId()
                userRef.setValue(userInfo)
            } else {
                userRef.updateChildren(mapOf<String, Any?>("name" to userInfo.name, "avata" to userInfo.avata))
            }
            SharedPreferenceHelper.getInstance(this@BaseActivity.applicationContext)
                .saveUserInfo(userInfo)
            LogUtil.logDebugWithTag("SisChat", "chatUserInfoUpdate, userInfo.suid: " + userInfo.suid)
            LogUtil.logDebugWithTag("SisChat", "chatUserInfoUpdate, userInfo.name: " + userInfo.name)
            LogUtil.logDebugWithTag("SisChat", "chatUserInfoUpdate, userInfo.avata: " + userInfo.avata)
        } else {
            LogUtil.logDebugWithTag("SisChat", "chatUserInfoUpdate, fUser is null.")
        }
    }

    /**
     * Example: showLoading followed immediately by hideLoading, before the add transaction has
     * run. isAdded is false but wasLoading is true, so a remove is queued after the pending add
     * and the dialog never stays up. When neither case applies, nothing happens, so repeated calls
     * do nothing.
     */
    fun hideLoading() {
        val wasLoading = isLoading
        isLoading = false

        if (loadingDialog.isAdded) {
            // The state-loss variants avoid the exception thrown when committing after
            // onSaveInstanceState; the dialog state is then simply not restored.
            loadingDialog.dismissAllowingStateLoss()
        } else if (wasLoading) {
            supportFragmentManager.beginTransaction()
                .remove(loadingDialog)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Returns true only for the four exception types below, which are checked in order with the
     * first match winning. Any other throwable returns false and is left to the caller.
     */
    fun handleError(e: Throwable): Boolean {
        when(e) {
            is LoginExpiredException -> {
                SisApp.logout()

                SisApp.firebaseAuth.signOut()
                SisApp.listFriend = null
                SisApp.listFriendId = null

                FriendDB.getInstance(this).dropDB()
                GroupDB.getInstance(this).dropDB()

                goToIntro()
                finish()
                return true
            }
            is AuthException -> {
                // Clears both the stored tokens and the in-memory copy, then opens the lock screen
                // without finishing this activity.
                AppPref.clearAccessTokens()
                SisApp.savedToken = ""

                openLockScreen()
                return true
            }
            is ApiException -> {
                // A null message shows an empty alert.
                showAlert(e.message ?: "")
                return true
            }
            is TemporaryErrorException -> {
                showAlert("일시적인 오류가 발생했습니다. [-1]\n중복 발생 할 경우 고객센터로 문의 바랍니다.")
                return true
            }
        }
        return false
    }

    fun hideActionBarUp() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * 공통 헤더 적용 유틸:
     * - setSupportActionBar 연결 후 액션바 표시 옵션과 홈 아이콘을 설정한다.
     */
    fun setupToolbar(
        toolbar: androidx.appcompat.widget.Toolbar,
        @androidx.annotation.DrawableRes homeIconRes: Int
    ) {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(homeIconRes)
        }
    }

    /**
     * Reports the request flag set by showLoading, not whether the dialog fragment is attached.
     */
    fun isLoadingActive(): Boolean {
        return isLoading
    }

    /**
     * Returns the same flag as isLoadingActive.
     */
    fun isLoadingShown(): Boolean {
        return isLoading
    }

    /**
     * The lock counts as enabled whenever AppPref reports a registered profile.
     */
    fun isLockEnabled(): Boolean {
        return AppPref.isProfileRegistered()
    }

    fun logBannerEvent(eventLogDTO: BannerEventLogDTO) {
        // Sends on the io scheduler and observes on the main thread. Both callbacks are empty, so
        // a failure is swallowed rather than reaching RxJava's global error handler. The
        // subscription is disposed in onDestroy.
        val disposable = SisApp.getLogService()
            .bannerEvent(eventLogDTO)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            }, {
            })
        addDisposable(disposable)
    }

    fun showLoading() {
        if (!isLoading) {
            isLoading = true

            // The dialog is added without a container, so the DialogFragment shows itself as a
            // window under the tag "loading".
            supportFragmentManager.beginTransaction()
                .add(loadingDialog, "loading")
                .commitAllowingStateLoss()
        }
    }

    /**
     * JvmOverloads also generates an overload without duration for Java callers, which defaults to
     * LENGTH_SHORT.
     */
    @JvmOverloads
    fun showToast(resId: Int, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, resId, duration).show()
    }

    @JvmOverloads
    fun showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, msg, duration).show()
    }

    /**
     * Delegates unchanged to showToast with the same arguments.
     */
    @JvmOverloads
    fun showToastDefault(resId: Int, duration: Int = Toast.LENGTH_SHORT) = showToast(resId, duration)

    @JvmOverloads
    fun showToastDefault(msg: String, duration: Int = Toast.LENGTH_SHORT) = showToast(msg, duration)

    /**
     * uid is matched against the SUID child of each user node. The query result is therefore a map
     * keyed by Firebase uid. Without a signed-in Firebase user, only the re-login alert is shown.
     */
    fun openChatWithUid(uid: String) {
        val myUid = SisApp.firebaseUser?.uid
        if (myUid == null) {
            showReloginError()
            return
        }

        // suid 로 사용자를 조회해 대화방으로 진입
        FirebaseDatabase.getInstance().reference
            .child(StaticChild.USER)
            .orderByChild(StaticChild.SUID)
            .equalTo(uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    hideLoading()
                    if (dataSnapshot.value == null) {
                        LogUtil.logDebugWithTag("BaseActivity", "사용자 추가 실패: value is null.")
                        showAlert("사용자를 찾을 수 없습니다.")
                    } else {
                        val mapRecord = dataSnapshot.value as HashMap<*, *>

                        // Only the first key is used. If several nodes share the same suid, the
                        // map's iteration order decides which one opens.
                        val chatId = mapRecord.keys.iterator().next().toString()

                        when {
                            // 선택한 사용자가 나자신일 경우
                            chatId == myUid -> {
                                LogUtil.logDebugWithTag("BaseActivity", "사용자 추가 실패: 본인 계정")
                                showToast("대화를 개설 할 수 없습니다.")
                            }
                            else -> {
                                val userInfo = (dataSnapshot.value as HashMap<*, *>)[chatId] as HashMap<*, *>
                                // Both fields must be present and be strings; otherwise the cast
                                // throws inside this callback.
                                openChat(chatId, uid, userInfo["name"] as String, userInfo["avata"] as String)
                            }
                        }
                    }
                }

                // Reached when the read fails or is denied; the user gets the same not-found
                // message.
                override fun onCancelled(databaseError: DatabaseError) {
                    hideLoading()
                    LogUtil.logDebugWithTag("BaseActivity", "Chat add onCancelled.")
                    showAlert("사용자를 찾을 수 없습니다")
                }
            })
    }

    fun openChatWithFirebaseUid(firebaseUid: String) {

        // 1. firebaseUid 로 사용자 정보 조회
        // 2. 조회된 사용자 정보로 대화방 시작
        println("firebase 로 이동, firebaseUid: $firebaseUid")
        when {
            // When the id equals StaticConfig.UID, only a toast is shown and no lookup runs.
            firebaseUid == StaticConfig.UID -> showToast("대화를 개설 할 수 없습니다.")
            else -> {
                // Reads the node at USER/firebaseUid directly, so the snapshot value is that
                // user's own field map.
                FirebaseDatabase.getInstance().reference
                    .child(StaticChild.USER + "/" + firebaseUid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            hideLoading()
                            if (dataSnapshot.value == null) {
                                LogUtil.logDebugWithTag("BaseActivity", "사용자 추가 실패: value is null.")
                                showAlert("사용자를 찾을 수 없습니다.")
                            } else {
                                val mapRecord = dataSnapshot.value as HashMap<*, *>
                                val chatId = mapRecord.keys.iterator().next().toString()

                                // The value under the user path is the flat user record, so its
                                // fields are read directly; openChat below receives firebaseUid.
                                val userInfo = mapRecord
                                // suid, name and avata must all be stored as strings, or the cast
                                // throws inside the callback.
                                val suid = userInfo["suid"] as String
                                val name = userInfo["name"] as String
                                val imgAvata = userInfo["avata"] as String

                                // firebaseUid 를 chatId 로 사용한다.
                                // name: 대화방 상대의 최신 이름
                                // imgAvata: 대화방 상대의 최신 아바타
                                openChat(firebaseUid, suid, name, imgAvata)
                            }
                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                            hideLoading()
                            LogUtil.logDebugWithTag("BaseActivity", "Chat add onCancelled.")
                            showAlert("사용자를 찾을 수 없습니다")
                        }
                    })
            }
        }
    }

    fun openLockScreen() {
        startActivity(LockActivity.newIntent(this))
    }

    /**
     * 앱 내부 WebView [WebActivity] 로 URL 오픈
     *
     * @param url 대상 URL (비어 있으면 열지 않음)
     **/
    fun openWebPage(url: String) {
        if (url.isBlank()) {
            LogUtil.logDebug("url invalid")
            return
        }

        val webIntent = Intent(this, WebActivity::class.java)
        val bundle = Bundle()
        // Literal keys, so they must match the names WebActivity reads from its extras.
        bundle.putString("extra_title", "")
        bundle.putString("extra_url", url)
        bundle.putBoolean("extra_close_type", true)
        webIntent.putExtras(bundle)
        startActivity(webIntent)
    }

    /**
     * 외부 웹 브라우저로 URL 열기
     *
     * @param url 대상 URL (비어 있으면 열지 않음)
     */
    fun openInBrowser(url: String) {
        if (url.isBlank()) {
            LogUtil.logDebug("startWebBrowser, url invalid")
            return
        }

        // Uri.parse does not validate the URL. If no installed app handles ACTION_VIEW for it,
        // startActivity throws ActivityNotFoundException, which is not caught here.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)) // intent

        startActivity(intent)
    }

    override fun onBackPressed() {
        LogUtil.logDebug("onBackPressed")
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs for every subclass after super.onCreate, so every screen built on this class
        // carries FLAG_SECURE. A failure is only logged, and the activity still opens.
        setSecureFlag()
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, so pending results are not delivered to a destroyed
        // activity.
        disposables.clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The four exempt screens reset the flag and stay put. Any other activity opens the lock
        // screen and leaves the flag set, so it stays true until an exempt screen resumes.
        // Example: an ordinary screen resumes with the flag set and starts LockActivity; when
        // LockActivity resumes, it clears the flag.
        if (SisApp.tokenExpired) {
            if (this is BlockAccountActivity) {
                SisApp.tokenExpired = false
                LogUtil.logDebugWithTag("BaseActivity", "yuna - onResume, isRequireTokenRefresh is true, 현재 BlockAccountActivity 로 pass")
            } else if (this is SplashActivity) {
                SisApp.tokenExpired = false
                LogUtil.logDebugWithTag("BaseActivity", "yuna - onResume, isRequireTokenRefresh is true, 현재 SplashActivity 로 pass")
            } else if (this is LockActivity) {
                SisApp.tokenExpired = false
                LogUtil.logDebugWithTag("BaseActivity", "yuna - onResume, isRequireTokenRefresh is true, 이미 LockActivity")
            } else if (this is IntroActivity) {
                SisApp.tokenExpired = false
                LogUtil.logDebugWithTag("BaseActivity", "yuna - onResume, isRequireTokenRefresh is true, 이미 IntroActivity")
            } else {
                LogUtil.logDebugWithTag("BaseActivity", "yuna - onResume, isRequireTokenRefresh is true, start LockActivity. $localClassName")
                openLockScreen()
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so each visible activity registers the shared listener while started
        // and removes it when stopped.
        if (SisApp.authStateListener != null) {
            LogUtil.logDebugWithTag("SisApp", "onStart, addAuthStateListener. class : $localClassName")
            SisApp.firebaseAuth.addAuthStateListener(SisApp.authStateListener!!)
        }
    }

    override fun onStop() {
        super.onStop()
        if (SisApp.authStateListener != null) {
            LogUtil.logDebugWithTag("SisApp", "onStop, removeAuthStateListener. class : $localClassName")
            SisApp.firebaseAuth.removeAuthStateListener(SisApp.authStateListener!!)
        }

    }
}
