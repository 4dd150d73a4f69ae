/*
 * Holds bold, italic and strike flags for a text span, and union combines two such styles.
 */
package company.thetool.everything.features.agent

/** Stackable span style. */
data class AgentTextStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val strike: Boolean = false,
) {
    /**
     * Each flag is set if either style sets it, so nested spans keep outer styles.
     */
    fun union(o: AgentTextStyle) = AgentTextStyle(
        bold = bold || o.bold,
        italic = italic || o.italic,
        strike = strike || o.strike,
    )
}
