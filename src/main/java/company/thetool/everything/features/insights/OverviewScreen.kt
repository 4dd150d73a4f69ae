/*
 * Draws the Overview dashboard in Compose. OverviewScreen keeps one OverviewModel and a
 * customizing flag, runs the initial load once, and wraps the content in a pull-to-refresh that
 * calls model.load(true). Each card goes through OverviewCard. The inbox, deals, tasks and tickets
 * cards have their own composables. Every other card is built from overviewRows, which maps the
 * model's JSON lists to at most seven OverviewRow values. While customizing, OverviewHiddenTray
 * and OverviewMoveControls send toggle and move calls back to the model. All list rows share one
 * layout: OverviewScrollArea, OverviewRowButton and OverviewRowContent.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.records.RecordLinks
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The Overview dashboard: a greeting, then the chosen cards in the chosen order. */
@Composable
fun OverviewScreen() {
    // The model is remembered only for this composition, so leaving the screen and coming back
    // creates a new model, which then loads again.
    val model = remember { OverviewModel() }
    // The flag is passed on as a MutableState so the content can flip it; the header only receives
    // its value and a toggle callback.
    val customizing = remember { mutableStateOf(false) }
    // Keyed on Unit, so the initial load runs once when the screen enters composition and does not
    // rerun on recomposition. It is cancelled if the screen leaves composition.
    LaunchedEffect(Unit) { overviewScreenInitialLoad(model) }
    Page(title = "Overview") { padding ->
        PullRefresh({ model.load(true) }, topInset = padding.calculateTopPadding()) {
            OverviewScreenContent(padding, model, customizing)
        }
    }
}

/** The greeting with the Customize / Done switch. */
@Composable
fun OverviewHeader(greeting: String?, customizing: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A null greeting shows as empty text. weight(1f) gives the greeting all the width the
        // switch does not need, which keeps the switch at the trailing edge.
        Text(
            greeting ?: "", modifier = Modifier.weight(1f),
            style = Type.sans(22.sp, FontWeight.SemiBold, Palette.ink),
        )
        Text(
            if (customizing) "Done" else "Customize",
            modifier = Modifier.clip(CircleShape).background(Palette.oat).tap(onClick = onToggle)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            style = Type.sans(13.sp, FontWeight.Medium, Palette.ink),
        )
    }
}

/** While customizing: the hidden cards, each a chip that shows it again. */
@Composable
fun OverviewHiddenTray(model: OverviewModel) {
    // Keeps the order of OverviewModel.all. A card appears here only if it is not in model.visible
    // and model.isAvailable accepts it, so unavailable cards never show as chips.
    val hidden = OverviewModel.all.filter { (id, _) -> id !in model.visible && model.isAvailable(id) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("HIDDEN", style = Type.sans(10.sp, FontWeight.SemiBold, Palette.secondary))
        // The empty message sits above the chip row, which is still composed but has nothing in
        // it.
        if (hidden.isEmpty()) Text("Every card is shown. Tap a card to hide it.", style = Type.sans(12.sp, color = Palette.tertiary))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            hidden.forEach { (id, label) ->
                Row(
                    Modifier.clip(CircleShape).background(Palette.oat).tap(onClick = { Haptic.selection(); model.toggle(id) })
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconView(Icon.plus, 11.dp, color = Palette.secondary)
                    Text(label, style = Type.sans(13.sp, color = Palette.ink))
                }
            }
        }
    }
}

/** Up and down arrows that move a card through the shown cards. */
@Composable
fun OverviewMoveControls(model: OverviewModel, id: String, modifier: Modifier = Modifier) {
    Row(modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each pair is an icon and a step: up moves by -1 and down by +1. What happens at the
        // first or last position is decided inside model.move.
        listOf(Icon.chevronUp to -1, Icon.chevronDown to 1).forEach { (icon, delta) ->
            Box(
                Modifier.size(30.dp).clip(CircleShape).background(Palette.card).border(1.dp, Palette.hairline, CircleShape)
                    .tap(onClick = { Haptic.selection(); model.move(id, delta) }),
                contentAlignment = Alignment.Center,
            ) { IconView(icon, 13.dp, color = Palette.ink) }
        }
    }
}

