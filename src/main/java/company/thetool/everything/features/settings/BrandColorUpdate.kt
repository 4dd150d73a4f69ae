/*
 * Patches the model's brand_color key with the stored hex string, passed unchanged.
 */
package company.thetool.everything.features.settings

internal class BrandColorUpdate(private val model: WCModel, private val hex: String) {
    suspend operator fun invoke() {
        model.patch(mapOf("brand_color" to hex))
    }
}
