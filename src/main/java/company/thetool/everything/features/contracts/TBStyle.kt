/*
 * Serializable style settings: two color strings, border width and radius, opacity and padding,
 * each with a default.
 */
package company.thetool.everything.features.contracts

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent property takes the default value given here.
 */
@Serializable
data class TBStyle(
    val backgroundColor: String = "transparent",
    val borderColor: String = "transparent",
    val borderWidth: Double = 0.0,
    val borderRadius: Double = 0.0,
    val opacity: Double = 1.0,
    val padding: Double = 8.0,
)
