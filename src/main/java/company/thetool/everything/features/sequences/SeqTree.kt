package company.thetool.everything.features.sequences

internal object SeqTree {

    /** Branch keys a rendered row should offer, in display order: a condition's met/not_met
     *  lanes, else the distinct non-blank keys its linked children carry. */
    private fun branchKeys(step: SeqStep, rows: List<SeqStep>): List<String> = when (step.stepType) {
        "condition" -> listOf("met", "not_met")
        else -> {
            val keys = mutableListOf<String>()
            for (r in rows) if (r.parentStepId == step.id) {
                val key = r.branchKey?.trim()
                // Keys are trimmed and deduplicated in first-seen row order. Null or blank keys
                // give no lane.
                if (!key.isNullOrEmpty() && key !in keys) keys.add(key)
            }
            keys
        }
    }

    // ─── #N numbering (pre-order walk of the whole forest) ──────────────

    /** step id → badge number. Every TOUCHPOINT gets the next number along its path in walk
     *  order; the branches of a step each continue from that step's number. Everything else
     *  gets none. */
    fun numbers(steps: List<SeqStep>): Map<String, Int> {
        val rows = steps.sortedBy { it.position }
        val out = HashMap<String, Int>()
        val visited = HashSet<String>()
        fun walk(layer: List<SeqStep>, n: Int) {
            var n = n
            for (s in layer) {
                if (!visited.add(s.id)) continue
                // Siblings continue from this step's number, not past its children's. Touchpoint A
                // with child B, then sibling C, gives A=1, B=2, C=2.
                if (SeqSteps.isTouchpoint(s.stepType)) out[s.id] = ++n
                for (key in branchKeys(s, rows)) walk(children(rows, s.id, key), n)
            }
        }
        walk(rows.filter { it.parentStepId == null }, 0)
        // Orphans, and steps reachable only through a cycle, restart numbering at 0.
        walk(rows.filter { it.id !in visited }, 0)   // orphans
        return out
    }

    // ─── Tree ↔ flat mapping ────────────────────────────────────────────

    private fun children(rows: List<SeqStep>, parent: String, key: String) =
        rows.filter { it.parentStepId == parent && it.branchKey == key }

    /** The flat rows, ordered by position → the node tree. A node with occupied branch lanes
     *  is a [Node.Fork]; a condition always is, even with no occupied lane. */
    fun build(steps: List<SeqStep>): List<Node> {
        val rows = steps.sortedBy { it.position }
        val numbers = numbers(rows)
        val visited = HashSet<String>()
        fun walk(layer: List<SeqStep>): List<Node> = layer.mapNotNull { s ->
            if (!visited.add(s.id)) return@mapNotNull null
            val branches = branchKeys(s, rows)
                .map { key -> key to walk(children(rows, s.id, key)) }
                .filter { (_, kids) -> kids.isNotEmpty() }
            when {
                // A touchpoint that becomes a Fork shows no #N, but numbers() still counted it, so
                // its branches continue past that number.
                s.stepType == "condition" || branches.isNotEmpty() ->
                    Node.Fork(s, forkLabel(s), branches)
                else -> Node.Step(s, numbers[s.id])
            }
        }
        val roots = walk(rows.filter { it.parentStepId == null })
        // Rows the first walk never reached follow the roots as top-level nodes.
        return roots + walk(rows.filter { it.id !in visited })
    }

    /** What a fork is called: the step's own `label` config, else for an AI step its kind
     *  label, else the condition type's node label, else "Condition". */
    fun forkLabel(step: SeqStep): String = step.cfg("label").text
        ?: if (step.stepType == "ai_step") SeqSteps.label("ai_step")
        else SeqConditions.find(step.cfg("condition_type").text)?.nodeLabel ?: "Condition"

    /** Lane caption: conditions use Yes/No, other steps keep the branch key itself. */
    fun branchLabel(type: String, branch: String): String = when (type) {
        "condition" -> if (branch == "met") "Yes" else "No"
        else -> branch
    }

    /** One row of the builder: a straight step or a fork. */
    sealed interface Node {
        val step: SeqStep
        /** A straight row. [number] is its #N, null for non-touchpoints. */
        data class Step(override val step: SeqStep, val number: Int?) : Node
        /** A splitting row: a condition (always) or a step with at least one occupied
         *  branch. Never numbered. [label] comes from [forkLabel]; [branches] holds the
         *  occupied lanes, keyed, in display order. */
        data class Fork(
            override val step: SeqStep,
            val label: String,
            val branches: List<Pair<String, List<Node>>>,
        ) : Node
    }
}
