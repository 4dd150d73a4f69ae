/*
 * Shows a form for a mail signature's name, HTML body and default flag, and saves, updates or
 * deletes it through the mail signatures API. A launched effect fills the form from the stored
 * signature or, for a new one, from loadGmailSignature. Until it finishes, html stays null, which
 * shows a skeleton and keeps Save off. Edits in the WebView come back through a JavaScript bridge
 * into html, and a successful save or delete pops the screen.
 */
package company.thetool.everything.features.settings

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Writes or edits one mail signature. A new one ([signatureId] null) is for [provider]'s mailbox
 * ([accountId] when given) and starts from the mailbox's own signature where Gmail has one.
 */
@Composable
fun SignatureEditorScreen(signatureId: String?, provider: String, accountId: String?) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var html by remember { mutableStateOf<String?>(null) }
    var isDefault by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Starts from the arguments; loading a stored signature replaces it with the stored provider
    // and account, and Save sends these rather than the arguments.
    var target by remember { mutableStateOf(MailSignatureTarget(signatureId, provider, accountId)) }

    // Keyed on the three arguments, so a change to any of them reloads the form.
    LaunchedEffect(signatureId, provider, accountId) {
        if (signatureId != null) {
            val res = SettingsHTTP.tryGet("/api/mail/signatures/${SettingsHTTP.q(signatureId)}")
            // The reply may hold the signature under "signature" or be the signature itself; a
            // non-object under that key falls back to the whole reply.
            val sig = res?.get("signature")?.takeIf { it.isObject } ?: res
            name = sig?.get("name")?.text ?: ""
            html = sig?.get("html")?.string ?: ""
            isDefault = sig?.get("isDefault")?.isTrue ?: false
            // The provider falls back to the argument, but accountId comes only from the stored
            // signature, so one stored without it saves with a null account.
            target = MailSignatureTarget(signatureId, sig?.get("provider")?.text ?: provider, sig?.get("accountId")?.text)
        } else {
            // With nothing returned, html becomes an empty string, which still ends the loading
            // state.
            html = loadGmailSignature(provider, accountId)?.get("signature")?.string ?: ""
        }
    }

    Page(title = if (signatureId == null) "New signature" else "Edit signature") { pad ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad).padding(Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SettingsField("Name", name, { name = it }, "e.g. Sales")
            FieldLabel("Signature") {
                // The editor is created only once html is non-null and takes current only as its
                // first content, so later edits flowing back into html don't reload the page.
                val current = html
                if (current == null) SettingsSkeleton(rows = 3)
                else SignatureRichEditor(current) { html = it }
            }
            SettingsSwitch(checked = isDefault, label = "Use by default", onChange = { isDefault = it })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (signatureId != null) {
                    SettingsButton("Delete", kind = SettingsButtonKind.Destructive, disabled = saving) { confirmDelete = true }
                }
                // Disabled while saving, with a blank name, or before the load sets html.
                SettingsButton("Save", loading = saving, disabled = saving || name.isBlank() || html == null) {
                    scope.launch {
                        saving = true
                        val body = mapOf(
                            "name" to name.trim(), "html" to (html ?: ""), "isDefault" to isDefault,
                            "provider" to target.provider, "accountId" to target.accountId,
                        )
                        try {
                            // A null signatureId creates the signature with POST; otherwise the
                            // same body goes by PATCH to that signature.
                            if (signatureId == null) SettingsHTTP.post("/api/mail/signatures", body)
                            else SettingsHTTP.patch("/api/mail/signatures/${SettingsHTTP.q(signatureId)}", body)
                            SettingsToaster.success("Signature saved")
                            nav.back()
                        } catch (e: Exception) {
                            SettingsToaster.error(e, "Failed to save signature")
                        }
                        // Runs after success or failure alike, so the button comes back even after
                        // a failed save.
                        saving = false
                    }
                }
            }
        }
    }
    // confirmDelete is cleared before the request starts, so the dialog closes at once; a success
    // toasts and leaves the screen, while a failure only toasts.
    SettingsAlert(
        visible = confirmDelete,
        title = "Delete this signature?",
        confirmLabel = "Delete",
        onDismiss = { confirmDelete = false },
        onConfirm = {
            confirmDelete = false
            if (signatureId != null) scope.launch {
                runCatching { SettingsHTTP.delete("/api/mail/signatures/${SettingsHTTP.q(signatureId)}") }
                    .onSuccess { SettingsToaster.success("Signature deleted"); nav.back() }
                    .onFailure { SettingsToaster.error("Failed to delete signature") }
            }
        },
    )
}

/** An editable HTML area; every edit hands the whole HTML to [onChange] through the page bridge. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun SignatureRichEditor(initial: String, onChange: (String) -> Unit) {
    // The factory runs once, so the bridge holds this State to reach the newest onChange rather
    // than the first one.
    val latest = rememberUpdatedState(onChange)
    AndroidView(
        modifier = Modifier.fillMaxWidth().height(220.dp).border(1.dp, Palette.hairline, ContinuousShape(12.dp)),
        onRelease = { it.destroy() },
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // The page script calls Bridge.change with the div's innerHTML on every input
                // event.
                addJavascriptInterface(SignatureRichEditorBridge(this, latest), "Bridge")
                webViewClient = object : WebViewClient() {
                    // Returning true cancels every navigation the page tries, so links inside the
                    // signature don't load in the editor.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
                }
                val nonce = UUID.randomUUID().toString()
                // The policy lets only the inline script carrying this per-page random nonce run
                // and blocks frames; [initial] is placed raw inside the editable div.
                val page = "<html><head><meta http-equiv='Content-Security-Policy' content=\"script-src 'nonce-$nonce'; frame-src 'none'\">" +
                    "<script nonce='$nonce'>document.addEventListener('DOMContentLoaded',function(){var e=document.getElementById('e');" +
                    "e.addEventListener('input',function(){Bridge.change(e.innerHTML)})});</script></head>" +
                    "<body style='margin:12px;font-family:sans-serif'>" +
                    "<div id='e' contenteditable='true' style='min-height:180px;outline:none'>$initial</div></body></html>"
                // With a null base URL, the page loads from the given string with about:blank as
                // its base.
                loadDataWithBaseURL(null, page, "text/html", "utf-8", null)
            }
        },
    )
}
