/*
 * Holds the Compose state behind a workspace settings screen and the suspend calls that fill and
 * save it. load() reads SettingsSession first, then runs three WorkspaceQueries concurrently and
 * copies their columns into the draft fields. Each save method returns early without a
 * workspaceId, writes one `workspaces` column through update(), and clears its busy flag in
 * finally. setAutoComplete and saveUnsubscribe apply the new value before the write and restore
 * the old one if it fails. Every save depends on load() having set workspaceId.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Workspace (general) screen model: the workspace name and logo, the session
 * (profile/org/role via [SettingsSession]) and the `workspaces`-table settings
 * (default currency, brand color, auto task cleanup, send caps, the
 * out-of-office hold, and the unsubscribe-footer baseline). Every save shows an
 * error toast on failure.
 */
class WorkspaceModel {

    // -- Bootstrap / session --
    var workspaceId by mutableStateOf<String?>(null)
    /**
     * Set true when load() finishes, including the early return for a missing workspace;
     * settingsLoaded becomes true only when the queries actually ran.
     */
    var resolved by mutableStateOf(false)
    var settingsLoaded by mutableStateOf(false)
    /**
     * True only for the roles "owner" and "admin"; a missing role row leaves it false.
     */
    var canEdit by mutableStateOf(false)

    // -- Name + logo --
    var name by mutableStateOf("")
    var savingName by mutableStateOf(false)
    /**
     * Shared by uploadLogo and removeLogo, so one busy flag covers both logo actions.
     */
    var logoBusy by mutableStateOf(false)

    // -- Defaults & sending --
    var currency by mutableStateOf("USD")
    /**
     * Changes only on load or after a successful saveCurrency, so it tracks the last persisted
     * value while currency holds the draft.
     */
    var savedCurrency by mutableStateOf("USD")
    var savingCurrency by mutableStateOf(false)

    /** The active brand color value. */
    var brand by mutableStateOf("#A6BFD0")
    /**
     * Holds the resolved color, which is also the value that is compared and stored, not the raw
     * draft.
     */
    var savedBrand by mutableStateOf("#A6BFD0")
    var savingBrand by mutableStateOf(false)

    /**
     * Defaults to true, and load() keeps true when the cleanup row or column is absent.
     */
    var autoComplete by mutableStateOf(true)
    var savingAutoComplete by mutableStateOf(false)

    /**
     * Kept as text for editing: load() fills it through numberText and saveSendLimits parses it
     * back with numberOf.
     */
    var dailyEmail by mutableStateOf("")
    var perDomain by mutableStateOf("")
    var perMailbox by mutableStateOf("")
    var savingSend by mutableStateOf(false)

    var unsubEnabled by mutableStateOf(false)
    var unsubText by mutableStateOf("")
    var savingUnsub by mutableStateOf(false)

    /** Draft text for the out-of-office hold. */
    var oooDays by mutableStateOf("")

    /**
     * Prefers the stored workspace_name; without one, the name is derived from the session email
     * and full name.
     */
    val currentName: String
        get() = SettingsSession.profile["workspace_name"].text
            ?: workspaceDeriveName(SettingsSession.email, SettingsSession.profile["full_name"].string)

    /**
     * Read from the session profile, so it only changes after SettingsSession.refresh(), which the
     * logo calls trigger.
     */
    val logoUrl: String?
        get() = SettingsSession.profile["workspace_logo_url"].text

