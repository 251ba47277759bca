package com.dormetro.android.ui.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.base.BaseFragment
import com.dormetro.android.R
import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.chat.model.Friend
import com.dormetro.android.ui.chat.ChatActivity
import com.dormetro.android.utils.DateUtils
import com.dormetro.android.utils.LogUtil
import com.dormetro.android.view.ContainerViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class ChatFragment : BaseFragment() {

    private var friends = mutableListOf<Friend>()
    private var deleteFriendReceiver: BroadcastReceiver? = null
    private var loadTimer: CountDownTimer? = null
    private lateinit var launcher: ActivityResultLauncher<Intent>

    companion object {
    }

    private fun destroyData() {
        LogUtil.instance.logDebugWithTag("SisChat", "ChatFragment, destroyData.")
        loadTimer?.cancel()
    }

    private fun openChat(data: Friend) {
        LogUtil.instance.logDebugWithTag("ChatFragment","listItemClicked. start message from id : ${data.id}, room id : ${data.idRoom}, friend info : $data")
        val initID = ArrayList<String>()
        initID.add(data.id)

        LogUtil.instance.logDebugWithTag("ChatFragment", "대화로 이동 : " + data.id)
        LogUtil.instance.logDebugWithTag("ChatFragment", "이름 : " + data.name)
        LogUtil.instance.logDebugWithTag("ChatFragment", "방아이디 : " + data.idRoom)
        LogUtil.instance.logDebugWithTag("ChatFragment", "idFriendArray : $initID")
        LogUtil.instance.logDebugWithTag("ChatFragment", "프로필 이미지 : " + data.avata)


        // The tab badge is hidden only when no friend other than the one being opened is unread.
        // The opened friend is skipped because it is about to be read.
        var existUnreadFriend = false
        // This assumes SisApp.listFriend is non-null whenever a row can be clicked.
        SisApp.listFriend!!.listFriend?.forEach { friend->
            if (friend.id != data.id) {
                if (!friend.isRead) {
                    existUnreadFriend = true
                }
            }
        }
        if (!existUnreadFriend) {
            (context as MainActivity).hideBadgeOnTab(3)
        }

        val intentMessage = Intent(activity, ChatActivity::class.java)
        val bundle = Bundle()
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_FRIEND, data.name)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_AVATA, data.avata)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_ID, data.id)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_ROOM_ID, data.idRoom)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_SUID, data.suid)
        intentMessage.putExtras(bundle)
        launcher.launch(intentMessage)

    }

    private fun registerLauncher() {
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleChatResult(result)
        }
    }

    private fun handleChatResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // Only a RESULT_OK result whose intent action is DELETE_FRIEND_IN_MESSAGE is acted on.
            // Any other result is ignored.
            when(result.data?.action) {
                "com.dormetro.android.DELETE_FRIEND_IN_MESSAGE" -> {
                    val idFriend  = result.data?.getStringExtra("idFriend")
                    // The deletion is relayed as an in-app broadcast limited to this package.
                    // deleteFriendReceiver and any other listener for this action can then drop
                    // the friend.
                    val contactIntent = Intent("com.dormetro.android.DELETE_FRIEND")
                    contactIntent.setPackage(context?.packageName)
                    contactIntent.putExtra("idFriend", idFriend)
                    context?.sendBroadcast(contactIntent)
                }
            }
        }
    }

    private fun updateEmptyUI() {
        LogUtil.instance.logDebugWithTag("ChatFragment", "updateEmptyUI")
        // A null list and an empty list both show the empty view. Only a list with at least one
        // friend shows the RecyclerView.
        if (SisApp.listFriend?.listFriend != null && SisApp.listFriend?.listFriend!!.size != 0) {
            LogUtil.instance.logDebugWithTag("ChatFragment", "updateEmptyUI, show list view. SisApp.dataListFriend?.listFriend!!.size : ${SisApp.listFriend?.listFriend!!.size}")
            requireView().findViewById<TextView>(R.id.emptyView).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerChat).visibility = View.VISIBLE
        } else {
            if (SisApp.listFriend?.listFriend == null) {
                LogUtil.instance.logDebugWithTag("ChatFragment", "updateEmptyUI, show empty view. dataListFriend?.listFriend is null.")
            } else {
                LogUtil.instance.logDebugWithTag("ChatFragment", "updateEmptyUI, show empty view. dataListFriend?.listFriend!!.size : ${SisApp.listFriend?.listFriend!!.size}")
            }
            requireView().findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerChat).visibility = View.GONE
            // The click listener is attached only in the empty state.
            requireView().findViewById<TextView>(R.id.emptyView).setOnClickListener { view ->
                onEmptyViewClick(view)
            }
        }
    }

    private fun onEmptyViewClick(view: View?) {
        // 빈 화면 클릭시 실행할 동작 구성
    }

    private class FriendListAdapter(private val context: Context, private val clickListener: (Friend) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private fun onItemClick(data: Friend, holder: FriendViewHolder, view: View) {
            // The dot is hidden immediately on click, before the chat opens, so the row looks read
            // without waiting for a rebind.
            data.message.isRead = true
            holder.itemView.findViewById<ImageView>(R.id.redCircle).visibility = View.GONE
            clickListener(data)
        }

        override fun getItemCount(): Int {
            // One extra slot is added for the footer. For example, 3 friends give a count of 4,
            // and position 3 is the footer.
            return SisApp.listFriend?.listFriend!!.size + 1
        }

        // The last position is reserved for the footer (view type 0)
        override fun getItemViewType(position: Int): Int {
            // A position equal to the list size is the footer slot, which maps to view type 0 and
            // FooterViewHolder. Every other position maps to type 1 and FriendViewHolder.
            return if (SisApp.listFriend?.listFriend!!.size == position) 0 else 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FriendViewHolder) {
                val data = SisApp.listFriend?.listFriend!![position]
                holder.itemView.findViewById<ImageView>(R.id.imageAvatar).clipToOutline = true
                // The avatar is loaded only for a non-empty avata value. Otherwise the recycled
                // ImageView keeps whatever it showed before.
                if (data.avata != null && data.avata != "") {
                    Glide.with(context).load(SisApp.createAuthorizedRequest("https://media.example:8443/app/v1/images/profile/${data.avata}"))
                        .apply(RequestOptions()).centerCrop().into(holder.itemView.findViewById<ImageView>(R.id.imageAvatar))
                }

                holder.itemView.findViewById<TextView>(R.id.textName).text = data.name
                holder.itemView.setOnClickListener {view ->
                    onItemClick(data, holder, view)
                }
                holder.itemView.findViewById<TextView>(R.id.textContent).text = data.lastMessage

                holder.itemView.findViewById<TextView>(R.id.textDate).text = DateUtils.instance.formatRelativeTime(data.lastTalkTime)

                // Both branches set the visibility, so a recycled row never keeps another friend's
                // unread dot.
                if (data.isRead) {
                    holder.itemView.findViewById<ImageView>(R.id.redCircle).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.redCircle).visibility = View.VISIBLE
                }
            }
        }

        private class FriendViewHolder internal constructor(parent: ViewGroup) : ContainerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_list_chat,
                parent, false)
        )

        private class FooterViewHolder internal constructor(parent: ViewGroup) : ContainerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_simple_footer,
                parent, false)
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                return FooterViewHolder(parent)
            } else {
                return FriendViewHolder(parent)
            }
        }
    }

    private var adapter: FriendListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.instance.logDebugWithTag("ChatFragment", "onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        LogUtil.instance.logDebugWithTag("ChatFragment", "onCreateView")
        if (savedInstanceState != null) {
            LogUtil.instance.logDebugWithTag("ChatFragment", "onCreateView, savedInstanceState not null")
        }
        // The launcher is registered on every view creation, before the view is inflated and
        // before the fragment is started, which registerForActivityResult requires.
        registerLauncher()
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onDestroyView() {
        LogUtil.instance.logDebugWithTag("ChatFragment", "onDestroyView")
        // This must pair with the registration in onViewCreated. destroyData then cancels any
        // polling timer so it cannot touch the view after it is gone.
        context?.unregisterReceiver(deleteFriendReceiver)
        destroyData()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogUtil.instance.logDebugWithTag("ChatFragment", "onViewCreated")
        requireView().findViewById<RecyclerView>(R.id.recyclerChat).hasFixedSize()
        requireView().findViewById<RecyclerView>(R.id.recyclerChat).layoutManager = LinearLayoutManager(activity)
        updateEmptyUI()

        deleteFriendReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val bId = intent.extras
                // This assumes every DELETE_FRIEND broadcast carries extras with an idFriend
                // entry.
                val idDeleted = bId!!.getString("idFriend")

                LogUtil.instance.logErrorWithTag("ChatFragment", "deleteFriendReceiver, onReceive. idDeleted : $idDeleted")
                // Only the first entry whose id matches is removed. The return right after the
                // removal ends the loop, so the list is never iterated again after being changed.
                // If nothing matches, the whole list is refreshed instead.
                SisApp.listFriend!!.listFriend!!.forEachIndexed { index, item ->
                    if (idDeleted == item.id) {
                        SisApp.listFriend!!.listFriend!!.remove(item)
                        adapter!!.notifyItemRemoved(index)
                        // Positions after the removed row shift down by one, so the rows from
                        // index to the end are rebound.
                        adapter!!.notifyItemRangeChanged(index, SisApp.listFriend!!.listFriend!!.size)
                        LogUtil.instance.logErrorWithTag("ChatFragment", "delete complete. idDeleted ${idDeleted}")
                        return
                    }
                }
                adapter!!.notifyDataSetChanged()
            }
        }

        val filter = IntentFilter("com.dormetro.android.DELETE_FRIEND")
        // The receiver is registered here and unregistered in onDestroyView, so it lives only as
        // long as the view. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        context?.registerReceiver(deleteFriendReceiver, filter, Context.RECEIVER_NOT_EXPORTED)

    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        LogUtil.instance.logDebugWithTag("ChatFragment", "onViewStateRestored, savedInstanceState?.size : ${savedInstanceState?.size()}")
        super.onViewStateRestored(savedInstanceState)
    }

    fun scrollToTop() {
        // This returns quietly when the view or the list is not there yet, so it is safe to call
        // before onViewCreated or after onDestroyView.
        if (view?.findViewById<RecyclerView>(R.id.recyclerChat) == null) {
            return
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerChat).smoothScrollToPosition(0)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        LogUtil.instance.logDebugWithTag("ChatFragment", "setUserVisibleHint, isVisibleToUser : $isVisibleToUser")
        if (isVisibleToUser) {
            // The adapter is created lazily the first time the fragment becomes visible, and
            // requireView() needs the view to exist by then. Later visibility changes reuse this
            // adapter and only refresh it.
            if (adapter == null) {
                adapter = FriendListAdapter(activity as Context) {friendMessage ->
                    openChat(friendMessage)
                }
                requireView().findViewById<RecyclerView>(R.id.recyclerChat).adapter = adapter
                LogUtil.instance.logDebugWithTag("ChatFragment", "setUserVisibleHint, SisApp.isFriendLoad : ${SisApp.friendInfoLoaded}, SisApp.dataListFriend.listFriend.size : ${SisApp.listFriend?.listFriend?.size}")
                if (SisApp.friendInfoLoaded) {
                    (activity as BaseActivity).showLoading()
                    val endTime = System.currentTimeMillis()
                    // Polls every second until the friend list has finished loading
                    loadTimer = object : CountDownTimer(endTime, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            LogUtil.instance.logDebugWithTag("SisChat", "checkFriendLoadFinish. onTick, SisApp.isFriendLoad : ${SisApp.friendInfoLoaded}")
                            // A true flag is treated as loading still in progress. Only when it
                            // turns false does the timer hide the loading indicator, start
                            // observing chat list events, and refresh the list.
                            if (SisApp.friendInfoLoaded) {
                                LogUtil.instance.logDebugWithTag("ChatFragment", "setUserVisibleHint, 아직도 로딩중..  -_-")
                            } else {
                                LogUtil.instance.logDebugWithTag("ChatFragment", "setUserVisibleHint, 로딩끝. timer cancel + 데이터 갱신")

                                (activity as BaseActivity).hideLoading()

                                (activity as MainActivity).observeChatListEvents()
                                // Cancel before refreshing so no further tick repeats hideLoading
                                // and observeChatListEvents.
                                loadTimer!!.cancel()
                                adapter?.notifyDataSetChanged()
                                updateEmptyUI()
                            }
                        }

                        override fun onFinish() {
                            LogUtil.instance.logDebugWithTag("SisChat", "checkFriendLoadFinish. onFinish")
                        }
                    }
                    loadTimer!!.start()
                } else {
                    LogUtil.instance.logDebugWithTag("ChatFragment", "setUserVisibleHint, new list 1, SisApp.dataListFriend. size : ${SisApp.listFriend?.listFriend?.size}")
                    adapter?.notifyDataSetChanged()
                    updateEmptyUI()
                    (activity as MainActivity).observeChatListEvents()
                }
            } else if (SisApp.friendInfoLoaded) {
                (activity as BaseActivity).showLoading()
                val endTime = System.currentTimeMillis()
                // This is the same open-ended polling timer as the one built on first visibility,
                // but the adapter already exists here. The duration is again the current epoch
                // millis, so only cancel stops it.
                loadTimer = object : CountDownTimer(endTime, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        LogUtil.instance.logDebugWithTag("SisChat", "checkFriendLoadFinish. onTick, SisApp.isFriendLoad : ${SisApp.friendInfoLoaded}")
                        if (SisApp.friendInfoLoaded) {
                            LogUtil.instance.logDebugWithTag("ChatFragment", "setUserVisibleHint, 아직도 로딩중..  -_-")
                        } else {
                            LogUtil.instance.logDebugWithTag("ChatFragment", "setUserVisibleHint, 로딩끝. timer cancel + 데이터 갱신")

                            (activity as BaseActivity).hideLoading()

                            (activity as MainActivity).observeChatListEvents()
                            loadTimer!!.cancel()
                            adapter?.notifyDataSetChanged()
                            updateEmptyUI()
                        }
                    }

                    override fun onFinish() {
                        LogUtil.instance.logDebugWithTag("SisChat", "checkFriendLoadFinish. onFinish")
                    }
                }
                loadTimer!!.start()
            } else {
                LogUtil.instance.logDebugWithTag("ChatFragment", "setUserVisibleHint, new list 2, SisApp.dataListFriend. size : ${SisApp.listFriend?.listFriend?.size}")
                adapter?.notifyDataSetChanged()
                updateEmptyUI()
            }
        }
    }
    fun refreshList() {
        adapter?.notifyDataSetChanged()
    }
}
