/*
 * Holds fixed lookup tables for team activity: period keys paired with their display labels in
 * list order, and the leading icon for each event type.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.ui.kit.Icon

/**
 * Two event types, status_changed and assigned, share the refresh icon, and any event type missing
 * from the map has no icon entry.
 */
object TeamActivityPeriods {
    /** The period keys with their labels. */
    val all = listOf(
        "this_week" to "This week",
        "last_week" to "Last week",
        "this_month" to "This month",
        "last_month" to "Last month",
        "this_quarter" to "This quarter",
        "this_year" to "This year",
        "all_time" to "All time",
    )

    /** Leading icon per event type. */
    val eventIcons: Map<String, Icon> = mapOf(
        "session_start" to Icon.play,
        "sign_in" to Icon.signOut,
        "data_export" to Icon.download,
        "email_verified" to Icon.mail,
        "enrichment_run" to Icon.sparkles,
        "created" to Icon.plus,
        "updated" to Icon.edit,
        "deleted" to Icon.trash,
        "completed" to Icon.check,
        "status_changed" to Icon.refresh,
        "assigned" to Icon.refresh,
    )
}
