/*
 * Shows a source string prefixed with "via" as 10sp text, styled with Type.sans and coloured with
 * Palette.ink; the string is fixed when the label is built and read on each composition.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Content of a subscription's pill: the "via …" source label. */
internal class SubscriptionSourceLabel(private val source: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            "via $source",
            style = Type.sans(
                fontSize = 10.sp,
                color = Palette.ink,
            ),
        )
    }
}
