package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The apps pieces' shared parts: cards, the webhook presets and Stripe event groups, and the
// routing rules of a Stripe webhook (saved as the webhook's "routes" list).

/** A webhook's JSON, as the routes editor names it. */
internal typealias HookNode = SJ

internal val AppsModel.channelOptions: List<Pair<String, String>> get() = getChannelOptions()

/** Payload formats a new webhook can take; "auto" guesses from the request. */
internal val appsPresets: List<Pair<String, String>> = listOf(
    "auto" to "Detect automatically",
    "github" to "GitHub",
    "stripe" to "Stripe",
    "slack" to "Slack-compatible",
    "raw" to "Plain JSON",
)

internal fun String.presetNeedsSecret(): Boolean = this == "github" || this == "stripe"

internal fun presetLabel(preset: String): String = appsPresets.firstOrNull { it.first == preset }?.second ?: preset.ifEmpty { "Webhook" }

/** Stripe event groups a routing rule can pick: value, label, and the event types it covers. */
internal val stripeGroups: List<Triple<String, String, List<String>>> = listOf(
    Triple("payments", "Payments", listOf("charge.*", "payment_intent.*")),
    Triple("refunds", "Refunds and disputes", listOf("charge.refunded", "charge.dispute.*")),
    Triple("subscriptions", "Subscriptions", listOf("customer.subscription.*")),
    Triple("invoices", "Invoices", listOf("invoice.*")),
    Triple("customers", "Customers", listOf("customer.created", "customer.updated", "customer.deleted")),
)

/** Event types an app can subscribe to. */
internal val appsEventTypes: List<String> = listOf(
    "message.created",
    "message.updated",
    "message.deleted",
    "reaction.added",
    "reaction.removed",
    "channel.created",
    "member.joined",
)

/** "All events", a Stripe group's label when the list is exactly that group, else the types joined. */
internal fun describeEvents(events: List<String>): String = when {
    events.isEmpty() -> "All events"
    else -> stripeGroups.firstOrNull { it.third == events }?.second ?: events.joinToString(", ")
}

/** The routes as plain values, ready to be sent back with a change. */
internal fun routesJson(routes: List<SJ>): List<Any?> = routes.map { it.element }

/** Saves a webhook's routes; true when the server took them. */
internal suspend fun saveRoutes(model: AppsModel, installId: String, hook: SJ, routes: List<Any?>): Boolean =
    model.call(installId, "/webhooks/${hook["id"].str}", "PATCH", mapOf("routes" to routes)) != null

internal suspend fun sendRule(
    rule: Map<String, Any?>,
    routes: List<SJ>,
    model: AppsModel,
    installId: String,
    hook: SJ?,
    adding: MutableState<Boolean>,
    eventChoice: MutableState<String>,
    customEvents: MutableState<String>,
    customer: MutableState<String>,
    channelId: MutableState<String>,
) = addRouteAndSave(rule, routes, model, installId, hook ?: SJ.NULL, adding, eventChoice, customEvents, customer, channelId)

internal fun runRoutesEditorAction(scope: CoroutineScope, routes: List<SJ>, i: Int, model: AppsModel, installId: String, hook: SJ) {
    scope.launch { removeRouteAndSave(routes, i, model, installId, hook) }
}

/** This text state as the nullable one a shown secret is dismissed through: null empties it. */
internal fun MutableState<String>.clearable(): MutableState<String?> = object : MutableState<String?> {
    override var value: String?
        get() = this@clearable.value.ifEmpty { null }
        set(v) { this@clearable.value = v.orEmpty() }
    override fun component1() = value
    override fun component2(): (String?) -> Unit = { value = it }
}

/** A bordered box the apps forms and editors sit in. */
@Composable
internal fun AppsBox(content: @Composable ColumnScope.() -> Unit) = BorderBox(spacing = 10.dp, content = content)

