/*
 * Shows the targeting page, a two-tab table of company profiles and buyer personas, and opens
 * editor sheets for creating, changing or deleting either kind of record. TargetingScreen holds
 * every piece of page state: the lists are null until the load effect fills them, and a shared
 * search string filters whichever tab is showing. Rows are drawn by CompanyCell or PersonaCell,
 * matched on the column keys defined at the top. Closing an editor clears its selection. A
 * finished save or delete calls onDone, which starts the reload effect with the same four state
 * holders the initial load received.
 */
package company.thetool.everything.features.growth

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.EverythingApp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportColors
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PinnedTable
import company.thetool.everything.ui.kit.PinnedTableStyle
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive
import company.thetool.everything.ui.kit.rememberPinnedTableScroll

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Goal codes paired with display labels. PersonaCell finds a code's label here by linear search,
 * and a code that is not listed is shown as its raw text.
 */
val icpGoals = listOf(
    "champion" to "Champion",
    "meeting" to "First meeting",
    "intel" to "Intel",
    "buying_approval" to "Buying approval",
    "it_approval" to "IT / Security",
    "influence" to "Influence",
    "reference" to "Reference",
    "custom" to "Custom",
)

// Pill tint per goal; unknown goals fall back to the custom hue.
internal val goalTint = mapOf(
    "champion" to 0xEAD8E5L,
    "meeting" to 0xDCE8F0L,
    "intel" to 0xD5E5E5L,
    "buying_approval" to 0xDCEAD8L,
    "it_approval" to 0xF5EBC8L,
    "influence" to 0xFBE4D8L,
    "reference" to 0xE5E0EEL,
    "custom" to 0xF0EEE6L,
)

// Column key to (header, width).
val companyColumns: List<Pair<String, Pair<String, Int>>> = listOf(
    "name" to ("Name" to 200),
    "tier" to ("Tier" to 80),
    "industries" to ("Industries" to 200),
    "size" to ("Size" to 120),
    "geographies" to ("Geographies" to 180),
    "matches" to ("Matches" to 90),
)

// Column key to (header, width).
val personaColumns: List<Pair<String, Pair<String, Int>>> = listOf(
    "name" to ("Name" to 200),
    "tier" to ("Tier" to 80),
    "position" to ("Position" to 110),
    "titles" to ("Titles" to 200),
    "goal" to ("Goal" to 150),
    "companies" to ("In companies" to 200),
)

/**
 * Tiers 1 to 3 each get their own tint at 30% alpha, and any other number gets a faint ink wash;
 * for example, tier 4 or tier 0 renders as "Tier 4" or "Tier 0" on the neutral background.
 */
@Composable
fun TierPill(tier: Int) {
    SoftPill(
        "Tier $tier",
        when (tier) {
            1 -> Adaptive.current(SupportColors.sage).copy(alpha = 0.3f)
            2 -> Adaptive.current(SupportColors.sand).copy(alpha = 0.3f)
            3 -> Adaptive.current(SupportColors.moss).copy(alpha = 0.3f)
            else -> Palette.ink.copy(alpha = 0.06f)
        },
    )
}

/**
 * Reads an array field as text values, dropping every element whose text is null, so a missing or
 * mixed array gives a shorter or empty list rather than failing.
 */
internal fun SJ.strings(key: String): List<String> = get(key).array.mapNotNull { it.text }

