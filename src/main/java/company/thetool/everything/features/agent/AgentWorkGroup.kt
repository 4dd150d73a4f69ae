package company.thetool.everything.features.agent

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette

/**
 * One reasoning cycle: the reasoning, the tool rows and their prose nested
 * under one "N steps" fold, collapsed by default. A lone reasoning piece
 * stays its own thinking block.
 */
@Composable
fun AgentWorkGroup(items: List<AgentPiece>, live: Boolean) {
    // Collapsed by default; the state lasts only while this group stays in composition.
    var expanded by remember { mutableStateOf(false) }
    val calls = items.flatMap { (it as? AgentPiece.Tools)?.calls ?: emptyList() }
    // A single thinking piece gets its own fold; a group with exactly one
    // tool call collapses to that call's single line.
    val lone = items.singleOrNull()
    // Order matters: a lone thinking piece is checked before the call count, so it never becomes a
    // fold.
    when {
        lone is AgentPiece.Thinking -> AgentThinkingBlock(lone.text)
        // Zero or several pieces, or a lone piece without exactly one call, take the fold; what
        // remains is a lone Tools piece holding one call.
        lone == null || calls.size != 1 -> {
            val anyError = calls.any { it.failed }
            // For example, three calls read "3 steps"; "1 step" appears only beside other pieces,
            // such as thinking plus one call.
            val base = if (calls.isEmpty()) "Thought"
            else "${calls.size} " + (if (calls.size == 1) "step" else "steps")
            // While live and collapsed, the heading names the pending tool call,
            // or else the latest thinking or tool piece.
            val summary = if (live && !expanded) {
                // items.last() throws on an empty list, so a live group with no pending call needs
                // at least one piece.
                when {
                    // The last pending call wins even if finished calls follow it.
                    calls.lastOrNull { it.pending } != null ->
                        AgentToolRow.summary(calls.last { it.pending })
                    else -> when (val last = items.last()) {
                        is AgentPiece.Thinking ->
                            AgentThinkingWords.keywords(last.text)
                                ?: "Thinking"
                        is AgentPiece.Tools ->
                            last.calls.lastOrNull()?.let { AgentToolRow.summary(it) } ?: base
                        else -> base
                    }
                }
            } else base
            Column(
                Modifier.animateContentSize(Motion.fold()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // One failed call tints the heading red even while collapsed.
                val tone = if (anyError) Palette.danger else Palette.secondary
                Disclosure(summary, tone, expanded = expanded) {
                    Haptic.light(); expanded = !expanded
                }
                if (expanded) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        items.forEach { piece ->
                            when (piece) {
                                is AgentPiece.Thinking -> AgentThinkingBlock(piece.text)
                                is AgentPiece.Text -> AgentMarkdown(piece.text)
                                is AgentPiece.Tools -> AgentToolRow(piece.calls, false)
                            }
                        }
                    }
                }
            }
        }
        // A lone action-only move keeps its single calm line.
        else -> AgentToolLine(calls[0])
    }
}

/** One round's reasoning: its keywords serve as the heading ("Thought" when
 *  there are none), and its full text folds open below. */
@Composable
fun AgentThinkingBlock(text: String) {
    var expanded by remember { mutableStateOf(false) }
    Column(
        Modifier.animateContentSize(Motion.fold()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val subject = AgentThinkingWords.keywords(text)
            ?: "Thought"
        Disclosure(subject, Palette.secondary, expanded = expanded) {
            Haptic.light(); expanded = !expanded
        }
        if (expanded) AgentThoughtText(text)
    }
}
