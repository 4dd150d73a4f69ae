/*
 * Loads one partner through SupportService and draws it as a tabbed profile page. Three holders
 * are shared by the loaders and the screen: data, failure and tab. A load fills data and clears
 * failure on success. On failure it keeps the last data and records a message. In either case it
 * then moves a person partner off the properties tab. The screen's load() passes the same holders
 * to fetchPartnerProfile. Each action that changes the partner (assign, remove, referral link,
 * term save) reloads it afterwards, either through onChanged or by calling load() directly, so the
 * page shows the result.
 */
package company.thetool.everything.features.support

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.features.settings.SettingsAlert
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ErrorState
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/** Loads partner [id] into [data]; a failure is kept in [failure] (the last data stays). A
 *  person partner has no properties tab, so [tab] falls back to the overview. */
internal suspend fun loadPartnerProfile(
    id: String,
    data: MutableState<PartnerProfileData?>,
    failure: MutableState<String?>,
    tab: MutableState<String>,
) {
    // Data is assigned before failure is cleared, so if partner() throws, neither holder changes
    // in that step and the previously shown profile stays.
    try {
        data.value = SupportService.partner(id)
        failure.value = null
    } catch (e: Exception) {
        // An exception without a message still leaves a non-null failure, which is what the screen
        // tests to show its error state.
        failure.value = e.message ?: "Something went wrong"
    }
    // This runs after success and failure alike, against whatever data is held. With null data the
    // comparison with false fails, so the tab is left alone. Example: a person partner with a
    // saved tab of "properties" is moved to "overview".
    if (data.value?.partner?.isCompany == false && tab.value == "properties") tab.value = "overview"
}

/** [loadPartnerProfile] for holders that are never null: a failure's message lands in [failure]
 *  ("" after a success). */
internal suspend fun partnerProfileScreenLoad(
    id: String,
    data: MutableState<PartnerProfileData>,
    failure: MutableState<String>,
    tab: MutableState<String>,
) {
    // This is the same order as loadPartnerProfile, but "" stands for no failure because the
    // holders can't hold null.
    try {
        data.value = SupportService.partner(id)
        failure.value = ""
    } catch (e: Exception) {
        failure.value = e.message ?: "Something went wrong"
    }
    // This reads data.value without a null check, so the holder must already contain a profile
    // before the first call; after a failure, the old profile is the one checked.
    if (!data.value.partner.isCompany && tab.value == "properties") tab.value = "overview"
}

/** A partner's profile (/partners/<id>): header, KPIs and terms, then its intros, deals,
 *  assigned accounts and (for a company) its properties. */
