/*
 * Patches bubble_icon with the fixed string "custom" when invoked.
 */
package company.thetool.everything.features.settings

internal class CustomBubbleIconUpdate(private val model: WCModel) {
    suspend operator fun invoke() {
        model.patch(mapOf("bubble_icon" to "custom"))
    }
}
