/*
 * Helpers for the integrations settings: opening the web integrations tab, checking whether an
 * email's domain is in the personal-domain set, day-month date and time formatting in the system
 * time zone, an attribution row, a monospace snippet and an external link opener. AttributionLine
 * passes its parsed date through gbDate.
 */
package company.thetool.everything.features.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Opens the integrations tab of the web settings, anchored at [id]. */
fun integrationsWebFlow(nav: AppNav, id: String) =
    SettingsWeb.open(nav, "/settings?tab=integrations#$id")

// ─── small helpers ───

// ---- Work email ----

fun isPersonalEmail(email: String): Boolean {
    val d = email.split("@").getOrNull(1)?.lowercase() ?: return false
    return d.isNotEmpty() && d in workspacePersonalDomains
}

// ---- formatting ----

fun gbDate(d: Instant, year: Boolean): String {
    // Index 0 is January, so monthValue 3 maps to "Mar".
    val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec")
    val z = d.atZone(ZoneId.systemDefault())
    // Day is not zero-padded: the fifth of March gives "5 Mar", plus " 2024" style year only when
    // year is true.
    val base = "${z.dayOfMonth} ${months[z.monthValue - 1]}"
    return if (year) "$base ${z.year}" else base
}

fun gbDateTime(d: Instant, year: Boolean): String {
    val datePart = gbDate(d, year)
    val timeFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.UK)
    // The 12-hour time is lowercased so the am/pm marker always reads in lower case after the
    // comma.
    val timePart = timeFmt.format(d.atZone(ZoneId.systemDefault())).lowercase()
    return "$datePart, $timePart"
}

// ─── shared bits ───

/** "Set up by <name> · <date>" line; renders nothing when both parts are missing. */
@Composable
fun AttributionLine(name: String?, iso: String?) {
    // A blank or whitespace-only name counts as missing.
    val who = name?.trim()?.takeIf { it.isNotEmpty() }
    val date = SJ.of(iso).date
    if (who == null && date == null) return
    val prefix = if (who != null) " by $who" else ""
    val suffix = if (date != null) " · ${gbDate(date, true)}" else ""
    // With a name but no date this gives "Set up by <name>"; with neither, the return above shows
    // nothing.
    val label = "Set up$prefix$suffix"
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconView(Icon.user, 14.dp, tint = Palette.secondary)
        Text(label, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Monospace code snippet. */
@Composable
fun CodeText(text: String) {
    Text(text, style = Type.sans(12.sp, color = Palette.ink).copy(fontFamily = FontFamily.Monospace))
}

/** Opens [url] in an external viewer; failures are ignored. */
fun openLink(url: String) {
    // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK; any exception, such
    // as no app handling the URL, is dropped.
    runCatching {
        EverythingApp.context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
