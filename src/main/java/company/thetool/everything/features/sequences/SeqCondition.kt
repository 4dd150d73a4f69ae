package company.thetool.everything.features.sequences

/** A condition option, with the [group] it belongs to. */
data class SeqCondition(val value: String, val label: String, val nodeLabel: String, val group: String)
