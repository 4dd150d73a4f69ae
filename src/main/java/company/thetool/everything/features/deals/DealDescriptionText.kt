/*
 * Renders a deal's description as end-aligned text of at most three ellipsized lines, showing a
 * secondary-colored placeholder when the description is null or empty. Tapping it sets the shared
 * writing state to "description".
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.tap

@Composable
internal fun ColumnScope.DealDescriptionText(deal: DealRecord, style: TextStyle, writing: MutableState<String?>) {
    Text(
        text = deal.description?.takeIf(String::isNotEmpty) ?: "Add a description...",
        modifier = Modifier
            .weight(1f, fill = false)
            .tap { writing.value = "description" },
        style = style.copy(color = if (deal.description.isNullOrEmpty()) Palette.secondary else Palette.ink),
        textAlign = TextAlign.End,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}
