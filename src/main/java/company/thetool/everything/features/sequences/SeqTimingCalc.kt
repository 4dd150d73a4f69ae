package company.thetool.everything.features.sequences

/**
 * Derived timing for a sequence's steps: a walk down the step tree that accumulates the
 * `delay_minutes` preceding each step.
 *
 * A step's day : its cumulative delay converted to whole calendar days
 *   (`minutes / 1440 + 1`, so minute 0 is day 1; a 1-min delay = day 1,
 *   minute 1440 = day 2). Every step reached by the walk, orphans included, carries one.
 *
 * A step's touchpoint : its 1-based ordinal among the touchpoint steps on its path
 *   (null for non-touchpoints).
 */
internal object SeqTimingCalc {

    /**
     * Timing for every step, keyed by step id. Walks the TREE (not the flat list): siblings in
     * a layer follow one another, so delays accumulate along the layer and down parent→child;
     * touchpoints are numbered 1.. in walk order. Both branches of a `condition` step fire once
     * its `wait_for_minutes` has passed; the not_met branch's day also counts that wait.
     */
    fun timing(steps: List<SeqStep>): Map<String, SeqTiming> {
        /** Day bucket for [minutes] cumulative delay: whole days + 1, minute 0 → day 1. */
        fun dayOf(minutes: Int): Int = minutes / 1440 + 1

        /** Children of [parent] on its [key] branch. */
        fun kids(rows: List<SeqStep>, parent: String, key: String) =
            rows.filter { it.parentStepId == parent && it.branchKey == key }

        val out = HashMap<String, SeqTiming>()
        val visited = HashSet<String>()
        val roots = steps.filter { it.parentStepId == null }
        // [dayMin] = minutes at which the layer is reached; [fireMin] = minutes at which it actually fires.
        fun walk(layer: List<SeqStep>, dayMin: Int, fireMin: Int, tp: Int) {
            var myDay = dayMin
            var myFire = fireMin
            var tp = tp
            for (step in layer) {
                // A step reached a second time (a shared id or a cycle) keeps its first timing and
                // does not add its delay again.
                if (!visited.add(step.id)) continue
                myDay += step.delayMinutes
                myFire += step.delayMinutes
                // [tp] is counted per layer. Each branch continues from this step's count, and
                // later siblings ignore the numbers its children used.
                val touchpoint = if (SeqSteps.isTouchpoint(step.stepType)) ++tp else null
                out[step.id] = SeqTiming(touchpoint, dayOf(myDay), dayOf(myFire))
                when (step.stepType) {
                    "condition" -> {
                        // A missing or non-numeric wait counts as 0, and fractional minutes are
                        // truncated.
                        val wait = step.cfg("wait_for_minutes").double?.toInt() ?: 0
                        val t = myFire + wait      // when the condition RESOLVES, per branch
                        walk(kids(steps, step.id, "met"), myDay, t, tp)
                        // E.g. myDay 0 and wait 2880: met children land on day 1 and not_met
                        // children on day 3, while both fire on day 3.
                        walk(kids(steps, step.id, "not_met"), myDay + wait, t, tp)
                    }
                    "ai_step" -> for (choice in SeqSteps.aiBranchChoices(step.config)) {
                        // AI branches add no wait and start from this step's own times.
                        walk(kids(steps, step.id, choice), myDay, myFire, tp)
                    }
                }
            }
        }
        walk(roots, 0, 0, 0)
        // Anything the walk missed (orphans, cycles, or children of other step types or branch
        // keys) is timed as one layer from minute 0, with delays accumulating in list order.
        val rest = steps.filter { it.id !in visited }
        walk(rest, 0, 0, 0)
        return out
    }

    /** DFS order for the canvas spine: parent then children; roots in sort order. */
    fun canvasOrder(rows: List<SeqStep>): List<SeqStep> {
        val sorted = rows.sortedBy { it.position }
        val visited = HashSet<String>()
        val result = ArrayList<SeqStep>()
        fun walk(layer: List<SeqStep>) {
            for (step in layer) { if (!visited.add(step.id)) continue; result.add(step)
                // Children of every branch key are mixed together in position order.
                walk(sorted.filter { it.parentStepId == step.id }) }
        }
        walk(sorted.filter { it.parentStepId == null })
        walk(sorted.filter { it.id !in visited })   // orphans
        return result
    }
}
