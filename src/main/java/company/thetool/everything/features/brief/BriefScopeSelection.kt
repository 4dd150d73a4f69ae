package company.thetool.everything.features.brief

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/// The currently selected brief scope and its label; null until a choice
/// has been reported.
object BriefScopeSelection {
    /**
     * Compose snapshot state, so composables reading value, label or greeting recompose when
     * either is set.
     */
    var value: String? by mutableStateOf(null)
    var label: String? by mutableStateOf(null)

    /// The greeting for the current scope: the first word of the label for a
    /// personal scope, the whole label otherwise. Null until both value and
    /// label are set.
    val greeting: String?
        get() {
            val value = value ?: return null
            val label = label ?: return null
            // Only the text before the first space is kept. A label starting with a space gives an
            // empty greeting.
            return if (value.startsWith("personal:")) label.split(" ").first() else label
        }
}
