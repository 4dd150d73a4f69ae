/*
 * Wraps a badge renderer as a parameterless composable that always renders the linkedin_dms_sent
 * badge, with the key fixed here.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class ReportOutreachLinkedinDmsSent(private val badge: @Composable (key: String) -> Unit) : @Composable () -> Unit {

    @Composable
    override fun invoke() { badge("linkedin_dms_sent") }
}
