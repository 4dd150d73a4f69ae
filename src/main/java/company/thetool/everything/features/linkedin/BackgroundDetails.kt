/*
 * Renders the background-running section of a card: a label, a note on why Android pauses apps,
 * and a button that hands off to the activity's battery-optimization request; it extends
 * ColumnScope, so it must be placed inside a Column.
 */
package company.thetool.everything.features.linkedin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.CardLabel
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Type

@Composable
internal fun ColumnScope.BackgroundDetails(activity: MainActivity) {
    CardLabel("Background")
    Spacer(Modifier.height(10.dp))
    Text(
        "Android pauses apps to save battery. Let Everything run unrestricted so queued work goes " +
        "out while the phone is in your pocket.",
        style = Type.secondary,
    )
    Spacer(Modifier.height(14.dp))
    // The tap only calls into the activity, which handles whatever prompt or result follows.
    OatButton("Allow background running") { activity.askToIgnoreBatteryOptimizations() }
}
