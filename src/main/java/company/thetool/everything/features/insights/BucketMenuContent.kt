/*
 * Shows four enabled bucket sizes and writes the picked one into the shared builder config.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun BucketMenuContent(config: MutableState<WidgetSpec.Config>) {
    val options = listOf(
        Triple("day", "Day", true), Triple("week", "Week", true),
        Triple("month", "Month", true), Triple("quarter", "Quarter", true),
    )
    // With no bucket stored, the range's default is shown as selected but is not saved until the
    // user picks.
    val bucket = builderConfig(config).bucket ?: WidgetSpec.defaultBucket(builderConfig(config).range)
    BuilderMenu(options, bucket) { setBuilderConfig(config, builderConfig(config).copy(bucket = it)) }
}
