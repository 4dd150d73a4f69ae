/*
 * Holds the label tables and formatters for internal analytics reports, pairing each report,
 * product, period, funnel-stage and billing key with its display text. Chosen keys are saved to
 * and read from the app preferences as strings, and any failure there is silently ignored. path
 * turns a tab, period and product key into a request path. The formatters turn doubles or J values
 * into display text, showing "-", "0" or nothing when there is no data.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.EverythingApp
import java.text.NumberFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

internal object AdminReports {
    val tabs = listOf(
        "funnel" to "Funnel",
        "signups" to "Sign-ups",
        "engagement" to "Engagement",
        "users" to "Users",
        "workspaces" to "Workspaces",
        "activation" to "Activation",
        "features" to "Features",
        "email-ops" to "Email Ops",
        "phone-ops" to "Phone Ops",
        "referrals" to "Referrals",
        "ads" to "Ads",
    )
    val products = listOf(
        "all" to "All products",
        "everything" to "Everything",
        "contact-info" to "Contact info",
        "connectors" to "LinkedIn / X / Reddit connectors",
    )
    /**
     * Only these tabs add a product filter to the request path; other tabs ignore the product
     * choice.
     */
    val productTabs = setOf("funnel", "signups", "engagement", "users", "features")
    val periods = listOf(
        "this_week" to "This week",
        "last_week" to "Last week",
        "this_month" to "This month",
        "last_month" to "Last month",
        "this_quarter" to "This quarter",
        "this_year" to "This year",
        "all_time" to "All time",
    )
    val stoppedAt = mapOf(
        "signed_up" to "No extension",
        "extension" to "Stuck in onboarding",
        "onboarded" to "Hit the paywall, no trial",
        "trial" to "Trial, not paid yet",
        "paid" to "Paid",
    )
    val billing = mapOf(
        "paid" to "Paying",
        "trialing" to "Trialing",
        "past_due" to "Past due",
        "canceled" to "Canceled",
        "cancel_scheduled" to "Cancels at period end",
    )

    /**
     * Returns the fallback when reading throws or yields null.
     */
    fun pref(key: String, fallback: String): String =
        runCatching { EverythingApp.prefs.getString(key, fallback) }.getOrNull() ?: fallback

    fun save(key: String, value: String) {
        runCatching { EverythingApp.prefs.edit().putString(key, value).apply() }
    }

    fun path(tab: String, period: String, product: String, today: LocalDate = LocalDate.now(ZoneOffset.UTC)): String {
        if (tab == "ads") {
            // Ads use a date window instead of a period key, and an unknown period falls back to
            // 30 days; for example, this_week sets since to seven days before today and until to
            // today.
            val days = mapOf("this_week" to 7L, "last_week" to 14L, "this_month" to 30L, "last_month" to 60L, "this_quarter" to 90L, "this_year" to 365L, "all_time" to 730L)[period] ?: 30L
            return "/api/internal/ads?since=${today.minusDays(days)}&until=$today"
        }
        // For example, tab funnel with this_week and everything gives
        // period=this_week&product=everything; the product "all" adds no product filter.
        return "/api/internal/analytics/$tab?period=$period${if (tab in productTabs && product != "all") "&product=$product" else ""}"
    }

    fun delta(curr: Double, prev: Double): String {
        // A zero or negative base shows no change, which also avoids dividing by zero.
        if (prev <= 0) return ""
        val p = ((curr - prev) / prev * 100).roundToInt()
        // For example, 110 against 100 gives " +10%", and a change that rounds to zero shows
        // nothing.
        return if (p == 0) "" else " ${if (p > 0) "+" else ""}$p%"
    }

    fun duration(hours: Double?): String = when {
        hours == null -> "-"
        // For example, 0.5 hours gives 30m, tiny values still show 1m, and 72 hours gives 3d.
        hours < 1 -> "${max(1, (hours * 60).roundToInt())}m"
        hours < 48 -> "${hours.roundToInt()}h"
        else -> "${(hours / 24).roundToInt()}d"
    }

    /**
     * Reads the value as a fraction, so 0.1234 shows 12.3%, and a non-numeric value shows "-".
     */
    fun rate(v: J): String = v.double?.let { "%.1f%%".format(Locale.US, it * 100) } ?: "-"

    /**
     * Unlike rate, the value is already a percentage, and a missing one shows 0%.
     */
    fun pct(v: J): String = "${(v.double ?: 0.0).roundToInt()}%"

    /**
     * For example, "email-ops" becomes "Email ops", with only the first letter capitalised.
     */
    fun pretty(key: String): String = key.replace("_", " ").replace("-", " ").trim().replaceFirstChar { it.uppercase() }

    /** A field the server may send as a number or a string. */
    fun value(v: J): String = v.string?.takeIf { v.double == null } ?: v.double?.let { n ->
        if (n == Math.rint(n)) NumberFormat.getIntegerInstance(Locale.US).format(n.toLong()) else String.format(Locale.US, "%.1f", n)
    } ?: "0"
}
