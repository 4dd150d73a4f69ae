/*
 * Shows a contract sent to the user and lets them download its signed PDF and audit certificate.
 * The screen keeps the loaded data and an unavailable flag in remembered state. One remembered
 * loader is built per id, and both the first composition and pull-to-refresh run it. The document
 * and currentRecipient nodes are read from that data on each recomposition and passed to the
 * content. The download button fetches each requested kind in turn, saving and opening every file.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** A contract someone sent to you. */
@Composable
fun ReceivedContractScreen(id: String) {
    val nav = localNav.current
    // Stays null until the loader fills it, so doc, me and the page title are absent on the first
    // frame.
    val data = remember { mutableStateOf<J?>(null) }
    val unavailable = remember { mutableStateOf(false) }
    // Any failure shows the unavailable view, not an error alert.
    val load = remember(id) { ReceivedContractLoader(id, data, unavailable) }

    // Keyed on id, so a new id cancels the running load and starts a fresh one.
    LaunchedEffect(id) { load() }

    // A present node whose isNull is true counts as missing, so the title falls back to an empty
    // string.
    val doc = data.value?.get("document")?.takeIf { !it.isNull }
    val me = data.value?.get("currentRecipient")?.takeIf { !it.isNull }

    Page(title = doc?.get("title")?.text ?: "") { inset ->
        val refresh: suspend () -> Unit = remember(id) { { load() } }
        // Refresh calls the same loader as the initial load, so both update the same data and
        // unavailable state.
        PullRefresh(refresh, topPadding = inset.calculateTopPadding()) {
            ReceivedContractContent(inset, unavailable, data, id, doc, nav, me)
        }
    }
}

@Composable
fun ReceivedDownloadButton(documentId: String, title: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Kinds are fetched one after another in one coroutine; Download All fetches download then
    // certificate, giving "$title-signed.pdf" and "$title-certificate.pdf".
    fun run(kinds: List<String>) {
        busy = true
        scope.launch {
            for (kind in kinds) {
                try {
                    val bytes = CAPI.bytes("/api/documents/$documentId/$kind")
                    // Any kind other than "download" is named as a certificate.
                    val suffix = if (kind == "download") "signed" else "certificate"
                    CFiles.saveAndOpen(context, "$title-$suffix.pdf", bytes)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the loop stops instead of reporting it as a
                    // failed download.
                    throw error
                } catch (error: Exception) {
                    // A failed kind shows a toast, and the loop goes on to the next kind.
                    CToasts.error(error, "Download failed")
                }
            }
            busy = false
        }
    }
    GlassMenu(
        trigger = {
            Row(
                modifier = Modifier.height(34.dp).background(Palette.oat, capsule).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                IconView(Icon.download, 15.dp)
                // Only the label reflects busy; the menu items stay active.
                Text(if (busy) "Downloading..." else "Download", style = Type.chip)
            }
        },
        items = {
            item("Signed Document", Icon.file) { run(listOf("download")) }
            item("Audit Trail Certificate", Icon.file) { run(listOf("certificate")) }
            divider()
            item("Download All", Icon.download) { run(listOf("download", "certificate")) }
        },
    )
}
