/*
 * Renders one doc as a full-width row of icon and single-line title, and tapping anywhere on it
 * gives a light haptic and hands the doc's id to onOpen.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** One match row — tapping it opens the doc. */
internal class DocRowContent(
  private val onOpen: (String) -> Unit,
  private val doc: DocListing,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Background comes before padding so the ground color fills the padded area, and tap comes
    // before padding so the padding is part of the touch target.
    Row(
      modifier = Modifier.fillMaxWidth().background(Palette.ground)
        .tap(pressScale = 1f) { Haptic.light(); onOpen(doc.id) }
        .padding(horizontal = 16.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      DocIconView(doc.icon, size = 18.dp)
      // Weight lets the title take the width left after the icon and spacing, and maxLines keeps
      // long titles from making the row taller.
      Text(doc.displayTitle,
        style = Type.sans(16.sp, color = Palette.ink), modifier = Modifier.weight(1f), maxLines = 1)
    }
  }
}
