package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Parses a layout JSON once into the view the record screen renders by: card
// order/visibility per region, tab order/visibility and per-group property
// order, hidden and force-shown keys. An absent or malformed layout yields
// empty settings, so every catalog entry is shown in its default order.
class RecordLayoutSpec(json: JsonElement? = null) {
    /**
     * Any non-object JSON (array, primitive or null) leaves this null, so every setting below
     * falls back to empty.
     */
    private val obj: JsonObject? = json as? JsonObject

    // Region → ordered card ids.
    val regions: Map<String, List<String>> =
        obj?.row("regions")?.mapValues { it.value.asStrings() } ?: emptyMap()

    val hiddenCards: Set<String> = obj?.strs("hiddenCards")?.toSet() ?: emptySet()

    // Property group → (key order, hidden keys, force-shown keys).
    val properties: Map<String, Triple<List<String>, Set<String>, Set<String>>> =
        obj?.row("properties")?.mapValues { (_, v) ->
            val g = v as? JsonObject
            // A group whose value is not an object still gets an entry, with all three parts
            // empty.
            Triple(
                g?.strs("order") ?: emptyList(),
                g?.strs("hidden")?.toSet() ?: emptySet(),
                g?.strs("forceShown")?.toSet() ?: emptySet(),
            )
        } ?: emptyMap()

    // Top-bar tab order + which tabs the user hid.
    val tabOrder: List<String> = obj?.row("tabs")?.strs("order") ?: emptyList()
    val hiddenTabs: Set<String> = obj?.row("tabs")?.strs("hidden")?.toSet() ?: emptySet()

    // Saved ids first (in saved order, only those still present), then any
    // catalog ids not yet listed, in catalog order — so an entry added after
    // the layout was saved still appears.
    fun ordered(catalog: List<String>, saved: List<String>): List<String> {
        // Saved ids no longer in the catalog are dropped. For example, catalog [a, b, c] with
        // saved [c, x, a] gives [c, a, b].
        val kept = saved.filter { it in catalog }.toMutableList()
        for (id in catalog) {
            if (id !in kept) kept.add(id)
        }
        return kept
    }

    // Reconciled key order, hidden keys and force-shown keys for one property
    // group.
    fun propertyKeys(group: String, catalog: List<String>): Triple<List<String>, Set<String>, Set<String>> {
        val g = properties[group]
        val order = ordered(catalog, g?.first ?: emptyList())
        return Triple(order, g?.second ?: emptySet(), g?.third ?: emptySet())
    }

    // Ordered card ids for a region, hidden cards removed.
    fun cards(region: String, catalog: List<String>): List<String> =
        ordered(catalog, regions[region] ?: emptyList()).filter { it !in hiddenCards }

    // Top-bar tabs in the user's order, hidden tabs removed, always-visible
    // tabs exempt.
    fun tabs(catalog: List<RecordTab>, alwaysVisible: Set<String>): List<RecordTab> {
        val all = catalog.map { it.id }
        // If two catalog tabs share an id, only the first one is kept.
        val ordered = ordered(all, tabOrder).mapNotNull { id -> catalog.firstOrNull { it.id == id } }
        // An id in alwaysVisible stays in the list even if it is in hiddenTabs.
        return ordered.filter { it.id in alwaysVisible || it.id !in hiddenTabs }
    }
}
