/*
 * Loads plans and templates with their task and stage counts, linked companies and portal tokens,
 * and shows them as a two-tab list with optimistic edits. loadPlans reads plans and templates
 * together, then uses their ids to run six more reads at once and folds the results into lookup
 * maps inside one PlansData. PlansScreen keeps that PlansData in Compose state. Status changes and
 * deletes replace it at once and put back the earlier snapshot if the HTTP call throws. Creating a
 * plan or template posts to the API and then opens the new item's route.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsDB
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.features.support.SupportFilterGroup
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The row avatar: company logo when the company has a domain or logo, accent glyph otherwise. */
@Composable
fun PlanGlyph(plan: SJ, sj: SJ?, size: Dp = 40.dp) {
    // A domain takes priority: logoUrl is passed only when domain is null, so a company with
    // domain "x.com" and a logo_url gets just the domain. A null sj, or one with neither field,
    // falls through to the accent glyph.
    if (sj != null && (sj.get("domain").text != null || sj.get("logo_url").text != null)) {
        CompanyLogo(
            name = sj.get("name").text,
            domain = sj.get("domain").text,
            size = size,
            logoUrl = if (sj.get("domain").text == null) sj.get("logo_url").text else null,
        )
    } else {
        // Plans without an icon_color get the fixed default colour string.
        GrowthGlyph(plan.get("icon_color").text ?: "#EDEAE1", null, size, Icon.navPlans)
    }
}

/**
 * Any exception from the query or the array access turns into an empty list, so one failed read
 * leaves its part of PlansData empty instead of failing all of loadPlans.
 */
internal suspend fun rows(q: Db.Query): List<SJ> = runCatching { SettingsDB.json(q).array }.getOrDefault(emptyList())

/** Plans, templates and their related rows, fetched concurrently. */
internal suspend fun loadPlans(): PlansData = coroutineScope {
    // Both first reads run in parallel; the id lists below need both results, so the second wave
    // starts only after both awaits.
    val plansReq = async { loadPlanRows() }
    val templatesReq = async { rows(Db.from("plan_templates").select("*")) }
    val plans = plansReq.await()
    val templates = templatesReq.await()
    // Deal and company ids are deduplicated because several plans can share one; plan and template
    // ids are used as returned.
    val planIds = plans.mapNotNull { it.get("id").text }
    val dealIds = plans.mapNotNull { it.get("deal_id").text }.distinct()
    val orgIds = plans.mapNotNull { it.get("company_id").text }.distinct()
    val templateIds = templates.mapNotNull { it.get("id").text }

    // Six independent reads in flight together.
    val tokensReq = async { rows(Db.from("plan_access_tokens").select("plan_id, token").in_("plan_id", planIds)) }
    // Only plan_id and completed_at are fetched; completion is judged by whether completed_at is
    // null.
    val tasksReq = async { rows(Db.from("plan_tasks").select("plan_id, completed_at").in_("plan_id", planIds)) }
    // Embedded select pulls each deal's linked companies in the same request, so deal-linked
    // companies need no second lookup.
    val dealsReq = async {
        rows(
            Db.from("deals")
                .select("id, deal_companies(companies(id, name, logo_url, domain))")
                .in_("id", dealIds),
        )
    }
    // Companies referenced directly by a plan's company_id; deal-linked ones are merged in further
    // down.
    val companiesReq = async { loadCompanies(orgIds) }
    val templateStagesReq = async { loadTemplateStages(templateIds) }
    val templateTasksReq = async { loadTemplateTasks(templateIds) }

    // Rows missing either plan_id or token are dropped; if a plan has several tokens, toMap keeps
    // the last one returned.
    val tokens = tokensReq.await().mapNotNull { r ->
        val planId = r.get("plan_id").text ?: return@mapNotNull null
        val token = r.get("token").text ?: return@mapNotNull null
        planId to token
    }.toMap()
    // planId → completed/total tasks.
    val taskCounts = mutableMapOf<String, Pair<Int, Int>>()
    // Folds task rows into (done, total) per plan. Example: three rows for plan A, one with
    // completed_at set, gives A → (1, 3). Plans with no task rows get no entry, so their row shows
    // no count.
    tasksReq.await().forEach { t ->
        val planId = t.get("plan_id").text ?: return@forEach
        val (done, total) = taskCounts[planId] ?: (0 to 0)
        taskCounts[planId] = (done + if (t.get("completed_at").isNull) 0 else 1) to (total + 1)
    }

    // Keyed by company id and made mutable so companies found through deals can be added to the
    // same map.
    val companies = companiesReq.await().mapNotNull { c -> c.get("id").text?.let { it to c } }.toMap().toMutableMap()
    val dealCompany = mutableMapOf<String, String>()
    // Only the first deal_companies link of each deal is used. Its companies field may come back
    // as an array or as a single object, so both shapes are handled. A company from a deal
    // replaces any entry already held under the same id.
    dealsReq.await().forEach { d ->
        val link = d.get("deal_companies").get(0)
        val company = if (link.get("companies").isArray) link.get("companies").get(0) else link.get("companies")
        val companyId = company.get("id").text ?: return@forEach
        val dealId = d.get("id").text ?: return@forEach
        companies[companyId] = company
        dealCompany[dealId] = companyId
    }

    // templateId → stages/tasks.
    val templateCounts = mutableMapOf<String, Pair<Int, Int>>()
    // Stages fill the first slot and tasks the second. Example: template T with 2 stage rows and 5
    // task rows ends as T → (2, 5). A template with tasks but no stages gets (0, n).
    templateStagesReq.await().forEach { s ->
        val id = s.get("template_id").text ?: return@forEach
        templateCounts[id] = (templateCounts[id]?.first?.plus(1) ?: 1) to (templateCounts[id]?.second ?: 0)
    }
    templateTasksReq.await().forEach { t ->
        val id = t.get("template_id").text ?: return@forEach
        templateCounts[id] = (templateCounts[id]?.first ?: 0) to (templateCounts[id]?.second?.plus(1) ?: 1)
    }

    // Argument order must match the PlansData constructor; the optimistic updates below rebuild it
    // in the same order.
    PlansData(plans, templates, companies, dealCompany, tokens, taskCounts, templateCounts)
}

