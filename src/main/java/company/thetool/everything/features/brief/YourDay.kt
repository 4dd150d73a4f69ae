/*
 * Renders the "Your day" brief section from a BriefStore. It shows a pulsing placeholder while
 * events are loading, an inline calendar link when today has nothing, or a timeline of event nodes
 * strung along a thin vertical guide. A header toggle appears only when the store reports hidden
 * events. InlineLinkLine builds the empty-state sentence with its one tappable link.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import java.time.Instant

@Composable
internal fun YourDay(store: BriefStore, now: Instant, onNote: (NoteRequest) -> Unit, onEdit: (EditRequest) -> Unit) {
    val nav = LocalNav.current
    BriefSection("Your day", actions = {
        // Toggle for events hidden from today's list; only shown when some are hidden.
        if (store.hiddenEventCount > 0) DayToggle(store)
    }) {
        val events = store.events
        when {
            // A null list shows a 40dp skeleton. An empty, loaded list falls through to the link
            // branch instead.
            events == null -> SkeletonPulse { Box(Modifier.fillMaxWidth().height(40.dp)) }
            store.todayEvents.isEmpty() -> InlineLinkLine(
                lead = "Nothing on the calendar today.",
                linkLabel = "Open your calendar",
                modifier = Modifier.padding(horizontal = 4.dp),
                onClick = { nav.open("/calendar") },
            )
            else -> Box {
                val guide = Palette.ink.copy(alpha = 0.12f)
                // One vertical guide line the nodes hang off.
                Box(Modifier.matchParentSize().padding(start = 8.dp, top = 22.dp, bottom = 22.dp)) {
                    Box(
                        Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(guide),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Keying by event id keeps each node's composition state tied to its event
                    // when the list changes or reorders.
                    for (ev in store.todayEvents) key(ev.id) { EventNode(ev, store, now, onNote, onEdit) }
                }
            }
        }
    }
}

/** Quiet inline text link: a line of static lead text plus a single tappable underlined link. */
@Composable
internal fun InlineLinkLine(lead: String, linkLabel: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val link = TextLinkStyles(style = SpanStyle(textDecoration = TextDecoration.Underline))
    val text = buildAnnotatedString {
        // The trailing space keeps the lead text from running into the link label.
        append("$lead ")
        // The link label doubles as the annotation tag, and a tap calls onClick.
        pushLink(LinkAnnotation.Clickable(tag = linkLabel, styles = link, linkInteractionListener = { onClick() }))
        append(linkLabel)
        pop()
    }
    Text(text, modifier = modifier, style = Type.sans(13.sp, color = BriefInk.muted2))
}


val glossSize = 12.5.sp
