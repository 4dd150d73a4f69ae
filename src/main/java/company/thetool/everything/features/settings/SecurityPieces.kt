package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import company.thetool.everything.auth.Auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Base64

// The two-factor section's calls: the user's factors and assurance level, enrolment, verifying a
// code, and removal, all through the auth service.

/** The signed-in user as the auth service has it; null when it can't be read. */
internal suspend fun authUser(): SJ? = runCatching { GoTrue.send("GET", "/user") }.getOrNull()

/** The assurance level ("aal1"/"aal2") the current session's token carries. */
private fun sessionAal(): String? = runCatching {
    val token = Auth.session.value?.accessToken ?: return null
    SJ.parse(String(Base64.getUrlDecoder().decode(token.split(".")[1])))["aal"].text
}.getOrNull()

/** Re-reads the verified factors, whether the user has a password, and the session's level. */
internal suspend fun refresh(
    aal: MutableState<String>,
    verified: MutableState<List<SJ>>,
    hasPassword: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    val user = authUser()
    if (user != null) {
        verified.value = user["factors"].array.filter { it["status"].str == "verified" }
        hasPassword.value = user["app_metadata"]["providers"].array.any { it.str == "email" }
    }
    aal.value = sessionAal() ?: "aal1"
    loading.value = false
}

@JvmName("refreshNullableAal")
internal suspend fun refresh(
    aal: MutableState<String?>,
    verified: MutableState<List<SJ>>,
    hasPassword: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    val level = androidx.compose.runtime.mutableStateOf("aal1")
    refresh(level, verified, hasPassword, loading)
    aal.value = level.value
}

/** Removes the authenticator [primary] and re-reads the state. */
internal suspend fun removeAuthenticator(
    primary: SJ,
    busy: MutableState<Boolean>,
    aal: MutableState<String?>,
    verified: MutableState<List<SJ>>,
    hasPassword: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    val level = androidx.compose.runtime.mutableStateOf(aal.value ?: "aal1")
    removeFactor(primary, busy, level, verified, hasPassword, loading)
    aal.value = level.value
}

internal suspend fun setUpAuthenticator(busy: MutableState<Boolean>, enrollment: MutableState<Triple<String, String, String>?>) =
    startEnrollment(busy, enrollment)

/**
 * The 6-digit code field and its button: challenges [factorId], verifies the code, and on success
 * ends any enrolment and re-reads the state.
 */
@Composable
internal fun CodeRow(
    scope: CoroutineScope,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    enrollment: MutableState<Triple<String, String, String>?>,
    aal: MutableState<String?>,
    verified: MutableState<List<SJ>>,
    hasPassword: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    label: String,
    factorId: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f)) {
            SettingsField(
                value = code.value,
                onValueChange = { v -> code.value = v.filter { it.isDigit() }.take(6) },
                placeholder = "123456",
                keyboardType = KeyboardType.NumberPassword,
            )
        }
        SettingsButton(label = label, busy = busy.value, disabled = code.value.length != 6) {
            scope.launch {
                busy.value = true
                try {
                    val challenge = GoTrue.send("POST", "/factors/$factorId/challenge")
                    GoTrue.send("POST", "/factors/$factorId/verify", mapOf("challenge_id" to challenge["id"].str, "code" to code.value))
                    code.value = ""
                    enrollment.value = null
                    SettingsToaster.success("Two-factor authentication is on")
                    refresh(aal, verified, hasPassword, loading)
                } catch (e: Exception) {
                    SettingsToaster.error(e.message.orEmpty().ifEmpty { "That code didn't work" })
                }
                busy.value = false
            }
        }
    }
}
