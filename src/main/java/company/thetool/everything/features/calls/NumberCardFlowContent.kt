/*
 * Renders inside a flow row: one pill for each entry in the number's "labels" object, then an
 * underlined tappable link. Each pill shows a carrier display name and that carrier's label text.
 * The pill is tinted with the danger colour when the label text matches a spam-like pattern.
 * Tapping the link calls the supplied callback.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.ItemPill
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonObject

// Shows one pill per carrier label of the number, flagged when it looks like spam, plus a "record a test call" link.
internal class NumberCardFlowContent(
    val r: JsonObject,
    val onRecord: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        run {
            val labels = r.obj("labels")
            // Keys are sorted so pill order does not depend on JSON order. For example, keys "b"
            // and "a" render as a then b. A missing "labels" object means no pills, only the link.
            val keys = labels?.keys?.sorted()
            if (keys != null) {
                for (key in keys) {
                    // A carrier entry with no "label" yields null, so the pill reads "name:
                    // clean".
                    val label = labels?.obj(key).str("label")
                    // The display name comes from the first carrier pair whose first value equals
                    // the key. If none matches, the raw key is shown.
                    val name = CallsHealth.carriers.firstOrNull { it.first == key }?.second ?: key
                    // A null label is tested as an empty string.
                    val matches = CallsHealth.matches(
                        label ?: "",
                        "spam|scam|fraud|suspect|nuisance|telemarket|robocall|potential",
                    )
                    val color: Color? = if (matches) Palette.danger else null
                    ItemPill("$name: ${label ?: "clean"}", color, height = 24.dp)
                }
            }
            val style: TextStyle = Type.sans(12.sp, color = Palette.secondary)
                .copy(textDecoration = TextDecoration.Underline)
            // The link is 24dp tall, the same height as the pills, so it lines up in the row.
            Text(
                "Record a test call",
                Modifier.height(24.dp).padding(top = 4.dp).keyPress(haptic = true) { onRecord() },
                style = style,
            )
        }
    }
}
