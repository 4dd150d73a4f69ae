/*
 * Builds the top of the brief screen as one composable. A fixed-height box stacks the painting, a
 * cross-fading greeting and the scope switcher. Below it, a column with the date and the brief
 * content appears only while BriefScopeSelection.value is null. Inside that column, store.loaded
 * decides between a loading placeholder and the headline with its status. User actions leave only
 * through the callbacks: onHistory from the date, and onNote and onEdit handed straight to
 * Headline.
 */
package company.thetool.everything.features.brief

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Fonts
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// The hero block: the animated greeting over the painting, the scope switcher,
// and, when no scope is selected, the date (opening the brief history) followed
// by the headline and status, or a skeleton while the brief loads.
@Composable
internal fun BriefHero(
    store: BriefStore,
    greeting: String,
    onHistory: () -> Unit,
    onNote: (NoteRequest) -> Unit,
    onEdit: (EditRequest) -> Unit,
) {
    // The background colour is read once and reused as the shadow colour behind both the greeting
    // and the date, so each text gets a soft halo in the ground tone.
    val ground = Palette.ground
    Column(modifier = Modifier.fillMaxWidth()) {
        // Box children draw in order: the painting first, then the greeting, then the switcher on
        // top. The 280 dp height stays fixed however long the greeting is.
        Box(modifier = Modifier.fillMaxWidth().height(280.dp)) {
            Painting()
            // Keyed on the greeting string: when it changes, the old line fades out while the new
            // one fades in, both using Motion.smooth(). An identical string starts no transition.
            AnimatedContent(
                targetState = greeting,
                modifier = Modifier.align(Alignment.Center),
                transitionSpec = { fadeIn(Motion.smooth()) togetherWith fadeOut(Motion.smooth()) },
                label = "greeting",
            ) { line ->
                Text(
                    text = line,
                    modifier = Modifier.padding(horizontal = 46.dp).padding(top = 20.dp),
                    style =
                        Type.sans(size = 44.sp, color = Palette.ink, lineHeight = 46.sp)
                            .copy(
                                fontFamily = Fonts.script,
                                letterSpacing = 1.1.sp,
                                shadow = Shadow(color = ground, blurRadius = 18.0f),
                                textAlign = TextAlign.Center,
                            ),
                )
            }
            // Pinned to the top-end corner with 12 dp top and 22 dp end insets, and declared after
            // the greeting so it draws above it.
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 22.dp)) {
                BriefScopeSwitcher()
            }
        }
        // When any scope is selected, this whole date and brief column is left out and only the
        // hero box remains.
        if (BriefScopeSelection.value == null) {
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = Metrics.gutter + 4.dp)
                        .liftUnderPainting(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Recomputed on every composition from the system default time zone. It is
                // formatted with US English names (full weekday, day without a leading zero, full
                // month) and then upper-cased with the root locale.
                val date =
                    ZonedDateTime.now()
                        .format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.US))
                        .uppercase(Locale.ROOT)
                // The date doubles as the entry point to the brief history. Its semantics label
                // names that destination rather than the date text.
                Text(
                    text = date,
                    modifier =
                        Modifier.tap(pressScale = 1f, onClick = { onHistory() })
                            .semanticsLabel("Previous versions of your daily brief"),
                    style =
                        Type.sans(size = 11.sp, color = Palette.ink.copy(alpha = 0.5f))
                            .copy(letterSpacing = 1.54.sp, shadow = Shadow(color = ground, blurRadius = 12.0f)),
                )
                // Until store.loaded is true, one rounded 64 dp pulsing bar stands in for both the
                // headline and the status.
                if (store.loaded) {
                    // Note and edit requests are not handled here; they pass through unchanged to
                    // the caller's callbacks.
                    Headline(store, onNote, onEdit)
                    Status(store)
                } else {
                    SkeletonPulse {
                        Box(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .height(64.dp)
                                    .background(Palette.ink.copy(alpha = 0.08f), RoundedCornerShape(12.dp)),
                        )
                    }
                }
            }
        }
    }
}
