/*
 * Renders the brief's "Waiting on you" card and a pulsing placeholder for the brief sections.
 * WaitingOnYou reads store.waiting and picks one of three states: null shows skeleton rows, an
 * empty list shows a line linking to the inbox, and otherwise one WaitingRow per conversation.
 * Each row's dismiss callback calls store.dismissWaiting with that row's conversation. The
 * caller's openSwipe state is passed unchanged to every row, so all rows share one instance.
 * SectionsSkeleton draws only fixed-size grey blocks and reads no store data.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelTrail
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SkeletonPulse

/**
 * Shows the "Waiting on you" section as a bordered card whose body depends on store.waiting: null
 * means still loading, empty means loaded with nothing to show, and a non-empty list gives one
 * keyed row per conversation. openSwipe is not owned here; the same MutableState goes to every
 * WaitingRow, so a write from any row is seen by all rows and by the caller.
 */
@Composable
internal fun WaitingOnYou(store: BriefStore, openSwipe: MutableState<String?>) {
    // CompositionLocal values can only be read during composition, so nav is captured here for use
    // inside the non-composable click lambda below.
    val nav = LocalNav.current
    BriefSection("Waiting on you", Modifier.padding(top = 8.dp)) {
        // The same shape is used for both clip and border, so the outline follows the clipped
        // corners.
        val shape = ContinuousShape(Metrics.webCardRadius)
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(Palette.ground)
                    .border(1.dp, Palette.ink.copy(alpha = 0.12f), shape),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reading store.waiting once into a local lets the when smart-cast it. The null branch
            // must come first, so isEmpty and the loop below operate on a non-null list.
            val waiting = store.waiting
            when {
                // still loading
                waiting == null ->
                    SkelRows(
                        5,
                        SkelLead.Avatar(40.dp),
                        2,
                        SkelTrail.Date,
                        verticalPadding = 10.dp,
                        horizontalPadding = 14.dp,
                    )
                // A non-null empty list is the loaded-but-nothing-waiting case; the link sends the
                // user to the inbox route.
                waiting.isEmpty() ->
                    InlineLinkLine(
                        "Nobody is waiting on a reply.",
                        "Open your inbox",
                        Modifier.padding(16.dp),
                        { nav.open("/inbox") },
                    )
                else ->
                    Column(
                        modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for (conv in waiting) {
                            // key(conv.id) binds each row's composition state to its conversation
                            // id. When dismissWaiting removes an entry, later rows keep their own
                            // state instead of taking over the state of the row above.
                            key(conv.id) {
                                // Each lambda captures its own conv, so a dismiss always targets
                                // the row it was created for.
                                WaitingRow(conv, openSwipe) { store.dismissWaiting(conv) }
                            }
                        }
                    }
            }
        }
    }
}

/** Pulsing skeleton standing in for the brief sections while they load. */
@Composable
internal fun SectionsSkeleton() {
    SkeletonPulse {
        Column(
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Draws four section placeholders, each made of a label bar and a card with three
            // rows.
            repeat(4) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // section label
                    Box(Modifier.height(10.dp).width(120.dp).background(Palette.ink.copy(alpha = 0.12f)))
                    // card with a few rows
                    val shape = ContinuousShape(Metrics.webCardRadius)
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(shape)
                                .background(Palette.ground)
                                .border(1.dp, Palette.ink.copy(alpha = 0.12f), shape),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // r is the row index 0..2 and is used only to vary the first bar's width.
                        repeat(3) { r ->
                            Row(
                                Modifier.height(54.dp).padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Box(Modifier.size(32.dp).background(Palette.ink.copy(alpha = 0.12f))) // avatar / bullet
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // The width is 160 dp when r == 0 and 120 dp for rows 1 and 2.
                                    // The 140 dp bar below is the same for every row.
                                    Box(
                                        Modifier
                                            .height(9.dp)
                                            .width(if (r == 0) 160.dp else 120.dp)
                                            .background(Palette.ink.copy(alpha = 0.12f)),
                                    )
                                    Box(Modifier.height(7.dp).width(140.dp).background(Palette.ink.copy(alpha = 0.12f)))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
