package company.thetool.everything.features.calls

import androidx.compose.runtime.Composable

/** Renders the caller-ID mode pill with icon and label. */
@Composable
internal fun CallerIdModePill(active: CallerIdMode) { SelectPill(active.label, active.icon) }
