/*
 * Serializable text styling settings, whose defaults apply to any field the serialized input
 * omits.
 */
package company.thetool.everything.features.contracts

import kotlinx.serialization.Serializable

@Serializable
data class TBTextStyle(
    val fontFamily: String = "var(--font-geist-sans), sans-serif",
    val fontSize: Double = 14.0,
    val fontWeight: Double = 400.0,
    val color: String = "#403F3D",
    val textAlign: String = "left",
    val lineHeight: Double = 1.5,
)
