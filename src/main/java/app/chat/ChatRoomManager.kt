/*
 * Keeps a two-way friend link between the signed-in user (StaticConfig.UID) and
 * chatUser.firebaseUid in step with a chat room state, through FirebaseFriendUtil. A caller picks
 * one of the handle methods by the current RoomState. Each add path writes the missing list entry
 * or entries, then calls checkRoomState. checkRoomState asks about both directions and stores the
 * outcome in roomState, which the next handle call depends on. The block flag and the room id are
 * local state that only this class's accessors change.
 */
package app.chat

import android.content.Context
import app.user.ChatUser
import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.FriendDB
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.utils.FirebaseFriendUtil
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatRoomManager(val chatUser: ChatUser) {
    /**
     * Loaded lazily: while the stored id is blank, every read asks FirebaseFriendUtil again by the
     * friend's uid, and the lookup result is stored.
     */
    var roomId: String = ""
        get() {
            if (field.isBlank()) {
                field = FirebaseFriendUtil.getFriendRoomId(chatUser.firebaseUid)
            }
            return field
        }
        set(roomId) {
            // A blank value is ignored, so a known id is never cleared; set("") after "abc" leaves
            // "abc".
            if (!roomId.isBlank()) {
                field = roomId
            }
        }

    /**
     * Only the checkRoomState callback changes this, so it stays at its last value when an add
     * step reports failure.
     */
    var roomState: RoomState = RoomState.NOT_YET

    var pendingInvite: Boolean = false

    val friend: ChatUser
        get() = chatUser

    /**
     * Only setBlocked writes this; handleBlocked sets it to true and nothing shown resets it
     * except setBlocked(false).
     */
    private var roomBlocked = false

    fun setBlocked(blocked: Boolean) {
        roomBlocked = blocked
    }

    fun isBlocked(): Boolean = roomBlocked

    /** Neither side has the other yet: both lists get the entry. */
    fun handleNotYet() = addFriendInMyList()

    /** Only the friend has me: the friend joins my list. */
    fun handleNeedAddFriend() = addFriendAndNotifyRoom()

    /** Only I have the friend: I join the friend's list. */
    fun handleNeedAddMe() = addFriendListInFriendList()

    /** After blocking, the room stays blocked and the friend leaves my list. */
    fun handleBlocked(context: Context) {
        // The flag is set before the removal request, so isBlocked is already true while removal
        // runs and whatever its result.
        setBlocked(true)
        removeFriend(context)
    }

    fun addFriendInMyList() {
        // 1. 내 리스트에 추가
        FirebaseFriendUtil.addFriendList(StaticConfig.UID, chatUser.firebaseUid) {result ->
            val app = SisApp
            // The cached friend list is reloaded from FriendDB whether or not the write succeeded.
            app.listFriend = FriendDB.getInstance(app.context).getListFriend()
            LogUtil.logDebugWithTag(TAG, "addFriendInMyList. result : " + result)
            // 2. 친구 리스트에 추가
            if(result) {
                // The friend's list is written only after my entry succeeded; if this second write
                // fails, my entry stays and checkRoomState is not run.
                FirebaseFriendUtil.addFriendList(chatUser.firebaseUid, StaticConfig.UID) {result ->
                    LogUtil.logDebugWithTag(TAG, "addFriendListInFriendList. result : " + result)
                    // 3. firebase에 제대로 추가 됐는지 확인
                    if(result) {
                        // checkRoomState suspends, so the plain callback has to start a coroutine
                        // on Main to call it.
                        CoroutineScope(Dispatchers.Main).launch {
                            checkRoomState()
                        }
                    }
                }
            }
        }
    }

    fun removeFriend(context: Context) {
        FirebaseFriendUtil.removeFriend(context, chatUser.firebaseUid) { result ->
            LogUtil.logDebugWithTag(TAG, "removeFriend, firebaseUid: " + chatUser.firebaseUid + ", result: " + result)
        }

    }

    fun addFriendAndNotifyRoom() {
        // 1. 내 리스트에 추가
        FirebaseFriendUtil.addFriendList(StaticConfig.UID, chatUser.firebaseUid) {result ->
            val app = SisApp
            app.listFriend = FriendDB.getInstance(app.context).getListFriend()
            LogUtil.logDebugWithTag(TAG, "addFriendInMyList. result : " + result)

            // 2. 방 상태 확인
            if(result) {
                CoroutineScope(Dispatchers.Main).launch {
                    checkRoomState()
                }
            }
        }
    }

    /**
     * Unlike the other add paths, this one does not reload SisApp.listFriend.
     */
    fun addFriendListInFriendList() {
        // 1. 친구 리스트에 추가
        FirebaseFriendUtil.addFriendList(chatUser.firebaseUid, StaticConfig.UID) {result ->
            LogUtil.logDebugWithTag(TAG, "addFriendListInFriendList. result : " + result)

            // 2. 방 상태 확인
            if(result) {
                CoroutineScope(Dispatchers.Main).launch {
                    checkRoomState()
                }
            }
        }
    }

    suspend fun checkRoomState() {
        withContext(Dispatchers.Main) {
            // The two lookups are nested: result (friend in my list) is known before result2 (me
            // in friend's list) is asked for, and roomState is set only inside the inner callback.
            FirebaseFriendUtil.checkRoomState(StaticConfig.UID, chatUser.firebaseUid) {result ->
                LogUtil.logDebugWithTag(TAG, "checkRoomState, findExistTarget, result.. 친구가 내 목록에 있음? " + result)
                FirebaseFriendUtil.checkRoomState(chatUser.firebaseUid, StaticConfig.UID) {result2 ->
                    LogUtil.logDebugWithTag(TAG, "checkRoomState, findExistTarget, result.. 내가 친구 목록에 있음? " + result2)
                    // Mapping by example: true/true gives ABLE, false/false gives NOT_YET,
                    // false/true gives NEED_ADD_FRIEND, true/false gives NEED_ADD_ME.
                    if(result && result2) {
                        // 1. 둘 다 추가 된 경우
                        roomState = RoomState.ABLE
                    }
                    else if(!result && !result2) {
                        // 2. 둘 다 추가 안된 경우
                        roomState = RoomState.NOT_YET
                    }
                    else if(!result) {
                        // 3. 내가 친구를 추가해줘야하는 경우
                        roomState = RoomState.NEED_ADD_FRIEND
                    }
                    else if(!result2) {
                        // 4. 친구가 나를 추가해줘야하는 경우
                        roomState = RoomState.NEED_ADD_ME
                    }
                    else {
                        // The four branches above cover every pair of booleans, so this branch is
                        // never reached.
                        throw IllegalStateException("not available room state!")
                    }
                    LogUtil.logDebugWithTag(TAG, "checkRoomState, chatRoom.roomState: " + roomState)
                }
            }
        }
    }

    companion object {
        /**
         * Tag used by every debug log in this class.
         */
        private const val TAG = "ChatRoom"
    }
}
