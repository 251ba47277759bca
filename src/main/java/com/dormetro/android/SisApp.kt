/*
 * Holds process-wide state for the app in a companion object: Firebase auth and analytics, lazily
 * built network service clients, the saved access token, location and date strings. On creation
 * the application registers for process lifecycle events, loads the token, sets up Firebase,
 * location and ads. When the auth state listener built in initFirebase reports a signed-in user,
 * the friend list is loaded from the local FriendDB and then merged with the ids under the user's
 * server friend node. After the merge, each friend's profile is read in turn and written back to
 * FriendDB. Foreground and background events either relaunch the splash screen after a timeout or
 * flag an expired token.
 */
package com.dormetro.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import location.LocationHelper
import com.auth0.android.jwt.JWT
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dormetro.android.chat.data.FriendDB
import com.dormetro.android.chat.data.StaticChild
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.chat.model.ListFriend
import com.dormetro.android.data.FavoriteImpl
import com.dormetro.android.data.UpdateChecker
import com.dormetro.android.network.ApiFactory
import com.dormetro.android.network.ApiFactoryKt
import com.dormetro.android.network.service.AppService
import com.dormetro.android.network.service.BoardService
import com.dormetro.android.network.service.ChatService
import com.dormetro.android.network.service.DormantService
import com.dormetro.android.network.service.ImagesService
import com.dormetro.android.network.service.LogService
import com.dormetro.android.network.service.MeetService
import com.dormetro.android.network.service.PeopleService
import com.dormetro.android.network.service.SignupService
import com.dormetro.android.network.service.SubscriptionsService
import com.dormetro.android.network.service.UserInfoService
import com.dormetro.android.ui.splash.SplashActivity
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.FirebaseFriendUtil
import com.dormetro.android.utils.PrefManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import okhttp3.HttpUrl
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Observes the process lifecycle through itself; the companion state depends on the init block
 * setting instance before anything reads context.
 */
