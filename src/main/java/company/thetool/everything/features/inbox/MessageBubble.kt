/*
 * Composes one thread message as a column of optional parts: sender, reply quote, text bubble,
 * media chips or voice notes, an attachment count, a link preview, reactions and a status line.
 * The column is end-aligned for outbound messages and start-aligned otherwise. Every tap goes out
 * through a handler. Opening media and marking a WhatsApp note played run in coroutines on the
 * composition's scope. Quote taps go to onAction and reaction taps to actions. The private
 * VoiceNote keeps each note's player state keyed on the media URL and polls playback progress
 * while playing.
 */
package company.thetool.everything.features.inbox

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The first web address in a message's text, for its link preview. */
private val webAddress = Regex("https?://[^\\s<>\"]+")

/**
 * One message of a thread, as MessageBubbleContentLambda composes it: the sender, the quote of the message it replies to
 * (the first of a [run] of replies; tapping it jumps to [replyTo] through [onAction]), the text, its voice notes
 * ([playAudioNote], released by [AudioNotePlayerDisposable], marked played by [markMessagePlayed] on WhatsApp), its
 * media ([openMessageMedia]), the preview of its first link ([LinkPreviewLoader]), its reactions (toggled through
 * [actions]) and its send state, time and [receipt].
 */
@Composable
internal fun messageBubbleContent(
    message: InboxMessage,
    channel: InboxChannel,
    receipt: String?,
    run: ReplyRun?,
    replyTo: InboxMessage?,
    actions: MessageActions,
    onAction: ((Any?) -> Unit)?,
) {
    val m = message
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.isOutbound) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Only inbound messages name their sender; outbound ones sit on the end side and need no
        // name.
        if (!m.isOutbound) m.senderName?.let { Text(it, style = Type.sans(11.sp, color = Palette.secondary)) }
        // A null run counts as showing the quote, since `null != false` is true; only a run whose
        // showsQuote is false hides it. A tap passes the loaded replyTo's id, or the quote's own
        // targetId when replyTo is null.
        m.replyTo?.takeIf { run?.showsQuote != false }?.let { q ->
            Column(Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(10.dp)).background(Palette.hairline)
                .tap { onAction?.invoke(replyTo?.id ?: q.targetId) }.padding(horizontal = 10.dp, vertical = 6.dp)) {
                Text(q.name, style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary))
                Text(q.text, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // A deleted message shows the placeholder in place of its text; an empty, undeleted text
        // draws no bubble at all.
        val text = if (m.deleted) "Message deleted" else m.text
        if (text.isNotEmpty()) Text(text,
            Modifier.widthIn(max = 300.dp).clip(MessagesBubble.shape(m.isOutbound, channel))
                .background(if (m.isOutbound) MessagesBubble.mine(channel) else MessagesBubble.theirs(channel)).padding(horizontal = 12.dp, vertical = 8.dp),
            style = Type.sans(14.sp, color = MessagesBubble.text.current()))
        // Deleted messages show no media. Audio becomes a playable note, and its onPlayed only
        // reaches markMessagePlayed on the WhatsApp channel; every other kind becomes a chip that
        // opens the media.
        if (!m.deleted) m.media.forEach { media ->
            if (media.kind == "audio") VoiceNote(media, onPlayed = { if (channel == InboxChannel.Whatsapp) scope.launch { markMessagePlayed(m.id) } })
            else Row(Modifier.clip(RoundedCornerShape(12.dp)).background(Palette.hairline).tap { scope.launch { openMessageMedia(context, media) } }
                .padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Images share the video icon; every other non-audio kind gets the file icon.
                IconView(if (media.kind == "image" || media.kind == "video") Icon.video else Icon.file, 14.dp, tint = Palette.secondary)
                Text(media.filename ?: when (media.kind) { "image" -> "Photo"; "video" -> "Video"; else -> "File" },
                    style = Type.sans(12.sp, color = Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Attachments the message only counts, or files it doesn't show as media.
        val more = maxOf(m.attachments - m.media.size, m.files.size)
        // For example, attachments 3, one media item and one file give maxOf(3 - 1, 1) = 2, shown
        // as "2 attachment(s)"; a negative difference loses to the file count.
        if (more > 0) Text("$more attachment(s)", style = Type.sans(11.sp, color = Palette.secondary))
        webAddress.find(m.text)?.value?.takeIf { !m.deleted }?.let { url ->
            val preview by produceState<LinkPreviewData?>(null, url) { value = LinkPreviewLoader.load(url) }
            preview?.let { p ->
                Column(Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(12.dp)).background(Palette.card).tap { openWeb(context, url) }
                    .padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    p.siteName?.let { Text(it, style = Type.sans(10.sp, color = Palette.tertiary)) }
                    p.title?.let { Text(it, style = Type.sans(13.sp, FontWeight.SemiBold, Palette.ink), maxLines = 2, overflow = TextOverflow.Ellipsis) }
                    p.description?.let { Text(it, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis) }
                }
            }
        }
        if (m.reactions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            m.reactions.forEach { r ->
                Text("${r.emoji} ${r.count}", Modifier.clip(RoundedCornerShape(50)).background(if (r.mine) Palette.accent.copy(alpha = 0.2f) else Palette.hairline)
                    .tap { actions.react(m, actions.reaction(r.emoji, m)) }.padding(horizontal = 6.dp, vertical = 2.dp),
                    style = Type.sans(11.sp, color = Palette.ink))
            }
        }
        // Pending state, relative time and receipt are joined with " · " after nulls and empty
        // strings are dropped. For example, no pending, "2m" and "Read" give "2m · Read". A null
        // sentAt is passed as "", and the result is dropped if it comes back empty.
        Text(listOfNotNull(m.pending, InboxFormat.relative(m.sentAt ?: ""), receipt).filter { it.isNotEmpty() }.joinToString(" · "),
            style = Type.sans(10.sp, color = Palette.tertiary))
    }
}

/** A voice note: play or pause, and how far it has played. */
@Composable
private fun VoiceNote(media: InboxMessageMedia, onPlayed: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These four holders are keyed on the URL, so a note with a new address starts stopped,
    // unplayed, at zero and with no player.
    val playing = remember(media.url) { mutableStateOf(false) }
    val played = remember(media.url) { mutableStateOf(false) }
    val progress = remember(media.url) { mutableFloatStateOf(0f) }
    val player = remember(media.url) { mutableStateOf<MediaPlayer?>(null) }
    // Keyed on the URL too, so the player held for the old address is handed to
    // AudioNotePlayerDisposable when the address changes or the note leaves composition.
    DisposableEffect(media.url) { AudioNotePlayerDisposable(player) }
    // Relaunched whenever playing flips, so the loop runs only while playing is true. It reads
    // position / duration every 200 ms; for example, 3000 of 12000 ms gives 0.25. The duration > 0
    // check avoids dividing by zero, and runCatching absorbs MediaPlayer's IllegalStateException
    // in states where position can't be read.
    LaunchedEffect(playing.value) {
        while (playing.value) {
            player.value?.let { p -> runCatching { if (p.duration > 0) progress.floatValue = p.currentPosition.toFloat() / p.duration } }
            delay(200)
        }
    }
    Row(Modifier.clip(RoundedCornerShape(50)).background(Palette.hairline).padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconView(if (playing.value) Icon.pause else Icon.play, 18.dp, if (playing.value) "Pause voice note" else "Play voice note", Palette.ink,
            Modifier.tap {
                val p = player.value
                // A tap pauses a playing note or resumes an existing player. Only with no player
                // yet does it hand the state holders to playAudioNote, which runs in a coroutine.
                when {
                    playing.value -> { p?.pause(); playing.value = false }
                    p != null -> { p.start(); playing.value = true }
                    else -> scope.launch { playAudioNote(media.url, context, onPlayed, playing, played, progress, player) }
                }
            })
        // Passing progress as a lambda reads the state when the bar draws.
        LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.width(120.dp))
        Text(if (playing.value) "Playing" else "Voice note", style = Type.sans(11.sp, color = Palette.secondary))
    }
}
