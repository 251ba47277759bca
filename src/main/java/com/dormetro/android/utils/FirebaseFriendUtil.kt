/*
 * Keeps the signed-in user's friend list in the Realtime Database in step with the local FriendDB
 * store and the in-memory lists on SisApp. Each friend is stored under its owner's FRIEND path as
 * a pushed child whose value is the friend's uid, so lookups filter by value rather than by key.
 * addFriendList writes such an entry, addFriend copies the friend's profile from the USER path
 * into FriendDB, and removeFriend finds and deletes the entry before dropping the local copy.
 * Results arrive asynchronously through boolean callbacks, never as return values.
 */
package com.dormetro.android.utils

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dormetro.android.SisApp
import com.dormetro.android.chat.data.FriendDB
import com.dormetro.android.chat.data.StaticChild
import com.dormetro.android.chat.data.StaticConfig
import com.dormetro.android.chat.model.Friend

object FirebaseFriendUtil {
    
    /**
     * Child listener on the current user's friend list; Firebase calls onChildAdded once for each
     * existing entry when it is attached, and again for each entry added later.
     */
    private class FriendListWatcher(
        private val callback: (String) -> Unit,
        private val context: Context
        
    ) : ChildEventListener {
        
        override fun onCancelled(error : DatabaseError) {
            LogUtil.instance.logDebug("friendListEventWatcher - loadData, onCancelled")
        }
        
        override fun onChildChanged(snapshot : DataSnapshot, previousChildName : String?) {
            LogUtil.instance.logDebug("friendListEventWatcher - loadData, onChildChanged, dataSnapshot.value : ${snapshot.value}")
        }
        
        /**
         * Passes the friend uid held in the entry's value to the callback, but only when both the
         * value and SisApp.listFriendId are non-null; the value is cast to String, so a non-string
         * entry throws.
         */
        override fun onChildAdded(snapshot : DataSnapshot, previousChildName : String?) {
            if(snapshot.value != null) {
                val friendList = SisApp.listFriendId
                if(friendList != null) {
                    if (friendList.contains(snapshot.value)) {
                        callback(snapshot.value as String)
                    } else {
                        callback(snapshot.value as String)
                    }
                }
            }
        }
        
        override fun onChildMoved(snapshot : DataSnapshot, previousChildName : String?) {
            LogUtil.instance.logDebug("friendListEventWatcher - loadData, onChildMoved, dataSnapshot.value : ${snapshot.value}")
        }
        
        /**
         * A removed entry's value is the friend uid; the local record is deleted first and
         * SisApp.listFriend is then reloaded from FriendDB, so the in-memory list matches storage.
         */
        override fun onChildRemoved(snapshot : DataSnapshot) {
            LogUtil.instance.logDebug("friendListEventWatcher - loadData, onChildRemoved, dataSnapshot.value : ${snapshot.value}")
            FriendDB.getInstance(context).deleteFriendById(snapshot.value as String)
            SisApp.listFriend = FriendDB.getInstance(context).listFriend
        }
    }
    
    /**
     * Single-shot handler for the query in removeFriend: it finds the push key holding friendUid,
     * deletes it on the server, then clears the local copies; callbackComplete gets false when no
     * entry matches, the read is cancelled or the delete fails.
     */
    private class FriendRemoveListener(
        private val friendUid: String,
        private val callbackComplete: (Boolean) -> Unit,
        private val context: Context
    ) : ValueEventListener {
        
        /**
         * Runs after the delete finishes, whether it succeeded or not; a failed task returns here
         * without calling back because onFailure reports false for it, so the callback fires once
         * per outcome.
         */
        private fun onComplete(idRemoval: String, friendUid: String, context: Context, callbackComplete: (Boolean) -> Unit, task: Task<Void>) {
            LogUtil.instance.logDebug("friendRemove, 2 complete, idRemoval: $idRemoval, friendUid: $friendUid")
            if (!task.isSuccessful) return
            FriendDB.getInstance(context).deleteFriendById(friendUid)
            SisApp.listFriend = FriendDB.getInstance(context).listFriend
            SisApp.listFriendId?.remove(friendUid)
            callbackComplete(true)
        }
        
        private fun onFailure(idRemoval: String, friendUid: String, callbackComplete: (Boolean) -> Unit, e: Exception) {
            LogUtil.instance.logDebug("friendRemove, 2 fail, idRemoval: $idRemoval, friendUid: $friendUid")
            callbackComplete(false)
        }
        
        override fun onCancelled(error: DatabaseError) {
            LogUtil.instance.logDebug("friendRemove, 1 onCancelled, friendUid: $friendUid")
            callbackComplete(false)
        }
        
        override fun onDataChange(snapshot: DataSnapshot) {
            if (snapshot.value == null) {
                LogUtil.instance.logDebug("friendRemove, 1 onDataChange, dataSnapshot.value is null, friendUid: $friendUid")
                callbackComplete(false)
            }
            else {
                // The query result is a map of push key to uid; only the first key in its
                // iteration is used, so if the same uid was pushed twice, one entry stays on the
                // server.
                val idRemoval = (snapshot.value as HashMap<*, *>).keys.iterator().next().toString()
                LogUtil.instance.logDebug("friendRemove, 1 onDataChange, dataSnapshot.value, friendUid: $friendUid , idRemoval: $idRemoval")
                // remove the matching entry from the own friend list
                FirebaseDatabase.getInstance().getReference(StaticChild.FRIEND + "/" + StaticConfig.UID)
                    .child(idRemoval).removeValue()
                    .addOnCompleteListener { task -> onComplete(idRemoval, friendUid, context, callbackComplete, task) }
                    .addOnFailureListener { e -> onFailure(idRemoval, friendUid, callbackComplete, e)  }
            }
        }
    }
    
