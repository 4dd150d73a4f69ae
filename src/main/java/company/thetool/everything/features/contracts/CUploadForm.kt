/*
 * Lets the user pick a PDF and give it a title, then stores the file and a database row and hands
 * back the route to open next. A signed upload also gets a source and linked people and companies.
 * ContractUploadScreen puts the form in a scrolling page. The form reads the chosen file off the
 * main thread through readPicked, and its button calls upload, which uses uploadFile for the
 * storage write and the row insert, then adds link rows and asks the list stores to reload. The
 * picker state is shared with the chip rows: setting it to a record kind opens the sheet, and a
 * pick is appended to that kind's list.
 */
package company.thetool.everything.features.contracts

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The upload form as a page of its own (/templates/new for a template). */
@Composable
fun ContractUploadScreen(mode: CUploadMode) {
    val nav = localNav.current
    Page(title = mode.title) { padding ->
        Box(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding()).verticalScroll(rememberScrollState())) {
            // A null route pops this page. Any other route replaces it, so going back from the new
            // screen skips the form.
            CUploadForm(mode) { route -> if (route == null) nav.back() else nav.replaceTop(route) }
        }
    }
}

/** /templates/new: a PDF becomes a reusable template. */
@Composable
fun NewTemplateScreen() = ContractUploadScreen(CUploadMode.Template)

/**
 * Picks a PDF, names it and uploads it to the documents bucket. A contract becomes a draft
 * document (then its prepare screen), a signed document a completed one (then its detail), a
 * template a `templates` row (then its editor); [onDone] gets that route.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CUploadForm(mode: CUploadMode, onDone: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var file by remember { mutableStateOf<CPickedFile?>(null) }
    var title by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A signed contract's source and the people and companies it is linked to.
    val source = remember { mutableStateOf("other") }
    val contacts = remember { mutableStateOf<List<CPickedRecord>>(emptyList()) }
    val companies = remember { mutableStateOf<List<CPickedRecord>>(emptyList()) }
    val picker = remember { mutableStateOf<CRecordKind?>(null) }
    // OpenDocument gives a null uri when the user cancels, so nothing happens then.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // The read runs on the IO dispatcher. Any exception becomes null, so an unreadable
            // file ends in a toast and leaves the previous file and title untouched.
            val picked = withContext(Dispatchers.IO) { runCatching { readPicked(context, uri) }.getOrNull() }
            if (picked == null) CToasts.show("Couldn't read the file", true)
            else {
                file = picked
                // Only a blank title is filled, so a typed title survives a new pick. The name
                // loses only its last extension: "lease.v2.pdf" becomes "lease.v2", and a name
                // without a dot stays whole.
                if (title.isBlank()) title = picked.name.substringBeforeLast('.')
            }
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter).padding(top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(mode.description, style = Type.caption)
        OatButton(file?.name ?: "Choose a PDF", icon = Icon.upload) { pick.launch(arrayOf("application/pdf")) }
        CLabel("Title")
        CWellField("Document title", value = title, onValueChange = { title = it })
        // Source, people and companies apply only to an already signed upload, so other modes
        // never show these rows.
        if (mode == CUploadMode.External) {
            CLabel("Signed with")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip class is built around the shared state holders and invoked with this
                // row's scope, so its changes land in the lists that upload reads.
                SourceChips(CStatus.sourceLabels.toList(), source)(this)
            }
            CLabel("People")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ContactChips(contacts, picker)(this)
            }
            CLabel("Companies")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CompanyChips(companies, picker)(this)
            }
        }
        CPrimaryButton(
            if (busy) "Uploading..." else "Upload", icon = Icon.upload, busy = busy,
            disabled = file == null || title.isBlank(),
        ) {
            // The button is disabled without a file, but the click handler still checks, because
            // file is nullable.
            val f = file ?: return@CPrimaryButton
            busy = true
            scope.launch {
                try {
                    // onDone runs only after a successful upload. busy is reset in finally, so the
                    // button comes back after a failure too.
                    onDone(upload(mode, f, title.trim(), source.value, contacts.value, companies.value))
                } catch (e: Exception) {
                    CToasts.error(e, "Upload failed")
                } finally {
                    busy = false
                }
            }
        }
    }
    // Already picked ids are excluded, so the same record can't be added twice. A pick or a
    // dismiss clears picker, which closes the sheet.
    picker.value?.let { kind ->
        val picked = if (kind == CRecordKind.Person) contacts else companies
        CRecordPickerSheet(kind, exclude = picked.value.map { it.id }.toSet(), onDismiss = { picker.value = null }) { r ->
            picker.value = null
            picked.value = picked.value + r
        }
    }
}

/** Uploads [file] as [mode] names (a signed one from [source], linked to [contacts] and [companies]); the route to open next. */
internal suspend fun upload(
    mode: CUploadMode, file: CPickedFile, title: String, source: String = "other",
    contacts: List<CPickedRecord> = emptyList(), companies: List<CPickedRecord> = emptyList(),
): String {
    // An empty user id stops the upload with a 401 before anything is written to storage.
    if (CAPI.me().id.isEmpty()) throw CAPI.Failure(401, "You must be logged in")
    return when (mode) {
        CUploadMode.Template -> {
            // A template gets only a title column. Its route opens the editor for the new row's
            // id.
            val row = uploadFile(file, "templates", mapOf("title" to title))
            TemplatesStore.shared.reloadLater()
            "/templates/${row["id"].text}/edit"
        }
        else -> {
            // Any mode other than Template or External counts as a contract: status "draft" and a
            // null source. External gets "completed" and the chosen source.
            val external = mode == CUploadMode.External
            val row = uploadFile(
                file, "documents",
                mapOf(
                    "title" to title,
                    "status" to if (external) "completed" else "draft",
                    "source" to if (external) source else null,
                ),
            )
            val docId = row["id"].text
            // Link rows are inserted one at a time after the document row. A throw stops the rest
            // and reaches the caller's catch, which shows "Upload failed".
            contacts.forEach { CAPI.insert("document_contacts", mapOf("document_id" to docId, "contact_id" to it.id)) }
            companies.forEach { CAPI.insert("document_companies", mapOf("document_id" to docId, "company_id" to it.id)) }
            ContractsListStore.shared.reloadLater()
            CToasts.show(if (external) "Signed document uploaded" else "Document uploaded! Now add recipients and signing fields.")
            if (external) "/contracts/${row["id"].text}" else "/contracts/${row["id"].text}/prepare"
        }
    }
}

