/*
 * Runs business registration as a small step machine: a string step chooses between a status view,
 * the brand form and its review, and the campaign form and its review. All input lives in one
 * string map that both forms, the review cards and the submit calls share. keep() fills that map
 * and the stored registration from the loaded registration and from each onUpdate answer. In the
 * status view, numbers can be ticked and associated with the campaign.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Adaptive
import kotlinx.coroutines.launch

/**
 * Pairs of stored value and shown label. Each list goes to both its menu and the review card.
 */
private val a2pBusinessTypes = listOf(
    "Sole Proprietorship" to "Sole proprietorship", "Partnership" to "Partnership", "Corporation" to "Corporation",
    "Limited Liability Corporation" to "LLC", "Non-profit Corporation" to "Non-profit",
)
private val a2pIndustries = listOf(
    "TECHNOLOGY" to "Technology", "FINANCIAL" to "Financial services", "HEALTHCARE" to "Healthcare",
    "REAL_ESTATE" to "Real estate", "RETAIL" to "Retail", "EDUCATION" to "Education", "CONSUMER" to "Consumer",
)
private val a2pCallCategories = listOf(
    "sales" to "Sales", "customer_service" to "Customer service", "appointments" to "Appointments",
    "collections" to "Collections", "other" to "Other",
)
private val a2pUseCases = listOf(
    "MIXED" to "Mixed", "MARKETING" to "Marketing", "CUSTOMER_CARE" to "Customer care",
    "ACCOUNT_NOTIFICATION" to "Account notifications", "LOW_VOLUME" to "Low volume mixed",
)

/** A registration's status, coloured: approved green, failed red, pending or in review yellow, else gray. */
@Composable
private fun A2PStatus(label: String, status: String?) {
    // Lowercased first, so "APPROVED" and "approved" both give green.
    val color = when (status?.lowercase()) {
        // Only a missing status is gray. Any non-null status not listed below is blue.
        null -> A2pColors.gray
        "approved", "verified", "registered" -> A2pColors.green
        "failed", "rejected" -> A2pColors.red
        "pending", "in_review", "in_progress" -> A2pColors.yellow
        else -> A2pColors.blue
    }
    // "in_review" prints as "In review", and a null status prints "Not started".
    MSText("$label: ${status?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "Not started"}",
        color = Adaptive.current(color))
}

/** The registration's kept brand and campaign answers, copied into the form so that the review cards show them. */
private fun keep(json: SJ, registration: MutableState<SJ?>, fields: SnapshotStateMap<String, String>) {
    // Only assigns, so map entries that this answer lacks keep their earlier values.
    registration.value = json
    // Only values that read as strings are copied. The nested businessAddress is flattened by the
    // next line.
    json["brand"].keys.forEach { k -> json["brand"][k].string?.let { fields[k] = it } }
    // Address parts land at the top level of the map, beside the brand keys, and overwrite any
    // brand key of the same name.
    json["brand"]["businessAddress"].keys.forEach { k -> json["brand"]["businessAddress"][k].string?.let { fields[k] = it } }
    // Stored under "optIn", the key the opt-in text area edits.
    json["campaign"]["optInDescription"].string?.let { fields["optIn"] = it }
    json["campaign"]["useCase"].string?.let { fields["useCase"] = it }
}

/** The Workspace tab's business registration (US texting's A2P 10DLC and the calls' SHAKEN/STIR): the brand, then its
 *  campaign, each reviewed before it is sent, their status, and the numbers put on the campaign. */