/** One dashboard card: its title and the rows of its module. */
@Composable
fun OverviewCard(id: String, model: OverviewModel) {
    val nav = LocalNav.current
    val shape = ContinuousShape(20.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(Palette.card).border(1.dp, Palette.hairline, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title comes from the (id, label) pairs in OverviewModel.all. An id missing from that
        // list shows the raw id, so an id "foo" is titled "foo".
        val title = OverviewModel.all.firstOrNull { it.first == id }?.second ?: id
        // Four ids get their own composables, and only the deals and tasks cards receive the
        // title. For tickets, a null list becomes empty. Stages are keyed by their "value" text,
        // and stages without one are dropped. If two stages share a value, toMap keeps the later
        // one.
        when (id) {
            "inbox" -> OverviewInboxCard(nav)
            "deals" -> OverviewDealsCard(title, model, nav)
            "tasks" -> OverviewTasksCard(title, model, nav)
            "tickets" -> OverviewTicketsCard(
                model.tickets.orEmpty(),
                model.ticketStages.mapNotNull { s -> s["value"].text?.let { it to s } }.toMap(),
                nav,
            )
            else -> {
                Text(title, style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
                val rows = overviewRows(id, model)
                // A schedule row opens through the calendar card's own action; the other cards' rows through nav's open.
                val open: (String) -> Any? = if (id == "calendar") OverviewCalendarCardOpenAction(nav) else OpenRouteFunction(nav)
                // Any id that overviewRows does not know returns no rows, so it also lands on
                // "Nothing here yet."
                if (rows.isEmpty()) Text("Nothing here yet.", style = Type.sans(13.sp, color = Palette.secondary))
                else OverviewScrollArea {
                    rows.forEach { row ->
                        OverviewRowButton(onClick = { row.route?.let(open) }) {
                            OverviewRowContent(row.title, row.subtitle, row.trailing)
                        }
                    }
                }
            }
        }
    }
}

/** One line of a card: what it shows and where a tap goes. */
private class OverviewRow(val title: String, val subtitle: String, val trailing: String, val route: String?)

/**
 * Gives a weekday and 24-hour time, such as "Mon 14:05", in the default locale because no locale
 * is passed. A DateTimeFormatter is immutable, so one shared instance can serve every call.
 */
private val timeOfDay = DateTimeFormatter.ofPattern("EEE HH:mm")

/** The rows a card lists, from the model's data for [id]. */
private fun overviewRows(id: String, model: OverviewModel): List<OverviewRow> {
    /**
     * The zone is read on every call, so a change to the device zone shows on the next
     * recomposition.
     */
    val zone = ZoneId.systemDefault()
    /**
     * Each branch keeps only the first seven items. Contract rows get a route only when the record
     * has an id. Job rows treat a null list as empty. Social rows take the author's nested name
     * before author_name and cut the text to 120 characters.
     */
    return when (id) {
        "calendar" -> model.calendar.take(7).map { e ->
            val start = OverviewEvent.start(e)
            // All-day events show "All day". Other events show their start time in the local zone,
            // and an event with no readable start gets an empty subtitle, which OverviewRowContent
            // then leaves out.
            OverviewRow(
                e["summary"].text ?: "(no title)",
                if (OverviewEvent.allDay(e)) "All day" else start?.atZone(zone)?.format(timeOfDay).orEmpty(),
                "", "/calendar",
            )
        }
        "contracts" -> model.contracts.take(7).map { c ->
            OverviewRow(c["title"].text ?: "(untitled)", c["status"].str, "", c["id"].text?.let { RecordLinks.path("document", it) })
        }
        "subscriptions" -> model.subscriptions.take(7).map { s ->
            OverviewRow(s["product_name"].text ?: "Subscription", s["companies"]["name"].str, InsightFormat.cents(s["amount"].double, s["currency"].text), null)
        }
        "payments" -> model.payments.take(7).map { p ->
            OverviewRow(p["companies"]["name"].text ?: "Payment", p["status"].str, InsightFormat.cents(p["amount"].double, p["currency"].text), null)
        }
        "jobs" -> model.jobs.orEmpty().take(7).map { j ->
            OverviewRow(j["title"].text ?: "(untitled)", j["company_name"].str, j["status"].str, "/jobs")
        }
        "social" -> model.social.take(7).map { p ->
            OverviewRow(p["author"]["name"].text ?: p["author_name"].str, p["text"].str.take(120), "", "/social")
        }
        else -> emptyList()
    }
}

/** A card's list, scrolling once it is taller than the card allows. */
@Composable
fun OverviewScrollArea(state: ScrollState = rememberScrollState(), content: @Composable ColumnScope.() -> Unit) {
    // heightIn caps the list at 200dp, and verticalScroll lets any overflow scroll. A caller can
    // pass its own ScrollState to keep or drive the position.
    Column(Modifier.fillMaxWidth().heightIn(max = 200.dp).verticalScroll(state)) { content() }
}

/** A tappable row of a card. */
@Composable
fun OverviewRowButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // clip comes before tap so the touch feedback follows the rounded shape. padding comes after
    // tap so the padded band is part of the tappable area.
    Row(
        Modifier.fillMaxWidth().clip(ContinuousShape(10.dp)).tap(onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A row's text: leading marks, title over subtitle, and a trailing note. */
@Composable
fun RowScope.OverviewRowContent(
    title: String,
    subtitle: String,
    trailing: String,
    leading: (@Composable RowScope.() -> Unit)? = null,
) {
    // The leading slot is invoked with this RowScope, so it can use row modifiers such as weight
    // or align.
    leading?.invoke(this)
    // The weighted column takes whatever width the leading and trailing parts leave, which keeps
    // the trailing note at the end.
    Column(Modifier.weight(1f)) {
        Text(title, maxLines = 1, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        // An empty subtitle is not composed at all, so the title alone is centred vertically in
        // the row.
        if (subtitle.isNotEmpty()) Text(subtitle, maxLines = 1, style = Type.sans(12.sp, color = Palette.secondary))
    }
    if (trailing.isNotEmpty()) Text(trailing, maxLines = 1, style = Type.sans(12.sp, color = Palette.secondary))
}

/** A ticket's priority as one to three bars. */
@Composable
fun PriorityGlyph(priority: String) {
    // "urgent" maps to 4, "high" to 3 and "low" to 1, and any other string to 2. Only three bars
    // are drawn, so urgent and high both fill all three, and only the danger tint tells urgent
    // apart. For "low", the first bar is filled and the other two use faintest.
    val level = when (priority) { "urgent" -> 4; "high" -> 3; "low" -> 1; else -> 2 }
    val tint = if (level == 4) Palette.danger else Palette.ink
    // The bar heights are 4 + i * 3, so 7, 10 and 13dp. Bottom alignment makes them rise like a
    // signal meter.
    Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Bottom) {
        (1..3).forEach { i ->
            Box(
                Modifier.size(width = 3.dp, height = (4 + i * 3).dp).clip(CircleShape)
                    .background(if (i <= level) tint else Palette.faintest),
            )
        }
    }
}

/** A dot in the stage's colour; grey without a stage. */
@Composable
fun StageDot(stage: J?) {
    // Reads the stage's "color" string and strips a leading "#" when there is one.
    val hex = stage?.get("color")?.text?.removePrefix("#")
    // Parses the rest as hex and ORs in 0xFF000000 to force full opacity, so "#3366FF" gives
    // 0xFF3366FF. A missing colour, a missing stage or text that is not hex falls back to
    // Palette.tertiary.
    val color = hex?.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Palette.tertiary
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}
