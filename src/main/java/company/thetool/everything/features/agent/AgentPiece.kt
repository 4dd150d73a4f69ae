/*
 * Closed set of three piece kinds sharing an abstract key; Text and Thinking hold strings, Tools
 * holds calls.
 */
package company.thetool.everything.features.agent

sealed class AgentPiece {
    abstract val key: String

    data class Text(val text: String, override val key: String) : AgentPiece()
    data class Thinking(val text: String, override val key: String) : AgentPiece()
    data class Tools(val calls: List<AgentToolCall>, override val key: String) : AgentPiece()
}
