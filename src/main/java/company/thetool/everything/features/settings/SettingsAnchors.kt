package company.thetool.everything.features.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Maps in-page anchor `id`s to their measured y offset and holds the
 * anchor currently being flashed.
 */
class SettingsAnchors {
    /**
     * Both are Compose state, so composables reading them recompose when they change.
     */
    val offsets = mutableStateMapOf<String, Int>()
    var flash by mutableStateOf<String?>(null)
}