@Composable
fun PartnerProfileScreen(id: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // These holders are keyed by id, so opening another partner starts from null and the previous
    // partner's data is never shown under the new id.
    val data = remember(id) { mutableStateOf<PartnerProfileData?>(null) }
    val failure = remember(id) { mutableStateOf<String?>(null) }
    // The tab isn't keyed by id: one saved choice is shared by every partner page. If reading
    // prefs throws, the page falls back to "overview".
    val tab = remember {
        mutableStateOf(runCatching { EverythingApp.prefs.getString("detail-tab:partner", null) }.getOrNull() ?: "overview")
    }
    var assigning by remember { mutableStateOf(false) }
    var termEdit by remember { mutableStateOf<TermEdit?>(null) }
    var termDraft by remember { mutableStateOf("") }
    suspend fun load() = fetchPartnerProfile(id, data, failure, tab)
    // The effect reruns when id changes but loads only while data is empty. Pull-to-refresh, retry
    // and onChanged are the other ways a load happens.
    LaunchedEffect(id) { if (data.value == null) load() }
    val onChanged: () -> Unit = { scope.launch { load() } }

    Page(title = "Partner") { pad ->
        PullRefresh(onRefresh = { load() }, topInset = pad.calculateTopPadding()) {
            val d = data.value
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad).padding(bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Data is checked first, so a failed refresh over a loaded profile keeps showing
                // the profile. The error appears only when nothing was ever loaded, and the
                // skeleton only when there is neither data nor failure.
                when {
                    d != null -> {
                        val p = d.partner
                        Row(
                            Modifier.padding(horizontal = Metrics.gutter).padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (p.isCompany) SupportCompanyLogo(p.name, p.domain, p.logoUrl, 56.dp) else Avatar(p.name, p.imageUrl, 56.dp)
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(p.name, style = Type.sans(22.sp, FontWeight.SemiBold, Palette.ink))
                                SupportFlow(6.dp) { PartnerInfoBadges(p) }
                            }
                        }
                        // The properties tab exists only for companies, matching the loaders'
                        // fallback for persons.
                        val tabs = buildList {
                            add("overview" to "Overview")
                            add("intros" to "Intros")
                            add("deals" to "Deals")
                            add("accounts" to "Accounts")
                            if (p.isCompany) add("properties" to "Properties")
                        }
                        PillTabs(tabs, tab.value, { t ->
                            tab.value = t
                            // Each choice is written to prefs so the next partner page opens on
                            // it; a failed write is ignored.
                            runCatching { EverythingApp.prefs.edit().putString("detail-tab:partner", t).apply() }
                        }, Modifier.padding(horizontal = Metrics.gutter))
                        Column(Modifier.padding(horizontal = Metrics.gutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The else branch covers "overview" and any unknown value read back
                            // from prefs.
                            when (tab.value) {
                                "intros" -> PartnerIntros(d)
                                "deals" -> PartnerDeals(d)
                                "accounts" -> PartnerAccounts(d, onAssign = { assigning = true }) { a ->
                                    scope.launch { removeAccountAndNotify(a, onChanged) }
                                }
                                "properties" -> with(PropertiesSection(p)) { Content() }
                                else -> PartnerOverview(
                                    d, onEditTerm = if (p.isCompany) ({ e -> termDraft = e.value; termEdit = e }) else null,
                                ) { scope.launch { createReferralLink(p, onChanged) } }
                            }
                        }
                    }
                    failure.value != null -> ErrorState(failure.value!!, onRetry = { scope.launch { load() } })
                    else -> SupportDetailSkeleton()
                }
            }
        }
    }

    // Both sheets need the loaded partner, so before the first load neither can act.
    val partner = data.value?.partner
    if (assigning && partner != null) {
        SupportPickSheet(kind = SupportPickKind.Company, title = "Assign an account", onClose = { assigning = false }) { pick ->
            assigning = false
            // The picker is closed first. A null pick means it was dismissed, and nothing is
            // assigned.
            if (pick != null) scope.launch { assignAccountAndNotify(pick, partner, onChanged) }
        }
    }
    // A term's prompt: a blank value clears the term; a numeric term takes digits and one point, only what Save keeps as a number (other edits don't show).
    SettingsAlert(
        show = termEdit != null,
        title = termEdit?.label.orEmpty(),
        field = termEdit?.placeholder.orEmpty() to { v -> termDraft = v },
        value = termDraft,
        accept = { v -> termEdit?.numeric != true || v.all { it.isDigit() || it == '.' } && (v.isEmpty() || v.toDoubleOrNull() != null) },
        confirmLabel = "Save",
        destructive = false,
        onDismiss = { termEdit = null },
        onConfirm = {
            val e = termEdit; termEdit = null
            if (e != null && partner != null) scope.launch {
                // The prompt was already cleared before this launch, so the field comes from the
                // captured edit, while the value is termDraft as last typed. A successful save
                // reloads the page; a failure only shows a toast.
                try { SupportService.savePartnerTerm(partner.id, e.field, termDraft); load() } catch (ex: Exception) { SupportToasts.show("Failed to save terms") }
            }
        },
    )
}

/**
 * This tab draws the KPI grid, terms, referrals and team. A null onEditTerm, which the screen
 * passes for a person, makes the terms read-only and hides the "Set" rows.
 */
