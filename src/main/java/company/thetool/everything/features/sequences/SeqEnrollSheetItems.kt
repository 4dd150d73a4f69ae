/*
 * Supplies two reusable lazy-list item bodies, a skeleton placeholder block for the loading state
 * and a centered message for an empty result.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SkelTrail
import company.thetool.everything.ui.kit.Type

object SeqEnrollSheetItems {
  /**
   * Draws eight skeleton rows, each with a 34dp avatar lead and a toggle trail, separated by a 9dp
   * gap.
   */
  val loadingRows: @Composable LazyItemScope.() -> Unit =
    {
      SkelRows(rows = 8, lead = SkelLead.Avatar(34.dp), l2Seed = 2, trail = SkelTrail.Toggle, gap = 9.dp)
    }

  /**
   * Filling the row width lets TextAlign.Center center the text across the list, with 40dp of
   * vertical padding.
   */
  val noPeopleFound: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "No people found",
      style = Type.secondary,
      modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
      textAlign = TextAlign.Center,
    )
  }
}
