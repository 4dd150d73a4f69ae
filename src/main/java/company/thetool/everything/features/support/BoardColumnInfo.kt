/*
 * Plain value holder for one board column: its value, label, color and count.
 */
package company.thetool.everything.features.support

data class BoardColumnInfo(val value: String, val label: String, val color: String, val count: Int)
