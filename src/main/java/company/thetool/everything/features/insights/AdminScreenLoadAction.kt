/*
 * Bundles the screen's shared state holders so a load can be started as one suspend call. Invoking
 * it forwards all eight holders to adminScreenLoad in that function's parameter order.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState

internal class AdminScreenLoadAction(
  private val loading: MutableState<Boolean>,
  private val isStaff: MutableState<Boolean>,
  private val tab: MutableState<String>,
  private val period: MutableState<String>,
  private val product: MutableState<String>,
  private val failed: MutableState<Boolean>,
  private val forbidden: MutableState<Boolean>,
  private val data: MutableState<JsonNode?>,
) { suspend operator fun invoke() { adminScreenLoad(loading, isStaff, tab, period, product, failed, forbidden, data) } }
