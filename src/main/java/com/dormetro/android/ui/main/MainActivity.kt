/*
 * Hosts the main screen, where a bottom navigation bar drives a ViewPager backed by
 * TabPagerAdapter, and the selected tab decides whether the toolbar and its search item are shown.
 * onCreate builds the pages, acts on the launch intent after short delays, fetches notice popups
 * and may ask about push settings; onResume and onPause start and stop location updates. Firebase
 * listeners on each friend's room feed the newest message into the friend list kept in FriendDB
 * and SisApp, and that list decides the chat tab badge. Notice popups are shown one after another
 * by index, and closings are stored as idx-to-expiry-date entries saved as JSON in AppPref.
 */
package com.dormetro.android.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import app.feed.TabPagerAdapter
import app.base.BaseActivity
import app.dialog.LabeledButtonDialogFragment
import app.dialog.ListDialogFragment
import app.dialog.NoticePopupDialog

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.FriendDB
import com.dormetro.android.chat.data.StaticChild
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.chat.model.Message
import com.dormetro.android.data.NoticeAlarmData
import com.dormetro.android.data.NoticePopup
import com.dormetro.android.data.User
import com.dormetro.android.enumtype.FirebaseAnalyticsParam
import com.dormetro.android.enumtype.NoticeEventType
import com.dormetro.android.enumtype.PopupCloseType
import com.dormetro.android.enumtype.PopupCloseType.Companion as PopupCloseDays
import com.dormetro.android.enumtype.ProfileViewEnterType
import com.dormetro.android.ui.feed.search.SearchActivity
import com.dormetro.android.ui.notification.NoticeActivity
import com.dormetro.android.ui.profile.ProfileActivity
import com.dormetro.android.ui.profile.ProfileEditActivity
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.DateUtils.instance as DateUtils
import com.dormetro.android.utils.FirebaseFriendUtil
import com.dormetro.android.utils.PermissionHelper
import com.dormetro.android.view.BottomNavigationViewEx
import com.dormetro.android.view.CircleBadgeDrawable

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.act_main.*

class MainActivity : BaseActivity() {

    companion object

    // Popups still to be shown, filled by loadNoticePopups and walked by index through
    // showNoticePopupAt; it stays null until the first successful response, so the close
    // callback's `!!` relies on that load having run.
    private var noticePopupList: ArrayList<NoticePopup>? = null
    // Captured in onCreateOptionsMenu so that setSearchVisible can toggle the search item later;
    // calls made before the menu exists change nothing.
    private var optionsMenu: Menu? = null
    // Assigned in onCreate; the navigation listener, the message callbacks and onActivityResult
    // all call getItem on it, so they depend on onCreate having run first.
    lateinit var pagerAdapter: TabPagerAdapter
    // Built in onCreate for fine location with request code 1000, the same code that
    // onRequestPermissionsResult checks.
    lateinit var permissionManager: PermissionHelper

    // Latest notice state from loadHomeState; updateNoticeIcon shows the dot only when isNew()
    // returns true, so a null value means no dot.
    private var noticeAlarm: NoticeAlarmData? = null
    // Set on the first back press on the first tab and cleared 2500 ms later, so only a second
    // press inside that window leaves the activity.
    private var exitToastShown = false
    // The badge view most recently attached to a tab; showBadgeOnTab replaces the reference and
    // hideBadgeOnTab removes this same instance.
    private var badgeView: View? = null
    // Guards only the chat tab (index 3), so repeated show or hide calls from message updates do
    // not add or remove the badge twice.
    private var badgeShown = false

    // Each branch follows the same order: a re-tap action if the tab is already current, toolbar
    // and search visibility, an analytics event, then a page switch without animation. Returning
    // true lets the navigation view mark the item checked; unknown ids return false and leave the
    // selection unchanged.
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.tab_meet -> {
                // The `as?` cast means a page of another type at index 0 simply gets no scroll
                // instead of throwing.
                if (viewPager.currentItem == 0) {
                    (pagerAdapter.getItem(0) as? FeedFragment)?.scrollToTop()
                }
                supportActionBar?.show()
                setSearchVisible(true)
                AnalyticsUtils.logEvent("menu_meet")
                viewPager.setCurrentItem(0, false)
                true
            }

            R.id.tab_people -> {
                if (viewPager.currentItem == 1) {
                    (pagerAdapter.getItem(1) as? PeopleTabFragment)?.refreshCurrentTab()
                }
                // The people tab hides the whole toolbar, so the search item is left as it is
                // here.
                supportActionBar?.hide()
                AnalyticsUtils.logEvent("menu_people")
                viewPager.setCurrentItem(1, false)
                true
            }

