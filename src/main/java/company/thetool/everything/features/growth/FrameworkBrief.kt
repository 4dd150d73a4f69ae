/*
 * Builds the prompt text for a frameworks agent by joining a head constant, the shared GROUNDING
 * block and a task constant, then swapping in placeholder tokens with plain String.replace. The
 * library prompt only substitutes KINDLABEL, while the single-example prompt substitutes FWID and
 * then FWNAME. Replacement runs over the whole joined text, so every occurrence is filled, in any
 * of the three constants. Because FWID is replaced before the name is inserted, a name that itself
 * contains "FWID" is left as written.
 */
package company.thetool.everything.features.growth

/**
 * The frameworks agent brief: two prompts, sharing one grounding preamble.
 *
 * `KINDLABEL` is replaced by the active tab's label; `FWID`/`FWNAME` by the
 * framework row's id and name.
 */
internal object FrameworkBrief {
    /** "Write the examples" — fills every framework in the active tab still missing one. */
    fun library(kindLabel: String): String =
        (LIBRARY_HEAD + GROUNDING + LIBRARY_TASK).replace("KINDLABEL", kindLabel)

    /** "Write one example" — for a single framework row. Needs its `id`. */
    fun example(id: String, name: String): String =
        (EXAMPLE_HEAD + GROUNDING + EXAMPLE_TASK)
            .replace("FWID", id)
            .replace("FWNAME", name)

    /** Shared by both: where the facts are. */
    private const val GROUNDING = """Get the positioning from the workspace before writing a word:
- `get_sales_playbook` — value_props, target_personas, target_markets, competitive_notes. This is the primary source.
- `manage_record({resource: 'component', action: 'list'})` — the team's saved value props, pain points and social proof, already written in their voice.
- `get_icp_profiles` — persona pain points and messaging angles, for who the copy is aimed at.
- `manage_record({resource: 'product', action: 'list'})` — what is actually sold, if the playbook is thin.

If the playbook and the components are both empty, stop and ask me what we sell and to whom rather than inventing a product.

"""

    /**
     * Ends with a blank line so GROUNDING opens as its own paragraph. This is the only constant
     * holding KINDLABEL.
     */
    private const val LIBRARY_HEAD = """Write the missing examples across our KINDLABEL frameworks.

"""

    /**
     * Opens with "Then", so it only reads correctly placed after GROUNDING. It has no
     * placeholders, so the agent is left to supply the tab's kind where "<this tab's kind>"
     * appears.
     */
    private const val LIBRARY_TASK = """Then `list_frameworks({kind: '<this tab's kind>', include_bodies: true})` and work through every framework whose example is empty. Skip any that already have one — those are ours and may have been edited by hand.

Writing rules:
- Follow the framework in the description exactly — its beats, in its order, at its length. The framework is the point; do not improve it.
- Real copy, ready to send. Not a description of copy, not bracketed instructions.
- Use {{first_name}} and the other merge tokens where a real send would personalise, so the example can be lifted straight into a template.
- Our actual value props, our actual customer names from the playbook. Never invent a customer or a metric.
- No em dashes.

Save each with `update_framework({id, example})` as you finish it, one at a time, so I can watch them land and stop you if the voice is off. Tell me which one you are on as you go."""

    /**
     * String.replace fills all FWID occurrences, here and in EXAMPLE_TASK. For example, id "42"
     * and name "AIDA" give "frameworks id 42" and "get_framework({id: '42'})".
     */
    private const val EXAMPLE_HEAD = """Write the example for the "FWNAME" framework (frameworks id FWID).

Read it first with `get_framework({id: 'FWID'})` — the description holds the structure the example has to follow.

"""

    /**
     * Repeats LIBRARY_TASK's writing rules as a separate copy, so editing one set of rules leaves
     * the other unchanged.
     */
    private const val EXAMPLE_TASK = """Writing rules:
- Follow the framework in the description exactly — its beats, in its order, at its length. The framework is the point; do not improve it.
- Real copy, ready to send. Not a description of copy, not bracketed instructions.
- Use {{first_name}} and the other merge tokens where a real send would personalise, so the example can be lifted straight into a template.
- Our actual value props, our actual customer names from the playbook. Never invent a customer or a metric.
- No em dashes.

Save it with `update_framework({id: 'FWID', example: '<the copy>'})`. The page shows me the save live, so save an early version and keep refining rather than holding one perfect draft."""
}
