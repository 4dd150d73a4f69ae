package company.thetool.everything.features.automation

/**
 * Form-style rendering of block definitions. A form definition is a JSON tree
 * of `{ kind: "row", columns: [{ blocks: [...] }] }` and
 * `{ kind: "field", ... }` nodes.
 */
object WFForms {

    fun fields(def: J): List<J> {
        val out = mutableListOf<J>()
        fun walk(nodes: List<J>) {
            for (n in nodes) {
                // Depth-first in document order; fields inside rows are flattened, and other node
                // kinds are skipped.
                when (n["kind"].text) {
                    "field" -> out += n
                    "row" -> for (col in n["columns"].array) {
                        walk(col["blocks"].array)
                    }
                }
            }
        }
        walk(def.array)
        return out
    }

    /**
     * Uses the first of name, label, key that has text.
     */
    fun columnLabel(f: J): String =
        listOf("name", "label", "key").firstNotNullOfOrNull { f[it].text }
            ?: "Field"
}
