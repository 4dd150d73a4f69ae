package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type.sans
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject

// Named readers for the screen's state holders.
private fun readNumbers(state: MutableState<List<JsonObject>?>) = state.value
private fun readPendingNumber(state: MutableState<JsonObject?>) = state.value

/**
 * Loads the numbers and the default SMS number id from the phone settings in parallel.
 * A failed numbers request keeps the list already shown.
 */
private suspend fun loadPhoneNumbers(
    scope: CoroutineScope,
    numbers: MutableState<List<JsonObject>?>,
    defaultSmsId: MutableState<String?>,
) {
    // Both requests start before either is awaited, so they run at the same time. runCatching
    // turns any failure into null instead of throwing.
    val n = scope.async { runCatching { Api.getJson("/api/twilio/numbers", auth = true) }.getOrNull() }
    val s = scope.async { runCatching { Api.getJson("/api/profile/phone-settings", auth = true) }.getOrNull() }
    // A failed numbers request keeps the list already held; only when there is none yet does it
    // fall back to an empty list, so the state is non-null after the first load even if that load
    // fails.
    val list = n.await()?.objects() ?: readNumbers(numbers) ?: emptyList()
    setNumbers(numbers, list)
    // A failed settings request passes null into str here.
    setDefaultSmsId(defaultSmsId, s.await().str("defaultSmsNumberId"))
}

/** Rounded card with a title and a subtitle above the section's content. */

@Composable
private fun SectionCard(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The gutter padding comes before clip and background, so it sits outside the card. The 16dp
    // padding after them sits inside it.
    Column(
        Modifier
            .padding(horizontal = Metrics.gutter)
            .fillMaxWidth()
            .clip(ContinuousShape(22.dp))
            .background(Palette.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = sans(16.sp, FontWeight.SemiBold, Palette.ink))
        Text(subtitle, style = sans(13.sp, color = Palette.secondary))
        // Together with spacedBy(6.dp) this gives 6 + 8 + 6 = 20dp between the subtitle and the
        // first content item.
        Spacer(Modifier.height(8.dp))
        content()
    }
}

@Composable
private fun FieldLabel(text: String) =
    Text(
        text.uppercase(),
        style = sans(11.sp, FontWeight.Medium, Palette.muted),
        modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
    )

@Composable
private fun ReadOnlyField(value: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(12.dp))
            .background(Palette.subtle)
            .padding(horizontal = Metrics.gutter, vertical = Metrics.gutter),
    ) {
        Text(value, style = sans(14.sp, color = Palette.ink))
    }
}

@Composable
private fun TextFieldBox(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(12.dp))
            .background(Palette.subtle)
            .padding(horizontal = Metrics.gutter, vertical = Metrics.gutter),
    ) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            singleLine = true,
            textStyle = sans(14.sp).copy(color = Palette.ink),
            cursorBrush = SolidColor(Palette.ink),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, style = sans(14.sp, color = Palette.muted))
                inner()
            },
        )
    }
}

@Composable
private fun RowScope.TinyButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .weight(1f)
            .clip(ContinuousShape(20.dp))
            .background(Palette.subtle)
            .border(1.dp, Palette.hairline, ContinuousShape(20.dp))
            .clickable(enabled = enabled) { onClick() }
            .heightIn(min = 34.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = sans(12.sp, FontWeight.Medium, Palette.ink))
    }
}
