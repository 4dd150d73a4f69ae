/*
 * Renders a product-category typeahead; each change reports a copy of the query with only
 * categories replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectCategoryInterestTypeahead(
    private val q: ProspectPeopleQuery,
    private val via: ProspectSearchCaps.Via,
    private val onChange: (ProspectPeopleQuery) -> Unit
) {
  @Composable
  operator fun invoke() {
    // The flag passed here is true only when via is Pool.
    SalesNavTypeahead("PRODUCT_CATEGORY_INTEREST", "e.g. Chatbot Software", q.categories, via == ProspectSearchCaps.Via.Pool) {
      onChange(q.copy(categories = it))
    }
  }
}
