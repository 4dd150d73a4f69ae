package company.thetool.everything.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import company.thetool.everything.R
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Renders push data messages as Android notifications.
 */
object PushNotifications {

    /**
     * These IDs identify channels the system keeps per install, so renaming one creates a separate
     * channel rather than updating this one.
     */
    const val CHANNEL_MESSAGES = "messages"
    const val CHANNEL_GENERAL = "general"
    const val CHANNEL_QUIET = "quiet" // sound=0, any type: silent

    /** Channel key → service name shown after the sender's name. */
    private val serviceNames = mapOf(
        "imessage" to "iMessage", "messages" to "iMessage",
        "sms" to "SMS", "whatsapp" to "WhatsApp",
        "linkedin" to "LinkedIn", "linkedin_comments" to "LinkedIn",
        "slack" to "Slack", "x" to "X", "twitter" to "X",
        "reddit" to "Reddit",
        "gmail" to "Email", "email" to "Email", "outlook" to "Email",
        "chat" to "Chat", "teams" to "Teams",
    )

    /**
     * The call timeout covers the whole avatar request, so show() blocks for at most about 8
     * seconds on it.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    /** "Name" + "linkedin" → "Name · LinkedIn"; an explicit subtitle takes
     *  precedence over the channel's service name. */
    fun displayName(name: String, channel: String?, subtitle: String?): String {
        // Null or unknown channels such as "foo" give "", so the plain name is returned unchanged.
        val source = subtitle ?: serviceNames[channel.orEmpty()] ?: ""
        return if (source.isNotEmpty()) "$name · $source" else name
    }

    /** Social posts flagged as at risk open straight onto the Performance
     *  tab; every other push opens its own `url`. */
    fun destination(n: Incoming): String? =
        if (n.type == "social_post_at_risk") "/social?tab=performance" else n.url

