/*
 * Displays headquarters text by delegating directly to the shared InfoText composable.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

@Composable
internal fun CompanyHqText(text: String) =
    InfoText(text)
