/*
 * Renders a settings section where admins and owners choose which weekdays count as working days,
 * then save them through UsersStore. The composable only reads and writes store state: it reads
 * workingDaysLoaded, workingDays, savedWorkingDays, savingDays and isAdminOrOwner. Chip taps
 * rewrite workingDays right away in the store, but nothing is persisted until the save button
 * calls saveWorkingDays. The button becomes primary and enabled only while the edited days differ
 * from the saved ones.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.SkelRows
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.SkeletonPulse
import kotlinx.coroutines.launch

// Working days section: day chips that toggle the store's working days,
// a save button for admins and owners, and a skeleton while loading.
@Composable
internal fun WorkingDays(store: UsersStore) {
    // The save call runs in a scope bound to this composition, so leaving the screen cancels a
    // save still in flight.
    val scope = rememberCoroutineScope()
    // The numbers 0 to 6, starting at Sunday, are the values kept in workingDays; the long label
    // is used for accessibility and the short one as chip text.
    val days = listOf(
        Triple(0, "Sunday", "Sun"),
        Triple(1, "Monday", "Mon"),
        Triple(2, "Tuesday", "Tue"),
        Triple(3, "Wednesday", "Wed"),
        Triple(4, "Thursday", "Thu"),
        Triple(5, "Friday", "Fri"),
        Triple(6, "Saturday", "Sat"),
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Working days",
                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.7f)),
            )
            SettingsNote("Days counted toward daily and weekly goals, sequence sends, and reporting.", 12)
        }
        // Until the store reports the days as loaded, one skeleton row is shown in place of both
        // the chips and the save button.
        if (!store.workingDaysLoaded) {
            SkelRows(count = 1)
        } else {
            SettingsFlow(6.dp) {
                days.forEach { (dayNum, label, short) ->
                    val on = dayNum in store.workingDays
                    // For users who are neither admin nor owner the chip is drawn at 0.6 alpha,
                    // and the same role check is passed as the first argument to tap.
                    Box(
                        modifier = Modifier
                            .height(36.dp)
                            .defaultMinSize(minWidth = 48.dp)
                            .alpha(if (store.isAdminOrOwner()) 1f else 0.6f)
                            .clip(capsule)
                            .background(if (on) Palette.ink else Palette.oat.copy(alpha = 0.55f))
                            .border(1.dp, if (on) Palette.ink else Palette.hairline, capsule)
                            .tap(store.isAdminOrOwner(), false) {
                                Haptic.selection()
                                // Removing a day keeps the existing order, and adding one
                                // re-sorts, so the list stays ascending: adding 0 to [1,2,3] gives
                                // [0,1,2,3]. This keeps the equality check below
                                // order-independent; with [1,2,3,4,5] saved, removing 3 and then
                                // adding it back restores an equal list, and save is disabled
                                // again.
                                store.workingDays =
                                    if (on) store.workingDays - dayNum
                                    else (store.workingDays + dayNum).sorted()
                            }
                            .padding(horizontal = 12.dp)
                            .semanticsLabel(label),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            short,
                            style = Type.sans(
                                12.sp, FontWeight.Medium,
                                if (on) Palette.onInk else Palette.ink.copy(alpha = 0.7f),
                            ),
                        )
                    }
                }
            }
            if (store.isAdminOrOwner()) {
                // Saving is offered only when the edited list differs from the last saved one.
                val canSave = store.workingDays != store.savedWorkingDays
                SettingsButton(
                    "Save working days",
                    kind = if (canSave) SettingsButtonKind.Primary else SettingsButtonKind.Outline,
                    loading = store.savingDays,
                    disabled = !canSave,
                ) { scope.launch { store.saveWorkingDays() } }
            }
        }
    }
}