            R.id.tab_place -> {
                if (viewPager.currentItem == 2) {
                    (pagerAdapter.getItem(2) as? PlaceFragment)?.scrollPageUp()
                }
                supportActionBar?.show()
                setSearchVisible(false)
                AnalyticsUtils.logEvent("menu_place")
                viewPager.setCurrentItem(2, false)
                true
            }

            R.id.tab_chat -> {
                if (viewPager.currentItem == 3) {
                    (pagerAdapter.getItem(3) as? ChatFragment)?.scrollToTop()
                }
                supportActionBar?.show()
                setSearchVisible(false)
                AnalyticsUtils.logEvent("menu_chat")
                viewPager.setCurrentItem(3, false)
                true
            }

            R.id.tab_more -> {
                supportActionBar?.show()
                setSearchVisible(false)
                AnalyticsUtils.logEvent("menu_more")
                // Unlike the other tabs, the more tab refreshes only when switching to it, not on
                // a re-tap.
                if (viewPager.currentItem != 4) {
                    refreshMoreTab()
                }
                viewPager.setCurrentItem(4, false)
                true
            }

            else -> false
        }
    }

    // Registered as a field initializer because registerForActivityResult must be called before
    // the activity is started; the result is only logged and nothing else changes on denial.
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            LogUtil.d("MainActivity", "notification permission granted")
        } else {
            LogUtil.d("MainActivity", "notification permission denied")
        }
    }

    private val addOptionDialogTag = "AddOptionDialog"
    private var boardOptionItem = ListDialogFragment("board_new_option_item")

    // Used both to show the push dialog and to find it again inside its button callbacks so that
    // it can be dismissed.
    private val alarmDialogTag = "dialogTagAlarm"
    // The popup dialog currently shown; each call to showNoticePopup replaces it and onDestroy
    // clears it.
    private var noticeDialog: NoticePopupDialog? = null
    // Maps a popup idx to a "yyyy-MM-dd" expiry string after which that popup may appear again;
    // loaded from AppPref in loadNoticePopups and written back when the last popup closes.
    private var confirmPopupHashMap = HashMap<Long, String>()
    private val notiDialogTag = "dialogNoti"

    // Taken from the "extra_noti_idx" extra in onCreate, and -1 when the extra is absent.
    private var noticeIdx = -1L

    // The four openSetting helpers differ only in the "extra_type" int that SettingActivity
    // receives; this one passes 2.
    private fun openSettingInvite() {
        val bundle = Bundle().apply {
            putInt("extra_type", 2)
        }
        startActivity(Intent(this, SettingActivity::class.java).apply {
            putExtras(bundle)
        })
    }

    private fun openSettingPush() {
        val bundle = Bundle().apply {
            putInt("extra_type", 0)
        }
        startActivity(Intent(this, SettingActivity::class.java).apply {
            putExtras(bundle)
        })
    }

    // Adds fixed top and middle indices and a reference text carrying the popup idx, so idx 12
    // gives "from notice_popup, idx: 12".
    private fun openSettingReport(l: Long) {
        val bundle = Bundle().apply {
            putInt("extra_type", 3)
            putInt("top_idx", 2)
            putInt("middle_idx", 4)
            putString("reference_info", "from notice_popup, idx: " + l)
        }
        startActivity(Intent(this, SettingActivity::class.java).apply {
            putExtras(bundle)
        })
    }

    private fun openSettingUpdate() {
        val bundle = Bundle().apply {
            putInt("extra_type", 6)
        }
        startActivity(Intent(this, SettingActivity::class.java).apply {
            putExtras(bundle)
        })
    }


    // Scans friends whose room id equals the message's receiver id. For a text message (type 0)
    // with a new timestamp it updates the last message, time and read flag, saves to FriendDB,
    // reloads SisApp.listFriend and refreshes the chat page if it is showing. Afterwards the chat
    // badge is shown if any matching friend is unread, otherwise hidden. SisApp.listFriend must be
    // non-null here.
    private fun applyMessageToFriend(message: Message) {
        var ret = false
        val list = SisApp.listFriend!!

        list.getListFriend()?.forEachIndexed { _, friend ->
            if (friend.idRoom == message.idReceiver) {
                if (message.type == 0) {
                    // An equal timestamp means this message was already applied, for example when
                    // the listener replays the last message on attach, so the write is skipped.
                    if (friend.lastTalkTime != message.timestamp) {
                        friend.lastMessage = message.text
                        friend.lastTalkTime = message.timestamp
                        // When SisApp.bearerToken equals the room id the message counts as read;
                        // otherwise it is read only if the current user sent it.
                        if (SisApp.bearerToken == friend.idRoom) {
                            friend.isRead = true
                        } else {
                            friend.isRead = message.idSender == StaticConfig.UID
                        }
                        FriendDB.getInstance(this@MainActivity).updateListFriend(friend)
                        // The loop keeps iterating the earlier list held in `list`, while later
                        // readers see the reloaded one.
                        SisApp.listFriend =
                            FriendDB.getInstance(this@MainActivity).listFriend
                        val currentPosition = viewPager.currentItem
                        if (3 == currentPosition) {
                            val chatFragment = pagerAdapter.getItem(3) as? ChatFragment
                            chatFragment?.refreshList()
                        }
                    }
                }
                // This check runs for every message type, so a non-text message still lets the
                // friend's stored read state decide the badge.
                if (!friend.isRead) {
                    ret = true
                }
            }
        }
        if (ret) {
            showBadgeOnTab(3)
        } else {
            hideBadgeOnTab(3)
        }
    }

    // Loads the layer list and swaps in the given base icon plus a CircleBadgeDrawable whose dot
    // follows `visible`.
    private fun buildBadgeIcon(iconRes: Int, visible: Boolean): Drawable {
        val badgeRes = R.drawable.layer_toolbar_badge_icon
        val layers = ContextCompat.getDrawable(this, badgeRes) as LayerDrawable
        val baseIcon = ContextCompat.getDrawable(this, iconRes)
        val badge = CircleBadgeDrawable(this)
        badge.setBadgeVisible(visible)
        // mutate() gives this LayerDrawable its own state, so swapping layers does not change
        // other drawables loaded from the same resource.
        layers.mutate()
        layers.setDrawableByLayerId(R.id.badge_layer, badge)
        layers.setDrawableByLayerId(R.id.badge_base_icon, baseIcon)
        return layers
    }

    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
    // return at once; the request is launched only when the permission is not already held.
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Rebuilds the up indicator, which serves as the notice button, with or without the dot; it
    // does nothing when there is no action bar.
    private fun updateNoticeIcon() {
        val actionBar = supportActionBar ?: return
        actionBar.setHomeAsUpIndicator(
            buildBadgeIcon(
                R.drawable.ic_toolbar_notice,
                noticeAlarm?.isNew() == true
            )
        )
    }

    // Used for back presses and intent actions. It marks the menu item checked itself instead of
    // calling navigationListener, so the re-tap actions, analytics events and refreshMoreTab are
    // not run. Only index 0 sets search visibility; the other indexes leave the search item as it
    // was.
    private fun selectTab(index: Int) {
        LogUtil.d("MainActivity", "clickBottomNavi, index: $index")
        when (index) {
            0 -> {
                supportActionBar?.show()
                setSearchVisible(true)
                navigation.menu.findItem(R.id.tab_meet).isChecked = true
            }

            1 -> {
                supportActionBar?.hide()
                navigation.menu.findItem(R.id.tab_people).isChecked = true
            }

            2 -> {
                supportActionBar?.show()
                navigation.menu.findItem(R.id.tab_place).isChecked = true
            }

            3 -> {
                supportActionBar?.show()
                navigation.menu.findItem(R.id.tab_chat).isChecked = true
            }

            4 -> {
                supportActionBar?.show()
                navigation.menu.findItem(R.id.tab_more).isChecked = true
            }
        }
        viewPager.setCurrentItem(index, false)
    }

    // Turns off item animation and shifting mode on the extended navigation view.
    private fun configureBottomNav(ex: BottomNavigationViewEx) {
        ex.enableAnimation(false)
        ex.enableShiftingMode(false)
    }

    // The Handler is bound to the main looper, so the reset of exitToastShown runs on the UI
    // thread; super.onBackPressed skips this class's override and performs the default back
    // action.
    private fun handleBackPress() {
        if (exitToastShown) {
            super.onBackPressed()
            return
        }
        exitToastShown = true
        showToastDefault(getString(R.string.msg_finish_toast))
        Handler(mainLooper).postDelayed({ exitToastShown = false }, 2_500)
    }

    // The home-as-up slot is reused as the notice button, which onOptionsItemSelected maps to
    // NoticeActivity, and the title is hidden.
    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    // Applies the shared setup, then sets the label text size to 9 and the icons to 24 by 24.
    private fun setupBottomNavigation() {
        configureBottomNav(navigation)
        navigation.setTextSize(9f)
        navigation.setLabelVisibilityMode(1)
        navigation.setIconSize(24f, 24f)
    }

    // limitToLast(1) keeps only the room's newest message in view, so onChildAdded fires once on
    // attach for the current last message and again for each new one. Only onChildAdded acts; the
    // other callbacks just log.
    private fun observeRoomLastMessage(friendUid: String) {
        val firebaseDB = FirebaseDatabase.getInstance()
        val idRoom = FirebaseFriendUtil.getFriendRoomId(friendUid)
        // The path is the MESSAGE child plus the room id that FirebaseFriendUtil derives from the
        // friend uid.
        firebaseDB.getReference("${StaticChild.MESSAGE}/$idRoom")
            .limitToLast(1)
            .addChildEventListener(object : ChildEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    LogUtil.d("MainActivity", "fminjung, room message last 1. onCancelled. occured error?")
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                    LogUtil.d("MainActivity", "fminjung, room message last 1. onChildChanged. dataSnapshot.value : " + dataSnapshot.value)
                }

                // The snapshot value is read as a map of fields, which the Message constructor
                // takes.
                override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                    LogUtil.d("MainActivity", "fminjung, room message last 1. onChildAdded. value : " + dataSnapshot.value)
                    @Suppress("UNCHECKED_CAST")
                    val msgData = dataSnapshot.value as java.util.HashMap<String, Any>
                    val message = Message(msgData)
                    if (0 == message.type) {
                        applyMessageToFriend(message)
                        // A sender who is neither a known friend id nor the current user has no
                        // friend row yet, so the first applyMessageToFriend finds no match. After
                        // addFriend succeeds, the list is reloaded, the chat page refreshed and
                        // the message applied again so the new row gets its last message and its
                        // badge state.
                        if (!SisApp.listFriendId!!.contains(
                                message.idSender
                            ) && message.idSender != StaticConfig.UID
                        ) {
                            FirebaseFriendUtil.addFriend(
                                message.idSender,
                                message.text,
                                message.timestamp
                            ) { success ->
                                if (success == true) {
                                    SisApp.listFriend =
                                        FriendDB.getInstance(this@MainActivity).listFriend
                                    if (3 == viewPager.currentItem) {
                                        val chatFragment = pagerAdapter.getItem(3) as? ChatFragment
                                        chatFragment?.refreshList()
                                    }
                                    applyMessageToFriend(message)
                                }
                            }
                        }
                    }
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {
                    LogUtil.d("MainActivity", "fminjung, room message last 1. onChildMoved. dataSnapshot.value : " + dataSnapshot.value)
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    LogUtil.d("MainActivity", "fminjung, room message last 1. onChildRemoved. dataSnapshot.value : " + dataSnapshot.value)
                }
            })
    }

    // Fetches the popups for "ANDROID" on the io scheduler and handles them on the main thread. A
    // popup is queued when its idx is not in the confirm map, or when it is not ONCE and the
    // current time is after its saved expiry; an idx of type ONCE in the map is never queued
    // again. If any popup is queued, the first one is shown and the rest follow through the close
    // callbacks.
    private fun loadNoticePopups() {
        addDisposable(
            SisApp.getUserInfoService().getNoticePopupList("ANDROID")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        if (response?.isSuccess()!!) {
                            // A blank preference keeps the current map; otherwise Gson rebuilds
                            // the map with Long keys from the saved JSON.
                            val jsonStr = AppPref.getNoticePopupConfirm()
                            if (!jsonStr.isBlank()) {
                                val gson = Gson()
                                val listType =
                                    object : TypeToken<java.util.HashMap<Long, String>>() {}.type
                                confirmPopupHashMap = gson.fromJson(jsonStr, listType)
                            }
                            LogUtil.d("MainActivity", "loadNoticePopup, confirmPopupHashMap : $confirmPopupHashMap")
                            if (null == confirmPopupHashMap) {
                                LogUtil.e("MainActivity", "loadNoticePopup, confirmPopupHashMap is null!!!!!! = 다시 만듬!! - 이거 널이면 안되는데!")
                                confirmPopupHashMap = java.util.HashMap()
                            }
                            if (null == noticePopupList) {
                                noticePopupList = ArrayList()
                            }

                            val serverData = response.getList()
                            serverData?.let {
                                for (row in it) {
                                    LogUtil.d("MainActivity", "idx : " + row.idx)
                                    LogUtil.d("MainActivity", "popupCloseType : " + row.popupCloseType)
                                    LogUtil.d("MainActivity", "eventType : " + row.eventType)
                                    LogUtil.d("MainActivity", "rurl : " + row.rurl)
                                    LogUtil.d("MainActivity", "imageUrl : " + row.imageUrl)
                                    if (confirmPopupHashMap.containsKey(row.idx)) {
                                        // A recorded ONCE popup falls through here and is not
                                        // added.
                                        if (row.popupCloseType != PopupCloseType.ONCE) {
                                            // ONCE가 아닌 것만 expireDate 를 구해서 비교!

                                            val saveDateStr = confirmPopupHashMap[row.idx] as String
                                            val saveExpireDate = DateUtils.parseDate(saveDateStr)
                                            val today = Calendar.getInstance().time
                                            val isExpired = today.after(saveExpireDate)
                                            if (isExpired) {
                                                noticePopupList!!.add(row)
                                            }
                                            LogUtil.d("MainActivity", row.idx.toString() + " saveExpireDate : " + saveExpireDate + " , today : " + today + " ")
                                        }
                                    } else {
                                        noticePopupList!!.add(row)
                                    }
                                }
                            }
                            // The chain starts at index 0; each close shows index + 1 until the
                            // last one.
                            if (noticePopupList!!.size > 0) {
                                showNoticePopupAt(0)
                            }
                        }
                    },
                    { t -> t?.printStackTrace() }
                )
        )
    }

    // The click callback acts on the popup's eventType and then logs "mp_click" with its idx. The
    // close callback records an expiry when the closing view's tag is true, and again for ONCE
    // popups whatever the tag. The map is saved to AppPref only when the last popup closes;
    // otherwise the next one is shown.
    private fun showNoticePopup(index: Int, row: NoticePopup) {
        noticeDialog = NoticePopupDialog(
            row,
            { it ->
                when(row.eventType) {
                    NoticeEventType.INLINK -> openWebPage(row.rurl)
                    NoticeEventType.OUTLINK -> openInBrowser(row.rurl)
                    NoticeEventType.INVITE -> openSettingInvite()
                    NoticeEventType.PUSH -> openSettingPush()
                    NoticeEventType.UPDATE -> openSettingUpdate()
                    NoticeEventType.REPORT -> openSettingReport(row.idx)
                    NoticeEventType.VISITOR -> LogUtil.d("MainActivity", "notive event type VISITOR")
                    NoticeEventType.NONE -> LogUtil.d("MainActivity", "notive event type NONE")
                    else -> {}
                }
                AnalyticsUtils.logEventWithParam("mp_click", "mp_id", row.idx.toString())
            },
            { it ->
                val list = noticePopupList!!
                LogUtil.d("MainActivity", "close, idx: $index, list size: ${list.size}")
                // The expiry is today plus the number of days that getDay returns for the close
                // type; a result of 7 on the 10th of a month stores the 17th.
                if (it.tag as Boolean) {
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.DAY_OF_YEAR,
                        PopupCloseDays.getDay(row.popupCloseType))
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    val expireDateStr = sdf.format(calendar.time)
                    LogUtil.d("expireDateStr : $expireDateStr")
                    confirmPopupHashMap.put(row.idx, expireDateStr)
                }
                // ONCE popups are written here even when the tag is false, which is what keeps
                // them out of later loads.
                if (row.popupCloseType == PopupCloseType.ONCE) {
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.DAY_OF_YEAR, PopupCloseDays.getDay(row.popupCloseType))
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    val expireDateStr = sdf.format(calendar.time)
                    LogUtil.d("ONCE or TODAY, expireDateStr : $expireDateStr")
                    confirmPopupHashMap.put(row.idx, expireDateStr)
                }
                // The map reaches AppPref only here, after the last popup in the list has closed.
                if (index == list.size - 1) {
                    val gson = Gson()
                    val confirmPopupJson = gson.toJson(confirmPopupHashMap)
                    val json = gson.toJson(confirmPopupHashMap)
                    AppPref.setNoticePopupConfirm(json)
                    LogUtil.d("MainActivity", "saving confirmPopupHashMap data : $confirmPopupJson")
                } else {
                    showNoticePopupAt(index + 1)
                }
            }
        )
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, at the cost that the transaction may not survive a restore.
        supportFragmentManager.beginTransaction().add(noticeDialog!!, notiDialogTag).commitAllowingStateLoss()
    }

    // Tied to the refresh_feed button, it only scrolls the feed and does so only while the feed
    // page is current.
    private fun refreshMeetTab() {
        if (viewPager.currentItem == 0) {
            (pagerAdapter.getItem(0) as FeedFragment).scrollToTop()
        }
    }

    // count - 1 is the last page, so this finds MyPageFragment whether or not the people page was
    // added.
    private fun refreshMoreTab() {
        (pagerAdapter.getItem(pagerAdapter.count - 1) as MyPageFragment).refreshSubscription()
    }

    // The induce flag is set before the dialog appears, so onCreate does not show it again on
    // later launches. Both buttons look the dialog up by tag to dismiss it; only the positive one
    // calls updatePushState(true).
    private fun showNotificationSettingPopup() {
        AppPref.setInducePush(true)
        AnalyticsUtils.logEvent("popup_set_noti_view")
        val dialog = LabeledButtonDialogFragment("", "아, 알림설정이 꺼져있어요.\n대화가 도착하면 알려드릴까요?", "싫어요",
                { it ->
                    val fragment = supportFragmentManager.findFragmentByTag(alarmDialogTag)
                    if (fragment != null && fragment is LabeledButtonDialogFragment) {
                        fragment.dismiss()
                        AnalyticsUtils.logEvent("popup_set_noti_cancel")
                    }
                }, "알려주세요",
                { it ->
                    val fragment = supportFragmentManager.findFragmentByTag(alarmDialogTag)
                    if (fragment != null && fragment is LabeledButtonDialogFragment) {
                        fragment.dismiss()
                        AnalyticsUtils.logEvent("popup_set_noti_on")
                        updatePushState(true)
                    }

                })
        dialog.show(supportFragmentManager, alarmDialogTag)
    }

    // index must lie within noticePopupList, otherwise the list access throws.
    private fun showNoticePopupAt(index: Int) {
        val list = noticePopupList!!
        showNoticePopup(index, list[index])
    }

    // For the chat tab it returns early when no badge is shown; for other indexes it removes
    // badgeView without such a check. The navigation view's first child is the menu view whose
    // children are the item views in menu order.
    fun hideBadgeOnTab(index: Int) {
        if (index == 3) {
            if (!this.badgeShown) {
                return
            }
            this.badgeShown = false
        }
        val bottomNavigationMainView =
            navigation.getChildAt(0) as? BottomNavigationMenuView
        val itemView = bottomNavigationMainView?.getChildAt(index) as? BottomNavigationItemView
        itemView?.removeView(badgeView)
    }

    // On success it stores the notice state and redraws the notice icon; errors are only printed.
    fun loadHomeState() {
        addDisposable(
            SisApp.getUserInfoService().getHomeState()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { resp ->
                        if (resp.isSuccess()) {
                            val state = resp.getState()
                            noticeAlarm = state.notice
                            updateNoticeIcon()
                        }
                    },
                    { t -> t?.printStackTrace() }
                )
        )
    }

    // Shows the loading indicator until the request ends, whether it succeeds or fails.
    private fun updatePushState(visible: Boolean) {
        showLoading()
        addDisposable(
            SisApp.getUserInfoService().setPushState(visible)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { it ->
                        hideLoading()
                        // Success stores the push state as on locally; a failed response clears
                        // the induce flag so that onCreate can offer the popup again.
                        if (it?.isSuccess()!!) {
                            AppPref.setPushState(true)
                        } else {
                            //실패시에 성공이였다면 다음에도 보여주기 위함
                            AppPref.setInducePush(false)
                        }
                    },
                    { it ->
                        hideLoading()
                        // Errors go to handleError first, and the stack trace is printed only if
                        // it did not handle them; the induce flag stays set in that case.
                        val handled = handleError(it)
                        if (!handled) {
                            it.printStackTrace()
                        }
                    }
                )
        )
    }

    // Showing search requires isLockEnabled() to return true; hiding is always applied. Before the
    // menu exists this does nothing, and onCreateOptionsMenu applies the value again.
    private fun setSearchVisible(visible: Boolean) {
        if (visible) {
            if (!this.isLockEnabled()) {
                return
            }
        }

        optionsMenu?.findItem(R.id.search)?.setVisible(visible)
    }

    // Request code 0 makes onActivityResult reload the feed and the profile image.
    fun startProfileRegister() {
        val intent = Intent(this, ProfileEditActivity::class.java)
        startActivityForResult(intent, 0)
    }

    // Request code 1 makes onActivityResult refresh the people page instead.
    fun startProfileEdit() {
        val intent = Intent(this, ProfileEditActivity::class.java)
        startActivityForResult(intent, 1)
    }

    // Maps the list type to a matching analytics parameter and profile enter type; any other view
    // type opens nothing.
    fun openProfileFromList(user: User, viewType: PeopleListFragment.ViewType) {
        when (viewType) {
            PeopleListFragment.ViewType.near -> {
                AnalyticsUtils.logEventWithEnterBy("profile", FirebaseAnalyticsParam.PEOPLE_NEAR.getText())
                startActivity(ProfileActivity.start(this, user.uid, ProfileViewEnterType.PEOPLE_NEAR))
            }
            PeopleListFragment.ViewType.hot -> {
                AnalyticsUtils.logEventWithEnterBy("profile", FirebaseAnalyticsParam.PEOPLE_HOT.getText())
                startActivity(ProfileActivity.start(this, user.uid, ProfileViewEnterType.PEOPLE_HOT))
            }
            PeopleListFragment.ViewType.new -> {
                AnalyticsUtils.logEventWithEnterBy("profile", FirebaseAnalyticsParam.PEOPLE_NEW.getText())
                startActivity(ProfileActivity.start(this, user.uid, ProfileViewEnterType.PEOPLE_NEW))
            }
            else -> {}
        }
    }

    // An empty uid opens nothing; otherwise `liked` chooses between the like-me and favorite entry
    // paths.
    fun openProfileFromLike(user: User, liked: Boolean) {
        if (user.uid.length == 0) {
            return
        }
        if (liked) {
            AnalyticsUtils.logEventWithEnterBy("profile", FirebaseAnalyticsParam.PEOPLE_LIKEME.getText())
            startActivity(ProfileActivity.start(this, user.uid, ProfileViewEnterType.PEOPLE_LIKEME))
        } else {
            AnalyticsUtils.logEventWithEnterBy("profile", FirebaseAnalyticsParam.PEOPLE_FAV.getText())
            startActivity(ProfileActivity.start(this, user.uid, ProfileViewEnterType.PEOPLE_FAV))
        }
    }

    // Inflates a new badge view and attaches it to the item view at `index`; for the chat tab a
    // second call while the badge is shown returns early.
    fun showBadgeOnTab(index: Int) {
        val bottomNavigationMainView =
            navigation.getChildAt(0) as? BottomNavigationMenuView
        val itemView = bottomNavigationMainView?.getChildAt(index) as? BottomNavigationItemView
        if (index == 3) {
            if (this.badgeShown) {
                return
            }
            this.badgeShown = true
        }
        // Inflating with the parent but attachToRoot false gives the view layout params, which the
        // `!!` below relies on; they are copied and set to top-center with the dimension margins.
        badgeView = LayoutInflater.from(this).inflate(R.layout.component_badge, bottomNavigationMainView, false)
        val badgeParams = FrameLayout.LayoutParams(badgeView?.getLayoutParams()!!).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = resources.getDimension(R.dimen.badge_margin_top).toInt()
            leftMargin = resources.getDimension(R.dimen.badge_margin_left).toInt()
        }
        itemView?.addView(badgeView, badgeParams)
    }

    // Each friend uid reported by watchFriendList gets its own room listener through
    // observeRoomLastMessage.
    fun observeChatListEvents() {
        LogUtil.d("MainActivity", "setChatListEventTrigger - friend loadData, start.")
        FirebaseFriendUtil.watchFriendList(this) { friendUid ->
            observeRoomLastMessage(friendUid as String)
        }
    }

    // Replaces the view that hideBadgeOnTab will later remove.
    fun setBadge(view: View?) {
        badgeView = view
    }

    // For request 0 a RESULT_OK reloads the feed; either way the last page reloads the profile
    // image, and the early return skips the super call. Request 1 refreshes page 1 only when
    // isLockEnabled() is true.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            0 -> {
                if (resultCode == Activity.RESULT_OK) {
                    LogUtil.d("MainActivity", "프로필 등록 or 수정 성공")
                    val f = pagerAdapter.getItem(0) as FeedFragment
                    f.showList()
                    f.reload()
                } else {
                    LogUtil.d("MainActivity", "프로필 등록 취소")
                }
                val f = pagerAdapter.getItem(pagerAdapter.count - 1) as MyPageFragment
                f.loadProfileImage()
                return
            }
            1 -> {
                if (isLockEnabled()) {
                    val f = pagerAdapter.getItem(1) as PeopleTabFragment
                    f.onTabSelected()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // From any tab other than the first, back returns to the first tab; on the first tab the
    // double-press exit applies.
    override fun onBackPressed() {
        if (navigation.menu.findItem(R.id.tab_people).isChecked ||
            navigation.menu.findItem(R.id.tab_place).isChecked ||
            navigation.menu.findItem(R.id.tab_chat).isChecked ||
            navigation.menu.findItem(R.id.tab_more).isChecked) {
            selectTab(0)
        } else {
            handleBackPress()
        }
    }

    // Order matters: the toolbar and navigation are set up before the pages, the first tab is
    // selected before the intent is read, and the popups, push prompt and permission request come
    // last.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main)

        setupToolbar()

        permissionManager = PermissionHelper(
            this,
            listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            1000)

        navigation.setOnNavigationItemSelectedListener(navigationListener)
        setupBottomNavigation()

        pagerAdapter = TabPagerAdapter(supportFragmentManager)
        pagerAdapter.addFragment(FeedFragment(), getString(R.string.title_meet))
        // The people page is added only when the location permission is held, so the pager holds
        // four or five pages.
        if (permissionManager.hasAllPermissionsGranted()) {
            SisApp.stopLocationUpdates()
            pagerAdapter.addFragment(PeopleTabFragment(), getString(R.string.title_people))
        }
        pagerAdapter.addFragment(PlaceFragment(), getString(R.string.title_place))
        pagerAdapter.addFragment(ChatFragment(), getString(R.string.title_chat))
        pagerAdapter.addFragment(MyPageFragment(), getString(R.string.title_more))
        viewPager.setAdapter(pagerAdapter)
        // An offscreen limit of 5 keeps every page attached instead of recreating it when
        // switching tabs.
        viewPager.setOffscreenPageLimit(5)

        selectTab(0)

        // Each action is run later on the main looper instead of inline, 200 ms for profile and
        // chat list and 400 ms for chat detail.
        intent?.let { givenIntent ->
            givenIntent.action?.let { action ->
                when (action) {
                    "action_profile" -> {
                        Handler(this.getMainLooper()).postDelayed({ startProfileRegister() }, 200)
                    }
                    "com.dormetro.android.action.VIEW_CHAT_LIST" -> {
                        Handler(this.getMainLooper()).postDelayed({ selectTab(3) }, 200)
                    }
                    "com.dormetro.android.action.VIEW_CHAT_DETAIL" -> {
                        Handler(this.getMainLooper()).postDelayed({
                            // A blank "chat_uid" opens nothing; otherwise any running loading
                            // indicator is hidden before the chat opens.
                            val bundle = intent.extras!!
                            val uid = bundle.getString("chat_uid", "")
                            if (!uid.isBlank()) {
                                if (isLoadingActive()) {
                                    hideLoading()
                                }
                                openChatWithFirebaseUid(uid)
                            }
                        }, 400)
                    }
                }
            }
            // Any extras bundle sets noticeIdx, defaulting to -1 when the key is missing.
            givenIntent.extras?.let { bundle ->
                noticeIdx = bundle.getLong("extra_noti_idx", -1)
            }
        }

        val refreshFeed = findViewById<ImageView>(R.id.refresh_feed)
        refreshFeed.setOnClickListener {
            refreshMeetTab()
        }

        loadNoticePopups()

        // The push prompt appears only when push is off and the user has not been asked before.
        if (!AppPref.isPushState() && !AppPref.isInducePush()) {
            showNotificationSettingPopup()
        }

        requestNotificationPermission()
        setupInsets()
    }

    // The search item starts visible only when isLockEnabled() returns true.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_activity, menu)
        optionsMenu = menu
        setSearchVisible(isLockEnabled())
        return true
    }

    // Drops the reference to the last popup dialog before the activity is torn down.
    override fun onDestroy() {
        if (noticeDialog != null) {
            noticeDialog = null
        }
        super.onDestroy()
    }

    // The search item opens SearchActivity and the home item, the notice icon, opens
    // NoticeActivity; each logs its analytics event first.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.search -> {
                AnalyticsUtils.logEvent("search")
                val intent = Intent(this, SearchActivity::class.java)
                startActivity(intent)
                true
            }
            item.itemId == android.R.id.home -> {
                AnalyticsUtils.logEvent("menu_notice")
                val intent = Intent(this, NoticeActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Location updates run while this screen is shown and stop when it is paused.
    // Both happen only if the permission is granted.
    override fun onPause() {
        super.onPause()
        if (permissionManager.hasAllPermissionsGranted()) {
            SisApp.stopLocationUpdates()
        }
    }

    // Only request code 1000 is handled; if PermissionHelper reports that not every permission was
    // granted, the activity finishes.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1000) {
            val isGrantedAll =
                permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
            if (!isGrantedAll) {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws the notice icon from the stored noticeAlarm on every return to this screen.
        updateNoticeIcon()
        if (permissionManager.hasAllPermissionsGranted()) {
            SisApp.startLocationUpdates()
        }
    }
}