    /** Load the session, then the caller's role and the workspace settings. */
    suspend fun load() = coroutineScope {
        // The session must load first because workspaceId and userId come from it.
        SettingsSession.load()
        workspaceId = SettingsSession.workspaceId
        name = currentName
        // Without a workspace, canEdit stays false and settingsLoaded is never set.
        val ws = workspaceId ?: run {
            resolved = true
            return@coroutineScope
        }
        val uid = SettingsSession.userId
        // These run concurrently inside coroutineScope, so if one query throws, the others are
        // cancelled and load() rethrows without setting resolved.
        val roleRow = async { WorkspaceQueries.roleRow(ws, uid) }
        val cleanup = async { WorkspaceQueries.cleanup(ws) }
        val settings = async { WorkspaceQueries.settings(ws) }

        val r = roleRow.await()?.get("role")?.string
        canEdit = r == "owner" || r == "admin"
        autoComplete = cleanup.await()?.get("auto_complete_tasks_on_reply")?.bool ?: true
        settings.await()?.let { s ->
            s["send_settings"].let { send ->
                dailyEmail = numberText(send["daily_email_limit"])
                perDomain = numberText(send["daily_per_domain_limit"])
                perMailbox = numberText(send["daily_mailbox_limit"])
            }
            // A missing or zero value leaves the draft unchanged, which is blank after
            // construction.
            s["reply_intent_settings"]["ooo_resume_days"].int
                ?.takeIf { it != 0 }?.let { oooDays = it.toString() }
            unsubEnabled = s["unsubscribe_settings"]["enabled"].isTrue
            unsubText = s["unsubscribe_settings"]["text"].str
            // A null column reads as "USD", mirroring saveCurrency, which stores USD as null.
            currency = s["default_currency"].text ?: "USD"
            savedCurrency = currency
            brand = workspaceResolveBrandColor(s["brand_color"].string)
            savedBrand = brand
        }
        settingsLoaded = true
        resolved = true
    }

    /** Update this workspace's row in `workspaces`. */
    suspend fun update(values: Map<String, Any?>) {
        // Throws if workspaceId is null; each save method checks for this before calling.
        SettingsDB.update("workspaces", values, id = workspaceId!!)
    }

    suspend fun saveName() {
        if (workspaceId == null) return
        savingName = true
        try {
            // A blank name is stored as null, so after the refresh currentName falls back to the
            // derived name.
            val clean = name.trim().ifEmpty { null }
            val values = mapOf<String, Any?>("name" to clean)
            update(values)
            SettingsToaster.success("Workspace updated")
            SettingsSession.refresh()
            name = currentName
        } catch (e: Exception) {
            SettingsToaster.error("Failed to update workspace")
        } finally {
            savingName = false
        }
    }

    /** Upload [file] as the workspace logo. */
    suspend fun uploadLogo(file: PickedFile) {
        if (workspaceId == null) {
            SettingsToaster.error("No workspace found")
            return
        }
        logoBusy = true
        try {
            val result = SettingsHTTP.upload(
                path = "/api/workspace/logo",
                file = file.bytes,
                filename = "logo." + file.ext,
                mimeType = file.mime,
            )
            // A response without a URL counts as a failure even though nothing threw, and the
            // session is not refreshed.
            if (result["url"].text == null) {
                SettingsToaster.error("Upload succeeded but no image URL was returned")
            } else {
                SettingsToaster.success("Workspace logo updated")
                SettingsSession.refresh()
            }
        } catch (e: Exception) {
            SettingsToaster.error(e, "Failed to upload logo")
        } finally {
            logoBusy = false
        }
    }

    suspend fun removeLogo() {
        if (workspaceId == null) return
        logoBusy = true
        try {
            SettingsHTTP.delete("/api/workspace/logo")
            SettingsToaster.success("Logo removed")
            SettingsSession.refresh()
        } catch (e: Exception) {
            SettingsToaster.error(e, "Failed to remove logo")
        } finally {
            logoBusy = false
        }
    }

    suspend fun saveCurrency() {
        if (workspaceId == null) return
        savingCurrency = true
        try {
            // The default currency is stored as null.
            val value = if (currency == "USD") null else currency
            val values = mapOf<String, Any?>("default_currency" to value)
            update(values)
            SettingsToaster.success("Default currency updated")
            savedCurrency = currency
        } catch (e: Exception) {
            SettingsToaster.error("Failed to update default currency")
        } finally {
            savingCurrency = false
        }
    }

    suspend fun saveBrand() {
        if (workspaceId == null) return
        savingBrand = true
        // Computed outside the try, and compared case-insensitively, so "#a6bfd0" is also stored
        // as null.
        val value = workspaceResolveBrandColor(brand)
        try {
            // The default brand color is stored as null.
            val stored = if (value.equals("#A6BFD0", ignoreCase = true)) null else value
            val values = mapOf<String, Any?>("brand_color" to stored)
            update(values)
            SettingsToaster.success("Brand color updated")
            savedBrand = value
        } catch (e: Exception) {
            SettingsToaster.error("Failed to update brand color")
        } finally {
            savingBrand = false
        }
    }

