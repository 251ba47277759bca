/*
 * Runs a one-to-one chat screen whose messages live in Firebase Realtime Database under the room's
 * message path. onCreate builds a ChatRoomManager from intent extras, starts its room-state check,
 * wires the views and adapter, and attaches a limitToLast(15) child listener. That listener fills
 * the shared conversation list and stays attached for live messages until onDestroy. Scrolling to
 * the top pages older messages from the endAt key. The flags isLoadingMore, isInitialLoaded and
 * isAtBottom gate paging and scrolling. Leaving and blocking both end in a two-step friend removal
 * that finishes the activity with a result intent.
 */
package com.dormetro.android.ui.chat

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.emoji2.widget.EmojiTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.auth0.android.jwt.JWT
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.FriendDB
import com.dormetro.android.chat.data.StaticChild
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.chat.model.Conversation
import com.dormetro.android.chat.model.Message
import com.dormetro.android.enumtype.FirebaseAnalyticsParam
import com.dormetro.android.enumtype.FromType
import com.dormetro.android.enumtype.ProfileViewEnterType
import com.dormetro.android.ui.main.MainActivity
import com.dormetro.android.ui.profile.ProfileActivity
import com.dormetro.android.ui.setting.SettingActivity
import com.dormetro.android.utils.AnalyticsUtils.instance as AnalyticsUtils
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.DateUtils.instance as DateUtils
import com.dormetro.android.utils.FirebaseFriendUtil
import com.dormetro.android.view.BottomSheetListView
import com.dormetro.android.view.ContainerViewHolder
import app.base.BaseActivity
import app.dialog.AlertDialogFragment
import app.dialog.ItemPickerSheet
import app.dialog.LabeledButtonDialogFragment
import app.ui.hideKeyboard
import app.user.ChatUser
import com.bumptech.glide.Glide
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_chat.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.chat.ChatRoomManager
import app.chat.RoomState
import app.base.BaseBottomSheetDialog

class ChatActivity : BaseActivity() {
    /**
     * Shared with ChatAdapter, which holds the same instance, so every change to listMessageData
     * must be followed by an adapter notify before the list is drawn again.
     */
    private lateinit var conversation: Conversation
    private var chatAdapter: ChatAdapter? = null
    private lateinit var chatRoom: ChatRoomManager
    /**
     * Kept so onDestroy can detach the live message listener; while it is attached it keeps
     * calling back into this activity.
     */
    private var messageListener: ChildEventListener? = null
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Becomes true once the start of the room is reached or once the user's own exit marker is
     * loaded; after that, scrolling to the top no longer pages.
     */
    private var isInitialLoaded = false
    /**
     * Mirrors the loading indicator: set by setLoading and cleared by clearLoading. It starts true
     * because onCreate calls setLoading, so paging stays blocked until the first load settles.
     */
    private var isLoadingMore = false
    /**
     * Start time of the current older-page request, used to keep the indicator visible for about
     * one second.
     */
    private var loadStartTime: Long = 0
    /**
     * True only while an onChildAdded body is running; the debounced runnable checks it before it
     * renders the initial batch.
     */
    private var isFirstLoading = false
    /**
     * False during the first burst of onChildAdded calls. The first debounced render sets it true,
     * and from then on each new message is drawn and scrolled to at once, and paging is enabled.
     */
    private var isAtBottom = false

    /**
     * Key of the oldest loaded message and the inclusive upper bound for the next older page; null
     * means there is nothing to page from.
     */
    private var endAt: String? = null

    /**
     * Reused only to debounce the initial render; each new child cancels the previously posted
     * runnable.
     */
    private var handler: Handler? = null
    private lateinit var launcher: ActivityResultLauncher<Intent>

    /**
     * Decides in finish whether the main screen is brought back; it defaults to MAIN when the
     * extra is absent.
     */
    private var fromType = FromType.MAIN

    companion object {
        const val TAG = "ChatActivity"
        const val TAG_CHAT_EXIT = "TAG_CHAT_EXIT"
        const val TAG_BLOCK_DIALOG_FRAGMENT = "alert_block"
        const val TAG_BLOCK_COMPLETE_DIALOG_FRAGMENT = "alert_block_complete"
        const val TAG_REPORT_DIALOG_FRAGMENT = "reportDialog"
        /**
         * Page size for both the live listener window and each older-page query.
         */
        const val ITEM_COUNT_BY_PAGE = 15
    }

    /**
     * When the chat was opened from a push notification, MainActivity is started with CLEAR_TOP
     * and SINGLE_TOP so it is reused and brought forward instead of leaving the user with no
     * screen behind the chat.
     */
    override fun finish() {
        if (fromType == FromType.PUSH) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        super.finish()
    }


