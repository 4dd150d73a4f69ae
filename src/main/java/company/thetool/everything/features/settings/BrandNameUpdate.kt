/*
 * Patches brand_name from the state's value as read at invoke time.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal class BrandNameUpdate(private val model: WCModel, private val brandName: MutableState<String>) {
    suspend operator fun invoke() {
        // Empty becomes null.
        model.patch(mapOf("brand_name" to brandName.value.ifEmpty { null }))
    }
}
