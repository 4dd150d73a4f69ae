/*
 * Patches the model's brand_color_dark key with null when invoked.
 */
package company.thetool.everything.features.settings

internal class BrandColorDarkReset(private val model: WCModel) {
    suspend operator fun invoke() {
        model.patch(mapOf("brand_color_dark" to null))
    }
}
