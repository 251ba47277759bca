/*
 * Presents the entry screen with signup and login buttons, and drives login from credential entry
 * to the lock screen. A nested login dialog fragment checks the email and password, calls the
 * user-info service on an IO thread and, on success, stores tokens, profile, contact, push
 * settings and per-topic push flags in AppPref. It then asks the hosting activity to sign into
 * Firebase Auth with the chat id and verify values from the response. When that sign-in succeeds,
 * the activity caches the Firebase user record locally, loads the profile if AppPref has none,
 * opens LockActivity and finishes; a completed signup instead leads to WelcomeActivity.
 */
package com.dormetro.android.ui.intro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.SharedPreferenceHelper
import com.dormetro.android.chat.data.StaticChild
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.chat.model.User
import com.dormetro.android.data.CoverImages
import com.dormetro.android.enumtype.FirebaseAnalyticsParam
import com.dormetro.android.enumtype.PushReceiveAgreeType
import com.dormetro.android.network.data.response.LoginResponse
import app.base.BaseActivity
import app.base.BaseFragment2
import com.dormetro.android.ui.common.DormantAccountActivity
import com.dormetro.android.ui.find.FindIdPwActivity
import com.dormetro.android.ui.lock.LockActivity
import com.dormetro.android.ui.signup.SignupActivity
import com.dormetro.android.ui.welcome.WelcomeActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.utils.ValidationUtils
import com.dormetro.android.view.NonClearEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import app.ui.KeyboardUtils

class IntroActivity : BaseActivity() {

    companion object {
        /**
         * Marks the SignupActivity launch so onActivityResult can tell its result apart from any
         * other request passing through this activity.
         */
        private const val REQUEST_CODE_GO_SIGNUP = 1000

        fun start(activity: Activity) {
            val intent = Intent(activity, IntroActivity::class.java)
            // NEW_TASK together with CLEAR_TASK drops every activity already in the task, so the
            // intro screen becomes the root and Back cannot return to the screens that launched
            // it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
        }
    }

    /**
     * Read from the "extra_login_dialog" launch extra in onCreate; when true, the login dialog is
     * shown automatically shortly after the screen appears.
     */
    private var loginDialogRequested = false

    /**
     * Casts its host to BaseActivity for toasts, alerts and the loading indicator, and to
     * IntroActivity on the success path, so it must be shown from IntroActivity.
     */
    class LoginDialogFragment: BaseFragment2() {


        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

            // Inflated without a parent, and the root view is returned with the four click
            // handlers already wired to it.
            val view = layoutInflater.inflate(R.layout.dialog_login, null)
            view.rootView.apply {
                findViewById<ImageButton>(R.id.btn_close).setOnClickListener { onCloseClick(it) }
                findViewById<Button>(R.id.btn_login_submit).setOnClickListener { onLoginButtonClick(it) }
                findViewById<TextView>(R.id.textview_idfind).setOnClickListener { onFindIdClick(it) }
                findViewById<TextView>(R.id.textview_passwordfind).setOnClickListener { onFindPwClick(it) }

            }
            return view.rootView
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        private fun onFindIdClick(view: View) {
            AnalyticsUtils.logEventWithEnterBy("find", FirebaseAnalyticsParam.ID.text)
            openFindId()
        }

        private fun onFindPwClick(view: View) {
            AnalyticsUtils.logEventWithEnterBy("find", FirebaseAnalyticsParam.PW.text)
            openFindPassword()
        }

        private fun onCloseClick(view: View) {
            dismiss()
        }

        private fun onLoginButtonClick(view: View) {
            attemptLogin()
        }

        /**
         * Checks run in order: blank fields first, then email format, and a request is sent only
         * when both pass. For example, "a@b" with an empty password shows the blank-field toast
         * and makes no network call.
         */
        private fun attemptLogin() {
            val email = requireView().findViewById<NonClearEditText>(R.id.loginEmail)
            KeyboardUtils.hideKeyboard(email)
            val password = requireView().findViewById<NonClearEditText>(R.id.loginPassword)
            KeyboardUtils.hideKeyboard(password)

            if (email.getText().isNullOrBlank() || password.getText().isNullOrBlank()) {
                (requireActivity() as BaseActivity).showToast("아이디 또는 비밀번호를 확인해주세요.")
            }
            else if (!ValidationUtils.isValidEmail(email.getText())) {
                (requireActivity() as BaseActivity).showToast("메일 형식이 맞지 않습니다.")
            }
            else {
                AnalyticsUtils.logEvent("login_btn_access")
                (requireActivity() as BaseActivity).showLoading()
                // The request runs on the IO scheduler, and its result is delivered on the main
                // thread. The disposable is registered with the activity, so the request's
                // lifetime follows the activity rather than this fragment.
                SisApp.getUserInfoService()
                    .login(AppPref.deviceUuid, email.getText(), password.getText())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        this::onLoginResponse,
                        this::onLoginError
                    )
                    .also { (requireActivity() as BaseActivity).addDisposable(it) }
            }
        }

