/*
 * Lists the workspace's saved logins and its shared links, fetched by loadSecretsData. The fetch
 * runs again whenever the reload counter changes, and the sheet's save and delete bump that
 * counter through onChanged. Tapping a login opens PasswordSheet for it, while the top-bar action
 * opens the same sheet empty for a new login. The sheet keeps every field as state keyed on the
 * item and passes them all to PasswordSheetContent. The helpers at the end do the vault work:
 * reveal and copy go through the reveal endpoint, which returns the password together with its
 * reveal log, and savePasswordSheet posts or patches the whole form.
 */
package company.thetool.everything.features.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppJson
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** One entry of a password's reveal history, as the vault API returns it. */
internal typealias RevealLogEntry = JsonObject

/** The workspace's saved web logins and the one-time shares sent from them. */
@Composable
fun SecretsScreen() {
    var data by remember { mutableStateOf<SecretsData?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    // Bumping this counter restarts the LaunchedEffect below, which refetches everything.
    var reload by remember { mutableIntStateOf(0) }
    var sheet by remember { mutableStateOf<SecretsSheet?>(null) }
    var adding by remember { mutableStateOf(false) }
    // A failed fetch keeps the previous data. Because the when below checks data first, an error
    // after one successful load is never shown.
    LaunchedEffect(reload) {
        runCatching { loadSecretsData() }
            .onSuccess { data = it; failed = null }
            .onFailure { failed = it.message ?: "Couldn't load passwords" }
    }
    Page(
        title = "Passwords",
        actions = listOf(PageBarAction("New password", Icon.plus) { adding = true }),
    ) { pad ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad).padding(bottom = 40.dp),
        ) {
            val d = data
            when {
                d != null -> {
                    SecretsHeading("Saved logins")
                    if (d.items.isEmpty()) SecretsQuiet("No passwords saved yet.")
                    d.items.forEachIndexed { i, item ->
                        if (i > 0) SettingsDivider()
                        // The username and the URL's hostname are joined with " · ", and missing
                        // parts are dropped. With neither present the detail is "", and
                        // SecretsLine then omits that line.
                        SecretsLine(
                            item.label,
                            listOfNotNull(item.username, item.url?.let { SecretsFormat.hostname(it) }).joinToString(" · "),
                        ) { sheet = SecretsSheet.Password(item) }
                    }
                    // With no shares, the heading is left out and no empty-state note is shown.
                    if (d.shares.isNotEmpty()) SecretsHeading("Shared links")
                    d.shares.forEachIndexed { i, share ->
                        if (i > 0) SettingsDivider()
                        // The status gets only its first letter raised: "pending" becomes
                        // "Pending".
                        val detail = listOfNotNull(
                            share.recipientEmail,
                            share.createdAt?.let { SecretsFormat.date(it) },
                            share.status.replaceFirstChar { it.uppercase() },
                        ).joinToString(" · ")
                        // A null onClick makes the share row inert, with no press effect and no
                        // chevron.
                        SecretsLine(share.label, detail, null)
                    }
                }
                // The !! is needed because a delegated var cannot be smart-cast after the null
                // check.
                failed != null -> SecretsQuiet(failed!!)
                else -> SettingsSkeleton(rows = 4)
            }
        }
    }
    val d = data
    val open = sheet as? SecretsSheet.Password
    // The sheet opens only once data has loaded. When a login is open, its item is passed even if
    // adding is also set. Dismissing clears both flags.
    if (d != null && (open != null || adding)) {
        PasswordSheet(open?.item, d, onDismiss = { sheet = null; adding = false }, onChanged = { reload++ })
    }
}

