/*
 * Renders checkboxes for the fixed language options; each toggle reports a query copy whose
 * languages are replaced wholesale.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectLanguageChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit
) {
  @Composable
  operator fun invoke() {
    Checks(ProspectFilterOptions.languages, q.languages) { onChange(q.copy(languages = it)) }
  }
}
