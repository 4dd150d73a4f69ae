/*
 * Wraps the shared logo as a no-argument composable, passing the same host string as both domain
 * and name at 16 dp.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.CompanyLogo

/** Small logo for a host via [CompanyLogo]. */
internal class HostLogo(private val host: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CompanyLogo(domain = host, name = host, size = 16.dp)
    }
}
