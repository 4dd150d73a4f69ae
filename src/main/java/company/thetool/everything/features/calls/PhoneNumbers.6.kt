package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MenuScope
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private fun isOn(state: MutableState<Boolean>): Boolean = state.value

private fun setOn(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isActive(state: MutableState<Boolean>): Boolean = state.value

private fun setActive(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun numbers(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value

private fun selectedName(state: MutableState<String?>): String? = state.value

private fun selectedId(state: MutableState<String?>): String? = state.value

private fun pending(state: MutableIntState): Int = state.intValue

/** Fire-and-forget PATCH of /api/profile/phone-settings; failures are ignored. */
private fun updatePhoneSettings(scope: CoroutineScope, patch: Map<String, Any?>) = scope.launch {
    // Exceptions stay inside the launched coroutine, so a failed PATCH never reaches the scope's
    // handler and the local selection set beforehand is kept.
    runCatching { Api.patchJson("/api/profile/phone-settings", patch) }
}

/**
 * A friendly name wins; otherwise the formatted phone_number is shown, and a missing one is
 * formatted as an empty string.
 */
private val callerIdLabel: (JsonObject) -> String = { number ->
    str(number, "friendly_name") ?: PhoneFormat.display(str(number, "phone_number").orEmpty())
}

/** Caller-ID menu items: "auto" plus one per number; picking one saves it as the default. */
private fun MenuScope.callerIdMenu(
    numbers: List<JsonObject>,
    selection: MutableState<String?>,
    scope: CoroutineScope,
) {
    // Marked selected whenever no id is stored.
    item("Auto (first available)", selected = selectedId(selection) == null) {
        // A null id stands for auto; the patch sends the key with an explicit null rather than
        // leaving it out.
        setSelectedId(selection, null); updatePhoneSettings(scope, mapOf("defaultCallNumberId" to null))
    }
    for (n in numbers) {
        // When id is null, this item shows as selected together with Auto, and picking it saves
        // null.
        val id = str(n, "id")
        item(callerIdLabel(n), selected = selectedId(selection) == id) {
            setSelectedId(selection, id); updatePhoneSettings(scope, mapOf("defaultCallNumberId" to id))
        }
    }
}

/** A capsule dropdown trigger: optional icon, the text and a chevron. */
@Composable
fun SelectPill(text: String, leadingIcon: Icon? = null) {
    Row(
        Modifier.height(38.dp).clip(capsule)
            .background(Palette.searchFill).border(1.dp, Palette.searchBorder, capsule)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Skipped when null; the chevron is always shown.
        leadingIcon?.let { IconView(it, 14.dp, tint = Palette.secondary) }
        // A single line keeps long labels from growing the pill past its fixed 38dp height.
        Text(text, maxLines = 1, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        IconView(Icon.chevronDown, 11.dp, tint = Palette.secondary)
    }
}

/** A lightly tinted, bordered, continuous-cornered container for grouped content. */
@Composable
private fun WellBox(content: @Composable ColumnScope.() -> Unit) {
    // Clip and border use the same 16dp shape, so the stroke follows the clipped corners.
    Column(
        Modifier.fillMaxWidth()
            .clip(ContinuousShape(16.dp))
            .background(Palette.ink.copy(alpha = 0.03f))
            .border(1.dp, Palette.hairline.copy(alpha = 0.6f), ContinuousShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
    )
}

/** The quiet accent toggle. */
@Composable
fun BrandSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = { Haptic.selection(); onChange(it) },
        colors = SwitchDefaults.colors(
            checkedThumbColor = androidx.compose.ui.graphics.Color.White, checkedTrackColor = Palette.sage,
            checkedBorderColor = androidx.compose.ui.graphics.Color.Transparent,
            uncheckedThumbColor = androidx.compose.ui.graphics.Color.White, uncheckedTrackColor = Palette.oat,
            uncheckedBorderColor = androidx.compose.ui.graphics.Color.Transparent,
        ),
    )
}
