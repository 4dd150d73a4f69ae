/*
 * Shows a signing secret in a copy field, with a Dismiss link that clears the caller's held
 * secret.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Shows the freshly issued signing secret once, with a way to dismiss it. */
internal class SubscriptionsSecretContent(
    private val s: String,
    private val secret: MutableState<String?>,
) {
    @Composable
    operator fun invoke(appsBox: ColumnScope) {
        Text(
            "Verify our requests with this secret (same key across events, commands and interactions).",
            style = Type.sans(12.sp, FontWeight.Medium, Palette.Ink),
        )
        AppsCopyField(s, secret = true)
        // Writing null to the caller's secret state is how this view clears the secret; s itself
        // stays as passed in.
        LinkButton("Dismiss") {
            secret.value = null
        }
    }
}