    /**
     * Reports the task's own success flag, so an unsuccessful write also reaches the caller as
     * false.
     */
    private fun onAddFriendListComplete(callbackComplete: (Boolean) -> Unit, task: Task<Void>) {
        LogUtil.instance.logDebugWithTag("FirebaseUtil", "addFriendList, onComplete. callback return : " + task.isSuccessful)
        callbackComplete(task.isSuccessful)
    }
    
    private fun onAddFriendListFailure(callbackComplete: (Boolean) -> Unit, e : Exception) {
        LogUtil.instance.logDebugWithTag("FirebaseUtil", "addFriendList, onFailure. callback return false")
        callbackComplete(false)
    }
    
    /**
     * push() creates a new unique key under the owner's list and stores the target uid as its
     * value; calling this twice for the same target creates two entries, which checkRoomState can
     * detect beforehand.
     */
    fun addFriendList(ownerFirebaseUid: String, targetFirebaseUid: String, callbackComplete: (Boolean) -> Unit ) {
        LogUtil.instance.logDebugWithTag("FirebaseUtil", "addFriendList, ownerFirebaseUid: $ownerFirebaseUid, targetFirebaseUid: $targetFirebaseUid")
        FirebaseDatabase.getInstance().getReference(StaticChild.FRIEND+"/"+ownerFirebaseUid).push().setValue(targetFirebaseUid)
            .addOnCompleteListener { task -> onAddFriendListComplete(callbackComplete, task)  }
            .addOnFailureListener { e -> onAddFriendListFailure(callbackComplete, e) }
    }

    private class RoomStateListener(
        private val targetUid: String,
        private val callbackComplete: (Boolean) -> Unit,
        private val fromFirebaseUid: String
    ) : ValueEventListener {

        override fun onCancelled(error: DatabaseError) {
            LogUtil.instance.logDebug("checkingRoomState, onCancelled, targetUid: $targetUid")
            callbackComplete(false)
        }

        /**
         * The filtered query returns the matching children or null, so any non-null value means at
         * least one entry in the list holds targetUid.
         */
        override fun onDataChange(snapshot: DataSnapshot) {
            if (snapshot.value == null) {
                LogUtil.instance.logDebug("checkingRoomState, onDataChange, dataSnapshot.value is null, targetUid: $targetUid")
                callbackComplete(false)
            } else {
                LogUtil.instance.logDebug("checkingRoomState, onDataChange, find user, fromFirebaseUid: $fromFirebaseUid, targetUid: $targetUid")
                callbackComplete(true)
            }
        }
    }

    /**
     * Answers true when fromFirebaseUid's friend list already contains targetUid, by filtering
     * that list on its values with a one-time read.
     */
    fun checkRoomState(fromFirebaseUid: String, targetUid: String, callbackComplete: (Boolean) -> Unit) {
        FirebaseDatabase.getInstance().getReference(StaticChild.FRIEND+"/"+fromFirebaseUid).orderByValue()
            .equalTo(targetUid)
            .addListenerForSingleValueEvent(RoomStateListener(targetUid, callbackComplete, fromFirebaseUid))
    }

