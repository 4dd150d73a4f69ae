/*
 * Renders the purchase order's terms as one 12-point paragraph with a 17sp line height.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.automation.J

private class PODocumentViewTerms(
    private val element: J,
    private val theme: POTheme,
    private val ink: Color,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Custom terms_and_conditions text takes priority. Otherwise POCopy.stockTerms builds the
        // text from seller_company, which may itself be null, with null passed as its second
        // argument. The style is copied so that only the line height changes from theme.style's
        // result.
        Text(
            text = element["terms_and_conditions"].text
                ?: POCopy.stockTerms(
                    element["seller_company"].text,
                    null,
                ),
            style = theme.style(
                12f,
                color = ink,
            ).copy(
                lineHeight = 17.sp,
            ),
        )
    }
}

@Composable
internal fun ColumnScope.termsContent(r: J, theme: POTheme, ink: Color) = PODocumentViewTerms(r, theme, ink)(this)