@Composable
internal fun BusinessRegistrationSection() {
    val scope = rememberCoroutineScope()
    val registration = remember { mutableStateOf<SJ?>(null) }
    val fields = remember { mutableStateMapOf<String, String>() }
    // Any value other than the four form steps shows the status view in the else branch.
    val step = remember { mutableStateOf("status") }
    val submitting = remember { mutableStateOf(false) }
    val numbers = remember { mutableStateOf<List<SJ>>(emptyList()) }
    // Ids ticked for association. Numbers already on the campaign are shown ticked without being
    // added here.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val associating = remember { mutableStateOf(false) }
    // The numbers load after the registration request ends, whether or not it answered.
    LaunchedEffect(Unit) {
        SettingsHTTP.tryGet("/api/twilio/a2p/status")?.let { keep(it, registration, fields) }
        loadNumbers(numbers)
    }
    // Handed to the submit calls, so their answers take the same keep path as the first load.
    val onUpdate: (SJ) -> Unit = { keep(it, registration, fields) }
    // Blank samples are dropped: with only sample2 filled, samples has one entry and Review is
    // enabled.
    val samples = listOf(fieldValue(fields, "sample1"), fieldValue(fields, "sample2")).filter { it.isNotBlank() }
    // SJ.NULL before loading, so no brand or campaign exists and only "Register business" shows.
    val reg = registration.value ?: SJ.NULL
    @Composable
    fun label(text: String) = MSText(text, size = 13.sp)
    @Composable
    fun field(label: String, key: String, placeholder: String? = null) =
        SettingsField(label, fieldValue(fields, key), { fields[key] = it }, placeholder)

    when (step.value) {
        "business" -> {
            field("Legal business name", "businessName", "Acme Inc.")
            label("Business type"); A2PBusinessTypeMenu(a2pBusinessTypes, fields)()
            field("EIN (optional)", "businessEin", "12-3456789")
            label("Industry"); A2PIndustryMenu(a2pIndustries, fields)()
            label("What your calls are for"); A2PCallCategoryMenu(a2pCallCategories, fields)()
            field("Website", "businessWebsite", "https://")
            field("Street", "street", "1 Main St"); field("City", "city", "Austin"); field("State", "state", "TX"); field("ZIP", "zip", "78701")
            field("Contact name", "contactName", "Jordan Lee"); field("Contact email", "contactEmail", "jordan@acme.com")
            field("Contact phone", "contactPhone", "+1 512 555 0100")
            SettingsButtonRow {
                // Review needs a legal name, a contact email and a picked business type.
                SettingsButton("Review", disabled = fieldValue(fields, "businessName").isBlank() ||
                    fieldValue(fields, "contactEmail").isBlank() || fieldValue(fields, "businessType").isEmpty()) { step.value = "business-review" }
                SettingsButton("Cancel", kind = SettingsButtonKind.Ghost) { step.value = "status" }
            }
        }
        "business-review" -> {
            SettingsCard { Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) { with(BusinessInfoCardContent(a2pBusinessTypes, a2pIndustries, fields)) { Content() } } }
            SettingsButtonRow {
                SettingsButton("Submit registration", busy = submitting.value) {
                    // Step and registration are handed to the submit. This button itself leaves
                    // the step unchanged.
                    scope.launch { submitBrandRegistration(onUpdate, submitting, fields, registration, step) }
                }
                SettingsButton("Edit", kind = SettingsButtonKind.Ghost) { step.value = "business" }
            }
        }
        "campaign" -> {
            label("Use case"); A2PUseCaseMenu(a2pUseCases, fields)()
            field("Sample message 1", "sample1", "Hi Sam, your demo is at 3pm. Reply STOP to opt out.")
            field("Sample message 2", "sample2", "Thanks for your order! Reply STOP to opt out.")
            SettingsTextArea("How people opt in", fieldValue(fields, "optIn"), { fields["optIn"] = it })
            field("Opt-in keywords", "optInKeywords", "START"); field("Opt-out keywords", "optOutKeywords", "STOP")
            SettingsButtonRow {
                // Needs a use case and at least one non-blank sample.
                SettingsButton("Review", disabled = fieldValue(fields, "useCase").isEmpty() || samples.isEmpty()) { step.value = "campaign-review" }
                SettingsButton("Cancel", kind = SettingsButtonKind.Ghost) { step.value = "status" }
            }
        }
        "campaign-review" -> {
            // The card gets how many samples would be sent after blanks are dropped.
            SettingsCard { Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) { with(CampaignDetailsCardContent(a2pUseCases, samples.size, fields)) { Content() } } }
            SettingsButtonRow {
                SettingsButton("Submit campaign", busy = submitting.value) {
                    scope.launch { submitCampaign(samples, onUpdate, submitting, fields, registration, step) }
                }
                SettingsButton("Edit", kind = SettingsButtonKind.Ghost) { step.value = "campaign" }
            }
        }
        else -> {
            A2PStatus("Brand", reg["brand"]["status"].text)
            A2PStatus("Campaign", reg["campaign"]["status"].text)
            if (reg["brand"].exists) {
                SettingsCard { Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) { with(BusinessInfoCardContent(a2pBusinessTypes, a2pIndustries, fields)) { Content() } } }
            }
            if (reg["campaign"].exists) {
                // This card counts the samples the server stored, not those in the form.
                val sent = reg["campaign"]["sampleMessages"].array.size
                SettingsCard { Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) { with(CampaignDetailsCardContent(a2pUseCases, sent, fields)) { Content() } } }
                val campaignId = reg["campaign"]["id"].str
                // A number whose a2p_campaign_id equals this campaign's id shows ticked and
                // disabled, so only other numbers can enter selected.
                numbers.value.forEach { n ->
                    val on = n["a2p_campaign_id"].str == campaignId
                    Checkbox(on || n["id"].str in selected.value, numberName(n), disabled = on) {
                        // Ticking adds the number's id to the set and unticking removes it.
                        selected.value = if (it) selected.value + n["id"].str else selected.value - n["id"].str
                    }
                }
                // Shown only while at least one number is ticked.
                if (selected.value.isNotEmpty()) SettingsButton("Associate numbers", busy = associating.value) {
                    scope.launch { associateNumbers(associating, selected, numbers) }
                }
            }
            SettingsButtonRow {
                // With no brand only this button shows. Once a brand exists, the campaign button
                // appears too.
                SettingsButton(if (reg["brand"].exists) "Resubmit business" else "Register business", kind = SettingsButtonKind.Outline) {
                    step.value = "business"
                }
                if (reg["brand"].exists) SettingsButton(if (reg["campaign"].exists) "Resubmit campaign" else "Set up campaign",
                    kind = SettingsButtonKind.Outline) { step.value = "campaign" }
            }
        }
    }
}
