package company.thetool.everything.features.sequences

/** Summary of a sequence's current step. */
data class SeqCurrentStep(val id: String, val stepType: String, val position: Int?, val executionMode: String?)
