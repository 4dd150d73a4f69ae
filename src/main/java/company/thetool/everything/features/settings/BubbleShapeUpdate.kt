/*
 * Patches the model's bubble_shape key with the given string as is.
 */
package company.thetool.everything.features.settings

internal class BubbleShapeUpdate(private val model: WCModel, private val shape: String) {
    suspend operator fun invoke() {
        model.patch(mapOf("bubble_shape" to shape))
    }
}