/**
 * Shows Plans and Templates tabs with optional title/name search, long-press menus in bottom
 * sheets, and creation flows. All edits go through the single data state.
 */
@Composable
fun PlansScreen(initialTab: String = "plans") {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var tab by remember { mutableStateOf(initialTab) }
    // Stays null until the first load finishes; the list and the edit helpers do nothing while it
    // is null.
    var data by remember { mutableStateOf<PlansData?>(null) }
    var search by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var showTemplatePicker by remember { mutableStateOf(false) }
    var showNameSheet by remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<SJ?>(null) }
    // Held as a MutableState object so the same state can be handed to SelectTemplateAction;
    // templateMenu below reads and writes through it.
    val templateMenuState = remember { mutableStateOf<SJ?>(null) }
    var templateMenu by templateMenuState

    // Replaces the whole snapshot; called at first composition, on pull-to-refresh and after a
    // template is created.
    suspend fun load() {
        data = loadPlans()
    }

    // Keyed on Unit, so it runs once when the screen enters composition.
    LaunchedEffect(Unit) { load() }

    // Optimistic update; the previous data comes back if the request fails.
    fun setStatus(p: SJ, status: String) {
        // `before` is the rollback snapshot. On failure the whole snapshot is restored, which also
        // undoes any other change made to data while the request was in flight.
        val before = data ?: return
        data = PlansData(
            before.plans.map { if (it.get("id").str == p.get("id").str) it.with("status", status) else it },
            before.templates,
            before.companies,
            before.dealCompany,
            before.tokens,
            before.taskCounts,
            before.templateCounts,
        )
        // Runs in the remembered scope, so the request is cancelled if the screen leaves
        // composition.
        scope.launch {
            try {
                SettingsHTTP.patch("/api/plans/${p.get("id").str}", mapOf("status" to status))
            } catch (e: Exception) {
                data = before
                GrowthToasts.show("Failed to update plan", true)
            }
        }
    }

    // Only the plans list is filtered; stale token and count entries stay in the maps but are
    // looked up only through a visible plan row.
    fun deletePlan(p: SJ) {
        val d = data ?: return
        data = PlansData(
            d.plans.filter { it.get("id").str != p.get("id").str },
            d.templates,
            d.companies,
            d.dealCompany,
            d.tokens,
            d.taskCounts,
            d.templateCounts,
        )
        scope.launch {
            try {
                SettingsHTTP.delete("/api/plans/${p.get("id").str}")
            } catch (e: Exception) {
                data = d
                GrowthToasts.show("Failed to delete plan", true)
            }
        }
    }

    // Same optimistic pattern as deletePlan, keyed by template id; a failed DELETE restores the
    // earlier snapshot.
    fun deleteTemplate(id: String) {
        val d = data ?: return
        data = PlansData(
            d.plans,
            d.templates.filter { it.get("id").str != id },
            d.companies,
            d.dealCompany,
            d.tokens,
            d.taskCounts,
            d.templateCounts,
        )
        scope.launch {
            try {
                SettingsHTTP.delete("/api/plan-templates/$id")
            } catch (e: Exception) {
                data = d
                GrowthToasts.show("Failed to delete template", true)
            }
        }
    }

    // A null template asks the server for default stages; a template id copies that template
    // instead.
    fun createPlan(template: String?) {
        scope.launch {
            try {
                val res = SettingsHTTP.post(
                    "/api/plans",
                    mapOf(
                        "template_id" to template,
                        "with_default_stages" to (template == null),
                    ),
                )
                val id = res.get("plan").get("id").str
                // An empty id is treated as failure so the toast shows instead of navigating to
                // "/plans/".
                if (id.isEmpty()) throw IllegalStateException()
                Haptic.success()
                nav.open("/plans/$id")
            } catch (e: Exception) {
                GrowthToasts.show("Failed to create plan", true)
            }
        }
    }

    fun createTemplate(name: String) {
        scope.launch {
            try {
                // A blank or whitespace-only name is sent as "Untitled template".
                val res = SettingsHTTP.post("/api/plan-templates", mapOf("name" to name.ifBlank { "Untitled template" }))
                val id = res.get("template").get("id").str
                // Reloads before navigating so the new template is in the list on return; a
                // missing id still reloads but skips navigation.
                load()
                if (id.isNotEmpty()) nav.open("/plans/templates/$id")
            } catch (e: Exception) {
                GrowthToasts.show("Failed to create template", true)
            }
        }
    }

    val switcher = PageBarSwitcher(
        listOf(
            PageBarSwitcher.Option("plans", "Plans"),
            PageBarSwitcher.Option("templates", "Templates"),
        ),
        tab,
        "Plans",
        onSelect = { tab = it },
    )
    // Recomputed each composition; an empty query matches every row because contains("") is true.
    val q = search.trim().lowercase()
    // On the plans tab, the picker is skipped when there are no templates or data has not loaded
    // yet (isNullOrEmpty is true for null), and a blank plan is created directly.
    val actions = listOf(
        PageBarAction(
            if (tab == "plans") "New plan" else "New template",
            Icon.plus,
            onClick = {
                if (tab == "templates") showNameSheet = true
                else if (data?.templates.isNullOrEmpty()) createPlan(null) else showTemplatePicker = true
            },
        ),
        PageBarAction("Search", Icon.search, active = searching) {
            // Closing search also clears the query so the full list shows again.
            searching = !searching
            if (!searching) search = ""
        },
    )

    Page(
        title = "Plans",
        switcher = switcher,
        actions = actions,
    ) { padding ->
        PullRefresh(onRefresh = { load() }, insetTop = padding.calculateTopPadding()) {
            // Nothing is drawn inside the refresh container until the first load has set data.
            val d = data ?: return@PullRefresh
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(padding)
                    .padding(horizontal = Metrics.gutter),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (searching) {
                    BasicTextField(value = search, onValueChange = { search = it }, modifier = Modifier.fillMaxWidth())
                }
                if (tab == "plans") {
                    // Rows without a title are matched as an empty string, so they show only when
                    // the query is empty.
                    d.plans.filter { p -> (p.get("title").text ?: "").lowercase().contains(q) }.forEach { p ->
                        val company = d.companies[p.get("company_id").str]
                            ?: d.dealCompany[p.get("deal_id").str]?.let { d.companies[it] }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = { nav.open("/plans/${p.get("id").str}") },
                                    onLongClick = { menuFor = p },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The company is looked up by the plan's company_id first, then
                            // through its deal's linked company; if neither is found, null gives
                            // the colour glyph.
                            PlanGlyph(p, company)
                            Column(modifier = Modifier.weight(1f)) {
                                BasicText(p.get("title").text ?: "Plan")
                                // Shown only for plans that had at least one task row.
                                d.taskCounts[p.get("id").str]?.let { (done, total) -> BasicText("$done/$total tasks") }
                            }
                        }
                    }
                } else {
                    // Long press goes to SelectTemplateAction with the same state that drives the
                    // template sheet further down.
                    d.templates.filter { t -> (t.get("name").text ?: "").lowercase().contains(q) }.forEach { t ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = { nav.open("/plans/templates/${t.get("id").str}") },
                                    onLongClick = SelectTemplateAction(t, templateMenuState),
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            GrowthGlyph(t.get("icon_color").text ?: "#EDEAE1", null, 40.dp, Icon.navPlans)
                            Column(modifier = Modifier.weight(1f)) {
                                BasicText(t.get("name").text ?: "Template")
                                // Absent for templates with no stage or task rows.
                                d.templateCounts[t.get("id").str]?.let { (stages, tasks) ->
                                    BasicText("$stages stages · $tasks tasks")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Each button closes the sheet before starting the create request.
    if (showTemplatePicker) {
        StandardSheet({ showTemplatePicker = false }) {
            SheetHeader("New plan", { showTemplatePicker = false })
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(Metrics.gutter),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OatButton("Start from scratch", Icon.plus) {
                    showTemplatePicker = false
                    createPlan(null)
                }
                // One button per loaded template; its id may be null if the row lacks one, which
                // creates a plan with default stages.
                data?.templates?.forEach { t ->
                    OatButton(t.get("name").text ?: "Template", Icon.navPlans) {
                        showTemplatePicker = false
                        createPlan(t.get("id").text)
                    }
                }
            }
        }
    }

    if (showNameSheet) {
        // The submitted text goes to createTemplate, which replaces a blank value with the default
        // name.
        FieldSheet(
            FieldEdit("name", "New template"),
            { showNameSheet = false },
        ) { createTemplate(it) }
    }

    // Opened by a long press on a plan row; every action clears menuFor first so the sheet closes.
    menuFor?.let { p ->
        StandardSheet({ menuFor = null }) {
            SheetHeader(p.get("title").text ?: "Plan", { menuFor = null })
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(Metrics.gutter),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                SupportFilterGroup("Status") {
                    // Only "draft" offers Activate; any other status, including a missing one,
                    // offers Deactivate, which sets "draft".
                    val draft = p.get("status").str == "draft"
                    OatButton(if (draft) "Activate" else "Deactivate", Icon.navPlans) {
                        menuFor = null
                        setStatus(p, if (draft) "active" else "draft")
                    }
                }
                // The portal link is offered only when a token was loaded for this plan.
                val token = data?.tokens?.get(p.get("id").str)
                if (token != null) {
                    OatButton("Preview portal", Icon.externalLink) {
                        menuFor = null
                        openUrl(context, "https://portal.example/p/$token")
                    }
                }
                OatButton("Delete", Icon.trash, true) {
                    menuFor = null
                    deletePlan(p)
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }

    // Shown while templateMenu holds a template; both actions clear it before acting.
    templateMenu?.let { t ->
        StandardSheet({ templateMenu = null }) {
            SheetHeader(t.get("name").text ?: "Template", { templateMenu = null })
            Column(
                modifier = Modifier.padding(Metrics.gutter),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OatButton("New plan from template", Icon.plus) {
                    templateMenu = null
                    // Creates a plan from this template's id, then opens the new plan as
                    // createPlan does.
                    createPlan(t.get("id").text)
                }
                OatButton("Delete", Icon.trash, true) {
                    templateMenu = null
                    deleteTemplate(t.get("id").str)
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