@Composable
fun TargetingScreen() {
    // This scope belongs to the screen, so reloads launched from an editor's onDone keep running
    // after the editor sheet leaves composition.
    val scope = rememberCoroutineScope()
    // The last chosen tab is restored from preferences. runCatching means a failed read falls back
    // to "companies" instead of crashing the first frame.
    val tab = remember {
        mutableStateOf(runCatching { EverythingApp.prefs.getString("targeting.tab", null) }.getOrNull() ?: "companies")
    }
    // Null means "not loaded yet" and shows LoadingLabel, while an empty list means "loaded,
    // nothing stored" and shows the empty row. The load and reload effects must keep that
    // difference.
    val companies = remember { mutableStateOf<List<SJ>?>(null) }
    val personas = remember { mutableStateOf<List<SJ>?>(null) }
    // Match counts keyed by company id string, which the "matches" column reads. A company missing
    // from this map shows 0.
    val matchCounts = remember { mutableStateOf<Map<String, SJ>>(emptyMap()) }
    // One search string serves both tabs, so filter text typed on one tab is still applied after
    // switching to the other.
    val search = remember { mutableStateOf("") }
    val failure = remember { mutableStateOf<String?>(null) }
    val selectedCompany = remember { mutableStateOf<SJ?>(null) }
    val showCompanyEditor = remember { mutableStateOf(false) }
    val selectedPersona = remember { mutableStateOf<SJ?>(null) }
    val showPersonaEditor = remember { mutableStateOf(false) }

    // One scroll state is shared by both tables, so the horizontal or vertical position carries
    // over between tabs.
    val scroll = rememberPinnedTableScroll()

    // Updates the visible tab first and then persists it. A failed preference write is ignored, so
    // the tab still switches for this session.
    fun chooseTab(value: String) {
        tab.value = value
        runCatching { EverythingApp.prefs.edit().putString("targeting.tab", value).apply() }
    }

    // Keyed on Unit, so the load runs once per time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit, block = TargetingScreenLoadEffect(failure, companies, personas, matchCounts))

    // Matching is a case-insensitive substring test. For example, the query "FIN" becomes "fin",
    // which matches a company named "Finmark" or one whose industries include "Fintech".
    val query = search.value.lowercase()
    val filteredCompanies = (companies.value ?: emptyList()).filter {
        query.isEmpty() || it.get("name").str.lowercase().contains(query) ||
            it.strings("industries").any { t -> t.lowercase().contains(query) }
    }
    val filteredPersonas = (personas.value ?: emptyList()).filter {
        query.isEmpty() || it.get("name").str.lowercase().contains(query) ||
            it.strings("titles").any { t -> t.lowercase().contains(query) }
    }

    // The bar's + follows the active tab.
    Page(
        title = "Targeting",
        actions = listOf(
            PageBarAction(
                if (tab.value == "companies") "Company profile" else "Persona",
                Icon.plus,
            ) {
                // The add action opens a blank editor for the current tab. The blank editor has no
                // selected row, so it receives null and treats the record as new.
                if (tab.value == "companies") showCompanyEditor.value = true
                else showPersonaEditor.value = true
            },
        ),
    ) {
        // The error callout appears only when loading failed and neither list has any rows. If
        // either list has data, the error stays hidden and the tables show.
        if (failure.value != null && (companies.value.orEmpty().isNotEmpty() || personas.value.orEmpty().isNotEmpty()) == false) {
            Callout(failure.value!!, tone = AppTone.Orange)
        }
        // The lambda reads tabValue rather than tab.value, so during the transition the outgoing
        // content keeps drawing its own tab instead of switching to the new one.
        AnimatedContent(targetState = tab.value, label = "targeting tab") { tabValue ->
        PageSection {
            // One card: the tabs are the section header, the list the body.
            GlassCard(padding = 0.dp) {
                Column(Modifier.fillMaxWidth()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.padding(Space.gap)) {
                        SegmentButton("Company profiles", tabValue == "companies") {
                            chooseTab("companies")
                        }
                        SegmentButton("Personas", tabValue == "personas") {
                            chooseTab("personas")
                        }
                    }
                    Divider()

                    if (tabValue == "companies") {
                        // Three cases are distinct here: null shows the loader, a loaded empty
                        // list shows "No company profiles yet.", and a filter that matches nothing
                        // shows "No matches" further down.
                        if (companies.value == null) {
                            LoadingLabel()
                        } else if (companies.value.orEmpty().isEmpty()) {
                            EmptyRow("No company profiles yet.")
                        } else {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = Space.gap, vertical = Space.gap),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) { FilterInput(search, "Filter profiles or industries") }
                                // The count reflects the filtered list, so it drops as the query
                                // narrows the rows.
                                Text("${filteredCompanies.size} profiles", style = Type.sans(12.sp, null, Palette.secondary))
                            }
                            if (filteredCompanies.isEmpty()) EmptyRow("No matches")
                            else PinnedTable(columns = companyColumns, rows = filteredCompanies, onRowClick = { selectedCompany.value = it }, scroll = scroll) { column, node ->
                                CompanyCell(column, node, matchCounts.value)
                            }
                        }
                    } else {
                        // The persona branch mirrors the company branch, with the same three null,
                        // empty and no-match cases.
                        if (personas.value == null) {
                            LoadingLabel()
                        } else if (personas.value.orEmpty().isEmpty()) {
                            EmptyRow("No personas yet.")
                        } else {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = Space.gap, vertical = Space.gap),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) { FilterInput(search, "Filter personas or titles") }
                                Text("${filteredPersonas.size} personas", style = Type.sans(12.sp, null, Palette.secondary))
                            }
                            if (filteredPersonas.isEmpty()) EmptyRow("No matches")
                            else PinnedTable(columns = personaColumns, rows = filteredPersonas, onRowClick = { selectedPersona.value = it }, scroll = scroll) { column, node ->
                                PersonaCell(column, node, companies.value.orEmpty())
                            }
                        }
                    }
                }
            }
        }
        }
    }

    // The editor opens for either a new record (the flag) or an existing one (a selected row).
    // onDismiss clears both, so neither can keep the sheet open on its own.
    if (showCompanyEditor.value || selectedCompany.value != null) {
        val row = selectedCompany.value
        // onDone only starts a reload in the screen scope. Closing the sheet is left to the
        // editor's own onDismiss calls.
        IcpCompanyEditor(row, onDismiss = { showCompanyEditor.value = false; selectedCompany.value = null }, onDone = {
            scope.launch(block = TargetingScreenReloadEffect(failure, companies, personas, matchCounts))
        })
    }
    if (showPersonaEditor.value || selectedPersona.value != null) {
        val row = selectedPersona.value
        // The persona editor gets the current company list to offer links, which is empty while
        // companies are still loading.
        IcpPersonaEditor(row, companies = companies.value.orEmpty(), onDismiss = { showPersonaEditor.value = false; selectedPersona.value = null }, onDone = {
            scope.launch(block = TargetingScreenReloadEffect(failure, companies, personas, matchCounts))
        })
    }
}

