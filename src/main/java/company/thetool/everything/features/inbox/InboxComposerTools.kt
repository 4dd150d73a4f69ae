/*
 * Holds the composer state for one inbox conversation as Compose state: staged attachments, a
 * one-off notice, follow-up reminder settings and email To/Cc recipients. Staging checks
 * per-channel size and type limits and builds a thumbnail. For iMessage and Messages it also runs
 * InboxComposerToolsStage on the given scope, which reports back through update. Follow-ups are
 * loaded, staged, then committed or removed through InboxComposerService, and the chosen type is
 * remembered in app preferences per channel. Recipients are seeded once per latest message, then
 * edited under rules that keep To non-empty.
 */
package company.thetool.everything.features.inbox

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.ui.kit.ComposerStaged
import company.thetool.everything.ui.kit.Haptic
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InboxComposerTools(val convo: InboxConversation, internal val scope: CoroutineScope) {
    val caps = InboxComposerCaps.of(convo)
    var staged by mutableStateOf<List<StagedFile>>(emptyList())
    val recorder = InboxVoiceRecorder()
    var busy by mutableStateOf(false)
    /**
     * Notice text paired with an error flag; stage clears it once a file passes its checks.
     */
    var notice by mutableStateOf<Pair<String, Boolean>?>(null)
    /**
     * The initial type comes from preferences keyed by follow-up channel, falling back to
     * InboxFollowUp.defaultType.
     */
    var followUpType by mutableStateOf(storedType(followUpChannel(convo)))
    var followUpDue by mutableStateOf<LocalDateTime?>(null)
    var followUpCadence by mutableStateOf<String?>(null)
    var followUpArmed by mutableStateOf<MessageFollowUp?>(null)
    /**
     * Set while armFollowUp is in flight so a second commitFollowUp call is ignored; it is plain
     * state, not observed by the UI.
     */
    private var arming = false

    fun say(text: String, error: Boolean = false) {
        notice = text to error
        if (error) Haptic.warning()
    }

    /**
     * Image is tested first, so a file flagged both image and video shows as Image.
     */
    val stagedForComposer: List<ComposerStaged>
        get() = staged.map {
            ComposerStaged(
                id = it.id,
                kind = when {
                    it.file.isImage -> ComposerStaged.Kind.Image
                    it.file.isVideo -> ComposerStaged.Kind.Video
                    it.file.isAudio -> ComposerStaged.Kind.Audio
                    else -> ComposerStaged.Kind.File
                },
                name = it.file.filename,
                preview = it.thumbnail,
                progress = it.progress,
            )
        }

    /**
     * Only these two channels give new files a 0f progress and a launched staging job; others
     * leave progress null.
     */
    private val uploads: Boolean
        get() = convo.channel == InboxChannel.Imessage || convo.channel == InboxChannel.Messages

    fun stage(file: ComposerFile, inlineHtml: String? = null) {
        // 16 * 1024 * 1024 is 16,777,216 bytes; a larger file gets an error notice and is not
        // staged.
        if (convo.channel == InboxChannel.Whatsapp && file.data.size > 16 * 1024 * 1024) {
            say("\"${file.filename}\" is too large (max 16MB). Compress it first.", true); return
        }
        // 100 * 1024 * 1024 is 104,857,600 bytes.
        if (uploads && file.data.size > 100 * 1024 * 1024) {
            say("\"${file.filename}\" is larger than 100 MB.", true); return
        }
        if (convo.channel == InboxChannel.X) { // X takes only image/GIF/video and a single attachment
            if (!file.isImage && !file.isVideo) { say("Only images, GIFs and videos can be sent on X", true); return }
            // Clears earlier files so the new one replaces them.
            staged = emptyList()
        }
        notice = null
        val st = StagedFile(
            file = file,
            thumbnail = thumbnail(file),
            progress = if (uploads) 0f else null,
            inlineHtml = inlineHtml,
        )
        // The entry is added before the job starts, so the job can find it by id through update.
        staged = staged + st
        if (!uploads) return
        scope.launch { InboxComposerToolsStage(file, this@InboxComposerTools, st)() }
    }

    /**
     * Does nothing if the entry was removed in the meantime.
     */
    internal fun update(id: String, change: (StagedFile) -> StagedFile) {
        staged = staged.map { if (it.id == id) change(it) else it }
    }

    fun remove(id: String) {
        staged = staged.filterNot { it.id == id }
    }

    private fun thumbnail(f: ComposerFile): Bitmap? = runCatching {
        // inSampleSize 4 decodes at a quarter of each side, so 4000x3000 becomes 1000x750; a
        // decode exception becomes null.
        if (f.isImage) BitmapFactory.decodeByteArray(f.data, 0, f.data.size, BitmapFactory.Options().apply { inSampleSize = 4 })
        else null
    }.getOrNull()

    // Follow-ups ---------------------------------------------------------------------------

    val followUpActive: Boolean get() = followUpArmed != null || followUpDue != null

    /**
     * Overwrites followUpArmed with whatever the service returns for this conversation.
     */
    suspend fun loadFollowUp() {
        if (!caps.followUp) return
        followUpArmed = InboxComposerService.followUp(followUpChannel(convo), convo.conversationRef)
    }

    fun stageFollowUp(due: LocalDateTime?, cadence: String?) {
        followUpDue = due
        followUpCadence = cadence
        // Stores the type under "PREFS.channel", which storedType reads for later conversations on
        // the same channel.
        EverythingApp.prefs.edit().putString("$PREFS.${followUpChannel(convo)}", followUpType).apply()
    }

    fun commitFollowUp() {
        // Returns silently without a due date, with a follow-up armed or arming, or without a
        // contact id; the type is captured before launching.
        val due = followUpDue ?: return
        if (followUpArmed != null || arming) return
        val contactId = convo.contactId ?: return
        val type = followUpType
        arming = true
        scope.launch {
            try {
                // Email without a provider defaults to "gmail"; the due time is converted using
                // the device time zone.
                followUpArmed = InboxComposerService.armFollowUp(
                    channel = followUpChannel(convo),
                    conversationRef = convo.conversationRef,
                    emailProvider = if (convo.channel == InboxChannel.Email) convo.emailProvider ?: "gmail" else null,
                    contactId = contactId,
                    taskType = type,
                    dueAt = due.atZone(ZoneId.systemDefault()).toInstant(),
                )
                // Clearing the staged values leaves followUpActive resting on followUpArmed.
                followUpDue = null; followUpCadence = null
            } catch (e: Exception) {
                // An empty exception message is treated like a missing one.
                say(e.message?.ifEmpty { null } ?: "Could not set the follow-up", true)
            } finally {
                // Reset on success or failure so a later commit can run.
                arming = false
            }
        }
    }

    suspend fun removeFollowUp() {
        val armed = followUpArmed
        // With nothing armed there is no service call; only the staged due date and cadence are
        // discarded.
        if (armed == null) { followUpDue = null; followUpCadence = null; return }
        try {
            InboxComposerService.removeFollowUp(armed.id)
            // On failure followUpArmed stays set.
            followUpArmed = null
        } catch (_: Exception) { say("Could not remove the follow-up", true) }
    }

    // Email To/CC --------------------------------------------------------------------------

    var to by mutableStateOf<List<String>>(emptyList())
    var cc by mutableStateOf<List<String>>(emptyList())
    /**
     * Lowercased email to display name, filled across seeds and never cleared.
     */
    private val names = mutableMapOf<String, String>()
    private var recipientsSeed: String? = null

    fun seedRecipients(thread: InboxThread) {
        val emails = thread.emailMessages
        // Prefers the latest received message, else the latest of any; with no emails nothing
        // changes.
        val last = emails.lastOrNull { it.isSent != true } ?: emails.lastOrNull() ?: return
        // The same latest message skips reseeding, so the user's edits survive repeated calls.
        if (recipientsSeed == last.id) return
        recipientsSeed = last.id
        val account = thread.context["accountEmail"]?.lowercase()
        for (e in emails) {
            val from = e.fromEmail?.lowercase()
            if (from != null && !e.fromName.isNullOrEmpty()) names[from] = e.fromName
            for (a in (e.toEmails.orEmpty() + e.ccEmails.orEmpty())) {
                if (!a.name.isNullOrEmpty()) names[a.email.lowercase()] = a.name
            }
        }
        val replyTo = last.toEmails.orEmpty().map { it.email }.filter { it.isNotEmpty() }
        val replyCc = last.ccEmails.orEmpty().map { it.email }.filter { it.isNotEmpty() }
        // For a sent message its own To and Cc are reused. For a received one the sender becomes
        // To and everyone else goes to Cc, minus the account and the sender. Sender a@x to me@y
        // and b@z with account me@y gives To [a@x], Cc [b@z].
        if (last.isSent == true) {
            to = replyTo
            cc = replyCc.filter { it.lowercase() != account }
        } else {
            val primary = listOfNotNull(last.fromEmail)
            to = primary
            cc = (replyTo + replyCc).filter { it.lowercase() != account && primary.none { p -> p.equals(it, true) } }
        }
    }

    /**
     * Uses the first word of the stored name, "Ada Lovelace" giving "Ada", otherwise the address
     * itself.
     */
    fun displayName(email: String): String =
        names[email.lowercase()]?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: email

    fun addRecipient(email: String, toCc: Boolean) {
        // An address already in To or Cc is ignored, compared case-insensitively.
        if ((to + cc).any { it.equals(email, true) }) return
        if (toCc) cc = cc + email else to = to + email
    }

    /** Removes a recipient; returns an error notice when it can't (last To with no Cc to promote). */
    fun removeRecipient(email: String): String? {
        // Removing the only To promotes the first Cc: To [a], Cc [b, c] becomes To [b], Cc [c].
        if (email in to) {
            if (to.size <= 1 && cc.isEmpty()) return "Need at least one recipient"
            to = to - email
            if (to.isEmpty() && cc.isNotEmpty()) { to = listOf(cc.first()); cc = cc.drop(1) }
        } else cc = cc - email
        return null
    }

    /** The recurring or dated send picked in the schedule sheet. */
    var recurringSchedule by mutableStateOf<RecurringSchedule?>(null)

    fun stageSchedule(schedule: RecurringSchedule) { recurringSchedule = schedule }

    /** Moves a recipient between To and Cc; returns an error notice when it can't. */
    fun moveRecipient(email: String, toCc: Boolean): String? {
        if (toCc) {
            // Moving to Cc is refused when it would empty To.
            if (to.size <= 1) return "Need at least one To recipient"
            to = to - email; cc = cc + email
        } else { cc = cc - email; to = to + email }
        return null
    }

    companion object {
        private const val PREFS = "everything:follow-up-prefs"

        /**
         * The Messages channel is keyed as "imessage"; every other channel uses its raw channel
         * string.
         */
        fun followUpChannel(c: InboxConversation): String =
            if (c.channel == InboxChannel.Messages) "imessage" else c.channelRaw

        private fun storedType(channel: String): String =
            EverythingApp.prefs.getString("$PREFS.$channel", null) ?: InboxFollowUp.defaultType(channel)
    }
}
