/*
 * Lays out the LinkedIn settings panel: a notice callout, an auto-sync switch driven by the auto
 * node, two linked sliders over a single per-hour cap, an on-demand sync button with its status
 * line, and the full-sync and backfill buttons. The caller supplies scope, auto and perHour. The
 * panel itself remembers the job, phase, conversation count, last-sync time and progress, and
 * hands them to LinkedInButtonsContent, so that state lasts as long as this composable stays in
 * composition.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * As an AnimatedVisibilityScope extension, it can only be called where that scope is the receiver,
 * such as an AnimatedVisibility content block.
 */
@Composable
internal fun AnimatedVisibilityScope.LinkedInPanelContent(
    scope: CoroutineScope,
    auto: MutableState<JsonNode?>,
    perHour: MutableFloatState,
) {
    MSPanel(modifier = 14.dp) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(0.dp),
        ) {
            SettingsCallout(
                text =
                    "Acme doesn't store your cookies. The captured li_at session token " +
                        "is saved only to this browser's extension storage — it never leaves " +
                        "your browser except as a direct request to linkedin.com. Clearing " +
                        "cookies or signing out of LinkedIn ends the session; re-capture then.",
                muted = false,
            )
            SettingsDivider()
            // The switch position is derived from the auto node on each recomposition, so it
            // changes only when auto.value changes. The callback hands the requested value to
            // toggleLinkedInAuto rather than flipping any state here.
            val toggleOn = autoEnabled(auto.value)
            SettingsSwitchRow(
                label = "Auto-sync Messages",
                descHtml =
                    "Pull your new LinkedIn messages automatically. These run silently in " +
                        "Chrome's service worker and don't focus a tab — they often continue " +
                        "even when automation-mode Chrome is closed.",
                checked = toggleOn,
                onCheckedChange = { on -> toggleLinkedInAuto(on, auto, scope, perHour) },
            )
            SettingsDivider()
            // Slider from 0 to 12 in steps of 1 that writes perHour directly; 0 is shown as Off.
            MSField(
                label = "Syncs per hour",
                value = perHour.floatValue,
                onChange = { raised -> perHour.floatValue = raised },
                min = 0,
                max = 12,
                step = 1,
                format = { v -> if (v <= 0) "Off" else "${v.toInt()} / hour" },
            )
            // Shows the same cap per day: the displayed value is perHour × 24, and a new value is
            // divided by 24 and rounded to a whole per-hour count, so 72 stores 3 and reads back
            // as 72. With a step of 24, every per-day position is an exact multiple, so the two
            // sliders never drift apart.
            MSField(
                label = "Syncs per day",
                value = perHour.floatValue * 24f,
                onChange = { raised -> perHour.floatValue = (raised / 24f).roundToInt().toFloat() },
                min = 0,
                max = 288,
                step = 24,
                format = { v -> if (v <= 0) "Off" else "${v.toInt()} / day" },
            )
            Text(
                text = "The hourly and daily caps are roughly the same limit — just raise either and " +
                    "they stay in sync. Keep it low: LinkedInConfig has HOURLY_CAP = 1, and polling " +
                    "faster gets the account flagged.",
                color = SugarTheme.colors.textTertiary,
                style = MSType.supportLabelRegular(SugarTheme.typography),
                modifier = Modifier.padding(top = 4.dp),
            )
            MSGap(14)
            Text(
                text = "SYNC ON DEMAND",
                color = SugarTheme.colors.textTertiary,
                letterSpacing = 0.8.sp,
                style = MSType.badgeLabel(SugarTheme.typography).copy(fontWeight = FontWeight.SemiBold),
            )
            MSGap(8)
            SettingsButtonRow {
                // Read the cap here so this row recomposes when it changes.
                perHour.floatValue
                // Status text for the Sync Now button, null until pokeLinkedInSync writes it. It
                // is remembered inside the row, so it persists across recompositions.
                val state = remember { mutableStateOf<String?>(null) }
                MSButton(
                    label = "Sync Now",
                    icon = Icon.refresh.asset,
                    kind = SettingsButtonKind.Outline,
                    leadingWidth = 180.dp,
                    onClick = { pokeLinkedInSync(scope, auto, perHour, state) },
                )
                // The status line appears only once a status string has been set.
                if (state.value != null) {
                    Text(
                        text = state.value ?: "",
                        color = SugarTheme.colors.textTertiary,
                        style =
                            MSType
                                .supportLabelRegular(SugarTheme.typography)
                                .copy(fontStyle = FontStyle.Italic),
                    )
                }
            }
            MSGap(8)
            // The full sync and the backfills, one job at a time; progress reads (done/total) on the running one.
            val job = remember { mutableStateOf<String?>(null) }
            // Phase starts at Loading and, with the count and last-sync time, is only passed
            // through to the sync actions.
            val phase = remember { mutableStateOf(ExtPhase.Loading) }
            val conversations = remember { mutableStateOf(0) }
            val lastSync = remember { mutableStateOf<Instant?>(null) }
            val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
            SettingsFlow { LinkedInButtonsContent(scope, job, phase, conversations, lastSync, auto, perHour, progress) }
        }
    }
}
