/*
 * Provides three reusable lazy-list item bodies: a loading placeholder, an empty-result message
 * and a bottom gap. Each is a @JvmField in an object, so callers share one lambda instance instead
 * of building a new one.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.Type

object ContractsNewItems {

  @JvmField
  internal val loadingSkeleton: @Composable LazyItemScope.() -> Unit =
      @Composable
      {
        // Draws four placeholder rows, each led by an 18.dp icon slot and followed by two lines
        // spaced 11.dp apart.
        SkelRows(count = 4, lead =
            SkelLead.IconLead(18
            .dp), lines = 2, linesSpacing = 11.dp)
      }

  @JvmField
  internal val noTemplatesMessage: @Composable LazyItemScope.() -> Unit =
      @Composable
      {
        // Same layout as the empty message in ComposableSingletonsContractsListScreen, but with
        // 24.dp of vertical padding instead of 28.dp.
        Text(
          text = "No templates found.", modifier = Modifier
                .fillMaxWidth().padding(horizontal = 0
                .dp, vertical = 24.dp)
              , textAlign = TextAlign.Center,
          style = Type.secondary
        )
      }

  @JvmField
  internal val spacer: @Composable LazyItemScope.() -> Unit = @Composable
      {
        Spacer(Modifier.height(height = 30.dp))
      }
}
