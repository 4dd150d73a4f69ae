/*
 * Chooses between the main shell and a sign-in screen from one boolean passed in. The sign-in
 * screen keeps its fields and status as remembered state. Every auth call goes through a local run
 * helper that ignores taps while a call is in flight and clears the old message. The helper turns
 * a SignUpPending error into the code-entry step and any other error into a shown message.
 * Provider buttons open Auth.oauthUrl through a view intent and skip that helper.
 */
package company.thetool.everything.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.auth.Auth
import company.thetool.everything.nav.MainShell
import company.thetool.everything.ui.kit.Palette
import kotlinx.coroutines.launch

/** Signed in: the shell. Signed out: the sign-in screen. [signedIn] is the root's cross-fade state, so a slot
 *  fading out keeps what it showed. */
@Composable
fun TheToolRoot(signedIn: Boolean) {
    if (signedIn) MainShell() else SignInScreen()
}

/** Email and password (sign in or create an account), the emailed code, and the providers' sign-in. */
@Composable
private fun SignInScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember rather than rememberSaveable, so the fields and the code step reset on a
    // configuration change.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var awaitingCode by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // The busy guard drops a second tap while a call is running, and the buttons are also disabled
    // while busy. A successful call sets no message, so the screen keeps whatever it shows.
    fun run(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        message = null
        scope.launch {
            try {
                action()
            } catch (e: Auth.SignUpPending) {
                awaitingCode = true
                message = e.message
            } catch (e: Exception) {
                message = e.message ?: "Something went wrong"
            } finally {
                // Runs whether the call succeeds or fails, so the buttons always come back on.
                busy = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Sign in", fontSize = 24.sp, color = Palette.ink)
        // Editing the email leaves the code step and, only in that step, clears its notice. A
        // changed address therefore goes back to the password form.
        OutlinedTextField(
            email, { if (awaitingCode) message = null; email = it; awaitingCode = false }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // The code step replaces the password field and both password buttons.
        if (awaitingCode) {
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            // Verifies with the email as it stands in the field, together with the typed code.
            Button({ run { Auth.signInWithCode(email, code) } }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Verify code") }
        } else {
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Button({ run { Auth.signIn(email, password) } }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Sign in") }
            // Uses the same email and password. A pending sign-up surfaces through run as the code
            // step.
            TextButton({ run { Auth.signUp(email, password) } }, enabled = !busy) { Text("Create account") }
        }
        // Shows errors and the pending notice alike beneath the form.
        message?.let { Text(it, color = Palette.secondary) }
        // The first value of each pair is the provider key passed to Auth.oauthUrl. These buttons
        // are not gated by busy.
        for ((provider, label) in listOf("google" to "Continue with Google", "azure" to "Continue with Microsoft")) {
            TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Auth.oauthUrl(provider))) }) { Text(label) }
        }
    }
}
