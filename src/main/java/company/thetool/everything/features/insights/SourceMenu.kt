/*
 * Builds a composable source picker whose options depend on sourceKind, writing the chosen value
 * into the shared widget config.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Source menu. Options come from the deal or contact source definitions,
 * depending on the source kind.
 */
private fun sourceMenu(cat: J, sourceKind: String, configState: MutableState<WidgetSpec.Config>) = @Composable {
    var config by configState
    // Only "deal" selects deal_sources; every other kind, including unexpected ones, falls back to
    // contact_sources.
    val field = if (sourceKind == "deal") "deal_sources" else "contact_sources"
    // Entries lacking value text are dropped; a missing label shows the value.
    val opts = cat[field].array.mapNotNull { t ->
        t["value"].text?.let { Triple(it, t["label"].text ?: it, true) }
    }
    BuilderMenu(
        listOf(Triple("", "Any source", true)) + opts,
        config.source ?: "",
        remember { { v: String -> config = config.copy(source = v.takeUnless { it.isEmpty() }) } },
    )
}