/** The add/edit sheet of one saved login; only its creator may edit it. */
@Composable
private fun PasswordSheet(item: VaultItem?, data: SecretsData, onDismiss: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each remember(item) below rebuilds its state when a different item is passed in, so fields
    // never carry over between logins.
    fun <T> state(v: T) = mutableStateOf(v)
    val label = remember(item) { state(item?.label ?: "") }
    val tag = remember(item) { state(item?.tag ?: "") }
    val username = remember(item) { state(item?.username ?: "") }
    val showPassword = remember(item) { state(false) }
    // Starts empty even for an existing login, because the stored password is only fetched through
    // reveal. On save, an empty field keeps the stored password.
    val password = remember(item) { state("") }
    val revealed = remember(item) { state<String?>(null) }
    val reveals = remember(item) { state<List<RevealLogEntry>>(emptyList()) }
    val url = remember(item) { state(item?.url ?: "") }
    val contactIds = remember(item) { state(item?.contactIds ?: emptyList()) }
    val linking = remember(item) { state<String?>(null) }
    val companyIds = remember(item) { state(item?.companyIds ?: emptyList()) }
    val notes = remember(item) { state(item?.notes ?: "") }
    // A null or empty allow-list means everyone, and a new login starts that way.
    val everyone = remember(item) { state(item?.allowedUserIds.isNullOrEmpty()) }
    val allowed = remember(item) { state(item?.allowedUserIds?.toSet() ?: emptySet()) }
    val memberPick = remember(item) { state(false) }
    val confirmDelete = remember(item) { state(false) }
    val saving = remember(item) { state(false) }
    // Anyone may fill in a new login. An existing one is editable only by the user who created it.
    val canEdit = item == null || item.createdBy == data.currentUserId
    val content = PasswordSheetContent(
        item, canEdit, onDismiss, label, tag, username, scope, context, showPassword, password, revealed, reveals,
        url, data, contactIds, linking, companyIds, notes, everyone, allowed, memberPick, confirmDelete, onChanged, saving,
    )
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) { content.invoke(this) }
    SettingsAlert(
        visible = confirmDelete.value,
        title = "Delete ${item?.label ?: "this password"}?",
        confirmLabel = "Delete",
        onDismiss = { confirmDelete.value = false },
        onConfirm = {
            confirmDelete.value = false
            if (item != null) scope.launch {
                // On success the list reloads and the sheet closes. On failure a toast appears and
                // the sheet stays open.
                runCatching { SettingsHTTP.delete("/api/vault/${SettingsHTTP.q(item.id)}") }
                    .onSuccess { onChanged(); onDismiss() }
                    .onFailure { SettingsToaster.error(it, "Couldn't delete the password") }
            }
        },
    )
}

@Composable
private fun SecretsHeading(text: String) {
    Text(text, Modifier.padding(horizontal = Metrics.gutter).padding(top = 18.dp, bottom = 6.dp), style = Type.sans(13.sp, FontWeight.SemiBold, Palette.secondary))
}

@Composable
private fun SecretsQuiet(text: String) {
    Text(text, Modifier.padding(horizontal = Metrics.gutter, vertical = 8.dp), style = Type.sans(14.sp, Palette.secondary))
}

