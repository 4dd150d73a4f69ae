/*
 * Draws the conversation search pill as a lazy list item: a faded search icon beside a text field
 * bound to model.search. Each edit is written straight back to the model, and the field shows what
 * the model holds.
 */
package company.thetool.everything.features.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.searchPill

private class MessagingSearchBar(private val model: MessagingModel): @Composable (LazyItemScope) -> Unit {
    @Composable override operator fun invoke(item: LazyItemScope) {
        // Outer padding sets the gap around the pill, then the full width and fixed 44dp height
        // size it before searchPill styles it; the inner 14dp padding only insets the icon and
        // text.
        Row(Modifier.padding(horizontal = Metrics.gutter, vertical = 6.dp).fillMaxWidth().height(44.dp).searchPill().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconView(Icon.search, 15.dp, tint = Palette.ink.copy(alpha = 0.5f))
            // weight(1f) gives the field all the width left after the 15dp icon and the 8dp gap.
            PlainField(model::search.get(), { model.search = it }, "Search conversations...", Modifier.weight(1f), textStyle = Type.sans(16.sp, color = Palette.ink))
        }
    }
}

/** The search field over the room list. */
@Composable
internal fun LazyItemScope.MessagingScreenSearchItem(model: MessagingModel) = MessagingSearchBar(model)(this)
