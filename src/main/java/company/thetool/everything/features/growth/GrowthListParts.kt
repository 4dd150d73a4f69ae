package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsDB
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.features.support.SupportFormat
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.SkelCardList
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Small pieces the growth list screens share: state setters, row contents and the plan and form
// actions their list items call.

/** The query's rows; a failed query gives none. */
internal suspend fun Db.Query.rows(): List<SJ> = rows(this)

internal fun setCreating(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTemplateMenu(state: MutableState<SJ?>, value: SJ) { state.value = value }
internal fun searchText(state: MutableState<String>): String = state.value
internal fun setSearchText(state: MutableState<String>, value: String) { state.value = value }
internal fun failureOf(state: MutableState<String?>): String? = state.value

/** Sets a plan's status at once; the list comes back as it was when the server refuses. */
internal fun setStatus(scope: CoroutineScope, plansData: MutableState<PlansData?>, plan: SJ, status: String) {
    val before = plansData.value ?: return
    val id = plan["id"].str
    plansData.value = PlansData(
        before.plans.map { if (it["id"].str == id) it.with("status", status) else it },
        before.templates, before.companies, before.dealCompany, before.tokens, before.taskCounts, before.templateCounts,
    )
    scope.launch {
        try {
            SettingsHTTP.patch("/api/plans/$id", mapOf("status" to status))
        } catch (e: Exception) {
            plansData.value = before
            GrowthToasts.show("Failed to update plan", true)
        }
    }
}

/** Creates a plan, blank (with the default stages) or from [template], and opens it. */
internal fun createPlan(scope: CoroutineScope, nav: AppNav, template: String?) {
    scope.launch {
        try {
            val res = SettingsHTTP.post("/api/plans", mapOf("template_id" to template, "with_default_stages" to (template == null)))
            val id = res["plan"]["id"].text ?: res["id"].text ?: throw IllegalStateException()
            nav.open("/plans/$id")
        } catch (e: Exception) {
            GrowthToasts.show("Failed to create plan", true)
        }
    }
}

/** Creates an empty form and opens it in the builder. */
internal fun create(scope: CoroutineScope, creating: MutableState<Boolean>, nav: AppNav) {
    if (creating.value) return
    scope.launch {
        creating.value = true
        try {
            val created = SettingsHTTP.post("/api/forms", emptyMap())
            val id = created["form"]["id"].text ?: created["id"].text ?: throw IllegalStateException()
            nav.open("/forms/$id")
        } catch (e: Exception) {
            GrowthToasts.show("Couldn't create the form", true)
        }
        creating.value = false
    }
}

/** The forms list with each form's response count. A failed list query keeps what was shown. */
internal suspend fun load(loaded: MutableState<Boolean>, forms: MutableState<List<FormItem>>): Unit = coroutineScope {
    val rows = runCatching {
        SettingsDB.json(
            Db.from("forms").select("id, title, icon, status, share_token, owner_id, updated_at")
                .isNull("deleted_at").order("updated_at", false),
        ).array
    }.getOrNull()
    if (rows != null) {
        val ids = rows.mapNotNull { it["id"].text }
        val counts = FormIdGrouping(loadSubmissions(ids)).eachCount()
        forms.value = rows.map { r ->
            val id = r["id"].str
            FormItem(id, r["title"].str, r["icon"].text, r["status"].text ?: "draft", r["share_token"].str, "", counts[id] ?: 0, r["updated_at"].text)
        }
    }
    loaded.value = true
}

internal fun refreshForms(loaded: MutableState<Boolean>, forms: MutableState<List<FormItem>>): suspend () -> Unit = { load(loaded, forms) }

@Composable
internal fun FormsTitle() = PageTitle("Forms")

@Composable
internal fun FormsSkeleton() = SkelCardList(rows = 5)

@Composable
internal fun FormsNoMatch() = GrowthEmpty(icon = Icon.search, title = "Nothing found", message = "Try another search.")

@Composable
internal fun formsSearchRow(search: MutableState<String>) =
    SearchField(search.value, { search.value = it }, "Search forms…", Modifier.padding(horizontal = Metrics.gutter))

@Composable
internal fun LazyItemScope.formsEmptyRow(scope: CoroutineScope, nav: AppNav, creating: MutableState<Boolean>) =
    CreateFormEmptyItem(scope, nav, creating)(this)

/** A form in the list: title, status and response count. */
@Composable
internal fun RowScope.formRowContent(form: FormItem) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(form.title.ifEmpty { "Untitled form" }, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            listOfNotNull(
                if (form.published) "Published" else "Draft",
                "${form.responses} " + if (form.responses == 1) "response" else "responses",
                form.updatedAt?.let { SupportFormat.relative(it) },
            ).joinToString(" · "),
            style = Type.sans(12.sp, color = Palette.secondary),
        )
    }
}

@Composable
internal fun PlansTitleSection(switcher: company.thetool.everything.ui.kit.PageBarSwitcher) = PageTitle(title = "Plans", switcher = switcher)

/** The search row of the plans screen; its hint follows the tab. */
@Composable
internal fun PlansSearchField(search: MutableState<String>, tab: MutableState<String>) =
    SearchField(search.value, { search.value = it }, if (tab.value == "templates") "Search templates" else "Search plans", Modifier.padding(horizontal = Metrics.gutter))

@Composable
internal fun skeletonItem() = SkelCardList(rows = 5)

@Composable
internal fun noTemplatesItem() =
    GrowthEmpty(icon = Icon.navPlans, title = "No templates", message = "Save a plan as a template, or start one from the + button.")

internal class TemplateOpenAction(private val nav: AppNav, private val id: String) : () -> Unit {
    override fun invoke() = nav.open("/plans/templates/$id")
}

internal class PlanMenuAction(private val p: SJ, private val menuFor: MutableState<SJ?>) : () -> Unit {
    override fun invoke() = setMenuFor(menuFor, p)
}

/** Reloads the plans list into [data]. */
internal suspend fun load(data: MutableState<PlansData>) {
    data.value = loadPlans()
}
