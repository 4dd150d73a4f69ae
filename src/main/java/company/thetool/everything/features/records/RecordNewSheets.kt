/*
 * Builds the create sheet and the suspend functions that insert a new person or company. The sheet
 * keeps each form field in a remembered MutableState and passes those states, with one shared
 * saving flag, to the form bodies; the bodies call recordNewPersonSave or saveNewCompany. Both
 * save functions check the required fields and then go through createRecord. createRecord inserts
 * the row with the user's owner_id, closes the sheet and hands the new id to onCreated. A person
 * save then adds the email and phone as primary channel rows.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.SheetTitle
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

/** The list's create sheet: a new person or a new company; onCreated gets the new row's id. */
@Composable
internal fun RecordNewSheet(entity: RecordEntity, onDismiss: () -> Unit, onCreated: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // One flag for the whole sheet; createRecord sets it during the insert and clears it
    // afterward.
    val saving = remember { mutableStateOf(false) }
    // This state is created outside the branch, so both forms read their LinkedIn field from it.
    val linkedin = remember { mutableStateOf("") }
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (entity == RecordEntity.Person) {
                SheetTitle("New person")
                // Built once with no keys and fresh field states, so typed values survive
                // recomposition; it keeps the scope and callbacks from the first composition.
                val content = remember {
                    RecordNewPersonSheetContent(
                        scope, onDismiss, onCreated,
                        first = mutableStateOf(""), last = mutableStateOf(""), title = mutableStateOf(""),
                        company = mutableStateOf(null), email = mutableStateOf(""), phone = mutableStateOf(""),
                        linkedin = linkedin, saving = saving,
                    )
                }
                with(content) { Content() }
            } else {
                SheetTitle("New company")
                // The company form's states exist only in this branch, so they are forgotten if
                // the branch leaves the composition.
                val name = remember { mutableStateOf("") }
                val website = remember { mutableStateOf("") }
                val industry = remember { mutableStateOf("") }
                RecordNewCompanySheetBody(scope, onDismiss, onCreated, name, website, industry, linkedin, saving)
            }
        }
    }
}

/**
 * Named read and write pairs over the company form's states; each one only gets or sets value.
 */
internal fun recordNewCompanyName(state: MutableState<String>): String = state.value
internal fun setRecordNewCompanyName(state: MutableState<String>, value: String) { state.value = value }
internal fun recordNewCompanyWebsite(state: MutableState<String>): String = state.value
internal fun setRecordNewCompanyWebsite(state: MutableState<String>, value: String) { state.value = value }
internal fun recordNewCompanyIndustry(state: MutableState<String>): String = state.value
internal fun setRecordNewCompanyIndustry(state: MutableState<String>, value: String) { state.value = value }

/** Runs one create: saving is on meanwhile; on success the sheet closes and onCreated gets the id. */
private suspend fun createRecord(
    entity: RecordEntity,
    values: Map<String, Any?>,
    saving: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
): JsonObject? {
    // The flag is set before the insert; the finally block clears it on success, on failure and on
    // the early throw alike.
    saving.value = true
    try {
        // The insert adds owner_id from RecordsService.getUserId and selects "*" to get the
        // created row back. A null row is thrown here, so it takes the same toast-and-null path as
        // a database error.
        val row = RecordsService.row(
            Db.from(entity.table).insert(values + ("owner_id" to RecordsService.getUserId())).select("*"),
        ) ?: throw IllegalStateException("Failed to create ${entity.noun}")
        // The sheet is dismissed before onCreated, so the list screen can open the new record over
        // a closed sheet.
        Haptic.success()
        onDismiss()
        onCreated(row.id)
        return row
    } catch (e: Exception) {
        // The toast shows the exception's message when it is not blank, and the fallback
        // otherwise; returning null tells the callers to stop.
        e.toastError("Failed to create ${entity.noun}")
        return null
    } finally {
        saving.value = false
    }
}

/**
 * Creates a person from the new-person form. A name (first or last) or a LinkedIn URL is needed;
 * the email and phone also become the person's first channel rows.
 */
internal suspend fun recordNewPersonSave(
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
    first: MutableState<String>,
    last: MutableState<String>,
    linkedin: MutableState<String>,
    saving: MutableState<Boolean>,
    email: MutableState<String>,
    phone: MutableState<String>,
    title: MutableState<String>,
    company: MutableState<JsonObject?>,
) {
    val firstName = first.value.trim()
    val lastName = last.value.trim()
    val url = linkedin.value.trim().nilIfBlank()
    // Fields are checked after trimming, so a first name of "  " counts as empty. A LinkedIn URL
    // alone passes, and the name is then saved as null.
    if (firstName.isEmpty() && lastName.isEmpty() && url == null) {
        Toasts.error("Name is required")
        return
    }
    val mail = email.value.trim().nilIfBlank()
    val tel = phone.value.trim().nilIfBlank()
    // The name joins the non-empty parts, so "Ada" and "" give "Ada" and two empty parts give
    // null. A failed create returns here before any channel rows are written.
    val row = createRecord(
        RecordEntity.Person,
        mapOf(
            "name" to listOf(firstName, lastName).filter { it.isNotEmpty() }.joinToString(" ").nilIfBlank(),
            "first_name" to firstName.nilIfBlank(),
            "last_name" to lastName.nilIfBlank(),
            "job_title" to title.value.trim().nilIfBlank(),
            "company_id" to company.value?.id,
            "email" to mail,
            "phone" to tel,
            "linkedin_url" to url,
        ),
        saving, onDismiss, onCreated,
    ) ?: return
    // The person already exists and the sheet is closed at this point, so channel failures are
    // swallowed. Because one runCatching wraps both inserts, a failed email insert also skips the
    // phone insert.
    runCatching {
        if (mail != null) Db.from("contact_emails").insert(mapOf("contact_id" to row.id, "email" to mail, "is_primary" to true), false).execute()
        if (tel != null) Db.from("contact_phones").insert(mapOf("contact_id" to row.id, "phone" to tel, "is_primary" to true), false).execute()
    }
}

/** Creates a company from the new-company form; the name is required, the domain comes from the website. */
internal suspend fun saveNewCompany(
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
    name: MutableState<String>,
    saving: MutableState<Boolean>,
    website: MutableState<String>,
    industry: MutableState<String>,
    linkedin: MutableState<String>,
) {
    val n = name.value.trim()
    // The name is checked after trimming, so a blank name shows the toast and nothing is inserted.
    if (n.isEmpty()) {
        Toasts.error("Company name is required")
        return
    }
    // With no website, both website and domain are saved as null; otherwise the domain is whatever
    // RecordFormat.host returns for it.
    val site = website.value.trim().nilIfBlank()
    createRecord(
        RecordEntity.Company,
        mapOf(
            "name" to n,
            "website" to site,
            "domain" to site?.let { RecordFormat.host(it) },
            "industry" to industry.value.trim().nilIfBlank(),
            "linkedin_url" to linkedin.value.trim().nilIfBlank(),
        ),
        saving, onDismiss, onCreated,
    )
}

/** The list with no records at all: a note and a button that opens the create sheet. */
@Composable
internal fun EmptyState(entity: RecordEntity, onCreate: () -> Unit) {
    // The kit's EmptyState is named in full because this function has the same name.
    company.thetool.everything.ui.kit.EmptyState(
        icon = if (entity == RecordEntity.Person) Icon.navPeople else Icon.navCompanies,
        title = "No ${entity.pluralNoun} yet",
        body = "Add the first one, or import them from the web app.",
        action = { OatButton(title = "New ${entity.noun}", symbol = Icon.plus, onClick = onCreate) },
    )
}
