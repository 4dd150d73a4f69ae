/*
 * Wraps an SJ value as a composable lambda that renders its "data" entry with ResumeDataView.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

import company.thetool.everything.features.settings.SJ

internal class ResumeDataContent(
    private val r: SJ,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ResumeDataView(r.get("data"))
    }

}
