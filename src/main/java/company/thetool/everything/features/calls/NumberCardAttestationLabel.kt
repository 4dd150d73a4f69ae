/*
 * Labels the trigger "SHAKEN" plus the letter, or "Attestation ?" when none is set.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.Composable

/** The attestation menu's trigger. */
internal class NumberCardAttestationLabel(
    private val att: String,
) {
    @Composable
    operator fun invoke() {
        SelectPill(if (att.isEmpty()) "Attestation ?" else "SHAKEN $att", null)
    }
}
