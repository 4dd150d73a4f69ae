/*
 * Builds the call notifications on two channels: a high-importance ringing channel with ringtone
 * and vibration, and a low-importance silent channel for calls in progress. Both builders read the
 * `CallEngine.state` snapshot at the moment they run, so they show whatever party and status it
 * holds then. Each builder calls `ensureChannels` first. Open and answer taps launch
 * `CallActivity`, while decline and hang-up go as broadcasts to `CallActionReceiver`. The incoming
 * notification is posted here and removed with `cancelIncoming`, while the ongoing one is only
 * returned, for `CallService` to post.
 */
package company.thetool.everything.features.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import company.thetool.everything.R

/**
 * All of the call notifications: channels, the full-screen incoming UI, and
 * the ongoing-call notification.
 */
object CallNotifications {
    /**
     * Differs from `ID_ONGOING`, so the ringing and in-call notifications never replace each
     * other.
     */
    private const val ID_INCOMING = 4101

    /** [CallService] promotes it to the foreground service notification and
     * refreshes it in place. */
    const val ID_ONGOING = 4102

    /**
     * Once a channel exists, Android keeps its importance and sound, so changing these settings
     * needs new ids.
     */
    const val CHANNEL_INCOMING = "calls_incoming"
    const val CHANNEL_ONGOING = "calls_ongoing"

    /**
     * Safe to call before every post, because creating an existing channel does not reset the
     * user's settings.
     */
    fun ensureChannels(context: Context) {
        // Throws if the system returns no `NotificationManager`.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        NotificationChannel(
            CHANNEL_INCOMING,
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Calls to your Everything numbers."
            // Uses ringtone usage rather than notification usage, so the channel rings like a
            // phone call.
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also(manager::createNotificationChannel)
        NotificationChannel(
            CHANNEL_ONGOING,
            "Calls in progress",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shown while a call is on."
            // A null sound keeps updates from chiming, since `ongoing` is rebuilt on every
            // refresh.
            setSound(null, null)
        }.also(manager::createNotificationChannel)
    }

    /**
     * Uses the party's name if there is one, otherwise the number passed through
     * `PhoneFormat.display`, with "Unknown" passed in when the party or number is null.
     */
    private fun person(context: Context): Person {
        val call = CallEngine.state.value
        return Person.Builder()
            .setName(call.party?.name ?: PhoneFormat.display(call.party?.number ?: "Unknown"))
            .setImportant(true)
            .build()
    }

    /**
     * Callers pass request codes 1, 2 and 4, so each intent stays a separate `PendingIntent`.
     * `FLAG_UPDATE_CURRENT` reuses a match instead of adding another.
     */
    private fun activity(context: Context, action: String?, code: Int): PendingIntent {
        val intent = Intent(context, CallActivity::class.java).apply {
            this.action = action
            // `SINGLE_TOP` reuses a `CallActivity` already on top, and `NEW_TASK` is needed
            // because the context may not be an activity.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return PendingIntent.getActivity(
            context,
            code,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Uses codes 3 and 5, kept apart from the activity codes.
     */
    private fun broadcast(context: Context, action: String, code: Int): PendingIntent {
        val intent = Intent(context, CallActionReceiver::class.java).apply { this.action = action }
        return PendingIntent.getBroadcast(
            context,
            code,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** The heads-up ringing notification, with a full-screen intent that
     * opens the call activity. */
    fun showIncoming(context: Context) {
        ensureChannels(context)
        // The same intent serves both the full-screen launch and a tap on the notification.
        val open = activity(context, null, 1)
        val answer = activity(context, "company.thetool.everything.calls.ANSWER", 2)
        val decline = broadcast(context, "company.thetool.everything.calls.DECLINE", 3)
        val party = CallEngine.state.value.party
        val builder = NotificationCompat.Builder(context, CHANNEL_INCOMING)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(party?.name ?: PhoneFormat.display(party?.number ?: "Unknown"))
            .setContentText("Everything call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(open, true)
            .setContentIntent(open)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(person(context), decline, answer))
        // A failed post, for example from a denied notification permission, is swallowed, and no
        // ringing UI appears.
        runCatching { NotificationManagerCompat.from(context).notify(ID_INCOMING, builder.build()) }
    }

    fun cancelIncoming(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID_INCOMING)
    }

    /** The persistent status shown while a call is on - gives the user a
     * way back to the call screen and a one-tap hang-up. */
    fun ongoing(context: Context): Notification {
        ensureChannels(context)
        val call = CallEngine.state.value
        val open = activity(context, null, 4)
        val hangUp = broadcast(context, "company.thetool.everything.calls.HANG_UP", 5)
        val builder = NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(call.party?.name ?: PhoneFormat.display(call.party?.number ?: ""))
            .setContentText(
                when (call.status) {
                    // Ringing shows "Ringing...", and any status other than `InProgress` or
                    // `Ringing` shows "Calling...".
                    CallEngine.Status.InProgress -> "On a call"
                    CallEngine.Status.Ringing -> "Ringing..."
                    else -> "Calling..."
                },
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(open)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(person(context), hangUp))
        // Example: a `duration` of 65 sets `when` 65,000 ms before now, so the chronometer starts
        // at 1:05.
        if (call.status == CallEngine.Status.InProgress) {
            // Connected-since, not calling-started, so the chip counts talk time.
            builder.setUsesChronometer(true)
                .setWhen(System.currentTimeMillis() - call.duration * 1000L)
        }
        // The notification is not posted here. `CallService` either starts the foreground service
        // with it or calls notify with `ID_ONGOING`.
        return builder.build()
    }
}
