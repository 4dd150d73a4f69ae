/*
 * Renders the insights overview as one lazily laid-out column: a header, then a tray of hidden
 * items, then one card per id in model.shown. The tray appears only while the shared customizing
 * flag is true, and each card gets an overlay at the same time. The header also receives that
 * flag. Each overlay draws a danger border, and tapping it toggles the id through the model. Each
 * card also gets move controls pinned to its top end.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.tap

@Composable
fun BoxScope.OverviewScreenContent(
    padding: PaddingValues,
    model: OverviewModel,
    customizing: MutableState<Boolean>,
) {
    // Each side gets the gutter plus 10dp. Top and bottom add 8dp and 48dp to the incoming
    // scaffold insets.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().background(Palette.ground),
        contentPadding = PaddingValues(
            start = Metrics.gutter + 10.dp,
            top = padding.calculateTopPadding() + 8.dp,
            end = Metrics.gutter + 10.dp,
            bottom = padding.calculateBottomPadding() + 48.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(key = "header") { OverviewScreenHeaderItem(model, customizing) }
        if (customizing.value) item(key = "tray") { OverviewHiddenTray(model) }
        // Ids serve as item keys, so model.shown must not contain duplicates.
        items(model.shown, key = { it }) { id ->
            // animateItem on every card: reorders/removals animate instead of snapping
            Box(Modifier.animateItem(), contentAlignment = Alignment.TopStart) {
                OverviewCard(id, model)
                if (customizing.value) {
                    // The overlay matches the card's bounds and sits above it. A tap plays a
                    // medium haptic and then toggles the id.
                    Box(
                        Modifier.matchParentSize()
                            .clip(ContinuousShape(20.dp))
                            .border(2.dp, Palette.danger.copy(alpha = 0.5f), ContinuousShape(20.dp))
                            .tap(pressedScale = 1f, onClick = { Haptic.medium(); model.toggle(id) }),
                    )
                    // These controls are declared after the overlay, so they draw above it.
                    OverviewMoveControls(model, id, Modifier.align(Alignment.TopEnd))
                }
            }
        }
    }
}
