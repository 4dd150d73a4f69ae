/*
 * Calls the injected badge composable with the fixed key "pipeline_amount_created", exposed as a
 * parameterless slot.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class PipelineCreatedBadge(private val badge: @Composable (String) -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() = badge("pipeline_amount_created")
}