class SisApp : Application(), LifecycleObserver {
    companion object {
        /**
         * Assigned in initFirebase; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var firebaseAuth: FirebaseAuth

        /**
         * Assigned in onCreate; logout calls clearAll on it, so logout must not run before
         * onCreate.
         */
        lateinit var prefManager: PrefManager

        // Firebase
        var firebaseAnalytics: FirebaseAnalytics? = null

        /**
         * Built in initFirebase; each callback is routed to onAuthStateChanged.
         */
        var authStateListener: FirebaseAuth.AuthStateListener? = null

        /**
         * Refreshed on every auth callback and null while signed out.
         */
        var firebaseUser: FirebaseUser? = null

        // Chat List
        var listFriend: ListFriend? = null

        /**
         * Null until initChatListData runs; it is filled from the local DB first, then extended
         * with server ids, and fetchFriendInfo indexes into it.
         */
        var listFriendId: ArrayList<String>? = null

        /**
         * Set true in initFirebase and cleared when a profile pass ends, when the server node is
         * empty or cancelled, or on sign-out.
         */
        var friendInfoLoaded = false

        var bearerToken = ""

        // Update Checker
        val updateChecker = UpdateChecker()

        // Flags
        var initFirst = true

        /**
         * Raised when any profile is written during a pass; at the end of the pass it triggers one
         * reload of listFriend from FriendDB.
         */
        var dbFriendRefresh = false

        /**
         * Latest fix stored by LocationUpdateListener; null until the first update arrives.
         */
        var location: Location? = null

        var locationHelper: LocationHelper? = null

        //private
        private var instance: SisApp? = null
        private var imagesService: ImagesService? = null
        private var userInfoService: UserInfoService? = null
        private var appService: AppService? = null
        private var meetService: MeetService? = null
        private var boardService: BoardService? = null
        private var peopleService: PeopleService? = null
        private var signupService: SignupService? = null
        private var chatService: ChatService? = null
        private var dormantService: DormantService? = null
        private var logService: LogService? = null
        private var subscriptionsService: SubscriptionsService? = null
        private var favoriteImpl: FavoriteImpl? = null

        // Date
        val dateFormat = SimpleDateFormat("yyyyMMdd")

        /**
         * Formatted once when the companion is initialized, as eight digits of year, month and
         * day, and not recomputed later in the process.
         */
        var todayDate = dateFormat.format(Date())
            private set

        /**
         * Set by the instance init block, so it stays null until SisApp is constructed.
         */
        var yesterdayDate: String? = null
            private set

        /**
         * Raw JWT loaded from AppPref in onCreate; it feeds the image Authorization header,
         * getUserId and the expiry check, and empty means no token.
         */
        var savedToken: String = ""

        /**
         * Only ever set to true here, by onAppForegrounded.
         */
        var tokenExpired: Boolean = false

        /**
         * Toggled by the ON_START and ON_STOP process callbacks below.
         */
        var isForeground: Boolean = false
            private set

        /**
         * Throws a NullPointerException if read before SisApp has been constructed.
         */
        val context: Context
            get() = instance!!.applicationContext



        /**
         * Decodes the token's payload without checking its signature and returns its jti claim; an
         * empty token gives an empty string, and a token without a jti makes the !! throw.
         */
        fun getUserId(): String {
            return if (TextUtils.isEmpty(savedToken)) {
                ""
            } else {
                val token = JWT(savedToken)
                token.getId()!!
            }
        }



        /**
         * Builds the client on first use through a fresh ApiFactory and caches it; the getters
         * below follow the same pattern, one cached instance per service.
         */
        fun getMeetService(): MeetService {
            if (meetService == null) {
                meetService = ApiFactory().createMeetService()
            }
            return meetService!!
        }

        fun getUserInfoService(): UserInfoService {
            if (userInfoService == null) {
                userInfoService = ApiFactory().createUserInfoService()
            }
            return userInfoService!!
        }

        fun getAppService(): AppService {
            if (appService == null) {
                appService = ApiFactory().createAppService()
            }
            return appService!!
        }

        fun getBoardService(): BoardService {
            if (boardService == null) {
                boardService = ApiFactory().createBoardService()
            }
            return boardService!!
        }

        fun getPeopleService(): PeopleService {
            if (peopleService == null) {
                peopleService = ApiFactory().createPeopleService()
            }
            return peopleService!!
        }

        fun getSignupService(): SignupService {
            if (signupService == null) {
                signupService = ApiFactory().createSignupService()
            }
            return signupService!!
        }

        fun getChatService(): ChatService {
            if (chatService == null) {
                chatService = ApiFactory().createChatService()
            }
            return chatService!!
        }

        fun getDormantService(): DormantService {
            if (dormantService == null) {
                dormantService = ApiFactory().createDormantService()
            }
            return dormantService!!
        }

        fun getLogService(): LogService {
            if (logService == null) {
                logService = ApiFactory().createLogService()
            }
            return logService!!
        }

        fun getSubscriptionsService(): SubscriptionsService {
            if (subscriptionsService == null) {
                subscriptionsService = ApiFactory().createSubscriptionsService()
            }
            return subscriptionsService!!
        }

        /**
         * logout nulls this field, so the next call after logout builds a new FavoriteImpl.
         */
        fun getFavoriteImpl(): FavoriteImpl {
            if (favoriteImpl == null) {
                favoriteImpl = FavoriteImpl()
            }
            return favoriteImpl!!
        }

        fun getImagesService(): ImagesService {
            if (imagesService == null) {
                imagesService = ApiFactory().createImagesService()
            }
            return imagesService!!
        }

        // Utility
        fun createAuthorizedRequest(url: String): GlideUrl {
            // With the server setting changed, the image's scheme, host and port follow it.
            val server = HttpUrl.parse(ApiFactoryKt.getBaseUrl())
            val image = HttpUrl.parse(url)
            // The URL is used unchanged when the base URL is the default or either string fails to
            // parse. Otherwise the image keeps its path and query but takes the server's scheme,
            // host and port; for example, host A on port 443 becomes host B on port 8080.
            val target = if (server == null || image == null || ApiFactoryKt.getBaseUrl() == ApiFactoryKt.DEFAULT_BASE_URL) url
                else image.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build().toString()
            // The token is read when the request is built, so an empty savedToken sends the header
            // as just "Bearer ".
            return GlideUrl(
                target, LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer $savedToken")
                    .build()
            )
        }

        // Init
        fun initFirebase(resetInitFirst: Boolean) {
            // Passing true lets the next signed-in callback rerun the friend load; with false, an
            // earlier completed load is not repeated.
            if (resetInitFirst) {
                initFirst = true
            }

            friendInfoLoaded = true

            // Analytics
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            // Auth
            firebaseAuth = FirebaseAuth.getInstance()
            // The lambda parameter is the auth instance that fired and shadows the companion field
            // of the same name.
            authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
                onAuthStateChanged(
                    firebaseAuth
                )
            }
        }


