/*
 * Edits roles as free-text tags with a sample-title placeholder; each edit reports a query copy
 * with roles replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectRolesTags(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit
) {
  @Composable
  operator fun invoke() {
    FormTags(placeholder = "e.g. Head of Growth", tags = q.roles) { onChange(q.copy(roles = it)) }
  }
}
