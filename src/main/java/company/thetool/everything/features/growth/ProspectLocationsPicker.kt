/*
 * Binds a geography picker to the query's geos and reports each change as a query copy with only
 * geos replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectLocationsPicker(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit
) {
  @Composable
  operator fun invoke() {
    ProspectGeoPicker(q.geos) { onChange(q.copy(geos = it)) }
  }
}
