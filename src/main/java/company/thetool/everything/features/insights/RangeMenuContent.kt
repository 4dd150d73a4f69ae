/*
 * Builds the range menu from the category's ranges. A pick resets the bucket to that range's
 * default, then passes config and viz to normalizeBuilder.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RangeMenuContent(cat: JsonNode, config: MutableState<WidgetSpec.Config>, viz: MutableState<String>) {
    // Ranges without a value are dropped, and a missing label falls back to the value.
    val options = cat["ranges"].array.map { r -> r["value"].text?.let { Triple(it, r["label"].text ?: it, true) } }
        .mapNotNull { it }
    val range = builderConfig(config).range
    BuilderMenu(options, range) {
        val prev = builderConfig(config)
        // The bucket is reset rather than kept, so a bucket picked for the old range doesn't carry
        // over.
        setBuilderConfig(config, prev.copy(range = it, bucket = WidgetSpec.defaultBucket(it)))
        normalizeBuilder(config, viz)
    }
}
