/*
 * Displays an integer as info text, using its decimal string form.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

@Composable
internal fun CompanyInfoText(number: Int) =
    InfoText(number.toString())