@Composable
private fun SecretsLine(title: String, detail: String, onClick: (() -> Unit)?) {
    // Only rows with a click handler respond to presses.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .then(if (onClick != null) Modifier.settingsPress(onClick = onClick) else Modifier)
            .semanticsLabel(title).padding(horizontal = Metrics.gutter, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconView(Icon.lock, 16.dp, tint = Palette.ink.copy(alpha = 0.8f))
        Column(Modifier.weight(1f)) {
            Text(title, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
            if (detail.isNotEmpty()) Text(detail, maxLines = 1, style = Type.sans(13.sp, Palette.secondary))
        }
        if (onClick != null) IconView(Icon.chevronRight, 13.dp, tint = Palette.tertiary)
    }
}

// The sheet's parts that act on the vault.

/** The tag field of the sheet. */
@Composable
internal fun tagContent(canEdit: Boolean, tag: MutableState<String>) {
    // Shown read-only to anyone who cannot edit.
    SettingsField(null, tag.value, { tag.value = it }, "e.g. Banking", readOnly = !canEdit)
}

/** Who revealed the password and when, newest first. */
@Composable
internal fun revealHistory(reveals: MutableState<List<RevealLogEntry>>) {
    if (reveals.value.isEmpty()) {
        SettingsNote("Nobody has revealed it yet.", 13)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        reveals.value.forEach { e ->
            val j = JsonNode(e)
            // The name falls back to the email, then to "Member".
            val who = j["user_name"].text ?: j["user_email"].text ?: "Member"
            // A missing date leaves an empty string, so the line ends with " · ".
            val at = j["created_at"].date?.let { SecretsFormat.dateTime(it) } ?: ""
            Text("$who · $at", style = Type.sans(13.sp, Palette.secondary))
        }
    }
}

/** Reads the stored password once (logged by the server) and shows it; tapping again hides it. */
internal suspend fun revealPassword(
    canEdit: Boolean,
    showPassword: MutableState<Boolean>,
    password: MutableState<String>,
    item: VaultItem,
    revealed: MutableState<String?>,
    reveals: MutableState<List<RevealLogEntry>>,
) {
    // Hiding makes no request, and the cached value in revealed is kept.
    if (showPassword.value) { showPassword.value = false; return }
    // Every show calls the reveal endpoint again. A null result leaves the password hidden; reveal
    // has already shown the error toast.
    val value = reveal(item, revealed, reveals) ?: return
    // For editors, the field is filled only while it is empty, so a new password they typed is not
    // overwritten. A later save sends the revealed value back unchanged.
    if (canEdit && password.value.isEmpty()) password.value = value
    showPassword.value = true
}

/** Copies the stored password, revealing it first when it hasn't been. */
internal suspend fun copyPassword(
    canEdit: Boolean,
    context: Context,
    password: MutableState<String>,
    item: VaultItem,
    revealed: MutableState<String?>,
    reveals: MutableState<List<RevealLogEntry>>,
) {
    // The first value available wins: an editor's non-empty field, then the cached reveal, then a
    // fresh reveal. Non-editors skip the field. If all three are missing, nothing is copied.
    val value = (if (canEdit) password.value.ifEmpty { null } else null) ?: revealed.value ?: reveal(item, revealed, reveals) ?: return
    copyToClipboard(context, value, "Password")
}

/**
 * A failure shows a toast and returns null. A success replaces the reveal log with its JSON-object
 * entries and stores the password; a non-string password is stored and returned as null.
 */
private suspend fun reveal(item: VaultItem, revealed: MutableState<String?>, reveals: MutableState<List<RevealLogEntry>>): String? =
    runCatching { SettingsHTTP.post("/api/vault/${SettingsHTTP.q(item.id)}/reveal") }
        .onFailure { SettingsToaster.error(it, "Couldn't reveal the password") }
        .getOrNull()?.let { res ->
            reveals.value = res["reveals"].array.mapNotNull { it.raw as? JsonObject }
            res["password"].string.also { revealed.value = it }
        }

/** A random 20-character password of letters, digits and symbols. */
internal fun generatePassword(): String {
    // The alphabet leaves out I, O, l, 0 and 1, which gives 24 + 25 + 8 letters and digits plus 10
    // symbols, 67 characters in all.
    val chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#\$%^&*-_"
    val random = SecureRandom()
    // Twenty picks made independently from SecureRandom, so a character may repeat.
    return (1..20).map { chars[random.nextInt(chars.length)] }.joinToString("")
}

/** Saves the sheet: creates the login, or updates it (a blank password keeps the stored one). */
internal fun savePasswordSheet(
    item: VaultItem?,
    scope: CoroutineScope,
    label: MutableState<String>,
    password: MutableState<String>,
    saving: MutableState<Boolean>,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    username: MutableState<String>,
    url: MutableState<String>,
    notes: MutableState<String>,
    tag: MutableState<String>,
    contactIds: MutableState<List<String>>,
    companyIds: MutableState<List<String>>,
    everyone: MutableState<Boolean>,
    allowed: MutableState<Set<String>>,
) {
    // Checked before anything is launched. A name is always required, but a password only for a
    // new login.
    if (label.value.isBlank()) { SettingsToaster.error("Give it a name"); return }
    if (item == null && password.value.isEmpty()) { SettingsToaster.error("Enter a password"); return }
    // Text fields are trimmed and blanks become null, except notes, which are sent untrimmed. The
    // contact and company id lists are sent as they are.
    val body = buildMap<String, Any?> {
        put("label", label.value.trim())
        put("username", username.value.trim().ifEmpty { null })
        put("url", url.value.trim().ifEmpty { null })
        put("notes", notes.value.ifEmpty { null })
        put("tag", tag.value.trim().ifEmpty { null })
        put("contact_ids", contactIds.value)
        put("company_ids", companyIds.value)
        // When everyone is on, null is sent, matching how a null or empty list turned everyone on
        // when the sheet opened.
        put("allowed_user_ids", if (everyone.value) null else allowed.value.toList())
        // Left out when empty, so a PATCH keeps the stored password.
        if (password.value.isNotEmpty()) put("password", password.value)
    }
    scope.launch {
        // Set inside the coroutine, so it is false again after either the success path or the
        // failure path.
        saving.value = true
        try {
            if (item == null) SettingsHTTP.post("/api/vault", body)
            else SettingsHTTP.patch("/api/vault/${SettingsHTTP.q(item.id)}", body)
            SettingsToaster.success(if (item == null) "Password saved" else "Password updated")
            // The list reloads first, and then the sheet closes.
            onChanged()
            onDismiss()
        } catch (e: Exception) {
            // On failure the sheet stays open with its fields intact, so the user can try again.
            SettingsToaster.error(e, "Couldn't save the password")
        }
        saving.value = false
    }
}