    suspend fun setAutoComplete(next: Boolean) {
        if (workspaceId == null) return
        savingAutoComplete = true
        // The toggle flips before the write and reverts in the catch block if update() fails.
        val previous = autoComplete
        autoComplete = next
        try {
            val values = mapOf<String, Any?>("auto_complete_tasks_on_reply" to next)
            update(values)
            SettingsToaster.success(if (next) "Task cleanup on" else "Task cleanup off")
        } catch (e: Exception) {
            autoComplete = previous
            SettingsToaster.error("Failed to update task cleanup")
        } finally {
            savingAutoComplete = false
        }
    }

    suspend fun saveSendLimits() {
        if (workspaceId == null) return
        savingSend = true
        // A daily email or per-domain cap of 0 is left out; the mailbox limit
        // is left out only when it doesn't parse.
        val sendSettings = LinkedHashMap<String, Any?>()
        // For example, dailyEmail "0" is omitted, but perMailbox "0" is stored as 0. If all three
        // are left out, send_settings is written as null.
        numberOf(dailyEmail)?.takeIf { it != 0.0 }?.let {
            sendSettings["daily_email_limit"] = jsonNumber(it)
        }
        numberOf(perDomain)?.takeIf { it != 0.0 }?.let {
            sendSettings["daily_per_domain_limit"] = jsonNumber(it)
        }
        numberOf(perMailbox)?.let {
            sendSettings["daily_mailbox_limit"] = jsonNumber(it)
        }
        try {
            // An empty send_settings is stored as null.
            val values = mapOf<String, Any?>(
                "send_settings" to sendSettings.takeIf { it.isNotEmpty() },
            )
            update(values)
            SettingsToaster.success("Send limits updated")
        } catch (e: Exception) {
            SettingsToaster.error("Failed to update send limits")
        } finally {
            savingSend = false
        }
    }

    /**
     * Persist the workspace-level baseline unsubscribe-footer settings.
     * Optimistic; the previous values are restored on error.
     */
    suspend fun saveUnsubscribe(enabled: Boolean, text: String) {
        if (workspaceId == null) return
        val previousEnabled = unsubEnabled
        val previousText = unsubText
        unsubEnabled = enabled
        unsubText = text
        savingUnsub = true
        // "enabled" is always written, while "text" is included only for a custom footer.
        val unsubscribe = mutableMapOf<String, Any?>("enabled" to enabled)
        // Only store the text when it differs from the default footer text.
        val saved = text.trim().takeIf {
            // For example, "   " or the exact default footer produces no "text" key, so the stored
            // map holds only "enabled".
            it.isNotEmpty() && it != "Don't want these emails? [Unsubscribe]"
        }
        saved?.let { unsubscribe["text"] = it }
        // Unlike the other saves, success shows no toast; only a failure reports anything.
        try {
            val values = mapOf<String, Any?>("unsubscribe_settings" to unsubscribe)
            update(values)
        } catch (e: Exception) {
            unsubEnabled = previousEnabled
            unsubText = previousText
            SettingsToaster.error("Failed to update the unsubscribe footer")
        } finally {
            savingUnsub = false
        }
    }

    /**
     * Save the out-of-office hold. A blank or non-numeric draft clears
     * `ooo_resume_days`; a number is clamped to 1..90 and the draft snaps to
     * the clamped value.
     */
    suspend fun saveOooDays() {
        if (workspaceId == null) return
        val raw = oooDays.trim()
        // Tracing the rules: "2.6" rounds to 3, "120" clamps to 90, "0" clamps to 1, and "abc"
        // becomes null and clears the hold.
        val parsed = if (raw.isEmpty()) null else raw.toDoubleOrNull()?.let {
            Math.round(it).toInt().coerceIn(1, 90)
        }
        // The draft snaps to the clamped value before the write and is not restored if the write
        // fails.
        oooDays = parsed?.toString().orEmpty()
        try {
            // A cleared hold is written as an empty map rather than null. This save uses no busy
            // flag and shows no success toast.
            val values = mapOf<String, Any?>(
                "reply_intent_settings" to if (parsed == null) emptyMap() else mapOf("ooo_resume_days" to parsed),
            )
            update(values)
        } catch (e: Exception) {
            SettingsToaster.error("Failed to update the out-of-office hold")
        }
    }
}
