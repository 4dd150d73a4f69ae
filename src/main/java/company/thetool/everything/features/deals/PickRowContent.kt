package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// Picked records shown as up to four overlapping avatars followed by the single
// pick's name (or the pick count when there is more than one); `empty` is shown
// when nothing is picked.
internal class PickRowContent(
  private val picks: List<DealPick>,
  private val empty: String,
) {
  @Composable
  fun RowScope.Content() {
    if (picks.isEmpty()) {
      Text(empty, style = Type.sans(16.sp, color = Palette.secondary))
    } else {
      Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy((-6).dp),
      ) {
        // Only the first four avatars are drawn, but the text below still counts every pick.
        picks.take(4).forEach { Avatar(name = it.name, imageUrl = it.imageUrl, size = 22.dp) }
      }
      // A single pick shows its name, and several picks show the total count, e.g. 7 picks → "7".
      Text(
        text = if (picks.size == 1) picks[0].name else "${picks.size}",
        style = Type.sans(16.sp, color = Palette.secondary),
        maxLines = 1,
      )
    }
  }
}