    private class FriendAddListener(
        private val friendUid: String,
        private val lastMessage: String,
        private val lastTalkTime: Long,
        private val callbackComplete: (Boolean) -> Unit
    ) : ValueEventListener {
        
        override fun onCancelled(error: DatabaseError) {
            LogUtil.instance.logDebug("addFriend, friend info save onCancelled..")
            callbackComplete(false)
        }
        
        /**
         * Builds a Friend from the friend's user node; name falls back to an empty string, while
         * suid, avata and the status map are cast directly and must be present, or the cast
         * throws.
         */
        override fun onDataChange(snapshot: DataSnapshot) {
            if (snapshot.value != null) {
                val user = Friend()
                try {
                    user.name = (snapshot.value as HashMap<*, *>)["name"] as String
                } catch (e: Exception) {
                    e.printStackTrace()
                    user.name = ""
                }
                user.suid = (snapshot.value as HashMap<*, *>)["suid"] as String
                user.avata = (snapshot.value as HashMap<*, *>)["avata"] as String
                val tmp = (snapshot.value as HashMap<*, *>)["status"] as HashMap<*, *>
                try {
                    // isOnline is read from the top level of the user node, while isSupporter
                    // comes from its status map; if either is missing or not a Boolean, both are
                    // set to false.
                    user.status.isOnline = (snapshot.value as HashMap<*, *>)["isOnline"] as Boolean
                    user.status.isSupporter = tmp["isSupporter"] as Boolean
                } catch (e: Exception) {
                    user.status.isOnline = false
                    user.status.isSupporter = false
                }
                user.id = friendUid
                // Uses the same id that both users compute for each other, so the stored room
                // matches the one the friend sees.
                user.idRoom = getFriendRoomId(friendUid)
                user.lastMessage = lastMessage
                user.lastTalkTime = lastTalkTime
                // Saves through the application context held on SisApp, not a context supplied by
                // the caller.
                var ctx = SisApp.context
                FriendDB.getInstance(ctx).addFriend(user)
                callbackComplete(true)
            }
            else {
                callbackComplete(false)
            }
        }
    }

    fun addFriend(friendUid: String, lastMessage: String, lastTalkTime: Long, callbackComplete: (Boolean) -> Unit) {
        FirebaseDatabase.getInstance().getReference(StaticChild.USER+"/"+friendUid)
            .addListenerForSingleValueEvent(FriendAddListener(friendUid, lastMessage, lastTalkTime, callbackComplete))
    }
    
    /**
     * Attaches FriendListWatcher to the current user's list; StaticConfig.UID must be set first
     * because it forms the path.
     */
    fun watchFriendList(
        context: Context,
        callback: (String) -> Unit
    ) {
        FirebaseDatabase.getInstance().getReference(StaticChild.FRIEND+"/"+StaticConfig.UID).addChildEventListener(
            FriendListWatcher(callback, context)
        )
    }
    
    /**
     * Queries the current user's list for entries whose value equals friendUid;
     * FriendRemoveListener then does the delete and the local cleanup.
     */
    fun removeFriend(context: Context, friendUid: String, callbackComplete: (Boolean) -> Unit) {
        FirebaseDatabase.getInstance().getReference(StaticChild.FRIEND+"/"+StaticConfig.UID).orderByValue()
            .equalTo(friendUid)
            .addListenerForSingleValueEvent(FriendRemoveListener(friendUid, callbackComplete, context))
    }
    
    // Both users end up with the same room id, since the uids are hashed in a fixed order
    fun getFriendRoomId(friendUid: String): String {
        // The lexicographically smaller uid always goes first in the hashed string: with me "a"
        // and friend "b", "b" > "a" picks room1, the hash of "ab"; on the other side, friend "a" <
        // me "b" picks room2, the hash of "a"+"b" again. String.hashCode returns an Int, so the id
        // may start with a minus sign.
        val room1 = (StaticConfig.UID + friendUid).hashCode().toString()
        val room2 = (friendUid + StaticConfig.UID).hashCode().toString()
        LogUtil.instance.logDebug("getFriendRoomId, friend: $friendUid, me: ${StaticConfig.UID}, room1: $room1, room2: $room2")
        return if (friendUid.compareTo(StaticConfig.UID) > 0) {
            LogUtil.instance.logDebug("getFriendRoomId, friend: $friendUid, me: ${StaticConfig.UID}, return room1")
            room1
        }
        else {
            LogUtil.instance.logDebug("getFriendRoomId, friend: $friendUid, me: ${StaticConfig.UID}, return room2")
            room2
        }
    }
}
