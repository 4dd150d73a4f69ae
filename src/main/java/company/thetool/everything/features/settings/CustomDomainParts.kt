/*
 * Builds the custom-domain pieces: a tappable card for each domain kind, the body of one kind's
 * sheet, and the suspend call that removes a domain. The sheet shows either the domain input or,
 * when showRecords is set, the saved domain with its DNS records and actions. Its flags (editing,
 * checking, removing, confirmRemove, saving) and the input text come in as MutableState held by
 * the caller, so the sheet and remove read and write the same values. Verify and remove call
 * onChanged only after their request succeeds, and report any failure through SettingsToaster.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.URLEncoder

/** One domain kind in the grid: glyph, title, example host and blurb, with [status] under them. */
@Composable
internal fun DomainCard(config: DomainConfig, onClick: () -> Unit, status: @Composable () -> Unit) {
    // One shape feeds both background and border, so the outline follows the same rounded corners
    // as the fill.
    val shape = ContinuousShape(Metrics.webCardRadius)
    // tap comes before padding, so the padded margin is part of the tap target too.
    Column(
        Modifier.fillMaxSize().background(Palette.card, shape).border(1.dp, Palette.cardBorder, shape)
            .tap(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconView(config.kind.glyph, 16.dp, tint = Palette.ink)
            Text(config.title, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        }
        Text(config.example, style = Type.mono(12.sp, color = Palette.secondary))
        Text(config.blurb, style = Type.sans(12.sp, color = Palette.secondary))
        status()
    }
}

/**
 * The body of a domain's sheet: the domain field (while none is saved or it is being changed), or the
 * saved domain with its DNS records, a verify button and change/remove actions.
 */
@Composable
internal fun DomainDetailSheet(
    config: DomainConfig,
    onDismiss: () -> Unit,
    showRecords: Boolean,
    canManage: Boolean,
    verified: Boolean,
    added: String?,
    status: SJ,
    scope: CoroutineScope,
    onChanged: suspend () -> Unit,
    input: MutableState<String>,
    checking: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    removing: MutableState<Boolean>,
    confirmRemove: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    onSave: () -> Unit,
) {
    // The context is read here during composition because the copy callbacks run later, outside
    // composition, where LocalContext can't be read.
    val context = LocalContext.current
    SheetHeader(config.title, onDismiss)
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsNote(config.blurb, 13)
        if (!showRecords) {
            // Each keystroke is trimmed before it is stored, so typing " example.com " leaves
            // "example.com" in input.
            SettingsField("Domain", input.value, { input.value = it.trim() }, placeholder = config.example,
                readOnly = !canManage, keyboardType = androidx.compose.ui.text.input.KeyboardType.Uri,
                capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.None, onSubmit = onSave)
            if (canManage) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cancel shows only while editing is set, and it only clears that flag; input
                    // keeps whatever was typed.
                    if (editing.value) SettingsButton("Cancel", kind = SettingsButtonKind.Ghost, onClick = { editing.value = false })
                    // Because input is trimmed on every change, a blank value here means an empty
                    // one, and Save stays disabled until something is typed.
                    SettingsButton("Save", loading = saving.value, disabled = input.value.isBlank(), onClick = onSave)
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null added shows as empty text, kept to one line so the status pill keeps its
                // place.
                Text(added.orEmpty(), Modifier.weight(1f), style = Type.mono(14.sp, color = Palette.ink), maxLines = 1)
                SettingsPill(if (verified) "Active" else "Pending verification", if (verified) SettingsTone.Good else SettingsTone.Attention)
            }
            // With no records the note and card are skipped entirely.
            val records = status["records"].array
            if (records.isNotEmpty()) {
                SettingsNote("Add this record at your DNS provider:", 12)
                SettingsCard {
                    records.forEachIndexed { i, r ->
                        if (i > 0) SettingsDivider()
                        // A record with no type shows CNAME; tapping the Type row copies nothing.
                        DnsRecordRow("Type", r["type"].text ?: "CNAME") { }
                        // The shown name comes from dnsDisplayName, but a tap copies the raw
                        // r["name"] value.
                        DnsRecordRow("Name", dnsDisplayName(r["name"].str, added)) { copyToClipboard(context, r["name"].str, "Name") }
                        DnsRecordRow("Value", r["value"].str) { copyToClipboard(context, r["value"].str, "Value") }
                    }
                }
            }
            if (canManage) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Verify is offered only while the domain is unverified.
                    if (!verified) {
                        SettingsButton("Verify", loading = checking.value, onClick = {
                            scope.launch {
                                // checking is set inside the coroutine and cleared after the
                                // try/catch, so the spinner stops on success and on failure alike.
                                checking.value = true
                                try {
                                    // The kind's raw value is posted as "type"; onChanged runs
                                    // only if this post does not throw.
                                    SettingsHTTP.post("/api/custom-domain/verify", mapOf("type" to config.kind.raw))
                                    onChanged()
                                } catch (e: Exception) {
                                    SettingsToaster.error(e, "Verification failed")
                                }
                                checking.value = false
                            }
                        })
                    }
                    SettingsButton("Change", kind = SettingsButtonKind.Outline, onClick = { editing.value = true })
                    // Remove only raises confirmRemove; it deletes nothing itself, and its spinner
                    // follows removing.
                    SettingsButton("Remove", kind = SettingsButtonKind.Ghost, loading = removing.value, onClick = { confirmRemove.value = true })
                }
            }
        }
    }
}

/** One DNS record field; a tap copies its value. */
@Composable
private fun DnsRecordRow(label: String, value: String, onCopy: () -> Unit) {
    // As in DomainCard, tap precedes padding, so the whole padded row copies.
    Row(
        Modifier.fillMaxWidth().tap(onClick = onCopy).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(label, style = Type.sans(13.sp, color = Palette.secondary))
        Text(value, Modifier.weight(1f), style = Type.mono(13.sp, color = Palette.ink))
    }
}

/** Removes the kind's domain, clears the edit state and refetches. */
internal suspend fun remove(
    config: DomainConfig,
    onChanged: suspend () -> Unit,
    removing: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    input: MutableState<String>,
) {
    // removing goes true before the request so the Remove button shows loading for its whole
    // length.
    removing.value = true
    try {
        // The kind is URL-encoded because it travels as a query parameter.
        SettingsHTTP.delete("/api/custom-domain?type=${URLEncoder.encode(config.kind.raw, "UTF-8")}")
        // Only after a successful delete are editing cleared and input emptied, so a later add
        // starts from a blank field.
        editing.value = false
        input.value = ""
        onChanged()
        SettingsToaster.success("Domain removed")
    } catch (e: Exception) {
        // On failure editing and input are left as they were.
        SettingsToaster.error(e, "Failed to remove domain")
    }
    // Reached on both paths, so the loading state never sticks.
    removing.value = false
}
