/*
 * A lazy-list header item that shows the model's greeting. It gives OverviewHeader a callback that
 * plays Haptic.medium and then flips the shared customizing flag.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic

@Composable
internal fun LazyItemScope.OverviewScreenHeaderItem(
  model: OverviewModel,
  customizing: MutableState<Boolean>,
) {
  val greeting = model.greeting
  // The composable reads customizing.value while it composes, so each flip makes the item
  // recompose with the new state.
  OverviewHeader(greeting, customizing.value) { Haptic.medium(); customizing.value = !customizing.value }
}