        /**
         * On success, loading stays visible through the Firebase sign-in and is hidden only in
         * onSignInComplete. On a failed response, it is hidden right away.
         */
        private fun onLoginResponse(response: LoginResponse) {
            if (response.isSuccess) {
                val token = response.getResultItem("token")
                val refreshToken = response.getResultItem("refreshToken")
                // Both tokens must be present before anything is written to AppPref; otherwise an
                // exception is thrown and no login state is saved.
                if (token == null || refreshToken == null) {
                    throw Exception("login 정보가 없습니다. 로그인 불가.")
                }

                val appPref = AppPref
                appPref.setLoginToken(token, refreshToken)

                appPref.userInfo = response.user!!

                appPref.userCoverImages = CoverImages(response.coverImages)
                response.favList?.let { appPref.setFavorites(it) }
                response.blockList?.let { appPref.setBlockList(it) }

                // These keys use !!, so a response that lacks any of them stops processing with a
                // NullPointerException, after the tokens, user and lists have already been stored.
                val email = response.getResultItem("email")!!
                val phonenumber = response.getResultItem("phone")!!
                val cuid = response.getResultItem("chatId")!!
                val cupw = response.getResultItem("verify")!!
                appPref.setUserContact(email, phonenumber, cuid, cupw)

                val isTempPwd = response.getResultItem("isTempPwd")!!
                // Only the exact string "Y" counts as true; "y", "N" or a missing value all give
                // false. The same holds for the push flags below.
                appPref.isTempLogin = "Y" == isTempPwd

                val pushYn = "Y" == response.getResultItem("pushYn")
                val previewYn = "Y" == response.getResultItem("previewYn")
                val pushAgreeYn = "Y" == response.getResultItem("pushAgreeYn")
                // The agreement date must be present and numeric, because toLong throws on a null
                // value or a non-numeric one.
                val pushAgreeDate = response.getResultItem("pushAgreeDate")!!.toLong()
                appPref.setPushInfo(true, pushYn, previewYn, pushAgreeYn, pushAgreeDate)

                // Every PUSH_SERVICE_<ordinal> flag is reset to false first, so flags from an
                // earlier login cannot survive. The three checks below then set only the topics
                // the response marks "Y".
                PushReceiveAgreeType.values().forEach {
                    AppPref.putValue("PUSH_SERVICE_" + it.ordinal, false)
                }

                // Lowercasing with Locale.ROOT makes "TRUE" and "True" match as well, and it
                // avoids locale-specific case rules such as Turkish dotted and dotless i.
                var isProfileRegistered = response.getResultItem("isProfileRegistered")!!.lowercase(Locale.ROOT) == "true"
                AppPref.isProfileRegistered = isProfileRegistered

                // The key written is the ordinal at index 0, 1 or 2 of values(), that is 0, 1 or
                // 2, whichever constant's name was checked. For example, CHAT = "Y" sets
                // PUSH_SERVICE_0 to true.
                if ("Y" == response.getResultItem(PushReceiveAgreeType.CHAT.name)) {
                    AppPref.putValue("PUSH_SERVICE_" + PushReceiveAgreeType.values()[0].ordinal, true)
                }
                if ("Y" == response.getResultItem(PushReceiveAgreeType.MEET.name)) {
                    AppPref.putValue("PUSH_SERVICE_" + PushReceiveAgreeType.values()[1].ordinal, true)
                }
                if ("Y" == response.getResultItem(PushReceiveAgreeType.BOARD.name)) {
                    AppPref.putValue("PUSH_SERVICE_" + PushReceiveAgreeType.values()[2].ordinal, true)
                }


                (requireActivity() as IntroActivity).signInWithEmail(cuid, cupw)

            } else {
                val activity = requireActivity() as BaseActivity
                activity.hideLoading()

                val errorCode = response.resultCode
                if (errorCode != null) {
                    // Result code E2004 with a uid opens DormantAccountActivity with that uid.
                    // Without a uid nothing is shown, and a null result code also ends here with
                    // only the loading indicator hidden.
                    if ("E2004" == errorCode) {
                        // 휴면 계정의 경우...
                        val uid = response.getResultItem("uid")
                        if (uid != null) {
                            val introActivity = requireActivity() as IntroActivity
                            val bundle = DormantAccountActivity.Companion.createArguments(uid)
                            val intent = Intent(introActivity, DormantAccountActivity::class.java)
                            intent.putExtras(bundle)
                            introActivity.startActivity(intent)
                        }
                    } else {
                        (requireActivity() as BaseActivity).showAlert(response.resultMessage!!)
                    }
                }

            }
        }

