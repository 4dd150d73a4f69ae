/*
 * Holds one caller ID choice with its value, label, detail text and icon.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.Icon

internal class CallerIdMode(val value: String, val label: String, val detail: String, val icon: Icon)