        /**
         * Clears stored preferences and the cached FavoriteImpl; savedToken, the friend lists and
         * the Firebase session are not touched here.
         */
        fun logout() {
            AppPref.clearUserData()
            prefManager.clearAll()
            favoriteImpl = null
        }

        /**
         * Runs only while listFriend is null and rebuilds listFriendId from the local friends; the
         * !! throws if FriendDB returns no inner list.
         */
        private fun initChatListData() {
            if (listFriend == null) {
                LogUtil.logDebugWithTag("SisChatInit", "App, onCreate, dataListFriend is null")

                // get data from local db
                listFriend = FriendDB.getInstance(context).listFriend

                listFriendId = ArrayList()
                listFriendId!!.clear()

                if (listFriend?.listFriend!!.size > 0) {
                    for (friend in listFriend?.listFriend!!) {
                        listFriendId!!.add(friend.id)
                    }
                    LogUtil.logDebugWithTag(
                        "SisChatInit",
                        "App, onCreate, listFriendID size : ${listFriendId!!.size}"
                    )
                }
            }
        }

        /**
         * The first signed-in callback after initFirst is set loads the local list before
         * subscribing to the server. That order matters because ChatListListener appends to the
         * listFriendId that initChatListData creates.
         */
        private fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
            firebaseUser = firebaseAuth.currentUser