/** A row with its content and a delete button at the end. */
@Composable
internal fun DeletableRow(contentDescription: String, busy: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) { content() }
        Box(
            Modifier.size(30.dp).tap(enabled = !busy, onClick = onClick).semanticsLabel(contentDescription),
            contentAlignment = Alignment.Center,
        ) {
            IconView(Icon.trash, 14.dp, color = Palette.secondary)
        }
    }
}

@Composable
internal fun RouteRowContent(route: SJ, model: AppsModel) {
    Column { RouteSummary(route, model) }
}

@Composable
internal fun AnimatedVisibilityScope.RoutesAddForm(
    model: AppsModel,
    eventChoice: MutableState<String>,
    customEvents: MutableState<String>,
    customer: MutableState<String>,
    channelId: MutableState<String>,
    scope: CoroutineScope,
    installId: String,
    hook: SJ,
    routes: List<SJ>,
    adding: MutableState<Boolean>,
) = RoutesEditorAddForm(model, eventChoice, customEvents, customer, channelId, scope, installId, hook, routes, adding)(this)

/** The routing rules of one Stripe webhook. */
@Composable
internal fun RoutesEditor(webhook: SJ, installId: String, model: AppsModel) {
    val scope = rememberCoroutineScope()
    val adding = remember { mutableStateOf(false) }
    val eventChoice = remember { mutableStateOf("*") }
    val customEvents = remember { mutableStateOf("") }
    val customer = remember { mutableStateOf("") }
    val channelId = remember { mutableStateOf("") }
    AppsBox {
        RoutesEditorContent(webhook["routes"].array, adding, model, scope, installId, webhook, eventChoice, customEvents, customer, channelId)(this)
    }
}

/** One chip per app event type, in the subscription form's flow row. */
@Composable
internal fun FlowRowScope.subscriptionsEventTypesContent(eventTypes: MutableState<List<String>>) = EventTypeChipsContent(eventTypes)()

/** The frame of an app card: a bordered row its parts are laid in. */
@Composable
internal fun CardShell(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Palette.card, ContinuousShape(12.dp))
            .border(1.dp, Palette.hairline, ContinuousShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** An app's tile: its accent colour (or the field colour) with the name's first letter. */
@Composable
internal fun AppIcon(name: String, iconUrl: String?, accentColor: String?, size: Dp = 40.dp) {
    val fill = accentColor?.removePrefix("#")?.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Palette.field
    Box(Modifier.size(size).background(fill, ContinuousShape(size / 4)), contentAlignment = Alignment.Center) {
        Text(
            name.take(1).uppercase(),
            style = Type.sans((size.value * 0.42f).sp, FontWeight.SemiBold, if (accentColor != null) Color.White else Palette.ink),
        )
    }
}

/** A loading placeholder card. */
@Composable
internal fun SkeletonRow() {
    CardShell { MSBodySkeleton(2) }
}

/** No apps yet: a note and the create action. */
@Composable
internal fun EmptyApps(onCreate: () -> Unit) {
    DashedBox {
        MSText("No apps yet. Create one to post messages, receive webhooks or subscribe to events.")
        MSButton(label = "Create app", icon = Icon.plus.asset, kind = SettingsButtonKind.Outline, onClick = onCreate)
    }
}

/** An installed app's card; tapping opens it. */
@Composable
internal fun AppCard(app: SJ, onOpen: () -> Unit) {
    Box(Modifier.tap(onClick = onOpen)) {
        CardShell {
            AppIcon(app["name"].str, app["iconUrl"].text, app["accentColor"].text)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(app["name"].str, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                app["description"].text?.let { Text(it, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 2) }
            }
        }
    }
}

/** A first-party app's card action: opens it when installed, else connects it. */
internal fun appAction(scope: CoroutineScope, model: AppsModel, slug: String, app: SJ, state: MutableState<String?>) {
    val installed = app["installId"].text
    if (installed != null) state.value = installed else scope.launch { connectApp(model, slug, state) }
}

/** Reloads an app's API tokens. */
internal suspend fun tokensSectionLoad(installId: String, tokens: MutableState<List<SJ>>) {
    tokens.value = listIn(SettingsHTTP.tryGet("/api/messaging/apps/$installId/tokens"), "tokens")
}
