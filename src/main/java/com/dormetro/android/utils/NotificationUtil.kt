/*
 * Posts system notifications for board posts, meetups, general pushes and chat messages, each
 * opening a different screen when tapped. Every public method builds a target Intent, cancels any
 * notification already shown under the same id, makes sure the "general_id" channel exists on
 * Android O and above, and then posts through buildNotification with a PendingIntent from
 * getPendingIntent. The notification id decides which earlier notification a new one replaces,
 * while the request code passed to getPendingIntent keeps tap intents apart.
 */
package com.dormetro.android.utils

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.dormetro.android.R
import com.dormetro.android.ui.board.BoardViewActivity
import com.dormetro.android.ui.common.LandingActivity
import com.dormetro.android.ui.meet.MeetViewActivity
import com.dormetro.android.ui.splash.SplashActivity

object NotificationUtil {

    /**
     * The channel id given to the builder must match the channel the callers create, or on Android
     * O and above the notification is not shown; auto-cancel removes it once the user taps it.
     */
    private fun buildNotification(context: Context, title: String, content: String, intent: PendingIntent): Notification {
        val mBuilder = NotificationCompat.Builder(context, "general_id").apply {
            setContentTitle(title)
            setContentText(content)
            setStyle(NotificationCompat.BigTextStyle().bigText(content))
            setContentIntent(intent)
            setDefaults(-1)
            setStyle(NotificationCompat.BigTextStyle().bigText(content))
            setAutoCancel(true)
            setSmallIcon(R.drawable.logo_w)
        }
        return mBuilder.build()
    }

    /**
     * The request code, together with the Intent's action, component and data (but not its
     * extras), identifies the PendingIntent; FLAG_CANCEL_CURRENT cancels an existing match so the
     * new extras are used, and FLAG_IMMUTABLE is required when targeting Android 12 and above.
     */
    private fun getPendingIntent(context: Context, idx: Int, intent: Intent): PendingIntent {
        return PendingIntent.getActivity(context, idx, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun showBoardNotification(
        ctx: Context,
        idx: Long,
        title: String,
        content: String,
        viewIdx: Long
    ) {
        // The id is the low 32 bits of viewIdx, so a repeat notification for the same post
        // replaces the earlier one; viewIdx 4294967297 becomes id 1.
        val id = viewIdx.toInt()
        val intent = Intent(ctx, BoardViewActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            
            val bundle = Bundle()
            bundle.putLong("extra_view_idx", viewIdx)
            putExtras(bundle)
        }

        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancelling first clears any earlier notification under this id before the new one is
        // posted.
        notificationManager.cancel(id)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notification channel ID is mandatory for Android Oreo and above
            val channel_name: CharSequence = "일반 알림"
            val channel_Id = "general_id"
            // Creating a channel whose id already exists does not reset the importance the user
            // chose, and this runs on every post.
            val channel = android.app.NotificationChannel(channel_Id, channel_name, android.app.NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // idx, not viewIdx, is the PendingIntent request code, truncated to Int in the same way.
        notificationManager.notify(id, buildNotification(ctx, title, content, getPendingIntent(ctx, idx.toInt(), intent)))
    }

    fun showMeetNotification(
        ctx: Context,
        idx: Long,
        title: String,
        content: String,
        viewIdx: Long
    ) {
        // Same id scheme as the board notification, here taken from the meetup's viewIdx, with the
        // value passed under the "extra_view_id" key.
        val id = viewIdx.toInt()
        val intent = Intent(ctx, MeetViewActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            
            val bundle = Bundle()
            bundle.putLong("extra_view_id", viewIdx)
            putExtras(bundle)
        }

        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notification channel ID is mandatory for Android Oreo and above
            val channel_name: CharSequence = "일반 알림"
            val channel_Id = "general_id"
            val channel = android.app.NotificationChannel(channel_Id, channel_name, android.app.NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(id, buildNotification(ctx, title, content, getPendingIntent(ctx, idx.toInt(), intent)))
    }

    fun showSplashNotification(
        ctx: Context,
        idx: Long,
        title: String,
        content: String,
        type: Int,
        landingType: Int
    ){
        LogUtil.instance.printSystem("NotiUtil show(), idx : $idx, title : $title, content : $content, type : $type, landingType : $landingType")
        // A fixed id means only one of these notifications is shown at a time, and each new one
        // replaces the last.
        val id = 100
        // Unlike the other targets, this Intent sets no flags and carries only push_idx as a Long
        // extra.
        val intent = Intent(ctx, SplashActivity::class.java).apply {
            putExtra("push_idx", idx)
        }
        
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notification channel ID is mandatory for Android Oreo and above
            val channel_name: CharSequence = "일반 알림"
            val channel_Id = "general_id"
            val channel = android.app.NotificationChannel(channel_Id, channel_name, android.app.NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(id, buildNotification(ctx, title, content, getPendingIntent(ctx, idx.toInt(), intent)))
    }

    fun showChatNotification(
        ctx: Context,
        pushIdx: Long,
        title: String,
        content: String,
        uid: String,
        roomId: String,
        type: Int,
        landingType: Int
    ) {
        LogUtil.instance.printSystem("NotiUtil show(), title : $title, content : $content, roomId : $roomId")
        // putExtras merges the bundle into the extras already set, so the Intent carries both
        // push_idx and chat_uid.
        val intent = Intent(ctx, LandingActivity::class.java).apply {
            putExtra("push_idx", pushIdx)
            action = "com.dormetro.android.action.VIEW_CHAT_DETAIL"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            
            val bundle = Bundle()
            bundle.putString("chat_uid", uid)
            putExtras(bundle)
        }

        // roomId must be a decimal Int string, such as the hash from getFriendRoomId, or toInt
        // throws NumberFormatException; one notification is kept per room.
        val id = roomId.toInt()
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notification channel ID is mandatory for Android Oreo and above
            val channel_name: CharSequence = "일반 알림"
            val channel_Id = "general_id"
            val channel = android.app.NotificationChannel(channel_Id, channel_name, android.app.NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // pushIdx is the request code, and every chat Intent shares the same action and component,
        // so two chats with the same pushIdx share one PendingIntent slot and the older tap intent
        // is cancelled.
        notificationManager.notify(id, buildNotification(ctx, title, content, getPendingIntent(ctx, pushIdx.toInt(), intent)))
    }
}
