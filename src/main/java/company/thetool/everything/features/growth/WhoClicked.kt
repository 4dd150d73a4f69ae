/*
 * Renders a card of click attribution rows, or a message explaining how matches are made when the
 * list is empty. Each row's fields are read by key to build a name line, a detail line of company
 * and click sources, and a click count with the last click time. Tapping a row calls navigate with
 * a person path when a contact id exists, otherwise a company path. Rows with neither id are not
 * tappable.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportFormat
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.webCard

// Lists the people and companies that clicked a tracked link.
@Composable
internal fun WhoClicked(rows: List<SJ>, navigate: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GrowthSectionTitle("Who clicked")
        Column(Modifier.webCard(14.dp)) {
            if (rows.isEmpty()) {
                Text(
                    "No one identified yet. Clicks are matched to people " +
                        "once they land on a page running your website tracking snippet and " +
                        "fill in a form, reply, or open a tracked email, and to companies " +
                        "when they click from an office network.",
                    style = Type.sans(13.sp, color = Palette.secondary),
                )
            } else {
                rows.forEachIndexed { index, row ->
                    if (index > 0) {
                        // The divider is drawn only before rows after the first, so there is no
                        // line above the first row or below the last.
                        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(0.5.dp).background(Palette.hairline))
                    }
                    val contactId = row.get("contact_id").text
                    val orgId = row.get("company_id").text
                    // Falls back from contact_name to "Someone at " plus company_name, then
                    // org_name, then "a company"; for example, a row with only org_name set reads
                    // "Someone at " followed by that name.
                    val name = row.get("contact_name").text
                        ?: ("Someone at " + (row.get("company_name").text
                            ?: row.get("org_name").text ?: "a company"))
                    // Without a contact id the company is left out of the detail line, because the
                    // name line already falls back to the company name.
                    val company = if (contactId != null) row.get("company_name").text else null
                    // Entries in sources without text are dropped, and each of the rest is
                    // labelled through LinkItem.sourceLabel; an empty array gives an empty string.
                    val how = row.get("sources").array.mapNotNull { it.text }
                        .joinToString(", ") { LinkItem.sourceLabel(it) }
                    // Empty parts are filtered so the dot separator only sits between two real
                    // parts; a null company and empty sources give "", and the detail Text is then
                    // skipped.
                    val detail = listOfNotNull(company, how).filter { it.isNotEmpty() }.joinToString(" · ")
                    // A missing clicks field is shown as 0.
                    val clicked = row.get("clicks").int ?: 0
                    Row(
                        Modifier.fillMaxWidth().tap(enabled = contactId != null || orgId != null, pressedScale = 1f) {
                            // The contact takes priority when both ids are present.
                            when {
                                contactId != null -> navigate("/people/$contactId")
                                orgId != null -> navigate("/companies/$orgId")
                            }
                        },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight lets this column take the leftover width, so the count column
                        // keeps its size and long names are ellipsized.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                name,
                                style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            if (detail.isNotEmpty()) {
                                Text(
                                    detail,
                                    style = Type.sans(12.sp, color = Palette.secondary),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // For example, 1 reads "1 click" and 0 reads "0 clicks".
                            Text(
                                "$clicked click${if (clicked == 1) "" else "s"}",
                                style = Type.sans(12.sp, color = Palette.secondary),
                            )
                            // The time line is omitted when last_clicked_at is missing; otherwise
                            // SupportFormat.relative formats it.
                            row.get("last_clicked_at").text?.let { last ->
                                Text(SupportFormat.relative(last), style = Type.sans(12.sp, color = Palette.secondary))
                            }
                        }
                    }
                }
            }
        }
    }
}
