package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Palette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/// Mac device data, the sleep narrative, and the request/keep-awake/revoke
/// writes that sit on each `imessage_devices` row.
internal object MSDevices {
    /**
     * The load query selects only these columns, so any field this object reads with get must be
     * listed here.
     */
    private const val COLUMNS =
        "id, device_label, platform, last_seen_at, helper_version, can_send_tapbacks, " +
            "can_edit_unsend, can_reply_threaded, tapback_backend, can_read_messages, " +
            "messages_enabled, asleep_at, screen_locked, keeping_awake, keep_awake_reason, " +
            "keep_awake_declined, can_wake, next_wake_at, keep_awake_on_power, " +
            "wake_timers_allowed, on_ac_power, notifications_allowed, created_at, " +
            "capture_ffmpeg, capture_loopback, capture_microphone, capture_camera, " +
            "capture_state, capture_checked_at, claude_cli_status"

    /// Whether this row is a Windows box.
    fun isWindows(d: SJ): Boolean = d.get("platform").string == "windows"

    /// The device's label, or a platform default when it has none.
    fun name(d: SJ): String =
        d.get("device_label").text ?: if (isWindows(d)) "Windows PC" else "Mac"

    /// Revoke a device on the server. Returns whether it worked.
    suspend fun revoke(device: SJ): Boolean {
        return try {
            val id = device.get("id").str
            SettingsHTTP.delete("/api/imessage/pair", mapOf("deviceId" to id))
            SettingsToaster.success("${name(device)} disconnected")
            true
        } catch (e: Exception) {
            SettingsToaster.error(e, "Failed to disconnect")
            false
        }
    }

    /// Ask the server to do something with this device, then toast what
    /// happens next.
    suspend fun request(device: SJ, kind: String, agent: String) {
        try {
            val id = device.get("id").str
            SettingsHTTP.patch(
                "/api/imessage/pair",
                mapOf("deviceId" to id, "request" to kind, "agent" to agent),
            )
            // Any kind other than install gets the sign-in prompt.
            val what = if (kind == "install") "Installing on ${name(device)}" else
                "Check ${name(device)} to finish signing in"
            SettingsToaster.success(what)
        } catch (e: Exception) {
            SettingsToaster.error(e, "Couldn't reach your computer")
        }
    }

    /// Turn keep-awake-on-power on or off for a single Mac. Returns whether it
    /// was written.
    suspend fun setKeepAwake(device: SJ, on: Boolean): Boolean {
        return try {
            val id = device.get("id").str
            SettingsHTTP.patch(
                "/api/imessage/pair",
                mapOf("deviceId" to id, "keepAwakeOnPower" to on),
            )
            true
        } catch (e: Exception) {
            SettingsToaster.error(e, "Couldn't change that setting")
            false
        }
    }

    /**
     * A missing timestamp counts as infinitely long ago, so it fails every "recent" check below.
     */
    private fun secondsSince(i: Instant?): Double =
        if (i != null) (Instant.now().toEpochMilli() - i.toEpochMilli()) / 1000.0 else Double.POSITIVE_INFINITY

    fun health(d: SJ): MSHealth {
        // A heartbeat within the last five minutes counts as online.
        if (secondsSince(d.get("last_seen_at").date) < 5 * 60) {
            // Windows rows skip the Messages checks. The == false tests mean a null or absent flag
            // never downgrades an online Mac. Messages being off is reported ahead of missing disk
            // access.
            if (isWindows(d)) return MSHealth.Online
            if (d.get("messages_enabled")?.bool == false) return MSHealth.MessagesOff
            if (d.get("can_read_messages")?.bool == false) return MSHealth.NoDiskAccess
            return MSHealth.Online
        }
        // A stale heartbeat reads as asleep for 36 hours after the Mac
        // reported going to sleep; past that it is offline.
        val asleep = secondsSince(d.get("asleep_at").date)
        // With no asleep_at the gap is infinite, so a stale device without a sleep report is
        // Offline. 36 hours is 129,600 seconds.
        return if (asleep < 36 * 60 * 60) MSHealth.Asleep else MSHealth.Offline
    }

    fun items(devices: List<SJ>): List<MSDeviceItem> =
        devices.map { MSDeviceItem(it, health(it)) }

