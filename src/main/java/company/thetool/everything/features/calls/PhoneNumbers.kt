package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Both spellings of the toll-free type map to one label, so either form the server sends displays
 * the same way.
 */
private val typeLabels = mapOf(
    "local" to "Local",
    "tollFree" to "Toll-free",
    "toll_free" to "Toll-free",
    "mobile" to "Mobile"
)

/** Caller-ID strategies. */
private val callerIdModes = listOf(
    CallerIdMode("local_presence", "Match the prospect's area code", "Dial from a number with the same area code when you have one. US and Canada only.", Icon.mapPin),
    CallerIdMode("rotate", "Rotate across my numbers", "Spread calls over your own numbers to protect deliverability.", Icon.refresh),
    CallerIdMode("fixed", "Always use one number", "Every outbound call shows the same caller ID.", Icon.pin)
)

/** Whether the number's capabilities flag [kind] as true. A missing flag counts as not capable. */
fun JsonObject.capable(kind: String): Boolean =
    obj("capabilities").bool(kind) == true

/**
 * The main Phone Numbers screen, with its three tabs — Numbers, Caller ID, Texting — and the import, forwarding and release sheets.
 *
 * @param bottom Extra bottom padding for the list.
 */
@Composable
fun PhoneNumbersView(bottom: Dp) {
    // The starting tab comes from the saved "calls.numbers.tab" preference and falls back to
    // "numbers" when nothing is stored.
    var tab by remember { mutableStateOf(EverythingApp.prefs.getString("calls.numbers.tab", "numbers")!!) }
    // Null means the first load has not finished and shows the loader. An empty list means it
    // finished with no numbers or failed.
    var numbers by remember { mutableStateOf<List<JsonObject>?>(null) }
    var smsDefault by remember { mutableStateOf<String?>(null) }
    var importing by remember { mutableStateOf(false) }
    var forwarding by remember { mutableStateOf<JsonObject?>(null) }
    var releasing by remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()

    // Fetches the numbers and the SMS sender default in parallel. If either request throws, the
    // surrounding scope cancels the other request.
    suspend fun load() {
        try {
            coroutineScope {
                val lNums = async { Api.getJson("/calls/phone-numbers") }
                // A missing or failed sender-default lookup gives null rather than an error, so it
                // never blocks the numbers list.
                val lSms = async { Api.getOrNull("/calls/sms/sender-default")?.str("number") }
                val nums = lNums.await()
                smsDefault = lSms.await()
                // A missing "phone_numbers" array gives an empty list, and entries that are not
                // objects are dropped.
                numbers = nums.arr("phone_numbers")?.filterIsInstance<JsonObject>() ?: emptyList()
            }
        } catch (e: HttpError) {
            // Only HttpError is caught. It turns into the empty state so the loader never spins
            // forever. Other exceptions propagate, and smsDefault keeps its earlier value.
            numbers = emptyList()
        }
    }

    LaunchedEffect(Unit) { load() }

    PullRefresh(onRefresh = { load() }) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 4.dp, bottom = bottom + 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // This local copy lets the checks below smart-cast the delegated state.
            val nums = numbers
            when {
                nums == null -> item { EverythingLoader() }
                nums.isEmpty() -> item {
                    EuEmpty(
                        "No numbers yet",
                        "You reach out on one of the numbers you bring to Everything and get an agent on it in minutes. Nothing here yet, so start with a free local number.",
                        "Get my first number",
                        Icon.plus
                    ) { importing = true }
                }
                else -> {
                    // The header and tabs exist only when there is at least one number, so an
                    // empty account only sees the empty state.
                    item(key = "header") {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            ScreenHeader(
                                eyebrow = "Everything · Phone Numbers",
                                title = "Your destinations",
                                subtitle = "Your outbound footprint — unmanned dials from these numbers.",
                                actionLabel = EUIcon("plus"),
                                onAction = { importing = true }
                            )
                            SegmentedTabs(
                                selected = tab,
                                options = listOf(
                                    Pair("numbers", "Numbers"),
                                    Pair("caller-id", "Caller ID"),
                                    Pair("texting", "Texting")
                                ),
                                onSelect = { tab = it }
                            )
                        }
                    }

                    // Any tab value other than "caller-id" or "texting", including an unexpected
                    // saved value, shows the numbers list.
                    when (tab) {
                        "caller-id" -> item(key = "callerid") {
                            CallerIdTab()
                        }
                        "texting" -> item(key = "texting") {
                            TextingTab(nums, smsDefault) {
                                // Local state changes right away, before the PATCH request
                                // completes.
                                smsDefault = it
                                scope.launch {
                                    Api.patchJson("/calls/sms/sender-default", obj { "number" to it })
                                }
                            }
                        }
                        else -> {
                            // Rows are keyed by id so their state follows the number across
                            // reloads. A missing id falls back to "".
                            items(nums, key = { it.str("id") ?: "" }) { n ->
                                NumberRow(
                                    number = n,
                                    smsDefault = smsDefault,
                                    onChanged = { scope.launch { load() } },
                                    onForwarding = { forwarding = n },
                                    onRelease = { releasing = n }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (importing) {
        ImportNumberSheet(
            added = { scope.launch { load() } },
            onDismiss = { importing = false }
        )
    }
    // Each sheet stays open while its state is non-null, and dismissing it clears that state.
    forwarding?.let { n ->
        ForwardingSheet(
            number = n,
            onSave = { scope.launch { load() } },
            onDismiss = { forwarding = null }
        )
    }
    releasing?.let { n ->
        StandardSheet(onDismiss = { releasing = null }) {
            SheetHeader("Release this number?", { releasing = null })
            Text(
                PhoneFormat.display(n.str("phone_number") ?: "") + " goes back to the carrier and stops billing. You cannot get it back, and calls or texts sent to it will no longer reach you.",
                modifier = Modifier.padding(horizontal = Metrics.gutter, vertical = 14.dp),
                style = Type.sans(15.sp, color = Palette.secondary, lineHeight = 21.sp)
            )
            Row(
                modifier = Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                QuietButton("Cancel", Modifier.weight(1f), { releasing = null })
                InkButton(
                    "Release",
                    color = Palette.danger,
                    textColor = Color.White,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        releasing = null
                        scope.launch {
                            val id = n.str("id") ?: ""
                            // The id and phone number are path-encoded, and the provider is sent
                            // alongside them in the query.
                            Api.deleteJson("/calls/phone-numbers/${EuFmt.encodePath(id)}?provider=${n.str("vapi_provider") ?: ""}&phone_number=${EuFmt.encodePath(n.str("phone_number") ?: "")}")
                            // Reloading after the delete makes the released number drop out of the
                            // list.
                            load()
                        }
                    }
                )
            }
        }
    }
}
