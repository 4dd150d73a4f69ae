/*
 * Builds the body of a lazy-list item as a Function3 that takes the item scope, a Composer and an
 * Int, and draws a centered column with an empty-state note above one button. The four state
 * holders come from the caller and are not read here. Pressing the button passes them unchanged to
 * seedExamples, in a coroutine launched on the caller's scope.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.settings.JsonNode
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.OatButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.jvm.functions.Function3

// Empty-state list item: explains targeting and offers to seed example companies and personas.
internal class TargetingScreenEmptyItem(private val scope: CoroutineScope, private val failure: MutableState<String?>, private val companies: MutableState<List<JsonNode>>, private val personas: MutableState<List<JsonNode>>, private val matchCounts: MutableState<Map<String, JsonNode>>) :
    Function3<LazyItemScope, Composer, Int, Unit> {
  @Composable
  override fun invoke(item: LazyItemScope, it: Composer, int: Int) {
      // These locals point to the same state objects as the fields, so the click lambda acts on
      // the caller's state.
      val companies = companies
      val personas = personas
      val matchCounts = matchCounts
      Column(
          modifier = Modifier.padding(bottom = 20.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        EmptyNote(
            title = "No targeting yet",
            body =
                "Define the companies and personas you sell to. The agent reads this when it researches and drafts.",
        )
        // The haptic fires before launch. Launch returns at once, so the click handler never waits
        // for seedExamples.
        OatButton(
            label = "Start with examples",
            onClick = {
                Haptic.medium()
                scope.launch { seedExamples(failure, companies, personas, matchCounts) }
            },
        )
      }
  }
}
