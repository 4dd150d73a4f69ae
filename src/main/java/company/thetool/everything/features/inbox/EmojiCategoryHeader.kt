/*
 * Renders a category heading in a lazy grid cell: it looks up the category's label by its id,
 * uppercases it, and draws it in 10sp medium-weight secondary-colored text with 0.8sp letter
 * spacing and 8dp of padding above.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Uppercase label shown above each emoji category. */
@Composable
internal fun LazyGridItemScope.EmojiCategoryHeader(category: EmojiCatalog.Category) {
    Text(
        text = EmojiCatalog.label(category.id).uppercase(),
        style = Type.sans(10.sp, FontWeight.Medium, Palette.secondary).copy(letterSpacing = 0.8.sp),
        modifier = Modifier.padding(top = 8.dp),
    )
}
