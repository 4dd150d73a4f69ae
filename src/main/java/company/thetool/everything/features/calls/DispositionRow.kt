/*
 * Draws one option row in a multi-select list, showing a check when the option's id is in the
 * caller's selection and passing back a toggled copy of that set.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun DispositionRow(
    selection: Set<String>,
    d: CallOption,
    change: (Set<String>) -> Unit,
) {
    // Selection is matched by id only, so options sharing an id check and uncheck together.
    val sel = d.id in selection
    // The keyPress handler passes change a new set: for id b, {a} becomes {a, b} and {a, b}
    // becomes {a}; the row redraws only once the caller supplies that set.
    Row(
        Modifier.fillMaxWidth().height(42.dp).clip(ContinuousShape(12.dp))
            .keyPress { change(if (sel) selection - d.id else selection + d.id) }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The fixed 16dp box keeps its width when empty, so names stay aligned across checked and
        // unchecked rows.
        Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            if (sel) IconView(Icon.check, 15.dp)
        }
        Text(d.name, maxLines = 1, style = Type.sans(15.sp, color = Palette.ink))
    }
}