    /** Create the three channels (no-op if they exist). */
    fun ensureChannels(context: Context) {
        // Creating a channel whose ID already exists does not change its importance or sound, so
        // edits to the settings below reach only fresh installs.
        val mgr = context.getSystemService(NotificationManager::class.java)!!
        // Messages: assigned when the push carries a sender name (i.e. it's
        // a new message). HIGH = heads-up + sound.
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES, "Messages",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "New messages from people, on every channel." },
        )
        // Everything else: mentions, replies, thread activity.
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_GENERAL, "Notifications",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Mentions, replies, tasks and everything else the bell shows." },
        )
        // Sound turned off — banner without a sound, for any type.
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_QUIET, "Silent notifications",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Notifications you set to arrive without a sound."
                // Importance LOW already skips sound; clearing it as well keeps the channel
                // silent.
                setSound(null, null)
            },
        )
    }

    /** Best-effort avatar bytes; null on any failure. Only HTTPS URLs are
     *  fetched. */
    private fun download(url: String?): Bitmap? {
        // Null or non-HTTPS URLs never reach the network.
        if (url == null || !url.startsWith("https://")) return null
        // Network errors and timeouts become null here instead of propagating into show().
        return runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.code == 200) {
                    // decodeByteArray gives null for bytes that are not an image, so a bad payload
                    // also yields no avatar.
                    resp.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                } else {
                    null
                }
            }
        }.getOrNull()
    }

    /** Everything needed to render one push, decoded in one place. */
    data class Incoming(
        val title: String,
        val body: String?,
        val subtitle: String?,
        val url: String?,
        val tag: String?,
        val threadId: String?,
        /** Absent counts as on; only "0" turns it off. */
        val sound: Boolean,
        val senderName: String?,
        val senderImage: String?,
        val senderChannel: String?,
        val type: String?,
        val socialPostId: String?,
    ) {
        companion object {
            /** Null when there is no non-blank `title` — the one field without
             *  which the notification is meaningless. Blank fields read as null. */
            fun from(data: Map<String, String?>): Incoming? {
                // A missing or blank title makes the whole push unrenderable.
                val title = data["title"]?.takeIf(String::isNotBlank) ?: return null
                return Incoming(
                    title,
                    data["body"]?.takeIf(String::isNotBlank),
                    data["subtitle"]?.takeIf(String::isNotBlank),
                    data["url"]?.takeIf(String::isNotBlank),
                    data["tag"]?.takeIf(String::isNotBlank),
                    data["thread_id"]?.takeIf(String::isNotBlank),
                    sound = data["sound"] != "0",
                    data["sender_name"]?.takeIf(String::isNotBlank),
                    data["sender_image"]?.takeIf(String::isNotBlank),
                    data["sender_channel"]?.takeIf(String::isNotBlank),
                    data["type"]?.takeIf(String::isNotBlank),
                    data["social_post_id"]?.takeIf(String::isNotBlank),
                )
            }
        }
    }

    /**
     * Render [data] (the server's push `data` object: title, body, type?,
     * subtitle?, url?, thread_id?, sender_name?, sender_image?). No-op
     * when there is no `title`.
     */
    fun show(context: Context, data: Map<String, String?>) {
        val from = Incoming.from(data) ?: return
        // Channels must exist before notify on Android 8+, so this runs ahead of the authorization
        // check on every push.
        ensureChannels(context)
        if (!Push.authorized(context)) return

        val title = from.title
        val body = from.body
        val subtitle = from.subtitle
        val tag = from.tag
        val threadId = from.threadId
        val senderName = from.senderName
        val senderImage = from.senderImage
        val senderChannel = from.senderChannel
        // A server-supplied `tag` overrides thread_id; neither present →
        // key on content so two different notifications never collide.
        val notificationId = (tag ?: threadId ?: (title + body)).hashCode()

        // Using the notification ID as the request code keeps each notification's tap intent
        // separate, and FLAG_UPDATE_CURRENT refreshes the destination when the same ID is
        // reposted.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            NotificationOpenActivity.intent(context, destination(from)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(
            context,
            // sound=0 silences any type; otherwise identity picks
            // the channel (messages vs everything else).
            when {
                // sound=0 wins even for a message with a sender, which would otherwise go to
                // CHANNEL_MESSAGES.
                !from.sound -> CHANNEL_QUIET
                senderName != null -> CHANNEL_MESSAGES
                else -> CHANNEL_GENERAL
            },
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, android.R.color.black))
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // One stack per thread.
        if (threadId != null) builder.setGroup(threadId)

        // A sender name alone selects the message layout, whatever the type.
        if (senderName != null) {
            // Message identity: avatar + MessagingStyle face. Best-effort: any
            // failure falls through to a notification without the face.
            runCatching {
                // Runs the avatar download synchronously, so show() should not be called on the
                // main thread.
                val avatar =
                    SenderAvatar.render(context, download(senderImage), senderName, senderChannel)
                // Disambiguated by source: the sender can have the same name on
                // two channels.
                val sender = Person.Builder()
                    .setName(displayName(senderName, senderChannel, subtitle))
                    .setKey(threadId ?: senderName)
                    .apply { avatar?.let { setIcon(IconCompat.createWithBitmap(it)) } }
                    .build()
                // MessagingStyle needs a person for the device user even though only the sender's
                // message is added.
                val you = Person.Builder().setName("You").build()
                builder.setStyle(
                    NotificationCompat.MessagingStyle(you)
                        .addMessage(body ?: title, System.currentTimeMillis(), sender),
                ).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                // The large icon is set only when an avatar was produced.
                avatar?.let { builder.setLargeIcon(it) }
            }
        } else if (body != null) {
            // Informational (reply/mention/task): body reads in full.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
            // Only this branch shows the subtitle as sub-text; message pushes carry it in the
            // sender's display name instead.
            if (subtitle != null) builder.setSubText(subtitle)
        }

        // Best-effort: a failed notify is dropped instead of crashing the caller.
        runCatching {
            // Reusing an ID replaces the earlier notification instead of adding another.
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        }
    }

}