/**
 * Puts [file] in the documents bucket under the signed-in user's folder and inserts a [table] row
 * of [columns] with its owner and file path; the row.
 */
internal suspend fun uploadFile(file: CPickedFile, table: String, columns: Map<String, Any?>): J {
    val me = CAPI.me()
    // Path is the user id folder, then the current milliseconds, a dash and the cleaned file name,
    // e.g. "u1/1234-<safe name>". The time prefix keeps repeated uploads of one name apart.
    val path = "${me.id}/${System.currentTimeMillis()}-${CAPI.storageSafeName(file.name)}"
    // The content type follows the first-bytes check in readPicked, not the file's extension.
    CAPI.storageUpload("documents", path, file.data, if (file.isPdf) "application/pdf" else "application/octet-stream")
    // owner_id and file_path come first and columns are added after, so on a shared key the value
    // from columns wins.
    return CAPI.insert(table, mapOf("owner_id" to me.id, "file_path" to path) + columns)
}

/**
 * Takes the display name from the content resolver, then the uri's last path segment, then
 * "document.pdf". A stream that can't be opened gives zero bytes, not an error.
 */
private fun readPicked(context: Context, uri: Uri): CPickedFile {
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "document.pdf"
    val data = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
    // ISO_8859_1 maps each byte to one char, so this compares the first four bytes with "%PDF".
    // Files shorter than four bytes count as not PDF.
    val isPdf = data.size >= 4 && String(data, 0, 4, Charsets.ISO_8859_1) == "%PDF"
    return CPickedFile(name, data, isPdf)
}
