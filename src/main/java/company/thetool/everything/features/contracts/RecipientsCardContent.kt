/*
 * Lays out one bordered row per recipient, with a logo, the name and email, and a status pill.
 * Each field is read from the recipient's JsonValue by key, and missing text falls back to an
 * empty string, or to "pending" for status. The current user's row is found by comparing its id
 * with the id of me.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.JsonValue
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun ColumnScope.RecipientsCardContent(recipients: List<JsonValue>, me: JsonValue) {
    // An empty list draws nothing; rows keep list order and use the enclosing column's spacing.
    recipients.forEach { r ->
        Row(
            Modifier
                .fillMaxWidth()
                .border(1.dp, Palette.hairline.copy(alpha = 0.7f), ContinuousShape(14.dp))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            RecipientLogoView(
                email = r["email"].text ?: "",
                hexColor = r["color"].text,
            )
            // Weight 1 gives the text column whatever width the logo and pill leave, so long names
            // and emails are held to one line instead of pushing the pill out.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(buildAnnotatedString {
                    append(r["name"].text ?: "")
                    // If both ids are missing, both sides are null, so they compare equal and the
                    // suffix still shows.
                    if (r["id"].text == me["id"].text) {
                        withStyle(SpanStyle(color = Palette.secondary)) { append("  (you)") }
                    }
                }, maxLines = 1, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                Text(r["email"].text ?: "", maxLines = 1, style = Type.caption)
            }
            RecipientStatusPill(r["status"].text ?: "pending")
        }
    }
}
