package company.thetool.everything.features.agent

/**
 * What a saveable field chip edits: the table and column that hold the value, plus
 * whether the field is a stage field.
 */
data class AgentFieldChipSpec(val table: String, val column: String, val stage: Boolean)