@Composable
private fun PartnerOverview(d: PartnerProfileData, onEditTerm: ((TermEdit) -> Unit)?, onCreateLink: () -> Unit) {
    val k = d.kpis
    SupportGrid(listOf(
        { PartnerKpiCard(k, Modifier.fillMaxWidth()) },
        { ActiveDealsKpi(k).Content(Modifier.fillMaxWidth()) },
        { WonDealsKpi(k).Content(Modifier.fillMaxWidth()) },
        { SourcedPipelineKpi(k).Content(Modifier.fillMaxWidth()) },
        { WonRevenueKpi(k).Content(Modifier.fillMaxWidth()) },
        { CommissionOwedKpi(k).Content(Modifier.fillMaxWidth()) },
    ))
    val p = d.partner
    SupportSection("Terms") {
        // A company's terms open their prompt when tapped; the ones not set yet are offered below.
        fun edit(field: String, label: String, placeholder: String, value: Double?) =
            TermEdit(field, label, placeholder, value?.takeIf { it != 0.0 }?.let { SupportFormat.trimmed(it) }.orEmpty(), true)
        // Each prompt is prefilled with the current value, and a null or zero value becomes "", so
        // zero counts as unset. Example: an introFee of 0.0 gives an empty value and a "Set intro
        // fee" row.
        val fee = edit("intro_fee", "Intro fee", "Amount", p.introFee)
        val share = edit("rev_share_pct", "Revenue share", "Percent", p.revSharePct)
        val rate = edit("rate_pct", "Rate", "Percent", p.ratePct)
        // The free-text terms prompt is not numeric, so its accept check lets any text through.
        val text = TermEdit("terms", "Terms", "The agreement in a line", p.terms.orEmpty(), false)
        // Only nonzero numbers get a line. The role line has no edit, so it is never tappable.
        val terms = listOfNotNull(
            p.introFee?.takeIf { it != 0.0 }?.let { Triple("Intro fee", "$${PartnerFormat.num(it)}", fee) },
            p.revSharePct?.takeIf { it != 0.0 }?.let { Triple("Revenue share", "${SupportFormat.trimmed(it)}%", share) },
            p.ratePct?.takeIf { it != 0.0 }?.let { Triple("Rate", "${SupportFormat.trimmed(it)}%", rate) },
            PartnerFormat.role(p.salesRole)?.let { Triple("Role", it, null) },
        )
        // The quiet message shows only when there are no numeric terms, no role and no text.
        if (terms.isEmpty() && p.terms.isNullOrEmpty()) SupportQuiet("No terms set.")
        // A line is tappable only when it has an edit and the screen allows editing.
        terms.forEach { (label, value, e) -> PartnerLine(label, value, if (e != null && onEditTerm != null) ({ onEditTerm(e) }) else null) }
        p.terms?.takeIf { it.isNotEmpty() }?.let {
            Text(it, style = Type.sans(14.sp, color = Palette.ink), modifier = Modifier.tap(enabled = onEditTerm != null) { onEditTerm?.invoke(text) })
        }
        // Every edit whose prefill is empty is offered as an add row. Example: with introFee 0,
        // revSharePct 10, no ratePct and no text, this shows "Set intro fee", "Set rate" and "Set
        // terms".
        if (onEditTerm != null) listOf(fee, share, rate, text).filter { it.value.isEmpty() }.forEach { e ->
            SupportAddRow("Set ${e.label.lowercase()}", true) { onEditTerm(e) }
        }
    }
    SupportSection("Referrals") {
        PartnerLine("Clicks", "${d.referrals.clicks}")
        PartnerLine("Signups", "${d.referrals.signups}")
        // Tapping the code copies it; the line reads "Copied" for a moment.
        val clipboard = LocalClipboardManager.current
        // The flag is remembered across recompositions. The effect below is keyed on its value and
        // hands it to resetCopiedFlag only while it is true.
        val copied = remember { mutableStateOf(false) }
        LaunchedEffect(copied.value) { if (copied.value) resetCopiedFlag(copied) }
        // Without a code, the row offers to create a referral link instead, and that action
        // reloads the page through onChanged.
        if (p.refCode != null) PartnerLine("Code", if (copied.value) "Copied" else p.refCode) {
            clipboard.setText(AnnotatedString(p.refCode)); copied.value = true
        }
        else SupportAddRow("Create a referral link", true, onCreateLink)
        // A signup without an email is listed as "Someone", with its time shown relative to now.
        d.referrals.recentSignups.forEach { (email, at) ->
            PartnerLine(email ?: "Someone", SupportFormat.relative(at))
        }
    }
    // The count comes from teamSize, not from the number of operators listed.
    SupportSection("Team", d.teamSize) {
        if (d.operators.isEmpty()) SupportQuiet("No operators yet.")
        d.operators.forEach { op ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                OperatorsAvatar(op)
                Column(Modifier.weight(1f)) {
                    Text(op.name, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                    op.jobTitle?.let { Text(it, style = Type.sans(12.sp, color = Palette.secondary)) }
                }
                OperatorsSummaryLine(op)
            }
        }
    }
}

