package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.capsule

// Commits the typed value when the number field loses focus, then records the new focus state.
private fun integrationsNumberFieldFocusChanged(
    wasFocused: MutableState<Boolean>,
    precision: Int,
    onCommit: (Int) -> Unit,
    value: Int?,
    text: MutableState<String>,
    focusState: FocusState,
) {
    // Commits only when focus goes from focused to unfocused. An unfocused report while the field
    // was never focused commits nothing, and neither does gaining focus.
    if (wasFocused.value && !focusState.isFocused)
        integrationsNumberFieldCommit(precision, onCommit, value, text)
    // Recorded after the commit check so the next event is compared with this one. Setting it
    // first would make the check never see a focused-to-unfocused change.
    wasFocused.value = focusState.isFocused
}

// The number field's commit, as IntegrationsNumberField does it: the buffer is cleared, and a
// positive value that differs from [value] is handed on, capped at [precision] when that is above 0.
private fun integrationsNumberFieldCommit(precision: Int, onCommit: (Int) -> Unit, value: Int?, text: MutableState<String>) {
    val parsed = text.value.toIntOrNull()
    text.value = ""
    if (parsed != null && parsed >= 1 && parsed != value) onCommit(if (precision > 0) minOf(parsed, precision) else parsed)
}

/** Skeleton placeholder for an integration's detail row, with an optional logo block. */
@Composable
internal fun IntegrationsDetailSkeleton(showLogo: Boolean = true) = SkeletonPulse {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // Without the logo, spacedBy adds no gap, so the text bars start at the row's edge.
        if (showLogo) {
            Box(Modifier.size(40.dp).background(Palette.skeleton, ContinuousShape(12.dp)))
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Box(Modifier.size(90.dp, 14.dp).background(Palette.skeleton, capsule))
            Box(Modifier.size(220.dp, 11.dp).background(Palette.skeleton, capsule))
            Box(Modifier.size(130.dp, 32.dp).background(Palette.skeleton, capsule))
        }
    }
}


/** Sheet with a title header, a detail note and the caller's content below it. */
@Composable
internal fun KeySheet(title: String, detail: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    StandardSheet(onDismiss, true) {
        SheetHeader(title, onDismiss)
        // The header sits outside this scrolling column, so it stays fixed while the note and
        // content scroll.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 18.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SettingsNote(detail, size = 14)
            content()
        }
    }
}
