/*
 * Implements the composable function type so it can fill a @Composable () -> Unit slot; each
 * invocation reads filters.direction, picks the glyph, then applies one "all" test to both fill
 * and tint.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.InboxIcons
import company.thetool.everything.ui.kit.Palette

/** 32×32 circular direction icon: filled with ink when a direction is
 *  selected, transparent for "all". Customers use the person-check image,
 *  the other directions a kit icon. */
internal class DirectionIconContent(private val filters: EmailFilters) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Any unlisted value, "all" included, falls back to the globe; for "customers" the globe is
    // never drawn because the image wins.
    val (icon, dirImg) = when (filters.direction) {
      "internal" -> Icon.navHome to null
      "prospects" -> Icon.target to null
      "customers" -> Icon.globe to InboxIcons.uiIbPersonCheck
      else -> Icon.globe to null
    }

    Box(
      Modifier
        .size(32.dp)
        .clip(CircleShape)
        .background(if (filters.direction != "all") Palette.ink else Palette.ground.copy(alpha = 0f)),
      contentAlignment = Alignment.Center,
    ) {
      // Tint inverts with the fill, e.g. "prospects" gives an onInk target on ink; an unknown
      // string also counts as selected.
      val tint = if (filters.direction != "all") Palette.onInk else Palette.ink
      if (dirImg != null) IconView(dirImg, 16.dp, tint = tint)
      else IconView(icon, 16.dp, tint = tint)
    }
  }
}
