/*
 * Shows the billing tab's plan, billing-details and invoice sections, plus two alerts that act on
 * them. On first composition it loads the plan status and invoices, then the customer details,
 * into remembered states that the section helpers read and write. Editing a detail opens one
 * alert, and its confirm merges the edit with the stored values before saving. The cancel alert
 * hands the shared plan and invoice states to the cancel action.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import company.thetool.everything.nav.LocalNav
import kotlinx.coroutines.launch

/** The Billing tab: the plan's status, the billing details and the invoices, as the billing API answers them. */
@Composable
fun BillingSettingsScreen(anchor: String?) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<BillingStatus?>(null) }
    val statusLoaded = remember { mutableStateOf(false) }
    val invoices = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val invoicesLoaded = remember { mutableStateOf(false) }
    val reloads = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val confirmCancel = remember { mutableStateOf(false) }
    val details = remember { mutableStateOf(SJ.NULL) }
    // Which field the edit alert is open for: "info", "vat" or a details key. Null keeps the alert
    // hidden.
    val editing = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Holds only the values typed into the open alert, keyed by details key. Dismissing the alert
    // clears it.
    val draft = remember { mutableStateMapOf<String, String>() }
    LaunchedEffect(Unit) {
        loadBillingSettings(status, statusLoaded, invoices, invoicesLoaded, reloads)
        // Runs only after the status and invoice load returns. A null answer leaves details as
        // SJ.NULL.
        SettingsHTTP.tryGet("/api/billing/customer-details")?.let { details.value = it }
    }

    val d = details.value
    // Missing parts are skipped, so only a name and a country give "name, country". With none of
    // the four, the summary is null.
    val summary = listOfNotNull(d["name"].text, d["companyName"].text, d["address"]["city"].text, d["address"]["country"].text)
        .joinToString(", ").ifEmpty { null }
    SettingsPage("Billing", anchor) {
        SettingsSection("Plan") {
            with(BillingStatusSection(nav, status, statusLoaded, busy, confirmCancel)) { Content() }
        }
        SettingsSection("Billing details") {
            SettingsRow("Billing information") { BillingDetailsSectionSummary(summary)() }
            SettingsButtonRow { BillingDetailsSectionInfoButton(summary, editing)(this) }
            SettingsRow("Billing email") { BillingDetailsSectionEmailValue(details)() }
            SettingsButtonRow { BillingDetailsSectionEmailButton(editing)(this) }
            SettingsRow("Billing phone") { BillingDetailsSectionPhoneValue(details)() }
            SettingsButtonRow { BillingDetailsSectionPhoneButton(details, editing)(this) }
            SettingsRow("Tax ID") { BillingDetailsSectionVatValue(details)() }
            SettingsButtonRow { BillingDetailsSectionVatButton(details, editing)(this) }
        }
        SettingsSection("Invoices") {
            with(InvoiceSection(invoicesLoaded, invoices, context)) { Content() }
        }
    }

    // One field at a time: "info" edits the name, the others the field they name.
    val key = when (editing.value) { "info" -> "name"; "vat" -> "vatId"; else -> editing.value }
    SettingsAlert(
        show = key != null,
        title = "Billing details",
        confirmLabel = if (saving.value) "Saving…" else "Save",
        destructive = false,
        value = key?.let { d[it].str }.orEmpty(),
        field = (key ?: "") to { s: String -> if (key != null) draft[key] = s },
        onDismiss = { draft.clear(); editing.value = null },
        onConfirm = {
            if (!saving.value) scope.launch {
                // Rebuilds the whole record from the details read at this composition, with the
                // address parts flattened beside the top-level keys, so the save gets every field
                // and not only the edited one.
                val all = mapOf(
                    "name" to d["name"].str, "companyName" to d["companyName"].str, "email" to d["email"].str,
                    "phone" to d["phone"].str, "vatId" to d["vatId"].str,
                ) + listOf("line1", "line2", "city", "state", "postal_code", "country").associateWith { d["address"][it].str }
                // Typed values win: editing only the phone keeps draft["phone"] as typed and
                // copies the other ten keys from the stored details.
                all.forEach { (k, v) -> if (k !in draft) draft[k] = v }
                // Gets a setter for details and a lambda that clears editing, which makes key null
                // and hides the alert.
                billingDetailsSave({ details.value = it }, { editing.value = null }, saving, draft)
            }
        },
    )
    // On confirm the alert closes first, then the cancel action runs with the same states the Plan
    // and Invoices sections read.
    SettingsAlert(
        show = confirmCancel.value,
        title = "Cancel the subscription?",
        message = "It ends at the end of the current period.",
        confirmLabel = "Cancel subscription",
        onDismiss = { confirmCancel.value = false },
        onConfirm = {
            confirmCancel.value = false
            scope.launch { CancelSubscriptionAction(busy, status, statusLoaded, invoices, invoicesLoaded, reloads).run() }
        },
    )
}
