/*
 * Wraps a badge renderer as a parameterless composable that always renders the emails_sent badge.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class ReportOutreachEmailsSent(private val badge: @Composable (key: String) -> Unit) : @Composable () -> Unit {

    @Composable
    override fun invoke() { badge("emails_sent") }
}