@Composable
internal fun CompanyCell(column: String, row: SJ, matchCounts: Map<String, SJ>) {
    // Each branch must match a key in companyColumns. A key without a branch renders the faint
    // placeholder.
    when (column) {
        "name" -> Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(row.get("name").str, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            row.get("description").text?.let {
                Text(it, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        "tier" -> TierPill(row.get("tier").int ?: 3)
        "industries" -> StringChips(row.strings("industries"))
        "size" -> {
            // Either bound may be missing. With lo 50 and hi 1000 the cell reads "50-1,000". With
            // only hi 200 it reads "0-200". With only lo 5000 it reads "5,000-+". With neither it
            // reads "-".
            val lo = row.get("company_size_min").int
            val hi = row.get("company_size_max").int
            val sizeText = if (lo == null && hi == null) "-" else {
                // Locale.US fixes comma grouping whatever the device locale is.
                val nf = NumberFormat.getNumberInstance(Locale.US)
                "${if (lo == null) "0" else nf.format(lo)}-${if (hi == null) "+" else nf.format(hi)}"
            }
            Text(sizeText, style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.75f)))
        }
        "geographies" -> StringChips(row.strings("geographies"))
        "matches" -> Text(matchCounts[row.get("id").str]?.int?.toString() ?: "0", style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
        else -> PinnedTableStyle.Faint()
    }
}

@Composable
internal fun PersonaCell(column: String, row: SJ, companies: List<SJ>) {
    // Each branch must match a key in personaColumns. A key without a branch renders the faint
    // placeholder.
    when (column) {
        "name" -> Text(row.get("name").str, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
        "tier" -> TierPill(row.get("tier").int ?: 3)
        "position" -> SoftPill(mapOf("above" to "Above", "target" to "Target", "below" to "Below")[row.get("org_position").str] ?: row.get("org_position").str.replaceFirstChar { it.uppercase() })
        "titles" -> StringChips(row.strings("titles"))
        "goal" -> {
            // For "custom", the label is the free-text goal_custom, or "Custom" when that is
            // absent. For any other code the label comes from icpGoals, falling back to the code
            // itself.
            val code = row.get("goal").str
            val label = if (code == "custom") row.get("goal_custom").text ?: "Custom"
            else icpGoals.firstOrNull { it.first == code }?.second ?: code
            // The tint is looked up by code, so a custom label still uses the custom hue.
            // 0xF0EEE6L is the first value passed to adaptive for any code without an entry.
            SoftPill(label, Adaptive.current(adaptive(goalTint[code] ?: 0xF0EEE6L, 0x3A3834L)))
        }
        "companies" -> {
            // Resolve the linked profile ids to names from the loaded company list.
            val ids = row.strings("linked_company_profile_ids").toSet()
            // Ids with no matching loaded company are dropped silently, and the chips follow the
            // company list's order rather than the order of the stored ids.
            StringChips(companies.filter { it.get("id").str in ids }.map { it.get("name").str })
        }
        else -> PinnedTableStyle.Faint()
    }
}

/**
 * Each field is seeded from the row when the editor enters composition. remember takes no key, so
 * a different row passed while the sheet stays open would not reseed the fields. A null row starts
 * every field empty, with tier 1.
 */
@Composable
internal fun IcpCompanyEditor(row: SJ?, onDismiss: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(row?.get("name")?.str ?: "") }
    // A new profile starts at tier 1, while the table shows a stored row that has no tier as tier
    // 3.
    val tier = remember { mutableStateOf(row?.get("tier")?.int ?: 1) }
    val description = remember { mutableStateOf(row?.get("description")?.str ?: "") }
    val industries = remember { mutableStateOf(row?.let { it.strings("industries") } ?: emptyList()) }
    val sizeMin = remember { mutableStateOf(row?.get("company_size_min")?.int) }
    val sizeMax = remember { mutableStateOf(row?.get("company_size_max")?.int) }
    val revenue = remember { mutableStateOf(row?.get("revenue_range")?.str ?: "") }
    val funding = remember { mutableStateOf(row?.let { it.strings("funding_stages") } ?: emptyList()) }
    val geographies = remember { mutableStateOf(row?.let { it.strings("geographies") } ?: emptyList()) }
    val tech = remember { mutableStateOf(row?.let { it.strings("tech_stack_signals") } ?: emptyList()) }
    val keywords = remember { mutableStateOf(row?.let { it.strings("keywords") } ?: emptyList()) }
    val exclusions = remember { mutableStateOf(row?.let { it.strings("exclusions") } ?: emptyList()) }
    val notes = remember { mutableStateOf(row?.get("notes")?.str ?: "") }
    val saving = remember { mutableStateOf(false) }
    // A null id marks a new record. The delete action is only offered when an id exists, and the
    // same value goes to the save action.
    val rowId = row?.get("id")?.text

    // Saving is enabled only for a name that is not blank. The saving flag goes to both the sheet
    // and the save action, so the sheet can reflect a save in progress.
    EditorSheet(
        title = if (row == null) "New company profile" else "Company profile",
        onDismiss = onDismiss,
        saving = saving.value,
        canSave = name.value.isNotBlank(),
        onDelete = if (rowId == null) null else ({
            // The lists reload once the delete returns, whether or not it succeeded, and the sheet closes.
            scope.launch { deleteIcpCompany(rowId, onDone); onDismiss() }
        }),
        onSave = IcpCompanySaveAction(scope, rowId, onDone, onDismiss, saving, name, tier, description, industries, sizeMin, sizeMax, revenue, funding, geographies, tech, keywords, exclusions, notes),
    ) {
        FormField("Name") { IcpCompanyEditorNameField(name) }
        FormField("Tier") { NumberInput(tier) }
        FormField("Description") { TextInput(description) }
        FormField("Industries") { ChipInput(industries) }
        FormField("Company size (employees)") { RangeInput(sizeMin, sizeMax) }
        FormField("Revenue range") { TextInput(revenue) }
        FormField("Funding stages") { IcpCompanyEditorFundingField(funding) }
        FormField("Geographies") { IcpCompanyEditorGeographiesField(geographies) }
        FormField("Tech stack signals") { IcpCompanyEditorTechField(tech) }
        FormField("Keywords") { IcpCompanyEditorKeywordsField(keywords) }
        FormField("Exclusions") { IcpCompanyEditorExclusionsField(exclusions) }
        FormField("Notes") { TextInput(notes) }
    }
}

@Composable
internal fun IcpPersonaEditor(row: SJ?, companies: List<SJ>, onDismiss: () -> Unit, onDone: () -> Unit) {
    // The persona editor seeds its state the same way as the company editor, once per entry into
    // composition, with new personas defaulting to tier 1, position "target" and goal "champion".
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(row?.get("name")?.str ?: "") }
    val tier = remember { mutableStateOf(row?.get("tier")?.int ?: 1) }
    val position = remember { mutableStateOf(row?.get("org_position")?.text ?: "target") }
    val goal = remember { mutableStateOf(row?.get("goal")?.text ?: "champion") }
    val goalCustom = remember { mutableStateOf(row?.get("goal_custom")?.str ?: "") }
    val titles = remember { mutableStateOf(row?.let { it.strings("titles") } ?: emptyList()) }
    val departments = remember { mutableStateOf(row?.let { it.strings("departments") } ?: emptyList()) }
    val seniority = remember { mutableStateOf(row?.let { it.strings("seniority_levels") } ?: emptyList()) }
    val responsibilities = remember { mutableStateOf(row?.get("responsibilities")?.str ?: "") }
    val pains = remember { mutableStateOf(row?.let { it.strings("pain_points") } ?: emptyList()) }
    val angle = remember { mutableStateOf(row?.get("messaging_angle")?.str ?: "") }
    val outreach = remember { mutableStateOf(row?.get("outreach_notes")?.str ?: "") }
    val linked = remember { mutableStateOf(row?.let { it.strings("linked_company_profile_ids") } ?: emptyList()) }
    val saving = remember { mutableStateOf(false) }
    // As in the company editor, a null id means "create", and the delete action is withheld until
    // the record exists.
    val rowId = row?.get("id")?.text

    EditorSheet(
        title = if (row == null) "New persona" else "Persona",
        onDismiss = onDismiss,
        saving = saving.value,
        canSave = name.value.isNotBlank(),
        onDelete = if (rowId == null) null else ({
            // Delete awaits deleteIcpPersona, which receives onDone, and then closes the sheet.
            scope.launch { deleteIcpPersona(rowId, onDone); onDismiss() }
        }),
        onSave = {
            scope.launch {
                // All state holders are passed through, so the values saved are the ones current
                // when the coroutine runs, including goalCustom even while its field is hidden.
                saveIcpPersona(rowId, onDone, onDismiss, saving, name, tier, position, goal, goalCustom, titles, departments, seniority, responsibilities, pains, angle, outreach, linked)
            }
        },
    ) {
        FormField("Name") { IcpPersonaNameField(name) }
        FormField("Tier") { IcpPersonaTierField(tier)() }
        FormField("Position in the org") { IcpPersonaPositionField(position)() }
        FormField("Goal") { IcpPersonaGoalField(goal)() }
        // Shown only when the chosen goal is "custom", the same check that decides whether
        // goal_custom is sent.
        if (goal.value == "custom") FormField("Custom goal") { IcpPersonaCustomGoalField(goalCustom)() }
        FormField("Titles") { IcpPersonaTitlesField(titles)() }
        FormField("Departments") { IcpPersonaDepartmentsField(departments)() }
        FormField("Seniority") { IcpPersonaSeniorityField(seniority)() }
        FormField("Responsibilities") { IcpPersonaEditorResponsibilities(responsibilities).Content() }
        FormField("Pain points") { IcpPersonaPainsField(pains) }
        FormField("Messaging angle") { IcpPersonaAngleField(angle)() }
        FormField("Outreach notes") { IcpPersonaOutreachField(outreach)() }
        // With no loaded companies the link field is hidden, but the existing linked ids stay in
        // state and reach saveIcpPersona unchanged.
        if (companies.isNotEmpty()) {
            FormField("In company profiles") { IcpPersonaCompaniesField(companies, linked)() }
        }
    }
}
