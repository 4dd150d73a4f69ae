/*
 * Holds fixed composable lambdas for the media screen: a format label cell, an empty-state
 * message, a divider, an icon badge and a full screenshot table row. The row lambda reads each
 * screenshot JsonObject through the str, double_ and int_ helpers and lays out one cell per
 * SHOT_COLUMNS entry, in that list's order. Missing fields fall back to placeholder text or a
 * faint marker instead of an empty cell.
 */
package company.thetool.everything.features.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.data.double_
import company.thetool.everything.data.int_
import company.thetool.everything.data.str
import company.thetool.everything.features.meetings.formatBytes
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PinnedTableStyle
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

import kotlinx.serialization.json.JsonObject

public object `ComposableSingletons$MediaScreenKt` {
  /**
   * Shows the first component of the FORMATS entry at index i, so i must be a valid index into
   * FORMATS. The text is start-aligned and vertically centred (bias -1, 0).
   */
  internal val `lambda-1`: @Composable LazyItemScope.(Int) -> Unit = { i ->
    Box(Modifier.padding(20.dp), contentAlignment = BiasAlignment(-1f, 0f)) {
      Text("${FORMATS.get(i).first}")
    }
  }

  /**
   * Empty-state message, pinned to the top-start corner (bias -1, -1).
   */
  internal val `lambda-2`: @Composable () -> Unit = {
    Box(Modifier, contentAlignment = BiasAlignment(-1f, -1f)) {
      Text("Nothing recorded yet.")
    }
  }

  internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Type.sans(12.sp, weight = FontWeight.SemiBold, color = Palette.tertiary)
  }

  /**
   * Full-width separator drawn in the seam colour.
   */
  internal val `lambda-4`: @Composable RowScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.fillMaxWidth(), color = Palette.seam)
  }

  /**
   * The JsonObject argument is never read, so every row gets the same badge: a 13 dp tinted
   * MediaIcon on a 5 % ink capsule.
   */
  internal val `lambda-5`: @Composable (JsonObject) -> Unit = {
    Box(
        modifier = Modifier.background(Palette.ink.copy(alpha = 0.05f), capsule).padding(
                PaddingValues(horizontal = 6.dp, vertical = 5.dp)), contentAlignment =
            BiasAlignment(0f, 0f)) {
      Icon(imageVector = MediaIcon(), contentDescription = null, modifier =
          Modifier.size(13.dp), tint = Palette.tertiary)
    }
  }

  // One table row: a cell per SHOT_COLUMNS entry, sized to that column's width.
  internal val `lambda-6`: @Composable RowScope.(JsonObject) -> Unit = { s ->
    val sty = Type.sans(12.sp, color = Palette.secondary)
    for (pair in SHOT_COLUMNS) {
      // The second part of each column entry holds the width, truncated to Int; for example 180.0
      // gives a 180 dp cell, of which 24 dp goes to the 12 dp padding on each side.
      val width = pair.component2().second.toInt()
      Box(modifier = Modifier.width(width.dp).padding(horizontal = 12.dp), contentAlignment =
          BiasAlignment(-1f, 0f)) {
        // Any column key not matched below falls through to the views count, which shows 0 when
        // the field is absent.
        when (pair.component1()) {
          "title" ->
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
              // Falls back to "Screenshot" when there is no title; the captured_title line is
              // added only when that field exists.
              Text(text = s.str("title") ?: "Screenshot", maxLines = 1, style =
                  Type.sans(14.sp, FontWeight.Medium, Palette.ink))
              s.str("captured_title")?.let { Text(text = it, maxLines = 1, style = sty) }
            }
          "source" ->
            Text(text = SHOT_SOURCES[s.str("source")]
                ?: (s.str("source") ?: "").replaceFirstChar { it.uppercase() }, style = sty)
          "size" -> {
            val bytes = s.double_("file_size")
            // A missing file_size is shown as "-".
            Text(text = bytes?.let({ formatBytes(it) }) ?: "-", style = sty)
          }
          "category" -> {
            val cat = s.str("category")
            if (cat == null) {
              // A missing category draws the faint placeholder instead of a pill.
              PinnedTableStyle.Faint()
            } else {
              val styMedium =
                  Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.8f))
              // Turns underscores into spaces and capitalises each word, so "screen_capture"
              // becomes "Screen Capture".
              Text(text = cat.replace('_', ' ').split(' ').joinToString(separator = " ") { w ->
                    w.replaceFirstChar { it.uppercase() }
                  }, modifier = Modifier.height(22.dp).clip(capsule).background(Palette.ink.copy(alpha =
                              0.06f)).padding(start = 8.dp, top = 3.dp, end = 8.dp, bottom =
                              3.dp), style = styMedium)
            }
          }
          "added" ->
            Text(text = MediaFormat.day(s.str("created_at")), style = sty)
          else ->
            Text(text = (s.int_("views") ?: 0).toString(), style = sty)
        }
      }
    }
  }
}
