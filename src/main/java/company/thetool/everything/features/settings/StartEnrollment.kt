/*
 * Starts authenticator setup by deleting each factor not marked verified, then creating a totp
 * factor and publishing its id, uri and secret through enrollment. Any error leaves enrollment
 * unchanged and toasts the exception message, or a fixed fallback when that is empty.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** Begin authenticator setup — drop unverified factors, then enroll a new TOTP factor. */
suspend fun startEnrollment(
    busy: MutableState<Boolean>,
    enrollment: MutableState<Triple<String, String, String>?>,
) {
    busy.value = true
    try {
        // A null user or factor list skips cleanup, and each failed delete is swallowed so
        // enrollment still proceeds.
        authUser()?.get("factors")?.array?.filter { it["status"].str != "verified" }
            ?.forEach { runCatching { GoTrue.send("DELETE", "/factors/${it["id"].str}") } }
        val f = GoTrue.send(
            "POST",
            "/factors",
            mapOf("factor_type" to "totp", "friendly_name" to "Authenticator ${LocalDate.now()}"),
        )
        val uri = f["totp"]["uri"].text; val secret = f["totp"]["secret"].text
        // A missing uri or secret goes to the catch, which toasts this message.
        if (uri == null || secret == null) throw GoTrue.Failure(0, "Could not start setup")
        enrollment.value = Triple(f["id"].str, uri, secret)
    } catch (e: Exception) {
        SettingsToaster.error(e.message.orEmpty().ifEmpty { "Could not start setup" })
    }
    busy.value = false
}
