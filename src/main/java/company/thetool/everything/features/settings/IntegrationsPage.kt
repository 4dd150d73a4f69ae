/*
 * Renders the integrations settings list: category chips, then one card row per catalogue entry,
 * each with its logo, text and connection status. The page narrows `SettingsIntegration.all` by
 * the shared `filter` state, which is also handed to the chip content. It looks up each row's
 * status in `connected` by id. Tapping a row only writes that id into `modal`, so any sheet
 * depends on whoever observes it. While `loading` is true, every row hides its green dot and shows
 * a skeleton where its status pill would be.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** An integration's logo on a rounded tile; [active] adds a green dot at its corner. */
@Composable
fun SettingsLogoTile(asset: IconAsset, colorOverride: Color? = null, size: Dp = 40.dp, active: Boolean = false) {
    // The outer box is exactly the tile's size, so the dot aligned to its bottom end and offset by
    // 2dp overhangs the tile corner; offset moves the drawing without changing layout.
    Box(Modifier.size(size)) {
        // Corner radius and icon size scale with `size`: the default 40dp gives a 10dp radius and
        // a 22dp icon.
        Box(
            Modifier.size(size).background(Palette.card, ContinuousShape(size * 0.25f))
                .border(0.5.dp, Palette.hairline, ContinuousShape(size * 0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            // With no override the icon keeps `IconView`'s own default tint; otherwise the
            // override colour is applied.
            if (colorOverride != null) IconView(asset, size * 0.55f, tint = colorOverride) else IconView(asset, size * 0.55f)
        }
        if (active) {
            // A 10dp dot with a 1.5dp card-coloured ring, which sets it apart from the tile's
            // border.
            Box(
                Modifier.align(Alignment.BottomEnd).offset(2.dp, 2.dp).size(10.dp)
                    .background(SettingsTheme.success, CircleShape).border(1.5.dp, Palette.card, CircleShape),
            )
        }
    }
}

/**
 * The integrations list: category chips over the catalogue, each row showing whether it is connected;
 * a tap opens the integration's sheet ([modal]). Rows show a skeleton while [loading].
 */
@Composable
internal fun ColumnScope.IntegrationsSettingsPageContent(
    loading: Boolean,
    filter: MutableState<String>,
    connected: Map<String, Boolean>,
    modal: MutableState<String?>,
) {
    // Chips are laid out in a wrapping flow with 6dp spacing.
    SettingsFlow(6.dp) { IntegrationsSettingsScreenCategoryContent(filter) }
    // "All" keeps every integration, and any other value keeps only exact category matches. A
    // value matching no category leaves the card empty.
    val shown = SettingsIntegration.all.filter { filter.value == "All" || it.category == filter.value }
    SettingsCard {
        // A divider goes before every row except the first. Its 68dp inset is the 16dp row padding
        // plus the 40dp tile plus the 12dp gap, so it starts under the text column.
        shown.forEachIndexed { i, integration ->
            if (i > 0) SettingsDivider(68.dp)
            // An id missing from the map counts the same as false: not connected.
            val on = connected[integration.id] == true
            Row(
                Modifier.fillMaxWidth().heightIn(min = 64.dp)
                    .tap {
                        Haptic.light()
                        modal.value = integration.id
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot is suppressed while loading even if the map says connected, so it agrees
                // with the skeleton shown in the status slot.
                SettingsLogoTile(integration.icon, integration.tint, 40.dp, active = on && !loading)
                // The weight gives the text all remaining width, pushing the status to the row's
                // end; the name is held to one line and the description to two.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(integration.name, style = Type.sans(15.sp, color = Palette.ink), maxLines = 1)
                    Text(integration.description, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 2)
                }
                when {
                    // Loading is checked first, so it wins over any connected value.
                    loading -> SkelLine(56.dp, 12.dp)
                    on -> SettingsPill("Connected", SettingsTone.Good)
                    else -> SettingsPill("Connect")
                }
            }
        }
    }
}
