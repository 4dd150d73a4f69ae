/*
 * Shows the push-notification row of the notifications settings section, with a subtitle and
 * switch that reflect pushOn. Toggling the switch does not change pushOn here; it only opens the
 * system notification settings page for this app, so the switch shows whatever value pushOn
 * already holds.
 */
package company.thetool.everything.features.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

private class NotificationsSettingsSectionContent(
    private val pushOn: MutableState<Boolean>,
    private val context: Context,
) {

    /**
     * The ColumnScope parameter is not used; the row is emitted into whatever column the caller is
     * composing.
     */
    @Composable
    operator fun invoke(settingsSection: ColumnScope) {
        // Only the subtitle depends on pushOn, switching between the two texts on recomposition.
        SettingsRow(
            title = "Push on this device",
            subtitle =
                if (pushOn.value) {
                    "Alerts reach this device even when Everything is closed."
                } else {
                    "Turn this on to get alerts when Everything is closed."
                },
            icon = SG.smartphone,
            titleWeight = FontWeight.Medium,
            trailing = {
                val enabled = pushOn.value
                val onCheckedChange = remember(this, context) {
                    { _: Boolean ->
                        // Opens the system notification settings for this app; failures are ignored.
                        runCatching {
                            // The intent names this app's package so the system page opens for it,
                            // and FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context
                            // is not an Activity.
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                        // The explicit Unit makes the lambda return Unit instead of the Result
                        // produced by runCatching.
                        Unit
                    }
                }
                SettingsSwitch(
                    checked = enabled,
                    accessibilityLabel = "Push on this device",
                    onCheckedChange = onCheckedChange,
                )
            },
        )
    }
}
