/*
 * Maps JSON entries to options, skipping valueless ones; a missing label reuses the value.
 */
package company.thetool.everything.features.automation

internal fun options(j: J): List<WFOption> =
    j.array.mapNotNull { jv ->
        val value = jv["value"].string ?: return@mapNotNull null
        val label = jv["label"].string ?: value
        WFOption(value, label)
    }
