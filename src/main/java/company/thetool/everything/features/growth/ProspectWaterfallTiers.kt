package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

/**
 * Passes the whole query and change callback straight to the tier editor instead of narrowing them
 * to one field.
 */
internal class ProspectWaterfallTiers(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit
) {
  @Composable
  operator fun invoke() {
    TierEditor(q, onChange)
  }
}
