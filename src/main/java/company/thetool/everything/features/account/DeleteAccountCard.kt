/*
 * Shows a sliding card where the user permanently deletes their account by retyping the session
 * email. The typed text, an in-flight flag and the last error message live in remembered Compose
 * state. The delete button is enabled only while the trimmed input matches the email (case
 * ignored) and no request is running. Pressing it posts the input to the delete endpoint in a
 * coroutine tied to the composition. On success it plays a haptic and signs out through the
 * hosting activity; on failure it shows the exception message under the field.
 */
package company.thetool.everything.features.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RisingCard
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.TintedButton
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch

/** Permanent account deletion — type the address to confirm. */
@Composable
fun DeleteAccountCard(visible: Boolean, onDismiss: () -> Unit) {
    // Null when the context is not a MainActivity, in which case a successful delete skips
    // sign-out.
    val activity = LocalContext.current as? MainActivity
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    val email = AppSession.email.orEmpty()
    val matches = email.isNotEmpty() && typed.trim().equals(email, ignoreCase = true)

    RisingCard(visible, onDismiss) {
        SheetHeader("Delete account", onDismiss)
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                buildAnnotatedString {
                    append("This permanently deletes your account and everything only you can see. Type ")
                    withStyle(SpanStyle(color = Palette.ink, fontWeight = FontWeight.Bold)) { append(email) }
                    append(" to confirm.")
                },
                style = Type.body, textAlign = TextAlign.Center,
            )
            BrandField(
                typed, { typed = it }, placeholder = email, keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done, capitalization = KeyboardCapitalization.None,
                autoCorrect = false, height = 50.dp,
            )
            failed?.let { Text(it, style = Type.caption.copy(color = Palette.danger)) }
            TintedButton(
                if (working) "Deleting" else "Delete my account", Palette.danger,
                enabled = matches && !working,
            ) {
                // Setting working first disables the button against a second tap, and clearing the
                // old error keeps a stale message from showing during the new attempt.
                working = true; failed = null
                scope.launch {
                    try {
                        // The untrimmed input is what gets sent as the confirm value.
                        Api.postJson("/api/profile/delete-account", mapOf("confirm" to typed))
                        Haptic.success()
                        activity?.signOut()
                    } catch (e: Exception) {
                        Haptic.warning(); failed = e.message
                    }
                    // Reached after both success and a caught failure, which re-enables the button
                    // and restores its label.
                    working = false
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
