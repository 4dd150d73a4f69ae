/*
 * Renders one agent run as a chat turn: the user's prompt bubble with its attachment chips, then
 * the agent's side with grouped work pieces, reply text, a streaming reply or working indicator,
 * and status lines. Transcript pieces come from `events` through AgentTranscript.pieces and are
 * recomputed only when the events or the run's liveness change. Liveness needs both
 * `run.hasLiveStatus` and `run.isLive(now)`, so a caller that advances `now` is what moves a run
 * that still claims live status into the "stopped reporting" state. The prompt fades and rises in
 * once, and only when `animate` is set.
 */
package company.thetool.everything.features.agent

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import java.time.Instant

@Composable
fun AgentRunView(
    run: AgentRun,
    events: List<AgentRunEvent>,
    now: Instant,
    animate: Boolean,
    store: AgentChatStore,
) {
    // Live only while the run reports live status and is still live at `now`.
    val active = run.hasLiveStatus && run.isLive(now)

    // The normalized agent is used only by the working indicator below.
    val agent = AgentInfo.normalize(run.agent)
    // Same value as `active`; keying the transcript on it rebuilds the pieces when a live run
    // stops being live, even if `events` is unchanged.
    val hasLive = active
    // Cached across recompositions and rebuilt only when `events` or `hasLive` changes.
    val pieces = remember(events, hasLive) { AgentTranscript.pieces(events, hasLive) }
    // All text pieces of the transcript, joined.
    val settledReply = pieces.filterIsInstance<AgentPiece.Text>().joinToString("\n\n") { it.text }
    /** The streamed reply text, trimmed. */
    val reply = run.partialText.orEmpty().trim()
    // The text the copy button copies: the transcript's text, or the streamed text when there is none.
    val copyable = if (settledReply.isNotBlank()) settledReply else reply
    // With no transcript text and no live status, show the streamed text instead.
    val showFallbackReply = !run.hasLiveStatus && settledReply.isBlank() && reply.isNotEmpty()

    // Starts hidden only when `animate` is set; it is shown on first composition,
    // so the rise plays once.
    val context = LocalContext.current
    // With `animate` false this starts true, so `rise` begins at 1 and the bubble never animates.
    var entered by remember { mutableStateOf(!animate) }
    // Keyed on Unit, so this runs once per entry into composition; a later change to `animate`
    // does not replay the rise.
    LaunchedEffect(Unit) { entered = true }
    // Moves from 0 to 1 with the arrive motion, driving both the alpha and the vertical offset of
    // the prompt bubble.
    val rise by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = Motion.arrive(),
        label = "rise",
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Animate size changes as the content changes.
            .animateContentSize(Motion.smooth()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Proactive runs have no user prompt, so only the agent side is drawn for them.
        if (!run.isProactive) {
            // The prompt, end-aligned and inset from the leading edge, rising in with `rise`.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 48.dp)
                    .graphicsLayer {
                        // Fully transparent at rise 0 and opaque at 1.
                        alpha = rise
                        // The offset shrinks as the bubble arrives: 14dp below its place at rise
                        // 0, 7dp at 0.5, and 0 at 1.
                        translationY = (1 - rise) * 14.dp.toPx()
                    },
                contentAlignment = Alignment.TopEnd,
            ) {
                // A long press opens the run's details; a plain tap does nothing.
                Column(
                    modifier = Modifier
                        .clip(ContinuousShape(cornerRadius = 18.dp))
                        .background(Palette.oat)
                        .tap(
                            haptic = false,
                            pressScale = 1f,
                            pressAlpha = 1f,
                            onLongPress = { openRunDetails(context, run) },
                            onTap = {},
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The prompt with its mentions.
                    AgentPromptText(run.prompt, run.mentions)
                    // One chip per attached file, named; nothing when there are none.
                    val paths = run.attachmentPaths.orEmpty()
                    // Skipping the FlowRow when there are no paths keeps an empty child out of the
                    // column, so no extra 8dp gap appears under the prompt.
                    if (paths.isNotEmpty()) {
                        // Chips wrap onto further lines when they don't fit the bubble's width.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            paths.forEach { path ->
                                Row(
                                    modifier = Modifier
                                        .height(26.dp)
                                        .clip(capsule)
                                        .background(Palette.ground.copy(alpha = 0.7f))
                                        .padding(horizontal = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                                ) {
                                    IconView(
                                        Icon.attach,
                                        size = 12.dp,
                                        tint = Palette.ink.copy(alpha = 0.75f),
                                    )
                                    // Kept to one line so the chip keeps its fixed 26dp height.
                                    Text(
                                        text = AgentTranscript.attachmentName(path),
                                        maxLines = 1,
                                        style = Type.sans(
                                            13.sp,
                                            FontWeight.Medium,
                                            Palette.ink.copy(alpha = 0.75f),
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The agent side is drawn whenever there is something to show or the run did not succeed;
        // a succeeded run with no live status, no pieces and no fallback text shows nothing here.
        if (pieces.isNotEmpty() || run.hasLiveStatus || showFallbackReply || run.status != "succeeded") {
            Column(
                modifier = Modifier.padding(horizontal = 2.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Everything up to the last non-text piece goes into one work group;
                // the text pieces after it render as the reply.
                val lastWork = pieces.indexOfLast { it !is AgentPiece.Text }
                // Example: pieces [Text a, Work b, Text c, Text d] give lastWork = 1, grouped =
                // [a, b] and preText = [c, d]; if every piece is text, lastWork is -1, nothing is
                // grouped and all pieces render as the reply.
                val grouped = if (lastWork >= 0) pieces.subList(0, lastWork + 1) else emptyList()
                val preText = if (lastWork >= 0) pieces.subList(lastWork + 1, pieces.size) else pieces
                if (grouped.isNotEmpty()) {
                    // The group is told whether the run is live, so it can show its last work as
                    // ongoing.
                    AgentWorkGroup(grouped, hasLive)
                }
                // The type check is needed for the smart cast; after lastWork every piece is text
                // by construction.
                for (piece in preText) {
                    if (piece is AgentPiece.Text) {
                        AgentMarkdown(piece.text)
                    }
                }
                // Streamed text follows any settled text pieces; it appears only while the run is
                // live.
                if (hasLive && reply.isNotEmpty()) {
                    AgentMarkdown(reply, streaming = true)
                }
                // This never renders together with the streamed reply above, because `hasLive`
                // needs live status and the fallback needs its absence.
                if (showFallbackReply) {
                    AgentMarkdown(reply)
                }
                // Shown while live but before any text has streamed; the else branch covers a run
                // that still claims live status but is no longer live at `now`, with nothing
                // streamed and no pieces.
                if (hasLive && reply.isEmpty()) {
                    AgentWorkingIndicator(agent, run.partialThinking)
                } else if (run.hasLiveStatus && !active && reply.isEmpty() && pieces.isEmpty()) {
                    Text(
                        text = "This turn stopped reporting.",
                        style = Type.sans(13.sp, color = Palette.secondary)
                            .copy(fontStyle = FontStyle.Italic),
                    )
                }
                if (run.status == "failed") {
                    // The error view is given the store as well as the run.
                    AgentRunError(run, store)
                }
                if (run.status == "cancelled") {
                    // A cancelled run whose errorCode is "superseded" reads "Interrupted."; every
                    // other code, null included, reads "Stopped."
                    Text(
                        text = if (run.errorCode == "superseded") "Interrupted." else "Stopped.",
                        style = Type.sans(13.sp, color = Palette.secondary)
                            .copy(fontStyle = FontStyle.Italic),
                    )
                }
                // The copy row appears only once the run has stopped reporting live status and
                // there is transcript or streamed text to copy.
                if (!run.hasLiveStatus && copyable.isNotEmpty()) {
                    // Copy button followed by the run's relative time.
                    Row(
                        modifier = Modifier.offset(x = (-8).dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // A 32 by 30dp touch target around the 15dp icon makes the button easier
                        // to hit than the glyph alone.
                        Box(
                            modifier = Modifier
                                .size(32.dp, 30.dp)
                                .tap(onTap = { copyText(context, copyable) }),
                            contentAlignment = Alignment.Center,
                        ) {
                            IconView(Icon.copy, 15.dp, tint = Palette.ink.copy(alpha = 0.5f))
                        }
                        // The time is derived from the run's createdAt through AgentTime.relative,
                        // not from `now`.
                        Text(
                            text = AgentTime.relative(run.createdAt),
                            style = Type.sans(12.sp, color = Palette.tertiary),
                        )
                    }
                }
            }
        }
    }
}
