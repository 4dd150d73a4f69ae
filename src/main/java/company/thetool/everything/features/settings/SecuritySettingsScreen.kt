package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** The Security tab: two-factor authentication, the password and the other devices' sessions. */
@Composable
fun SecuritySettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val enrollment = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val aal = remember { mutableStateOf<String?>(null) }
    val verified = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val hasPassword = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val savingPassword = remember { mutableStateOf(false) }
    val signingOutOthers = remember { mutableStateOf(false) }
    val confirmSignOut = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { refresh(aal, verified, hasPassword, loading) }

    val primary = verified.value.firstOrNull()
    SettingsPage("Security", anchor) {
        SettingsSection(loading = loading.value) {
            with(
                SecuritySettingsSectionContent(
                    primary, primary != null && aal.value != "aal2", scope, context,
                    enrollment, busy, aal, verified, hasPassword, loading, code,
                ),
            ) { Content() }
        }
        if (hasPassword.value) SettingsSection { PasswordSection(8, scope, password, confirmPassword, savingPassword) }
        SettingsSection { OtherDevicesSection(signingOutOthers, confirmSignOut) }
    }

    SettingsAlert(
        show = confirmSignOut.value,
        title = "Sign out of all other devices?",
        confirmLabel = "Sign out",
        onDismiss = { confirmSignOut.value = false },
        onConfirm = {
            confirmSignOut.value = false
            scope.launch { signOutOtherDevices(signingOutOthers) }
        },
    )
}