@Composable
private fun PartnerLine(label: String, value: String, onClick: (() -> Unit)? = null) {
    // Without onClick the row is drawn the same but doesn't respond to taps.
    Row(Modifier.fillMaxWidth().tap(enabled = onClick != null) { onClick?.invoke() }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = Type.sans(13.sp, color = Palette.secondary))
        Text(value, style = Type.sans(14.sp, color = Palette.ink))
    }
}

@Composable
private fun PartnerIntros(d: PartnerProfileData) {
    val nav = LocalNav.current
    SupportSection("Intros", d.intros.size) {
        if (d.intros.isEmpty()) SupportQuiet("No intros yet.")
        d.intros.forEach { i ->
            SupportEntityLine(
                title = i.name, subtitle = listOfNotNull(i.jobTitle ?: i.email, SupportFormat.relative(i.createdAt)).joinToString(" · "),
                onClick = { nav.open("/people/${i.id}") },
            ) { Avatar(i.name, i.imageUrl, 30.dp) }
            // The pill row is drawn only when the intro has a company or a via person.
            if (i.company != null || i.via != null) SupportFlow(6.dp) {
                i.company?.let { c -> SupportPill { LeadCompanyPill(c) } }
                i.via?.let { v -> SupportPill { LeadPersonPill(v) } }
            }
        }
    }
}

@Composable
private fun PartnerDeals(d: PartnerProfileData) {
    val nav = LocalNav.current
    SupportSection("Deals", d.deals.size) {
        if (d.deals.isEmpty()) SupportQuiet("No deals yet.")
        // Each deal opens its own page, and the via pill is drawn as the trailing part only when
        // the deal has one.
        d.deals.forEach { deal ->
            SupportEntityLine(
                title = deal.name, subtitle = "${SupportFormat.titled(deal.stage)} · ${PartnerFormat.money(deal.value)}",
                onClick = { nav.open("/deals/${deal.id}") },
                trailing = deal.via?.let { v -> { SupportPill { DealPersonPill(v) } } },
            ) { IconView(Icon.navDeals, 18.dp, tint = Palette.secondary) }
        }
    }
}

@Composable
private fun PartnerAccounts(d: PartnerProfileData, onAssign: () -> Unit, onRemove: (PartnerAccount) -> Unit) {
    val nav = LocalNav.current
    SupportSection("Accounts", d.assignedAccounts.size) {
        // Each row's x passes the account to onRemove, and the screen then reloads. Unlike the
        // other sections, there is no empty message here.
        d.assignedAccounts.forEach { a ->
            SupportEntityLine(
                title = a.name, subtitle = listOfNotNull(a.domain, a.status?.let { SupportFormat.titled(it) }).joinToString(" · "),
                onClick = { nav.open("/companies/${a.id}") },
                trailing = { IconView(Icon.x, 14.dp, tint = Palette.secondary, modifier = Modifier.tap { onRemove(a) }) },
            ) { SupportCompanyLogo(a.name, a.domain, a.logoUrl, 30.dp) }
        }
        // The assign row is always shown, so an empty section still offers the picker.
        SupportAddRow("Assign an account", true, onAssign)
    }
}