            if (firebaseUser != null) {
                // User is signed in
                StaticConfig.UID = firebaseUser!!.uid
                LogUtil.logDebugWithTag(
                    "SisChatInit",
                    "In SisApp. onAuthStateChanged:login. StaticConfig.UID : ${StaticConfig.UID}, initFirst : $initFirst"
                )

                if (initFirst) {
                    // Cleared before loading so later auth callbacks for the same session do not
                    // attach a second server listener.
                    initFirst = false
                    initChatListData()
                    initServerChatList()
                }
            } else {
                // User is signed out
                friendInfoLoaded = false
                LogUtil.logDebugWithTag(
                    "SisChatInit",
                    "In SisApp. onAuthStateChanged:signed_out. StaticConfig.UID : ${StaticConfig.UID}"
                )
            }
        }

        /**
         * Both start and stop do nothing until initLocationHelper has created the helper in
         * onCreate.
         */
        fun stopLocationUpdates() {
            if (locationHelper != null) {
                locationHelper!!.stop()
            }
        }

        fun startLocationUpdates() {
            if (locationHelper != null) {
                locationHelper!!.start()
            }
        }

        private class LocationUpdateListener : LocationHelper.LocationListener {
            override fun onLocationUpdated(location: Location) {
                SisApp.location = location
            }
        }

        private fun initLocationHelper() {
            locationHelper = LocationHelper(context, LocationUpdateListener())
        }

        /**
         * Fires on every change to the user's friend node, and each firing starts a new profile
         * pass from index 0, so passes can overlap. Server ids not yet in listFriendId are
         * appended; with local ids [a, b] and server values b and c, the list becomes [a, b, c]
         * and a, b and c are read.
         */
        private class ChatListListener : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    // A value that is not a map throws ClassCastException here, outside the
                    // per-key try.
                    val map = dataSnapshot.value as HashMap<String, Any>?
                    var index = 0

                    for (key in map!!.keys) {
                        // A failure on one key is logged and sent to Crashlytics while the loop
                        // continues; finally advances index so logs show the failing position.
                        try {
                            val listKey = key.toString()
                            val friendId = map[key].toString() //id friend
                            LogUtil.logDebugWithTag(
                                "SisChatInit",
                                "In App. initServerChatList. listKey $index : $listKey, friendId : $friendId"
                            )
                            val isFriend = listFriendId?.contains(friendId)
                            if (!isFriend!!) {
                                listFriendId!!.add(friendId)
                                LogUtil.logDebugWithTag(
                                    "SisChatInit",
                                    "In App. initServerChatList. listKey $index, $friendId 친구 추가"
                                )
                            } else {
                                LogUtil.logDebugWithTag(
                                    "SisChatInit",
                                    "In App. initServerChatList. listKey $index, $friendId 이미 친구"
                                )
                            }
                        } catch (e: Exception) {
                            LogUtil.logErrorWithTag(
                                "SisChatInit",
                                "In App. initServerChatList. occurred exception. index : $index, message : ${e.message}"
                            )
                            FirebaseCrashlytics.getInstance()
                                .log("[SisChatInit] initServerChatList. occurred exception. index : $index")
                            FirebaseCrashlytics.getInstance().recordException(e)
                        } finally {
                            index++
                        }
                    }

                    val isAddFriend = true
                    LogUtil.logDebugWithTag(
                        "SisChatInit",
                        "In App. initServerChatList. dataSnapshot.value is not null. start getAllFriend. from index 0. isAddFriend : $isAddFriend"
                    )
                    fetchFriendInfo(0)
                } else {
                    LogUtil.logDebugWithTag(
                        "SisChatInit",
                        "In App. initServerChatList. Done. dataSnapshot.value is null"
                    )
                    // An empty node means no pass starts, so the loading flag is cleared here.
                    friendInfoLoaded = false
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                LogUtil.logDebugWithTag("SisChatInit", "In App. initServerChatList. Done. onCancelled")
                friendInfoLoaded = false
            }
        }

        private fun initServerChatList() {
            LogUtil.logDebugWithTag(
                "SisChatInit",
                "In App. initServerChatList, child friend/${StaticConfig.UID}, listFriendID.size : ${listFriendId?.size}"
            )
            // Reads the node keyed by the current UID, which onAuthStateChanged sets just before
            // calling this.
            FirebaseDatabase.getInstance().getReference(StaticChild.FRIEND + "/" + StaticConfig.UID)
                .addValueEventListener(ChatListListener())
        }

        /**
         * Handles one profile read and then always asks for the next index, even when the guard
         * below skips the write, so the chain reaches the end.
         */
        private class FriendInfoListener(private val userId: String, private val index: Int) : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // a listener left from an account signed out on this device no longer belongs to the list
                if (dataSnapshot.value != null && listFriendId?.contains(userId) == true) {
                    dbFriendRefresh = true

                    var friend = FriendDB.getInstance(context).getFriend(userId)
                    // A friend not yet stored comes back without an id, which selects addFriend
                    // instead of an update.
                    val isNewFriend = friend?.id == null

                    // Only the name and the status flags fall back to defaults. A missing or
                    // mistyped suid, avata or status throws, so the call to the next index is
                    // never reached and the pass stops.
                    val map = dataSnapshot.value as HashMap<*, *>
                    try {
                        friend!!.name = map["name"] as String
                    } catch (e: Exception) {
                        e.printStackTrace()
                        friend!!.name = ""
                    }
                    friend.suid = map["suid"] as String
                    friend.avata = map["avata"] as String
                    val mapStatus = map["status"] as HashMap<*, *>
                    try {
                        friend.status.isOnline = mapStatus["isOnline"] as Boolean
                        friend.status.isSupporter = mapStatus["isSupporter"] as Boolean
                    } catch (e: Exception) {
                        friend.status.isOnline = false
                        friend.status.isSupporter = false
                    }
                    friend.id = userId
                    // The room id is derived from the friend's id and recomputed on every read.
                    friend.idRoom = FirebaseFriendUtil.getFriendRoomId(userId)

                    if (isNewFriend) {
                        FriendDB.getInstance(context).addFriend(friend)
                    } else {
                        FriendDB.getInstance(context).updateNicknmaeImage(friend)
                    }
                }
                fetchFriendInfo(index + 1)
            }

            /**
             * A cancelled read does not call fetchFriendInfo again, so the pass stops at this
             * index and friendInfoLoaded keeps its value.
             */
            override fun onCancelled(databaseError: DatabaseError) {
                LogUtil.logDebugWithTag("SisChatInit", "In App. getAllFriendInfo, index : $index, onCancelled")
            }
        }

        /**
         * Walks listFriendId one index per database callback. With three ids it reads 0, 1 and 2,
         * and the callback for 2 calls it with 3, which equals the size and ends the pass. The end
         * check uses the current size, so ids appended mid-pass are also read. A null list throws
         * at the !! below.
         */
        private fun fetchFriendInfo(index: Int) {
            if (listFriendId?.size == index) {
                LogUtil.logDebugWithTag(
                    "SisChatInit",
                    "In App. getAllFriendInfo, index : $index, all finished. isDBFriendRefresh : $dbFriendRefresh"
                )
                if (dbFriendRefresh) {
                    dbFriendRefresh = false
                    // Reloaded so listFriend reflects the profiles written during the pass.
                    listFriend = FriendDB.getInstance(context).listFriend
                }
                friendInfoLoaded = false
            } else {
                val userId = listFriendId!![index]
                // Each profile is read once per pass, so a later change to this user's node does
                // not restart the chain.
                FirebaseDatabase.getInstance().reference.child(StaticChild.USER + "/" + userId)
                    .addListenerForSingleValueEvent(FriendInfoListener(userId, index))
            }
        }

        private fun initMobileAds() {
            MobileAds.initialize(context)
        }
    }

    /**
     * Runs at construction, before onCreate, so context already works when onCreate runs.
     */
    init {
        instance = this

        // Date
        val cal = Calendar.getInstance()
        // Calendar rolls the month and year back when needed, so the first day of a month gives
        // the last day of the previous one.
        cal.add(Calendar.DATE, -1)
        yesterdayDate = dateFormat.format(cal.time)
    }

    override fun onCreate() {
        super.onCreate()

        // Process-level ON_START and ON_STOP fire when the app as a whole enters or leaves the
        // foreground, not per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        prefManager = PrefManager(this)

        // Loaded before initFirebase, so anything triggered by auth already sees the stored token.
        savedToken = AppPref.accessToken

        // Firebase
        initFirebase(false)

        // Location
        initLocationHelper()

        // Mobile ads
        initMobileAds()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        isForeground = false
        // The stored time is what isBackgroundTimeOver compares against on the next start.
        AppPref.setStartBackgroundTime(System.currentTimeMillis())
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        isForeground = true
        // Relaunching the splash screen and checking the token are exclusive; after a timeout the
        // token is not checked here.
        val isTimeOver = AppPref.isBackgroundTimeOver(System.currentTimeMillis())
        if (isTimeOver) {
            val i = Intent(this, SplashActivity::class.java)
            i.action = Intent.ACTION_MAIN
            // NEW_TASK is required when starting an activity from the application context, and
            // CLEAR_TASK discards the existing back stack so the app restarts at the splash
            // screen.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            i.addCategory(Intent.CATEGORY_LAUNCHER)
            startActivity(i)
        } else {
            if (!TextUtils.isEmpty(savedToken)) {
                // The token is treated as expired once the current time passes its expiry plus the
                // one second of leeway.
                val token = JWT(savedToken)
                // one second of leeway
                if (token.isExpired(1)) {
                    tokenExpired = true
                }
            }
        }
    }
}
