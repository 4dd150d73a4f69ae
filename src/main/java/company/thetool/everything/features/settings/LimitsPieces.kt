package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The member usage limits: the filter choices, the load, the lock and limit saves, and one row.

internal val filterOptions: List<PickerOption> = listOf(
    PickerOption("locked", "Locked"),
    PickerOption("limited", "Has a limit"),
    PickerOption("unlimited", "No limit"),
)

/** Adds [id] to the filters, or takes it out when it is there. */
internal fun toggle(filters: MutableState<Set<String>>, id: String) {
    filters.value = if (id in filters.value) filters.value - id else filters.value + id
}

/** Each member's limits and usage (GET /api/usage/members); a failed read leaves the list as it was. */
internal suspend fun loadMembers(members: MutableState<List<MemberLimit>>) {
    val res = SettingsHTTP.tryGet("/api/usage/members") ?: return
    members.value = (res["members"].array.ifEmpty { res.array }).map(MemberLimit::from)
}

private fun saveLimits(scope: CoroutineScope, reload: () -> Unit, id: String, body: Map<String, Any?>) {
    scope.launch {
        try {
            SettingsHTTP.patch("/api/usage/members/$id", body)
        } catch (e: Exception) {
            SettingsToaster.error(e, "Could not save that")
            // The local change is dropped by reading the server's values again.
            reload()
        }
    }
}

/** Locks or unlocks one member, shown at once. */
internal fun setLocked(onChange: (List<MemberLimit>) -> Unit, members: List<MemberLimit>, scope: CoroutineScope, reload: () -> Unit, id: String, locked: Boolean) {
    onChange(members.map { if (it.id == id) it.copy(locked = locked) else it })
    saveLimits(scope, reload, id, mapOf("locked" to locked))
}

/** Sets one member's weekly_limit or monthly_limit from typed text; blank means no limit. */
internal fun setLimit(onChange: (List<MemberLimit>) -> Unit, members: List<MemberLimit>, scope: CoroutineScope, reload: () -> Unit, id: String, field: String, raw: String) {
    val text = raw.trim()
    val value = if (text.isEmpty()) null else text.toIntOrNull()?.takeIf { it >= 0 }
    if (text.isNotEmpty() && value == null) {
        SettingsToaster.error("Enter a whole number")
        return
    }
    onChange(members.map {
        if (it.id != id) it
        else if (field == "weekly_limit") it.copy(weeklyLimit = value) else it.copy(monthlyLimit = value)
    })
    saveLimits(scope, reload, id, mapOf(field to value))
}

/** One member: name, this week's and month's usage against its limits, and the lock switch. */
@Composable
internal fun LimitRow(m: MemberLimit, onLocked: (Boolean) -> Unit, onLimit: (String, String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(m.name, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
            m.email?.let { Text(it, style = Type.sans(11.sp, color = Palette.secondary)) }
        }
        LimitField("${m.weeklyUsed} /", m.weeklyLimit) { onLimit("weekly_limit", it) }
        LimitField("${m.monthlyUsed} /", m.monthlyLimit) { onLimit("monthly_limit", it) }
        SettingsSwitch(checked = m.locked, label = "Locked", onChange = onLocked)
    }
}

@Composable
private fun LimitField(used: String, limit: Int?, onDone: (String) -> Unit) {
    val draft = remember(limit) { mutableStateOf(limit?.toString() ?: "") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(used, style = Type.sans(12.sp, color = Palette.secondary))
        Box(Modifier.width(64.dp)) {
            SettingsField(
                value = draft.value,
                onValueChange = { draft.value = it },
                placeholder = "∞",
                keyboardType = KeyboardType.Number,
                onAction = { onDone(draft.value) },
            )
        }
    }
}
