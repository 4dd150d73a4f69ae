/*
 * Patches bubble_icon with the enum constant's name string when invoked.
 */
package company.thetool.everything.features.settings

internal class BubbleIconUpdate(private val model: WCModel, private val icon: BubbleIcon) {
    suspend operator fun invoke() {
        model.patch(mapOf("bubble_icon" to icon.name))
    }
}
