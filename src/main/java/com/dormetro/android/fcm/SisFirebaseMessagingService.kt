/*
 * Receives Firebase push messages, saves refreshed device tokens through AppPref, and turns each
 * message's data map into a notification. onMessageReceived hands the message to
 * handleRemoteMessage, which reads the fields, URL-decodes title and msg, and branches on the
 * numeric "t" value to pick a NotificationUtil method. Chat messages are first checked by
 * shouldNotify, which looks at foreground state and the first app task's top activity.
 */
package com.dormetro.android.fcm

import android.app.ActivityManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dormetro.android.SisApp
import com.dormetro.android.utils.AppPref.instance as AppPref
import com.dormetro.android.utils.LogUtil.instance as LogUtil
import com.dormetro.android.utils.NotificationUtil
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class SisFirebaseMessagingService : FirebaseMessagingService() {

    companion object

    // Skips the notification while the chat screen of the same room is on top
    private fun shouldNotify(roomId: String): Boolean {
        val app = SisApp
        // While the app is in the background, a notification is always shown without inspecting
        // tasks.
        if (!app.isForeground) {
            return true
        }
        val activityManager = app.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the first entry of appTasks is read, and an empty list throws here.
        val appTask = activityManager.appTasks[0]
        val taskInfo = appTask.taskInfo
        val isChatActivity: Boolean? = taskInfo?.topActivity?.className?.contains("ChatActivity")

        // Throws if the top activity's class name can't be read. Otherwise suppresses only when
        // the top activity is a chat screen and the value of bearerToken equals this
        // message's room id.
        return !(isChatActivity!! && app.bearerToken == roomId)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        LogUtil.logDebugWithTag("SisFirebaseMessagingService", "onMessageReceived : $remoteMessage")
        handleRemoteMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        // Blank tokens are neither logged nor saved.
        if (!token.isBlank()) {
            LogUtil.logDebugWithTag("SisFirebaseMessagingService", "onNewToken : $token")
            AppPref.setDevicePushToken(token)
        }
    }

    fun handleRemoteMessage(remoteMessage: RemoteMessage?) {
        val pushData = remoteMessage!!.data
        // Absent keys give null, but a present non-numeric value makes toLong or toInt throw
        // NumberFormatException.
        val idx = pushData["idx"]?.toLong()
        var title = pushData["title"]
        var msg = pushData["msg"]
        val type = pushData["t"]?.toInt()
        val subType = pushData["lt"]?.toInt()

        try {
            // Percent escapes and '+' become characters, so "a+b%21" decodes to "a b!".
            title = URLDecoder.decode(title, "utf-8")
            msg = URLDecoder.decode(msg, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        when (type) {
            3 -> { // chat message
                val senderId = pushData["uid"]
                val roomId = pushData["rid"]!!

                if (shouldNotify(roomId)) {
                    NotificationUtil.showChatNotification(this, idx!!, title!!, msg!!, senderId!!, roomId, type!!, subType!!)
                }
            }
            4 -> { // BOARD
                // A board push must carry a numeric "bId".
                val boardId = pushData["bId"]?.toLong()!!
                NotificationUtil.showBoardNotification(this, idx!!, title!!, msg!!, boardId)
            }
            5 -> { // MEET
                // For example, t=5 with lt=0 shows the splash notification, while lt=2 needs "mId"
                // and shows the meet notification.
                if (subType == 0) {
                    NotificationUtil.showSplashNotification(this, idx!!, title!!, msg!!, type!!, subType!!)
                } else {
                    val meetId = pushData["mId"]?.toLong()!!
                    NotificationUtil.showMeetNotification(this, idx!!, title!!, msg!!, meetId)
                }
            }
            else -> {
                // A missing "t" reaches this branch as null, and type!! then throws, so only other
                // numeric types are shown here.
                NotificationUtil.showSplashNotification(this, idx!!, title!!, msg!!, type!!, subType!!)
            }
        }
    }
}
