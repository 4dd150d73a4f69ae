/*
 * Renders the status area under the brief from a BriefStore's flags, stacking up to three sections
 * in a Column that animates its size changes. The first section is a slot chosen from the
 * recalibrating and pending flags, which crossfades and scales whenever the chosen case changes.
 * The second is an optional line about what the run waits on, and the third is a notice for a
 * signed-out agent machine. Pill clicks launch the suspend calls statusRecalibrate and
 * statusReconnect on a coroutine scope tied to this composition.
 */
package company.thetool.everything.features.brief

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.agent.CalibratingPill
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import kotlinx.coroutines.launch

/**
 * The status block under the brief: the calibrating pill or the Recalibrate pill,
 * the line for what the run is waiting on, and the signed-out notice.
 */
@Composable
internal fun Status(store: BriefStore) {
    val nav = LocalNav.current
    // Composition-scoped, so a recalibrate or reconnect call still running is cancelled if Status
    // leaves the composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.padding(top = 2.dp).animateContentSize(Motion.smooth()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Recalibrating wins over pending: it gives 1 whatever pending is. Not recalibrating and
        // not pending gives 2, and pending alone gives 0. Using small integer keys means
        // AnimatedContent only transitions when the case itself changes.
        val state = when {
            store.recalibrating -> 1
            !store.pending -> 2
            else -> 0
        }
        AnimatedContent(
            targetState = state,
            transitionSpec = {
                (fadeIn(Motion.smooth()) + scaleIn(Motion.smooth(), initialScale = 0.96f)) togetherWith
                        (fadeOut(Motion.smooth()) + scaleOut(Motion.smooth(), targetScale = 0.96f))
            },
            label = "status",
        ) { target ->
            when (target) {
                1 -> {
                    CalibratingPill()
                }
                2 -> {
                    // A read-only store leaves case 2 empty, so the slot looks like case 0 and
                    // offers no Recalibrate action.
                    if (!store.readOnly) {
                        val modifier = Modifier.semanticsLabel("Recalibrate today's brief")
                        BriefPill(
                            "Recalibrate",
                            modifier,
                            content = { statusArrow() },
                            onClick = { scope.launch { statusRecalibrate(store) } },
                        )
                    }
                }
                else -> {
                    // A zero-height spacer gives case 0 something to render, so the slot collapses
                    // while the outgoing pill fades and shrinks to 0.96 scale.
                    Spacer(Modifier.height(0.dp))
                }
            }
        }
        // What the run is waiting on, when there is a line for it.
        store.wait.let { wait ->
            if (wait is BriefWait.Notice) {
                // waitLine yields a message and a flag, or null. Null returns from the let, so no
                // line is shown for that reason. When there is no run, cliStatus is passed as
                // null.
                val (message, openNav) = waitLine(wait.reason, store.run?.cliStatus) ?: return@let
                Column(
                    modifier = Modifier.widthIn(max = 380.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = message,
                        style = Type.sans(13.5.sp, color = Palette.ink.copy(alpha = 0.6f)),
                        textAlign = TextAlign.Center,
                    )
                    // The flag from waitLine alone decides whether the user is offered a pill that
                    // opens the integrations tab of settings at its mac-app anchor.
                    if (openNav) {
                        BriefPill("Set it up", onClick = { nav.open("/settings?tab=integrations#mac-app") })
                    }
                }
            }
        }
        // The machine that runs the agent is signed out: offer to reconnect, or say
        // where the sign-in was sent.
        store.signedOut?.let { agent ->
            Column(
                modifier = Modifier.widthIn(max = 380.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This is the same dimmed 13.5 sp style as the wait line, so both notices read
                // alike.
                val style = Type.sans(13.5.sp, color = Palette.ink.copy(alpha = 0.6f))
                // Once a sign-in has been requested, the notice says where it went and drops the
                // Reconnect pill.
                if (store.signInRequested) {
                    // A sign-in was already requested.
                    Text(
                        text = "Sent to ${agent.phrase}. Finish the sign-in in the browser window it opens there.",
                        style = style,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // sentenceCase only capitalises phrases that begin with lowercase "your ", so
                    // a phrase such as "the studio mac" would open this sentence in lowercase.
                    Text(
                        text = "${agent.phrase.sentenceCase()} is signed out of the agent, so this was written without it.",
                        style = style,
                        textAlign = TextAlign.Center,
                    )
                    BriefPill("Reconnect", onClick = { scope.launch { statusReconnect(store) } })
                }
            }
        }
    }
}

/** "your mac" -> "Your mac"; any other phrase stays as it is. */
private fun String.sentenceCase(): String =
    if (startsWith("your ")) "Y" + drop(1) else this

/** Tiny glyph for the action on the Recalibrate pill. */
@Composable
private fun statusArrow() {
    // Passed as the Recalibrate pill's content, in the monospace face at 11.5 sp and 0.62 ink
    // alpha.
    Text(text = "↺", style = Type.mono(11.5.sp, color = Palette.ink.copy(alpha = 0.62f)))
}
