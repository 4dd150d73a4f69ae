/*
 * Holds one conversation turn: its text and whether the user spoke it.
 */
package company.thetool.everything.features.calls

internal data class Turn(
    val user: Boolean,
    val text: String,
)
