/*
 * Opens a chat from a push notification. onCreate checks the service block and marks the push as
 * read. For a chat-detail action it looks up the sender's uid in the Realtime Database, builds a
 * Friend with a room id derived from both uids, and passes it to checkBeforeAddFriend. A known
 * friend opens ChatActivity straight away. Otherwise addFriend2 writes the friend link in both
 * directions, one async step at a time, before opening chat. The methods share friendId,
 * pendingFriend and the SisApp friend caches, and friendId must be set before openChatRoom can
 * find the friend.
 */
package com.dormetro.android.ui.common

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.base.BaseActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.FriendDB
import com.dormetro.android.chat.data.StaticChild
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.chat.model.Friend
import com.dormetro.android.enumtype.FromType
import com.dormetro.android.network.data.response.BaseResponse
import com.dormetro.android.ui.chat.ChatActivity
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LandingActivity : BaseActivity() {

    /**
     * Holds the Friend built from the lookup until step 1 of addFriend2 succeeds, when it is
     * appended to the in-memory list and stored in FriendDB.
     */
    private var pendingFriend: Friend? = null

    /**
     * Set by checkBeforeAddFriend; openChatRoom uses it both to find the cached Friend and as the
     * chat id extra.
     */
    private var friendId: String? = null

    /**
     * Decides between opening the chat at once and registering a new friend, using
     * SisApp.listFriendId as the membership test.
     */
    private fun checkBeforeAddFriend(idFriend: String, userInfo: Friend) {
        this.friendId = idFriend

        // The in-memory friend caches are filled from FriendDB while the id list is missing (other
        // screens load listFriend alone); an empty stored list still gets an id list, so a friend
        // added below is found the next time.
        if (SisApp.listFriend == null || SisApp.listFriendId == null) {
            SisApp.listFriend = FriendDB.getInstance(applicationContext).listFriend

            SisApp.listFriendId = ArrayList()
            if (SisApp.listFriend?.listFriend != null && SisApp.listFriend?.listFriend!!.size > 0) {
                for (obj in SisApp.listFriend?.listFriend!!) {
                    SisApp.listFriendId!!.add(obj.id)
                }
            }
        }

        // The friend is already known, so no database write is needed unless the stored room id is
        // out of date.
        if (SisApp.listFriendId != null && SisApp.listFriendId!!.contains(idFriend)) {
            hideLoading()

            //-- 이미 친구인 사용자
            LogUtil.logDebugWithTag(TAG, "이미 친구인 사용자")
            // If the id is in listFriendId but getFriendById finds no entry, the method returns
            // here with loading hidden and the activity left open.
            val friendItem: Friend =
                SisApp.listFriend?.getFriendById(friendId) ?: return
            LogUtil.logDebugWithTag(TAG, "이미 친구인 사용자, idRoom : " + friendItem.idRoom)
            LogUtil.logDebugWithTag(TAG, "이미 친구인 사용자, userInfo.idRoom : " + userInfo.idRoom)
            // The room id stored locally differs from the one just derived from the two uids, so
            // the fresh userInfo replaces the stored entry before the chat opens.
            if (friendItem.idRoom != userInfo.idRoom) {

                LogUtil.logDebugWithTag(TAG, "이미 친구인 사용자, 기존 룸번호가 잘못 되어있었음. 정정하고 넘어가기")
                userInfo.lastTalkTime = System.currentTimeMillis()
                FriendDB.getInstance(applicationContext).updateListFriend(userInfo)

                //-- 친구 정정
                SisApp.listFriend = FriendDB.getInstance(applicationContext).listFriend
                if (SisApp.listFriend?.listFriend != null && SisApp.listFriend?.listFriend!!.size > 0) {
                    LogUtil.logDebugWithTag(TAG, "이미 친구인 사용자 - clear all")
                    // The id list is rebuilt from the refreshed friend list; if that list comes
                    // back empty, the old ids are kept.
                    SisApp.listFriendId?.clear()
                    for (friend in SisApp.listFriend?.listFriend!!) {
                        LogUtil.logDebugWithTag(
                            TAG,
                            "이미 친구인 사용자 - 사용자 추가~~ " + friend.idRoom
                        )
                        SisApp.listFriendId!!.add(friend.id)
                    }
                }

            } else {

                LogUtil.logDebugWithTag(TAG, "이미 친구인 사용자, 기존 룸번호 정상. 바로 고고")
            }

            //-- 친구인게 이미 확인 되었을 때.
            openChatRoom()
        } else {
            LogUtil.logDebugWithTag(TAG, "친구추가")
            // Must be set before addFriend2, because step 1's completion callback reads it to fill
            // the caches.
            this.pendingFriend = userInfo
            FirebaseCrashlytics.getInstance().log("addFriend call from checkBeforeAddFriend.")
            // Passing true starts the chain at step 1.
            addFriend2(idFriend, true)
        }
    }

    /**
     * Reads the cached Friend for friendId and returns without starting anything if it is absent.
     * The extras mark the source as PUSH and carry the name, avatar, id, room id and suid that the
     * chat screen needs.
     */
    private fun openChatRoom() {
        val friendItem: Friend =
            SisApp.listFriend?.getFriendById(friendId) ?: return

        val bundle = Bundle()
        bundle.putSerializable("from", FromType.PUSH)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_FRIEND, friendItem.name)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_AVATA, friendItem.avata)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_ID, friendId)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_ROOM_ID, friendItem.idRoom)
        bundle.putString(StaticConfig.INTENT_KEY_CHAT_SUID, friendItem.suid)

        val chatIntent = Intent(this, ChatActivity::class.java)
        // With CLEAR_TOP, an existing ChatActivity in the task has the activities above it cleared
        // rather than a second copy stacked on top.
        chatIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        chatIntent.putExtras(bundle)
        startActivity(chatIntent)
        // This screen only routes, so it finishes once the chat is started.
        finish()
    }

    /**
     * A three-step chain driven by its arguments. (id, true) writes id under FRIEND/myUid. On
     * success, (id, false) writes myUid under FRIEND/id. On success, (null, false) opens the chat.
     * For example, friend "b" and me "a" give FRIEND/a <- "b", then FRIEND/b <- "a", then
     * ChatActivity.
     */
    private fun addFriend2(idFriend: String?, isIdFriend: Boolean) {

        LogUtil.logDebugWithTag(TAG, "addFriend, idFriend: $idFriend, isIdFriend: $isIdFriend")
        if (idFriend != null) {
            if (isIdFriend) {
                // An empty friend id or an empty own UID would write under a wrong path, so the
                // chain stops with an alert whose OK button finishes the activity.
                if (idFriend.isEmpty() || StaticConfig.UID.isEmpty()) {

                    FirebaseCrashlytics.getInstance().recordException(Exception("Friend Register Fail. From LandingActivity. add from login user. StaticConfig=[${StaticConfig.UID}], idFriend=[$idFriend]"))

                    showAlertWithListener("채팅 연동과정에 문제가 발생했습니다. 고객센터로 문의해주세요.\n[CODE-A301]") { d: View? ->
                        finish()
                    }
                    return
                }
                // push() creates a new generated key each time, so repeated calls add more entries
                // under the same user rather than overwriting one.
                FirebaseDatabase.getInstance().reference
                    .child(StaticChild.FRIEND + "/" + StaticConfig.UID).push()
                    .setValue(idFriend)
                    .addOnCompleteListener { task: Task<Void?>? ->
                        if (task!!.isSuccessful) {

                            LogUtil.logDebugWithTag(TAG, "addFriend, step1. complete. idFriend: $idFriend, isIdFriend: $isIdFriend")

                            // The caches are updated only after the remote write succeeds, and the
                            // later openChatRoom lookup by friendId depends on pendingFriend being
                            // in listFriend.
                            SisApp.listFriendId?.add(idFriend)
                            SisApp.listFriend?.listFriend!!.add(pendingFriend)
                            FriendDB.getInstance(applicationContext).addFriend(pendingFriend)

                            FirebaseCrashlytics.getInstance().log("addFriend call from addFriend. idFriend value is [$idFriend].")
                            addFriend2(idFriend, false)

                        }
                    }
                    .addOnFailureListener { e: java.lang.Exception ->
                        hideLoading()
                        showToastDefault("대화를 개설 할 수 없습니다.(사용자 등록 실패)")
                        finish()
                    }
            } else {
                // Same guard as step 1, with its own error code so the failing step can be told
                // apart.
                if (idFriend.isEmpty() || StaticConfig.UID.isEmpty()) {

                    FirebaseCrashlytics.getInstance().recordException(Exception("Friend Register Fail. From LandingActivity. add from friend. StaticConfig=[${StaticConfig.UID}], idFriend=[$idFriend]"))

                    showAlertWithListener("채팅 연동과정에 문제가 발생했습니다. 고객센터로 문의해주세요.\n[CODE-A302]") { d: View? ->
                        finish()
                    }
                    return
                }
                // The reverse link, so the other user also sees this account as a friend.
                FirebaseDatabase.getInstance().reference
                    .child(StaticChild.FRIEND + "/" + idFriend).push()
                    .setValue(StaticConfig.UID)
                    .addOnCompleteListener { task: Task<Void?>? ->
                        if (task!!.isSuccessful) {

                            LogUtil.logDebugWithTag(TAG, "addFriend, step2. complete. idFriend: $idFriend, isIdFriend: $isIdFriend")

                            FirebaseCrashlytics.getInstance().log("addFriend call from addFriend. idFriend value is null. will be go to step3.")
                            // A null id selects step 3.
                            addFriend2(null, false)
                        }
                    }
                    .addOnFailureListener { e: java.lang.Exception ->
                        hideLoading()
                        showToastDefault("대화를 개설 할 수 없습니다.(친구 등록 실패)")
                        finish()
                    }
            }
        } else {
            // Step 3 is reached only after both writes have succeeded.
            hideLoading()

            LogUtil.logDebugWithTag(TAG, "addFriend, step3. 친구추가 완료. 채팅으로 넘어가기 ")
            openChatRoom()
        }
    }

    /**
     * Looks up the user node whose key equals uid with a single read, then checks for a missing
     * user and for one's own account before building the Friend.
     */
    fun startChatWithFirebaseUidByPush(uid: String) {
        LogUtil.logDebugWithTag(TAG, "startChatWithFirebaseUidByPush, uid : $uid")

        FirebaseDatabase.getInstance().getReference(StaticChild.USER).orderByKey()
            .equalTo(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    hideLoading()
                    // A null value means no user key matched the uid.
                    if (dataSnapshot.value == null) {
                        LogUtil.logDebugWithTag(TAG, "startChatWithFirebaseUid, 사용자 추가 실패: value is null.")
                        showToastDefault("사용자를 찾을 수 없습니다.")
                        finish()
                    } else {
                        // The result is a map keyed by user id; because the query filters on the
                        // key, the first key is the matched uid.
                        val usr = (dataSnapshot.value as HashMap<String, Any>).keys.iterator()
                            .next().toString()
                        // Chatting with oneself is refused.
                        if (usr == StaticConfig.UID) {
                            LogUtil.logDebugWithTag(TAG, "startChatWithFirebaseUid, 사용자 추가 실패: 본인 계정")
                            showToastDefault("대화를 개설 할 수 없습니다.(본인계정)")
                            finish()
                        } else {
                            LogUtil.logDebugWithTag(
                                TAG,
                                "startChatWithFirebaseUid, 사용자 추가 시작. 근데.. 왜 UID 비교?"
                            )
                            // Worked example: with my UID "a" and usr "b", usr > UID picks idRoom1
                            // = "ab".hashCode() = 3105. On the other phone, UID "b" and usr "a"
                            // pick idRoom2 = ("a"+"b").hashCode(), the same 3105.
                            val idRoom1 = (StaticConfig.UID + usr).hashCode().toString()
                            val idRoom2 = (usr + StaticConfig.UID).hashCode().toString()
                            // Both users derive the same room id by ordering the two uids the same way
                            var idRoom: String? = null
                            if (usr > StaticConfig.UID) {
                                LogUtil.logDebugWithTag(
                                    TAG,
                                    "사용자 추가 시작. 근데.. 왜 UID 비교? 이번엔 1"
                                )
                                idRoom = idRoom1
                            } else {
                                LogUtil.logDebugWithTag(
                                    TAG,
                                    "사용자 추가 시작. 근데.. 왜 UID 비교? 이번엔 2"
                                )
                                idRoom = idRoom2
                            }
                            LogUtil.logDebugWithTag(TAG, "사용자 추가 시작. friend uid : $usr")
                            LogUtil.logDebugWithTag(
                                TAG,
                                "사용자 추가 시작. my uid : " + StaticConfig.UID
                            )
                            LogUtil.logDebugWithTag(TAG, "사용자 추가 시작. hash 1 : $idRoom1")
                            LogUtil.logDebugWithTag(TAG, "사용자 추가 시작. hash 2 : $idRoom2")
                            // The profile fields are read from the child map of the matched user;
                            // a key that is absent gives null for that field.
                            val map = (dataSnapshot.value as HashMap<String, Any>)[usr] as HashMap<String, Any>
                            val friend = Friend()
                            friend.name = map["name"] as String?
                            friend.suid = map["suid"] as String?
                            friend.avata = map["avata"] as String?
                            friend.id = usr
                            friend.idRoom = idRoom
                            LogUtil.logDebugWithTag(
                                TAG,
                                "사용자 추가 시작. make idRoom : " + friend.idRoom
                            )
                            // Hands over to the friend check; friendId and pendingFriend are set
                            // from here on.
                            checkBeforeAddFriend(usr, friend)
                        }
                    }
                }

                // If the read is cancelled, for example when it is refused, the activity finishes
                // without showing a message.
                override fun onCancelled(databaseError: DatabaseError) {
                    hideLoading()
                    LogUtil.logDebugWithTag(TAG, "startChatWithFirebaseUid, Chat add onCancelled.")
                    finish()
                }
            })
    }

    /**
     * Handles the launch intent: block check, push read receipt, then chat routing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.logDebug("LandingActivity, onCreate")

        if (intent != null) {
            // A blocked account is redirected before any push or chat handling happens.
            val isServiceBlock = AppPref.isServiceBlock
            if (isServiceBlock) {
                startActivity(Intent(this, BlockAccountActivity::class.java))
                finish()
                return
            }
            // A push_idx of 0 means the extra was absent. Otherwise the server is told the push
            // was read on an io thread, and the result is only logged.
            val push_idx = intent.getLongExtra("push_idx", 0)
            if (push_idx != 0L) {
                val disposable =
                    SisApp.getAppService().readPush(push_idx)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response: BaseResponse? ->
                            LogUtil.logDebugWithTag(
                                TAG,
                                "result : " + response?.isSuccess
                            )
                        }) { obj: Throwable? -> obj?.printStackTrace() }
                // The subscription is registered with the base activity rather than kept here.
                addDisposable(disposable)
            }
            // Only the chat-detail action leads anywhere; any other action, or none, leaves the
            // activity running with no further step.
            if (intent.action != null) {
                if ("com.dormetro.android.action.VIEW_CHAT_DETAIL" == intent.action) {
                    val chatUid = intent.extras!!.getString("chat_uid", "")
                    // A blank chat_uid has nothing to look up, so the activity just closes.
                    if (!chatUid.isBlank()) {
                        startChatWithFirebaseUidByPush(chatUid)
                    } else {
                        finish()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "LandingActivity"
    }

}