        /**
         * A transport or parsing error only hides the loading indicator and prints the stack
         * trace. The user sees no message, and the dialog stays open.
         */
        private fun onLoginError(error: Throwable) {
            (requireActivity() as BaseActivity).hideLoading()
            error.printStackTrace()
        }

        /**
         * Hides the keyboard for both fields before leaving. FindIdPwActivity receives extra_type
         * 0 here, while openFindPassword sends 1 for the same screen.
         */
        fun openFindId() {
            val email = requireView().findViewById<NonClearEditText>(R.id.loginEmail)
            KeyboardUtils.hideKeyboard(email)
            val password = requireView().findViewById<NonClearEditText>(R.id.loginPassword)
            KeyboardUtils.hideKeyboard(password)
            val bundle = Bundle()
            bundle.putInt("extra_type", 0)
            val intent = Intent(requireActivity() as IntroActivity, FindIdPwActivity::class.java)
            intent.putExtras(bundle)
            (requireActivity() as IntroActivity).startActivity(intent)
        }

        fun openFindPassword() {
            val email = requireView().findViewById<NonClearEditText>(R.id.loginEmail)
            KeyboardUtils.hideKeyboard(email)
            val password = requireView().findViewById<NonClearEditText>(R.id.loginPassword)
            KeyboardUtils.hideKeyboard(password)
            val bundle = Bundle()
            bundle.putInt("extra_type", 1)
            val intent = Intent(requireActivity() as IntroActivity, FindIdPwActivity::class.java)
            intent.putExtras(bundle)
            (requireActivity() as IntroActivity).startActivity(intent)
        }

    }

    /**
     * The signup result comes back through onActivityResult under REQUEST_CODE_GO_SIGNUP.
     */
    private fun onSignupClick(view: View) {
        val intent = Intent(this, SignupActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_GO_SIGNUP)
    }

    private fun onLoginClick(view: View) {
        val dlgFragment = LoginDialogFragment()
        dlgFragment.show(supportFragmentManager, "login")
    }

    /**
     * Posted from onCreate when the launch extra asks for the dialog, and uses the same "login"
     * tag as the button path.
     */
    private fun showLoginDialogDelayed() {
        val dlgFragment = LoginDialogFragment()
        dlgFragment.show(supportFragmentManager, "login")
    }

    /**
     * Reads the USER/<StaticConfig.UID> node once and copies name, suid and avata into a chat User
     * saved through SharedPreferenceHelper. Each field is read in its own try block, so a missing
     * or non-string value becomes "" without losing the other fields.
     */
    private fun saveFirebaseUserInfo() {
        LogUtil.logDebugWithTag("IntroActivity", "saveUserInfo(), StaticConfig.UID : " + StaticConfig.UID)
        val mDatabase = FirebaseDatabase.getInstance().reference
        mDatabase.child(StaticChild.USER + "/" + StaticConfig.UID).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.value != null) {
                    val ads = User()
                    // Assumes the node is a map of field names to values. A node that holds a
                    // single primitive would make this cast throw.
                    val map = snapshot.value as HashMap<String, Any>
                    try {
                        ads.name = map["name"] as String
                    } catch (e: Exception) {
                        LogUtil.logError("Firebase saveUserInfo Error. name is null !!!")
                        e.printStackTrace()
                        ads.name = ""
                    }
                    try {
                        ads.suid = map["suid"] as String
                    } catch (e: Exception) {
                        LogUtil.logError("Firebase saveUserInfo Error. suid is null !!!")
                        e.printStackTrace()
                        ads.suid = ""
                    }
                    try {
                        ads.avata = map["avata"] as String
                    } catch (e: Exception) {
                        LogUtil.logError("Firebase saveUserInfo Error. avata is null !!!")
                        e.printStackTrace()
                        ads.avata = ""
                    }
                    SharedPreferenceHelper.getInstance(this@IntroActivity.applicationContext).saveUserInfo(ads)
                    LogUtil.logDebugWithTag("SisChat", "save firebase user complete. name : " + ads.name + ", suid: " + ads.suid + ", user.avata: " + ads.avata)
                } else {
                    LogUtil.logDebugWithTag("SisChat", "save firebase user complete. but dataSnapshot is null")
                }
            }

            // A cancelled read is only logged, and nothing is saved locally.
            override fun onCancelled(firebaseError: DatabaseError) {
                LogUtil.logDebugWithTag("IntroActivity", "save firebase user onCancelled")
            }
        })
    }

    /**
     * If AppPref already has user info, the network is skipped and the flow goes straight to the
     * lock screen. Otherwise the detail request runs with loading shown.
     */
    private fun fetchUserProfile() {
        if (AppPref.getUserInfo().userInfo == null) {
            showLoading()
            SisApp.getUserInfoService()
                .userDetailAll
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::onProfileFetched,
                    this::onProfileFetchFailed
                )
                .also{ addDisposable(it) }
        } else {
            // 이미 프로필 정보가 있음. (로컬 데이터)
            LogUtil.logDebugWithTag("IntroActivity", "최초 프로필 정보 조회 완료. <- 이미 userProfile 가 null 이 아니므로 받아올 필요 없음")
            goToLockScreen()
        }
    }

    /**
     * A success stores the user and cover images, then leaves for the lock screen. A failure shows
     * the server message and keeps the user on the intro screen.
     */
    private fun onProfileFetched(response: LoginResponse) {
        hideLoading()
        if (response.isSuccess) {
            // 사용자 기본 프로필 정보 저장
            val appPref = AppPref
            appPref.userInfo = response.user!!
            appPref.userCoverImages = CoverImages(response.coverImages)

            LogUtil.logDebugWithTag("IntroActivity", "최초 프로필 정보 조회 성공. ")
            goToLockScreen()
        } else {
            // 사용자 기본 프로필 정보 조회에 실패. 메시지 표시.
            LogUtil.logDebugWithTag("IntroActivity", "최초 프로필 정보 조회 실패. errorMsg : ${response.resultMessage}")
            showAlert(response.resultMessage!!)
        }
    }

    private fun onProfileFetchFailed(error: Throwable) {
        hideLoading()
        error.printStackTrace()
    }

    /**
     * Finishing removes the intro screen, so Back from LockActivity does not return to it.
     */
    private fun goToLockScreen() {
        val intent = Intent(this@IntroActivity, LockActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * On success, saveFirebaseUserInfo starts an asynchronous read that is not awaited, so
     * fetchUserProfile may move to the lock screen before the chat user is cached. On failure,
     * Firebase Auth is signed out before the alert, so no partial chat session remains.
     */
    private fun onSignInComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            saveFirebaseUserInfo()

            SisApp.initFirst = true
            LogUtil.logDebugWithTag("SisChat", "signInWithEmail:successed.")

            hideLoading()

            // 사용자 기본 프로필 정보를 가져온다.
            fetchUserProfile()

        } else {
            LogUtil.logDebugWithTag("SisChat", "signInWithEmail:failed. " + task.exception)
            hideLoading()

            SisApp.firebaseAuth.signOut()
            showAlert("로그인에 실패하였습니다. 고객센터(help@support.example)로 문의 바랍니다. [CODE-A101]")
        }
    }

    /**
     * Called by the login dialog with the chat id and verify value from the login response.
     * Passing the activity scopes the listener, so Task removes it when the activity stops.
     */
    fun signInWithEmail(email: String, verify: String) {
        val signInTask = SisApp.firebaseAuth.signInWithEmailAndPassword(email, verify)
        signInTask.addOnCompleteListener(this, OnCompleteListener { task -> onSignInComplete(task) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful signup moves on to WelcomeActivity and closes this screen. Canceled
        // signups and other request codes fall through to the base handling.
        if (requestCode == REQUEST_CODE_GO_SIGNUP && resultCode == RESULT_OK) {
            val intent = Intent(this, WelcomeActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        
        loginDialogRequested = intent.getBooleanExtra("extra_login_dialog", false)


        findViewById<Button>(R.id.btn_signup).setOnClickListener { onSignupClick(it) }
        findViewById<Button>(R.id.btn_login).setOnClickListener { onLoginClick(it) }

        if (loginDialogRequested) {
            // The dialog is posted on the main looper 200 ms after onCreate instead of being shown
            // immediately.
            Handler(Looper.getMainLooper()).postDelayed({ showLoginDialogDelayed() }, 200)
        }

        setupInsets()
    }

}
