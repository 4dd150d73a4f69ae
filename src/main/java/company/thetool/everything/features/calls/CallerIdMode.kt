/*
 * Pairs a caller-ID option's value with its label, detail text and icon.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.ui.kit.Icon

internal data class CallerIdMode(
    val value: String,
    val label: String,
    val detail: String,
    val icon: Icon,
)
