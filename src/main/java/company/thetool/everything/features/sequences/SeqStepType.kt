/*
 * Immutable record grouping a step kind's identifier, display text, channel and default mode.
 */
package company.thetool.everything.features.sequences

data class SeqStepType(
    val value: String,
    val label: String,
    val channel: String,
    val defaultMode: String,
)
