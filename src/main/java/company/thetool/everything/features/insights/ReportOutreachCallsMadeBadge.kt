/*
 * Wraps a badge renderer as a parameterless composable that always renders the calls_made badge.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class ReportOutreachCallsMadeBadge(private val badge: @Composable (key: String) -> Unit) : @Composable () -> Unit {

    @Composable
    override fun invoke() { badge("calls_made") }
}
