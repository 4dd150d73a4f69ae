/*
 * Renders a customer's linked contacts in a column, showing a quiet note when there are none and
 * otherwise one clickable line per contact.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import company.thetool.everything.nav.AppNav

// The contacts card under People. Contact rows point at /people/{id}.
@Composable
internal fun ColumnScope.ContactsSection(data: CustomerDetailData, nav: AppNav) {
    // With no contacts only the note is shown; otherwise the rows follow in list order.
    if (data.contacts.isEmpty()) { SupportQuiet("No people linked.") }
    else data.contacts.forEach { c ->
        SupportEntityLine(title = c.name, subtitle = c.jobTitle ?: c.email, onClick = { nav.open("/people/${c.id}") }) {
            // The row body receives the whole contact.
            ContactLineContent(c)
        }
    }
}
