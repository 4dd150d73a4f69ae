/*
 * Shows one pill per carrier label on a number record, ordered by raw carrier key, then an
 * underlined link that calls onRecord to record a test call.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.tap

@Composable
internal fun NumberCardLabels(
    r: SJ,
    small: TextStyle,
    onRecord: () -> Unit,
) {
    r.get("labels").keys.sorted().forEach { rawCarrier ->
        val label = r.get("labels").get(rawCarrier).get("label").text
        // A carrier key not found in Health.carriers is shown as the raw key.
        val carrier = Health.carriers.firstOrNull { it.first == rawCarrier }?.second ?: rawCarrier
        // A missing label is displayed as clean; the problem tone comes only from Health.matches
        // with this keyword pattern.
        val bad = Health.matches(label ?: "", "spam|scam|fraud|suspect|nuisance|telemarket|robocall|potential")
        SettingsPill("$carrier: ${label ?: "clean"}", if (bad) SettingsTone.Problem else SettingsTone.Neutral)
    }

    Text(
        "Record a test call",
        style = small.copy(textDecoration = TextDecoration.Underline),
        modifier = Modifier.height(24.dp)
            .tap(action = onRecord),
    )
}
