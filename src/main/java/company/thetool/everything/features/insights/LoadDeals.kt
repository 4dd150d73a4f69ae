package company.thetool.everything.features.insights

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads the deal-product rows, the owners of the given deal rows, and the deal stages
 * concurrently and returns them in `(dealProducts, owners, stages)` order.
 */
internal suspend fun loadDeals(
    scope: CoroutineScope,
    rows: List<J>,
    ids: List<String>
): Triple<List<J>, List<J>, List<J>> {
    val dealProducts = scope.async { loadDealsByIds(ids) }
    // Rows without a text owner_id are skipped, and the set sends each owner once.
    val ownerIds = rows.mapNotNull { it["owner_id"].text }.toSet()
    val owners = scope.async { loadDealOwners(ownerIds) }
    val stages = scope.async { loadDealStages() }
    // Results are awaited in this fixed order, so the triple order holds whichever load finishes
    // first.
    return Triple(dealProducts.await(), owners.await(), stages.await())
}
