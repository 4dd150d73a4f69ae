package company.thetool.everything.features.agent

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Follows the open chat's tool calls as their events arrive and plays their side effects
 * through [AgentToolActions]: a call marks what it writes ([AgentToolActions.onUse]), its result
 * settles that and may route the workspace ([AgentToolActions.onResult], handed to [onNavigate]).
 * Only calls of live runs act; the history of settled runs is never replayed.
 */
class AgentToolDecoder {
    /** What has been acted on already, so a handed-over decoder doesn't act twice. */
    data class State(
        val chatId: String? = null,
        val used: Set<String> = emptySet(),
        val resolved: Set<String> = emptySet(),
    )

    /** A disabled decoder ignores what it is fed. */
    var enabled: Boolean = true

    /** Receives the routes that finished calls earned. */
    var onNavigate: ((List<AgentNavigation>) -> Unit)? = null

    private var chatId: String? = null
    private val used = HashSet<String>()
    private val resolved = HashSet<String>()

    @JvmName("enable")
    fun setEnabled(on: Boolean) { enabled = on }

    val snapshot: State get() = State(chatId, used.toSet(), resolved.toSet())

    fun restore(state: State) {
        chatId = state.chatId
        used.clear(); used.addAll(state.used)
        resolved.clear(); resolved.addAll(state.resolved)
    }

    fun ingest(chat: String?, runs: List<AgentRun>, events: List<AgentRunEvent>) {
        if (!enabled) return
        if (chat != chatId) {
            chatId = chat
            used.clear(); resolved.clear()
        }
        val live = runs.filter { it.hasLiveStatus }.map { it.id }.toSet()
        if (live.isEmpty()) return
        // Calls by id, with their name and input, for matching results.
        val calls = HashMap<String, Pair<String?, JsonElement?>>()
        val navigations = ArrayList<AgentNavigation>()
        for (event in events.filter { it.runId in live }.sortedBy { it.seq }) {
            for (raw in event.blocks) {
                val block = raw as? JsonObject ?: continue
                when (block["type"].string) {
                    "tool_use" -> {
                        val id = block["id"].string ?: continue
                        val name = block["name"].string
                        calls[id] = name to block["input"]
                        if (used.add(id)) AgentToolActions.onUse(name, block["input"])
                    }
                    "tool_result" -> {
                        val id = block["tool_use_id"].string ?: continue
                        val (name, input) = calls[id] ?: continue
                        if (!resolved.add(id)) continue
                        AgentToolActions.onResult(name, input, block["content"])?.let { navigations.add(it) }
                    }
                }
            }
        }
        if (navigations.isNotEmpty()) onNavigate?.invoke(navigations)
    }
}
