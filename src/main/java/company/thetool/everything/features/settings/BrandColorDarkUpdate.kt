/*
 * Patches the model's brand_color_dark key with the stored string when invoked.
 */
package company.thetool.everything.features.settings

internal class BrandColorDarkUpdate(private val model: WCModel, private val v: String) {
    suspend operator fun invoke() {
        // An empty string is sent as null.
        model.patch(mapOf("brand_color_dark" to v.ifEmpty { null }))
    }
}
