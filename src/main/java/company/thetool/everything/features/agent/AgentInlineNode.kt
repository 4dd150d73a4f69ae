package company.thetool.everything.features.agent

sealed class AgentInlineNode {
    data class Text(val text: String, val style: AgentTextStyle) : AgentInlineNode()

    /** Styled run that links to an in-app path. */
    data class InternalLink(val path: String, val label: String, val style: AgentTextStyle) : AgentInlineNode()

    data class Code(val text: String) : AgentInlineNode()
    data class Record(val kind: String, val id: String, val label: String) : AgentInlineNode()
    data class Source(val ref: AgentSourceRef) : AgentInlineNode()

    /** Several source citations shown as one chip, kept in [refs]. */
    data class Sources(val refs: List<AgentSourceRef>) : AgentInlineNode()
    /**
     * Names one field of a record by kind and id.
     */
    data class Field(val kind: String, val id: String, val field: String, val label: String) : AgentInlineNode()

    /**
     * True for records, fields and source citations; text, internal links and code are never
     * chips.
     */
    val isChip: Boolean
        get() = this is Record || this is Field || this is Source || this is Sources
}