    override fun onBackPressed() {
        // Routed through finish so the push case above also applies to the back button.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        /** 로딩중 true */
        setLoading()

        val bundle = intent.extras
        if (bundle != null) {
            val from: Serializable? = bundle.getSerializable("from")
            // A non-null "from" extra must be a FromType, or the cast throws.
            fromType = if (from == null) FromType.MAIN else from as FromType

            val idFriend = bundle.getString(StaticConfig.INTENT_KEY_CHAT_ID)
            val roomId =
                bundle.getString(StaticConfig.INTENT_KEY_CHAT_ROOM_ID)
            val friendName = bundle.getString(StaticConfig.INTENT_KEY_CHAT_FRIEND)
            val friendAvata = bundle.getString(StaticConfig.INTENT_KEY_CHAT_AVATA)
            val suid = bundle.getString(StaticConfig.INTENT_KEY_CHAT_SUID)
            tvTitle.text = friendName
            // The friend id, name, avatar and suid are required; the room id is optional and only
            // overrides the ChatRoomManager default when present.
            if (idFriend == null || friendName == null || suid == null || friendAvata == null) {
                // On confirm the alert finishes the screen; the return skips the rest of onCreate,
                // which reads chatRoom.
                showAlertWithListener("대화를 시작할 수 없습니다.") { v ->
                    finish()
                }
                return
            }
            LogUtil.debug(TAG, "채팅방 상태 확인")
            chatRoom = ChatRoomManager(
                ChatUser(
                    idFriend,
                    suid,
                    friendName,
                    friendAvata
                )
            )
            roomId?.let {
                // Overrides the manager's default room id only when the intent carries one.
                chatRoom.roomId = it
            }
        }
        LogUtil.debug(TAG, "onCreate, roomId : ${chatRoom.roomId}" + ", state : ${chatRoom.roomState}")
        // Room-state checking runs in a main-thread coroutine without being awaited, so onCreate
        // continues at once and roomState may change after this point.
        CoroutineScope(Dispatchers.Main).launch {
            chatRoom.checkRoomState()
        }
        // Must exist before initViews, because ChatAdapter receives this same instance in its
        // constructor.
        conversation = Conversation()
        initViews()
        FriendDB.getInstance(this)
            .updateMessageRead(
                chatRoom.friend.firebaseUid
            )
        // Refreshes the app-wide friend list from the local FriendDB.
        SisApp.listFriend = FriendDB.getInstance(SisApp.context).listFriend
        // Holds the room id for as long as the screen lives; onDestroy resets it to an empty
        // string.
        SisApp.bearerToken = chatRoom.roomId
        // Listener callbacks are delivered later on the main thread, so the adapter attached on
        // the next line is in place before any message arrives.
        loadFirstConversation()
        rvChat.adapter = chatAdapter
        rvChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstVisibleItemPosition = layoutManager?.findFirstVisibleItemPosition()!!
                // Paging starts only when no load is running, older history remains, the initial
                // batch has settled, and the first item is visible, meaning the list is scrolled
                // to the top.
                if (!isLoadingMore && !isInitialLoaded && isAtBottom && firstVisibleItemPosition == 0) {
                    loadPrevConversation()
                }
            }
        })
        // Runs alongside the message load; a blocked answer switches to the blocked layout
        // whenever it arrives.
        checkBlockState()
        LogUtil.debug(TAG, "onCreate --------- finish")

        setupInsets()
        applyInsetsPadding(containerChat)
    }

    /**
     * The token set from the room id in onCreate is cleared when the screen goes away, and the
     * room's message listener is removed.
     */
    override fun onDestroy() {
        SisApp.bearerToken = ""
        messageListener?.let {
            // The query is rebuilt with the same path and limitToLast(ITEM_COUNT_BY_PAGE) used in
            // loadFirstConversation, and the stored listener is detached from it.
            FirebaseDatabase.getInstance().getReference(StaticChild.MESSAGE + "/" + chatRoom.roomId)
                .limitToLast(ITEM_COUNT_BY_PAGE).removeEventListener(it)
        }
        super.onDestroy()
    }


    //Load Conversation
    private fun loadFirstConversation() {
        LogUtil.debug(TAG, "loadFirstConversation")
        // One-shot read of only the last message, used for the empty-room case: with no children,
        // onChildAdded never fires, so the debounced clearLoading would never run and the
        // indicator would stay up.
        FirebaseDatabase.getInstance()
            .getReference(StaticChild.MESSAGE + "/" + chatRoom.roomId)
            .limitToLast(1).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    LogUtil.debug(TAG, "loadFirstConversation. limit1, onCancelled.")
                    clearLoading()
                    showToast("대화를 불러오지 못했습니다")
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (!dataSnapshot.exists() || dataSnapshot.childrenCount.toInt() == 0) {
                        LogUtil.debug(TAG, "loadFirstConversation. limit1, onDataChange. - nothing.")
                        clearLoading()
                    }
                }

            })
        // The last 15 messages arrive one onChildAdded call at a time, oldest first, and new
        // messages keep arriving through the same listener until onDestroy removes it.
        messageListener = FirebaseDatabase.getInstance()
            .getReference(StaticChild.MESSAGE + "/" + chatRoom.roomId)
            .limitToLast(ITEM_COUNT_BY_PAGE)
            .addChildEventListener(object : ChildEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onChildMoved(snapshot: DataSnapshot, p1: String?) {

                }

                override fun onChildChanged(snapshot: DataSnapshot, p1: String?) {
                }

                // Called once for each of the last 15 messages at start, and then for each message
                // pushed later, including the user's own sends from btnSend.
                override fun onChildAdded(snapshot: DataSnapshot, key: String?) {
                    if (snapshot.value != null) {
                        isFirstLoading = true

                        LogUtil.info("isFirstLoading change true, state : ${isFirstLoading}")
                        var map = snapshot.value as HashMap<String, Any?>
                        var mess = Message(map)

                        // Exit markers get display text naming who left: the user's own nickname
                        // from AppPref when they sent it, otherwise the friend's nickname.
                        if (mess.type == Message.MSG_TYPE_EXIT || mess.type == Message.MSG_TYPE_EXIT_WITH_BLOCK) {
                            if (StaticConfig.UID == mess.idSender) {

                                //탈주한 유저가 본인일 경우
                                mess.text =
                                    "${AppPref.getUserInfo().userInfo?.nickname}님이 대화방을 나갔습니다."
                            } else {
                                mess.text = "${chatRoom.friend.nickname}님이 대화방을 나갔습니다."
                            }
                        }

                        // Only the first child delivered, which is the oldest of the initial
                        // window, sets endAt; later live messages leave it alone while it is
                        // non-null.
                        if (endAt == null) {
                            endAt = snapshot.key
                        }

                        // The user's own exit marker empties the list, so only messages after
                        // their last exit stay visible, and paging stops. For example, a window
                        // [a, b, myExit, c, d] leaves [c, d] displayed.
                        if ((mess.type == Message.MSG_TYPE_EXIT || mess.type == Message.MSG_TYPE_EXIT_WITH_BLOCK) && StaticConfig.UID == mess.idSender) {
                            // 탈주, 탈주 with 차단 && 내가 보낸 메세지
                            conversation.listMessageData.clear()
                            isInitialLoaded = true
                        } else {
                            conversation.listMessageData.add(mess)
                        }

                        isFirstLoading = false
                        LogUtil.info("isFirstLoading change false, state : ${isFirstLoading}")
                        // After the first batch has settled, each message is drawn and scrolled to
                        // immediately; a block-exit marker also marks the room blocked and swaps
                        // in the blocked layout.
                        if (isAtBottom) {

                            if (mess.type == Message.MSG_TYPE_EXIT_WITH_BLOCK) {
                                chatRoom.setBlocked(true)
                                etChat.hideKeyboard()
                                showBlockedLayout()
                            }

                            chatAdapter!!.notifyDataSetChanged()
                            layoutManager!!.scrollToPosition(conversation.listMessageData.size - 1)
                        } else {
                            // During the initial burst each child cancels the pending runnable and
                            // posts a new one 500 ms out. With 15 children arriving in quick
                            // succession, a single notify, scroll and clearLoading run about 500
                            // ms after the 15th.
                            handler?.removeCallbacksAndMessages(null)
                            handler = Handler(mainLooper)
                            handler?.postDelayed({
                                if (isFirstLoading) {
                                    LogUtil.info("Handler check, isFirstLoading is not finish. state : ${isFirstLoading}")
                                } else {
                                    LogUtil.info("Handler check, isFirstLoading is finish!!! state : ${isFirstLoading}")
                                    // Setting this here is what enables both immediate rendering
                                    // and older-page loading from now on.
                                    isAtBottom = true
                                    chatAdapter!!.notifyDataSetChanged()
                                    layoutManager!!.scrollToPosition(conversation.listMessageData.size - 1)
                                    clearLoading()
                                }
                            }, 500)
                        }
                    }
                }

                override fun onChildRemoved(p0: DataSnapshot) {

                }

            })
    }

    /**
     * setLoading and clearLoading keep isLoadingMore in step with the indicator; each load path
     * pairs one call with the other.
     */
    private fun setLoading() {
        isLoadingMore = true
        showLoading()
    }

    private fun clearLoading() {
        hideLoading()
        isLoadingMore = false
    }

    private fun loadPrevConversation() {
        LogUtil.info("loadPrevConversation, endAt : ${endAt}")
        // With no oldest key, because the room is empty or the last page returned nothing, there
        // is nothing to page from.
        if (endAt == null) {
            return
        }
        // Recorded before the request so the delay before rendering can be computed when data
        // arrives.
        loadStartTime = System.currentTimeMillis()
        setLoading()

        val db = FirebaseDatabase.getInstance()
        // endAt is inclusive, so the page ends with the message already shown at the top. For
        // example, with endAt k20 the query returns k6 to k20; k20 is skipped below, 14 messages
        // are added, and endAt becomes k6.
        var query = db.getReference(StaticChild.MESSAGE + "/" + chatRoom.roomId)
            .orderByKey().endAt(endAt).limitToLast(ITEM_COUNT_BY_PAGE)
        query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Reset first so that an empty result leaves endAt null, which makes the next
                // loadPrevConversation return early.
                endAt = null
                var i = 0
                var firstExitFlagPosition = -1
                val array = mutableListOf<Message>()
                snapshot.children.forEach {
                    var map = it.value as HashMap<String, Any?>
                    var mess = Message(map)

                    if ((mess.type == Message.MSG_TYPE_EXIT || mess.type == Message.MSG_TYPE_EXIT_WITH_BLOCK)) {
                        // In older pages every exit marker is labelled with the friend's nickname,
                        // whoever sent it.
                        mess.text = "${chatRoom.friend.nickname}님이 대화방을 나갔습니다."
                    }

                    if (i == 0) {
                        endAt = it.key
                    }

                    // Skips the last child, which duplicates the current top message because endAt
                    // is inclusive.
                    if (i != snapshot.childrenCount.toInt() - 1) {
                        // If the user left more than once within the page, the later marker
                        // overwrites the earlier position, so only messages after the last own
                        // exit are kept.
                        if ((mess.type == Message.MSG_TYPE_EXIT || mess.type == Message.MSG_TYPE_EXIT_WITH_BLOCK) && StaticConfig.UID == mess.idSender) {
                            // 탈주, 탈주 with 차단 && 내가 보낸 메세지
                            firstExitFlagPosition = i
                            isInitialLoaded = true
                        }

                        array.add(mess)
                    }

                    i++
                }

                // Fewer children than a full page means the start of the room was reached.
                if (snapshot.childrenCount.toInt() < ITEM_COUNT_BY_PAGE) {
                    isInitialLoaded = true
                }
                // j is both the insert index and the insert count, so the kept messages go to the
                // head of the list in their original order.
                var j = 0

                array.forEachIndexed { index, message ->
                    if (firstExitFlagPosition < index) {
                        conversation.listMessageData.add(j++, message)
                    }
                }

                // Keeps the indicator visible for about one second in total. A 300 ms response
                // waits another 700 ms, while a 1500 ms response waits only 100 ms.
                var loadDueTime = System.currentTimeMillis() - loadStartTime
                if (loadDueTime > 1000) {
                    loadDueTime = 100
                } else {
                    loadDueTime = 1000 - loadDueTime
                }

                Handler(mainLooper).postDelayed({
                    // The list was already changed above; here the adapter is told that positions
                    // 0 to j-1 are new, which keeps the current rows in place below them.
                    chatAdapter!!.notifyItemRangeInserted(0, j)
                    clearLoading()
                }, loadDueTime)

            }

            override fun onCancelled(p0: DatabaseError) {
                clearLoading()
                showToast("이전 대화를 불러오지 못했습니다")
            }

        })
    }

    /** region BlockDialog */
    private fun showBlockDialog() {
        // Both buttons find the dialog by its tag before they act; the block button calls
        // blockUser only after finding and dismissing it.
        val nickname = chatRoom.friend.nickname
        LabeledButtonDialogFragment(
            String.format(
                getString(R.string.chat_block_title),
                nickname
            ),
            getString(R.string.chat_block_msg),
            getString(R.string.cancel),
            { v ->
                val blockDialog = supportFragmentManager.findFragmentByTag(TAG_BLOCK_DIALOG_FRAGMENT)
                if (blockDialog != null && blockDialog is LabeledButtonDialogFragment) {
                    blockDialog.dismiss()
                }
            },
            getString(R.string.block),
            { view ->
                val blockDialog = supportFragmentManager.findFragmentByTag(TAG_BLOCK_DIALOG_FRAGMENT)
                if (blockDialog != null && blockDialog is LabeledButtonDialogFragment) {
                    blockDialog.dismiss()
                    blockUser()
                }
            }
        ).show(
            supportFragmentManager, TAG_BLOCK_DIALOG_FRAGMENT
        )
    }

    private fun showBlockCompleteDialog() {
        // The confirm button closes the dialog and then runs finishAfterBlock, which removes the
        // friend and ends the screen; nothing else closes this dialog.
        BlockCompleteDialogFragment(
            nickname = chatRoom.friend.nickname,
            confirmListener = { view ->
                val blockCompleteDialog =
                    supportFragmentManager.findFragmentByTag(TAG_BLOCK_COMPLETE_DIALOG_FRAGMENT) as? AlertDialogFragment
                blockCompleteDialog?.dismiss()
                finishAfterBlock()
            }
        ).show(supportFragmentManager, TAG_BLOCK_COMPLETE_DIALOG_FRAGMENT)
    }

    private fun finishAfterBlock() {
        // Reuses the same removal chain as leaving, without pushing another marker, because
        // exitRoomWithBlock already pushed the block marker.
        deleteFriendAndExit(chatRoom.friend.firebaseUid)
    }

    private fun showReportDialog() {
        // Logs the report event with the chat-detail entry point before showing the picker sheet.
        AnalyticsUtils.logEventWithEnterBy(
            "report_chat",
            FirebaseAnalyticsParam.CHAT_DETAIL.text
        )
        ItemPickerSheet().show(
            supportFragmentManager, TAG_REPORT_DIALOG_FRAGMENT
        )
    }
    /** endregion BlockDialog */

    /** region ChatEvent*/
    private fun sendMessage(text: String) {
        // Only the chat service call receives text cut to its first 40 characters; a 55-character
        // message sends 40 there, while btnSend pushes the full content to Firebase.
        val textSend = if (text.length >= 40) {
            text.substring(0, 40)
        } else {
            text
        }
        // Subscribed on the io scheduler without observeOn, so the callbacks run off the main
        // thread; they only log.
        val disposable = SisApp.getChatService().sendMsg(
            chatRoom.friend.uid,
            StaticConfig.UID,
            textSend,
            chatRoom.roomId
        ).subscribeOn(Schedulers.io())
            .subscribe({
                LogUtil.debug(TAG, "result : ${it?.isSuccess}")
            }, {
                it?.printStackTrace()
            })
        addDisposable(disposable)
    }

    private fun initViews() {
        // Loads the friend's avatar through an authorized request and draws it circle-cropped.
        Glide.with(ivProfile.context)
            .load(SisApp.createAuthorizedRequest("https://server.example:8443/api/v1/images/profile/" + chatRoom.friend.avatar))
            .circleCrop()
            .into(ivProfile)
        ivProfile.setOnClickListener {
            AnalyticsUtils.logEventWithEnterBy("profile", FirebaseAnalyticsParam.CHAT_DETAIL.text)
            val intent = ProfileActivity.start(
                this,
                chatRoom.friend.uid,
                ProfileViewEnterType.CHAT
            )
            // The launcher is assigned at the end of initViews, before any click can happen, and
            // was registered during onCreate as registerForActivityResult requires.
            launcher.launch(intent)
        }
        btnGif.setOnClickListener {
            LogUtil.debug(TAG, "onClick btn btnGif")
        }

        ibBack.setOnClickListener {
            onBackPressed()
        }

        ibOption.setOnClickListener {
            OptionDialogFragment().show(supportFragmentManager, "optionDialog")
        }

        btnBlock.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("status", FirebaseAnalyticsParam.BLOCK.text)
            bundle.putString("select_button", FirebaseAnalyticsParam.CTA.text)
            AnalyticsUtils.logEventWithParams("chat_leave", bundle)
            // This button leaves the room through the same path as the options menu, logging the
            // block status.
            exitRoom()
        }

        etChat.addTextChangedListener(object : TextWatcher {
            // The send button is hidden whenever the field is empty, so an empty message cannot be
            // sent from it.
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    btnSend.visibility = View.INVISIBLE
                } else {
                    btnSend.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

        btnSend.setOnClickListener {
            val content = etChat.text.toString().trim()
            if (content.isBlank()) {
                return@setOnClickListener
            }
            AnalyticsUtils.logEvent("chat_send")
            val msg = Message.normal(chatRoom.roomId, content)
            // Runs first so that the room-state handlers and addFriend see this message's text and
            // timestamp. The Firebase push comes last; the message then reaches the screen through
            // the live onChildAdded listener, not by being added here.
            validateFriendship(msg)
            clearInput()
            sendMessage(content)
            FirebaseDatabase.getInstance()
                .reference
                .child(StaticChild.MESSAGE + '/' + chatRoom.roomId).push().setValue(msg)
        }
        // Created here with the conversation built in onCreate; onCreate attaches it to rvChat
        // after loadFirstConversation.
        chatAdapter = ChatAdapter(conversation)

        rvChat.hasFixedSize()

        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvChat.layoutManager = layoutManager
        registerActivityResultLauncher()
    }

    /**
     * Row types come from the message at each position: 2 for an exit, 3 for an exit with block, 1
     * for the user's own message, and 0 for the friend's. The exit checks come first, so the
     * user's own exit marker still renders as an exit row.
     */
    private class ChatAdapter(private val conversation: Conversation) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            return when {
                conversation.listMessageData[position].type == Message.MSG_TYPE_EXIT -> {
                    // 탈주 메세지
                    2
                }
                conversation.listMessageData[position].type == Message.MSG_TYPE_EXIT_WITH_BLOCK -> {
                    // 탈주 with 차단 메세지
                    3
                }
                conversation.listMessageData[position].idSender == StaticConfig.UID -> {
                    // Me
                    1
                }
                else -> {
                    // Friend
                    0
                }
            }
        }

        override fun getItemCount(): Int {
            return conversation.listMessageData.size
        }

        override fun onBindViewHolder(holderCustom: RecyclerView.ViewHolder, position: Int) {
            // Text rows require a non-null timestamp, which the !! below enforces; exit rows never
            // read it.
            val m: Message? = conversation.listMessageData[position]
            if (holderCustom is MyMessageViewHolder) {
                holderCustom.itemView.findViewById<EmojiTextView>(R.id.tvMyMessage).text = m?.text
                holderCustom.itemView.findViewById<TextView>(R.id.tvMyTime).text =
                    DateUtils.formatTimeAmPm(m?.timestamp!!)
                // The date header appears only where the conversation reports a date should show
                // for this position.
                if (conversation.isVisibleDate(position)) {
                    holderCustom.itemView.findViewById<TextView>(R.id.tvMyDate).visibility =
                        View.VISIBLE
                    holderCustom.itemView.findViewById<TextView>(R.id.tvMyDate).text =
                        conversation.getDateText(position)
                } else {
                    holderCustom.itemView.findViewById<TextView>(R.id.tvMyDate).visibility =
                        View.GONE
                }
            } else if (holderCustom is FriendMessageViewHolder) {
                holderCustom.itemView.findViewById<EmojiTextView>(R.id.tvFriendMessage).text =
                    m?.text
                holderCustom.itemView.findViewById<TextView>(R.id.tvFriendTime).text =
                    DateUtils.formatTimeAmPm(m?.timestamp!!)
                if (conversation.isVisibleDate(position)) {
                    holderCustom.itemView.findViewById<TextView>(R.id.tvFriendDate).visibility =
                        View.VISIBLE
                    holderCustom.itemView.findViewById<TextView>(R.id.tvFriendDate).text =
                        conversation.getDateText(position)
                } else {
                    holderCustom.itemView.findViewById<TextView>(R.id.tvFriendDate).visibility =
                        View.GONE
                }
            } else if (holderCustom is ExitMessageViewHolder) {
                holderCustom.itemView.findViewById<TextView>(R.id.tvExitMessage).text =
                    m?.text
                if (conversation.isVisibleDate(position)) {
                    holderCustom.itemView.findViewById<TextView>(R.id.tvExitDate).visibility =
                        View.VISIBLE
                    holderCustom.itemView.findViewById<TextView>(R.id.tvExitDate).text =
                        conversation.getDateText(position)
                } else {
                    holderCustom.itemView.findViewById<TextView>(R.id.tvExitDate).visibility =
                        View.GONE
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> {
                    MyMessageViewHolder(parent)
                }
                // Both exit types share one layout; only their text differs.
                2, 3 -> {
                    ExitMessageViewHolder(parent)
                }
                else -> {
                    FriendMessageViewHolder(parent)
                }
            }
        }

    }

    /**
     * Each holder inflates its own layout without attaching it, as RecyclerView requires.
     */
    private class MyMessageViewHolder(parent: ViewGroup) : ContainerViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_chat_me, parent, false)
    )

    private class FriendMessageViewHolder(parent: ViewGroup) : ContainerViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_chat_friend, parent, false)
    )

    private class ExitMessageViewHolder(parent: ViewGroup) : ContainerViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_chat_exit, parent, false)
    )

    /**
     * Bottom sheet whose list shows the chat_options strings; a tap passes its position to the
     * hosting ChatActivity and then closes the sheet. The cast assumes ChatActivity is the host.
     */
    class OptionDialogFragment : BaseBottomSheetDialog() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val view = this.layoutInflater.inflate(R.layout.dialog_chat_option, container).rootView

            view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                // Despite the method name, this button only closes the sheet.
                onBlockButtonClicked()
            }


            view.findViewById<BottomSheetListView>(R.id.lvOption).adapter =
                activity?.let {
                    ArrayAdapter(
                        it,
                        R.layout.item_option,
                        resources.getStringArray(R.array.chat_options)
                    )
                }
            view.findViewById<BottomSheetListView>(R.id.lvOption).setOnItemClickListener { parent, itemView, position, id ->
                onOptionItemClicked(parent, itemView, position, id)
            }
            return view
        }

        private fun onBlockButtonClicked() {
            dismiss()
        }

        private fun onOptionItemClicked(
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ) {
            (activity as ChatActivity).onOptionSelected(position)
            dismiss()
        }
    }

    /**
     * Positions follow the order of the chat_options array: 0 leaves, 1 reports, 2 blocks.
     * Reordering that array requires changing these branches.
     */
    fun onOptionSelected(position: Int) {
        when (position) {
            0 -> {
                // 대화방 나가기
                LabeledButtonDialogFragment(
                    "",
                    getString(R.string.msg_dialog_chat_exit),
                    getString(R.string.cancel),
                    { view ->
                        val dialog = supportFragmentManager.findFragmentByTag(TAG_CHAT_EXIT)
                        if (dialog != null && dialog is LabeledButtonDialogFragment) {
                            dialog.dismiss()
                        }
                    },
                    getString(R.string.chat_exit),
                    { view ->
                        val dialog = supportFragmentManager.findFragmentByTag(TAG_CHAT_EXIT)
                        if (dialog != null && dialog is LabeledButtonDialogFragment) {
                            dialog.dismiss()
                        }

                        // The leave event carries block and option parameters when the room is
                        // blocked, and no parameters otherwise.
                        if (chatRoom.isBlocked()) {
                            val bundle = Bundle()
                            bundle.putString("status", FirebaseAnalyticsParam.BLOCK.text)
                            bundle.putString("select_button", FirebaseAnalyticsParam.OPTION.text)
                            AnalyticsUtils.logEventWithParams("chat_leave", bundle)
                        } else {
                            // 대화중
                            AnalyticsUtils.logEvent("chat_leave")
                        }

                        exitRoom()
                    }
                ).show(supportFragmentManager, TAG_CHAT_EXIT)
            }
            1 -> {
                // reportDialog
                showReportDialog()
            }
            2 -> {
                // block
                showBlockDialog()
            }
        }
    }

    /**
     * Shows the block-complete title and contents, formatted with the nickname, with only a
     * confirm button; the activity passes the confirm action in at construction.
     */
    class BlockCompleteDialogFragment(
        private val nickname: String,
        private val confirmListener: View.OnClickListener
    ) : DialogFragment() {

        // Used only when the system re-creates the dialog (rotation, process restore); its
        // nickname and listener are gone then, so onCreate closes it.
        constructor() : this("", View.OnClickListener { })

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState != null) {
                dismiss()
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // Of the user's inputs only the confirm button, which drives the leave-after-block
            // flow, closes the dialog.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            return dialog
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = layoutInflater.inflate(R.layout.dialog_block_complete, container).rootView
            rootView.findViewById<TextView>(R.id.tvCompleteTitle).text = String.format(getString(R.string.chat_block_complete_title), nickname)
            rootView.findViewById<TextView>(R.id.tvCompleteContents).text = String.format(getString(R.string.chat_block_complete_contents), nickname)
            // Hidden so that confirm is the only way out, together with the non-cancelable setup
            // above.
            rootView.findViewById<Button>(R.id.btnCancel).visibility = View.GONE
            rootView.findViewById<Button>(R.id.btnConfirm).setTextColor(
                ContextCompat.getColor(
                    SisApp.context,
                    R.color.colorPrimary
                )
            )
            rootView.findViewById<Button>(R.id.btnConfirm).text = getString(R.string.chat_block_complete_ok)
            rootView.findViewById<Button>(R.id.btnConfirm).setOnClickListener(confirmListener)
            return rootView
        }
    }


    private fun blockUser() {
        // Observed on the main thread because success leads to UI work. Success records the block
        // time, logs an event and leaves with a block marker; a failure shows the server's
        // message, if it sent one.
        val disposable =
            SisApp.getUserInfoService()
                .addBlockUser(chatRoom.friend.uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    it?.let {
                        if (it.isSuccess) {
                            SisApp.updateChecker.updateLastBlockTimestamp()

                            AnalyticsUtils.logEvent("chat_block")

                            exitRoomWithBlock()
                        } else {
                            it.resultMessage?.let {
                                showAlert(it)
                            }
                        }

                    }
                }, {
                    it?.printStackTrace()
                })
        addDisposable(disposable)
    }

    private fun checkBlockState() {
        // A successful answer marks the room blocked and hides the input; the flag is a string
        // parsed with toBoolean, so only "true" in any letter case counts as blocked.
        val disposable =
            SisApp.getUserInfoService()
                .blockState(chatRoom.friend.uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    it?.let { response ->
                        if (response.isSuccess) {
                            if (response.result!!["isBlock"]!!.toBoolean()) {
                                LogUtil.debug(TAG, "checkBlockState, result is block. room state: ${chatRoom.roomState}")

                                chatRoom.setBlocked(true)
                                showBlockedLayout()
                            } else {
                                LogUtil.debug(TAG, "checkBlockState, result is non block. room state : ${chatRoom.roomState}")
                            }
                        } else {
                            response.resultMessage?.let {
                                showAlert(it)
                            }
                        }
                    }
                }, {
                    it?.printStackTrace()
                })
        addDisposable(disposable)
    }

    /**
     * This is the second of the two removal requests; its result goes to the given callback
     * through SecondDeleteFriendCallback.
     */
    private fun deleteFriend(friendFirebaseUid: String, callback: (Boolean) -> Unit) {

        FirebaseFriendUtil.removeFriend(this, friendFirebaseUid, SecondDeleteFriendCallback(
            friendFirebaseUid,
            callback)
        )
    }

    /**
     * Logs the second request's result and passes it through unchanged.
     */
    private class SecondDeleteFriendCallback(
        private val idFriend: String,
        private val callback: (Boolean) -> Unit
    ) : (Boolean) -> Unit {

        override fun invoke(p1: Boolean) {
            LogUtil.debug(TAG, "deleteFriend. second request. idFriend: $idFriend, result: $p1")
            callback(p1)
        }
    }

    private fun exitRoom() {
        // The exit marker is pushed only when some messages are loaded; the friend is removed in
        // either case.
        if (conversation.listMessageData != null && conversation.listMessageData.size > 0) {
            LogUtil.debug(TAG, "exitRoom, 대화방 나가기, exit flag 추가")
            var mess = Message.exit(chatRoom.roomId)

            val db = FirebaseDatabase.getInstance()
            db.getReference(StaticChild.MESSAGE + "/" + chatRoom.roomId).push().setValue(mess)
        }

        deleteFriendAndExit(chatRoom.friend.firebaseUid)
    }

    /**
     * Starts the chain removeFriend, then FirstDeleteFriendCallback, then deleteFriend, then
     * SecondDeleteFriendCallback, then DeleteFriendFinishCallback. Each step ignores the Boolean
     * result, so the chain always reaches the final step.
     */
    private fun deleteFriendAndExit(friendFirebaseUid: String) {

        FirebaseFriendUtil.removeFriend(this, friendFirebaseUid, FirstDeleteFriendCallback(
            friendFirebaseUid,
            this)
        )
    }

    /**
     * After addFriend, reloads the shared friend list from FriendDB; it behaves the same as the
     * NEED_ADD_FRIEND callback.
     */
    private class RefreshFriendListOnNotYetCallback : (Boolean) -> Unit {
        override fun invoke(p1: Boolean) {
            SisApp.listFriend =
                FriendDB.getInstance(
                    SisApp.context
                ).listFriend
        }
    }


    private class RefreshFriendListOnNeedAddFriendCallback : (Boolean) -> Unit {
        override fun invoke(p1: Boolean) {
            SisApp.listFriend =
                FriendDB.getInstance(
                    SisApp.context
                ).listFriend
        }
    }

    /**
     * Holds the activity until the chain ends, and issues the second removal when the first one
     * reports back.
     */
    private class FirstDeleteFriendCallback(
        private val friendFirebaseUid: String,
        private val activity: ChatActivity
    ) : (Boolean) -> Unit {

        override fun invoke(p1: Boolean) {
            LogUtil.debug(TAG, "deleteFriend. friendFirebaseUid: $friendFirebaseUid, result: $p1")

            activity.deleteFriend(friendFirebaseUid, DeleteFriendFinishCallback(
                activity,
                friendFirebaseUid)
            )
        }

        private class DeleteFriendFinishCallback(
            private val activity: ChatActivity,
            private val friendFirebaseUid: String
        ) : (Boolean) -> Unit {
            override fun invoke(p1: Boolean) {
                // Clears the indicator, deletes the friend locally and refreshes the shared list
                // before the screen closes.
                activity.clearLoading()
                FriendDB.getInstance(activity)
                    .deleteFriendById(friendFirebaseUid)
                SisApp.listFriend =
                    FriendDB.getInstance(
                        SisApp.context
                    ).listFriend

                // After 200 ms the activity finishes with RESULT_OK and an intent carrying the
                // friend id, so the caller can drop that friend.
                Handler(activity.mainLooper).postDelayed({

                    val intent = Intent("com.dormetro.android.DELETE_FRIEND_IN_MESSAGE").also {
                        it.putExtra("idFriend", friendFirebaseUid)
                    }
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }, 200)
            }
        }
    }

    private fun exitRoomWithBlock() {
        // Pushes a block marker only when some messages are loaded, then shows the completion
        // dialog, whose confirm finishes the screen.
        if (conversation.listMessageData != null && conversation.listMessageData.size > 0) {
            LogUtil.debug(
                TAG,
                "exitRoomWithBlock, 차단 및 대화방 나가기, MSG_TYPE_EXIT_WITH_BLOCK flag 추가"
            )
            var mess = Message.block(chatRoom.roomId)

            val db = FirebaseDatabase.getInstance()
            db.getReference(StaticChild.MESSAGE + "/" + chatRoom.roomId).push().setValue(mess)
        }

        showBlockCompleteDialog()

        // Runs right after the dialog is shown, while the user has not yet confirmed.
        chatRoom.handleBlocked(this@ChatActivity)
    }

    private fun clearInput() {
        etChat.setText("")
    }

    private fun showBlockedLayout() {
        // Swaps the input area for the blocked view; nothing shown here swaps it back except
        // recreating the activity.
        containerChat.visibility = View.GONE
        clBlocked.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        val token = AppPref.getAccessToken()
        // Returns to the intro screen when the stored access token is empty or, decoded as a JWT,
        // expires within a 2-second leeway.
        if (token.isEmpty() || token.isNotEmpty() && JWT(token).isExpired(2)) {
            goToIntro()
        }
    }

    private fun validateFriendship(msg: Message) {
        // Reads roomState as it stands at send time, which depends on whether checkRoomState has
        // finished.
        LogUtil.debug(TAG, "validFriendShip, roomState : ${chatRoom.roomState.getStateName(chatRoom.roomState)}")
        // Only NOT_YET and NEED_ADD_FRIEND also store the friend with this message in the local
        // list; with NEED_ADD_ME the friend is already there.
        when (chatRoom.roomState) {
            RoomState.NOT_YET -> {
                chatRoom.handleNotYet()

                FirebaseFriendUtil.addFriend(
                    chatRoom.friend.firebaseUid,
                    msg.text,
                    msg.timestamp,
                    RefreshFriendListOnNotYetCallback()
                )
            }
            RoomState.NEED_ADD_FRIEND -> {
                chatRoom.handleNeedAddFriend()

                FirebaseFriendUtil.addFriend(
                    chatRoom.friend.firebaseUid,
                    msg.text,
                    msg.timestamp,
                    RefreshFriendListOnNeedAddFriendCallback()
                )
            }
            RoomState.NEED_ADD_ME -> {
                chatRoom.handleNeedAddMe()

            }
            else -> {
                LogUtil.debug(TAG, "roomState : ${chatRoom.roomState}")
            }
        }
    }
    /** endregion ChatEvent*/

    private fun registerActivityResultLauncher() {
        // When the profile screen returns RESULT_OK with is_profile_block set, the activity is
        // recreated, which runs onCreate again with the same intent and reloads both the messages
        // and the block state.
        launcher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                LogUtil.info("profile registerForActivityResult, result.resultCode: ${result.resultCode}")
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.let { intent ->
                        if (intent.getBooleanExtra("is_profile_block", false)) {
                            recreate()
                        }
                    }
                }
            }
    }

    fun openSettings(itemId: Int) {
        // Opens SettingActivity with itemId as middle_idx and a reference string naming this room
        // id and friend uid.
        val bundle = Bundle()
        bundle.putInt("extra_type", 3)
        bundle.putInt("top_idx", 1)
        bundle.putInt("middle_idx", itemId)
        bundle.putString("reference_info", "from ChatActivity. roomId: ${chatRoom.roomId}" + ", idFriend: ${chatRoom.friend.firebaseUid}")
        val intent = Intent(this, SettingActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }
}
