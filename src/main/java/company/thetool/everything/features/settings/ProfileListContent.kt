/*
 * Builds the content of a profile picker, with one tappable row per profile in store.profiles and
 * a trailing "New profile" row. The row whose id equals profile's id gets the oat background. Taps
 * only write to the two MutableState parameters: a profile row stores its id in selectedProfile,
 * and the last row sets creating to true. Anything that follows from those changes is up to
 * whoever owns the states.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * Returns the content as a ColumnScope lambda, so the caller runs it inside its own column. The
 * profile parameter is used only for the highlight.
 */
internal fun profileListContent(
    store: PermissionsStore,
    profile: PermissionsProfile?,
    selectedProfile: androidx.compose.runtime.MutableState<String>,
    creating: androidx.compose.runtime.MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Rows keep the store's order, and a null profile matches no id, so nothing is
        // highlighted. An empty list leaves only the "New profile" row.
        store.profiles.forEach { p ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(ContinuousShape(12.dp))
                    .background(if (p.id == profile?.id) Palette.oat.copy(alpha = 0.7f) else Color.Transparent)
                    // haptic feedback is triggered explicitly in the handler
                    .tap(haptic = false) {
                        Haptic.selection()
                        // The highlight follows profile, not this state, so it moves only once a
                        // profile with this id is passed back in.
                        selectedProfile.value = p.id
                    }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(Modifier.size(10.dp).background(p.dot, CircleShape))
                // weight(1f) gives the name all the leftover width, which keeps the System tag at
                // the end of the row, and maxLines = 1 keeps long names from growing the fixed
                // 40dp row.
                Text(p.name, modifier = Modifier.weight(1f), maxLines = 1, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                // Only system profiles get a tag; other rows end after the name.
                if (p.isSystem) PermTag("System")
            }
        }

        // Drawn even when there are no profiles. This row has no clip or highlight, and it calls
        // tap without the haptic = false override.
        Row(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .tap { creating.value = true }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            IconView(Icon.plus, size = 15.dp, modifier = Modifier.width(14.dp), tint = Palette.secondary)
            Text("New profile", style = Type.sans(15.sp, color = Palette.secondary))
        }
    }
}