    fun asleepLine(d: SJ): String {
        val asleepAt = d.get("asleep_at").date
        val since = if (asleepAt != null)
            "Asleep since " + DateTimeFormatter.ofPattern("HH:mm").format(asleepAt.atZone(ZoneId.systemDefault()))
        else "Asleep"
        // Only an explicit true counts; null or false means the Mac won't wake on its own.
        if (d.get("can_wake").bool != true)
            return "$since · queued work waits until someone opens it"
        val next = d.get("next_wake_at").date
        var wake = "a few minutes"
        if (next != null && next.isAfter(Instant.now())) {
            // Rounded to the nearest minute with a floor of one: 90 s away gives 2 min, and 20 s
            // gives 1 min rather than 0. A past or missing wake time keeps the vague wording.
            val mins = maxOf(1, ((next.epochSecond - Instant.now().epochSecond) / 60.0).roundToInt())
            wake = "$mins min"
        }
        return "$since · wakes itself in ~$wake to pick up work"
    }

    /// What the Mac reports about staying awake. Null when it isn't being kept
    /// awake; a decline message outranks the reason.
    fun keepAwake(d: SJ): String? {
        // A decline message is returned even when keeping_awake is false.
        d.get("keep_awake_declined")?.text?.let { return it }
        if (!d.get("keeping_awake").isTrue()) return null
        val reason = d.get("keep_awake_reason").text
        return if (reason != null) "Kept awake · $reason" else "Kept awake"
    }

    fun lastSeen(date: Instant?): String {
        if (date == null) return "Never seen"
        // Each step truncates: 119 minutes shows as 1h and 47 hours as 1d. From seven days on it
        // shows the day and month instead.
        val mins = ((Instant.now().epochSecond - date.epochSecond) / 60).toInt()
        if (mins < 60) return "Last seen ${mins}m ago"
        val hours = mins / 60
        if (hours < 24) return "Last seen ${hours}h ago"
        val days = hours / 24
        if (days < 7) return "Last seen ${days}d ago"
        return "Last seen " + DateTimeFormatter.ofPattern("d MMM", Locale.UK)
            .format(date.atZone(ZoneId.systemDefault()))
    }

    fun statusLine(d: SJ, h: MSHealth): String {
        val base = when (h) {
            MSHealth.Online -> "Online"
            MSHealth.NoDiskAccess -> "Running, but can't read Messages. Grant Full Disk Access."
            MSHealth.MessagesOff -> "Connected - Messages not synced here"
            MSHealth.Asleep -> asleepLine(d)
            MSHealth.Offline -> lastSeen(d.get("last_seen_at").date)
        }
        // The helper version is appended when the device reported one.
        val version = d.get("helper_version").text
        return if (version != null) "$base · v$version" else base
    }

    @Composable
    fun statusColor(h: MSHealth): Color = when (h) {
        MSHealth.Online -> SettingsTheme.success
        MSHealth.NoDiskAccess -> SettingsTheme.attentionInk
        MSHealth.MessagesOff, MSHealth.Asleep, MSHealth.Offline -> Palette.secondary
    }

    /**
     * Any online device makes the dot green even if another lacks disk access; null means no dot.
     */
    fun dot(items: List<MSDeviceItem>): Color? = when {
        items.any { it.health == MSHealth.Online } -> SettingsTheme.success
        items.any { it.health == MSHealth.NoDiskAccess } -> SettingsTheme.amber
        else -> null
    }

    /**
     * When the device doesn't report this capability, tapback support stands in for it, as in
     * canReplyThreaded.
     */
    fun canEditUnsend(d: SJ): Boolean =
        d.get("can_edit_unsend")?.bool ?: d.get("can_send_tapbacks").isTrue()

    fun canReplyThreaded(d: SJ): Boolean =
        d.get("can_reply_threaded")?.bool ?: d.get("can_send_tapbacks").isTrue()

    /// This account's devices that are still paired. Any failure leaves the
    /// list empty.
    suspend fun load(): List<SJ> {
        // Without a signed-in user nothing is queried. Revoked rows are excluded and the newest
        // pairing comes first.
        val userId = SettingsDB.userId ?: return emptyList()
        return try {
            val response = Db.from("imessage_devices")
                .select(COLUMNS)
                .eq("user_id", userId)
                .isNull("revoked_at")
                .order("created_at", ascending = false)
            SettingsDB.json(response).array
        } catch (_: Throwable) {
            emptyList()
        }
    }

}
