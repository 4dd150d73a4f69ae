/*
 * Renders three contract-term rows (effective date, initial term and renewal term) from one
 * record. Each raw field is turned into display text through POCopy and then passed to
 * PODocumentViewKv.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.features.automation.J

private class PODocumentViewEffectiveTerms(
    private val element: J,
    private val theme: POTheme,
    private val ink: Color,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        val date = POCopy.date(element["effective_date"].text)
        // When POCopy.date yields null, a fill-in sentence is shown instead, so the printed form
        // still tells the reader which date applies.
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Effective date",
            value = date
                ?: "____ or if no date is written here, the date of execution of this order form.",
        )
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Initial term",
            value = POCopy.initialTerm(element["term_length"].text),
        )
        // A missing auto_renew counts as true, so renewal wording is the default unless the record
        // sets the flag.
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Renewal term",
            value = POCopy.renewal(
                if (element["auto_renew"].isNull) true else element["auto_renew"].bool,
            ),
        )
    }
}

@Composable
internal fun ColumnScope.termContent(r: J, theme: POTheme, ink: Color) = PODocumentViewEffectiveTerms(r, theme, ink)(this)
