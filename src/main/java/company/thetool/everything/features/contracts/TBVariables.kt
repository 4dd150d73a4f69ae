/*
 * Keeps a fixed catalogue of template variables and the logic for finding and filling `{{...}}`
 * placeholders in element text. The three regexes are shared by `extract` and `replace`, so a
 * change to placeholder syntax affects both. `extract` walks an element tree depth-first and
 * collects the referenced keys once each. `replace` fills one string in three passes, and
 * `resolve` applies it over a whole tree. `info` returns catalogue metadata for a key and builds
 * an entry for keys outside the catalogue.
 */
package company.thetool.everything.features.contracts

object TBVariables {
    /**
     * The fixed catalogue holds fourteen entries across the Company, Contact, Document and Custom
     * categories, and `info` searches it by exact key.
     */
    val all: List<TBVariable> = listOf(
        TBVariable(
            key = "company_name",
            label = "Company Name",
            category = "Company",
            placeholder = "Acme Inc."
        ),
        TBVariable(
            key = "company_address",
            label = "Company Address",
            category = "Company",
            placeholder = "123 Main St, City, ST 12345"
        ),
        TBVariable(
            key = "company_phone",
            label = "Company Phone",
            category = "Company",
            placeholder = "(555) 123-4567"
        ),
        TBVariable(
            key = "company_email",
            label = "Company Email",
            category = "Company",
            placeholder = "info@company.com"
        ),
        TBVariable(
            key = "contact_name",
            label = "Contact Name",
            category = "Contact",
            placeholder = "John Doe"
        ),
        TBVariable(
            key = "contact_email",
            label = "Contact Email",
            category = "Contact",
            placeholder = "john@example.com"
        ),
        TBVariable(
            key = "contact_phone",
            label = "Contact Phone",
            category = "Contact",
            placeholder = "(555) 987-6543"
        ),
        TBVariable(key = "contact_title", label = "Contact Title", category = "Contact", placeholder = "CEO"),
        TBVariable(key = "date", label = "Date", category = "Document", placeholder = "Feb 15, 2026"),
        TBVariable(
            key = "document_title",
            label = "Document Title",
            category = "Document",
            placeholder = "Service Agreement"
        ),
        TBVariable(key = "document_number", label = "Document #", category = "Document", placeholder = "DOC-001"),
        TBVariable(key = "custom_1", label = "Custom Field 1", category = "Custom", placeholder = ""),
        TBVariable(key = "custom_2", label = "Custom Field 2", category = "Custom", placeholder = ""),
        TBVariable(key = "custom_3", label = "Custom Field 3", category = "Custom", placeholder = "")
    )

    // {{key}}
    private val simple = Regex("""\{\{([a-zA-Z_][a-zA-Z0-9_]*)\}\}""")
    // {{a|b|c}}: first non-blank value among the listed keys
    private val pipe = Regex("""\{\{([a-zA-Z_]\w*(?:\|[a-zA-Z_]\w*)+)\}\}""")
    // {{#if key}}...{{else}}...{{/if}}, may span multiple lines
    private val blockIf = Regex("""\{\{#if\s+([a-zA-Z_]\w*)\}\}([\s\S]*?)(?:\{\{else\}\}([\s\S]*?))?\{\{/if\}\}""")

    /**
     * An unknown key gets a title-cased label, so `invoice_total` becomes `Invoice Total` with
     * category Custom and an empty placeholder.
     */
    fun info(key: String): TBVariable =
        all.find { it.key == key }
            ?: TBVariable(
                key = key,
                label = key.replace("_", " ").split(" ")
                    .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } },
                category = "Custom",
                placeholder = ""
            )

    /**
     * Keys come back in first-seen order. Within one text, all simple matches are added first,
     * then pipe keys, then `#if` keys, so the order follows the pattern kind rather than position.
     */
    fun extract(elements: List<TBElement>): List<String> {
        val keys = mutableListOf<String>()
        // A list is used instead of a set so that insertion order is preserved, at the cost of a
        // linear membership check.
        fun addIfMissing(key: String) {
            if (key !in keys) keys.add(key)
        }

        fun scan(els: List<TBElement>) {
            for (el in els) {
                el.textContent?.let { text ->
                    simple.findAll(text).forEach { addIfMissing(it.groupValues[1]) }
                    pipe.findAll(text).forEach { m ->
                        m.groupValues[1].split("|").forEach { addIfMissing(it) }
                    }
                    blockIf.findAll(text).forEach { addIfMissing(it.groupValues[1]) }
                }
                // Children are scanned after their parent's text, and the recursion goes as deep
                // as the tree.
                el.children?.let { scan(it) }
            }
        }
        scan(elements)
        return keys
    }

    /**
     * Blocks go first so that the placeholders inside the chosen branch are still filled by the
     * later passes. For example, with `name` blank, `{{#if name}}Hi {{name}}{{else}}Hi
     * there{{/if}}` gives `Hi there`.
     */
    fun replace(text: String, values: Map<String, String>): String {
        // Conditional blocks first, then pipe fallbacks, then simple keys.
        // Unknown keys are left in the text unchanged.
        return blockIf.replace(text) { m ->
            val v = values[m.groupValues[1]].orEmpty()
            // A missing key and a blank value both choose the else branch, and with no else branch
            // the block becomes empty.
            if (v.isBlank()) m.groups[3]?.value.orEmpty() else m.groupValues[2]
        }.let { step2 ->
            pipe.replace(step2) { m ->
                m.groupValues[1].split("|").asSequence()
                    .mapNotNull { values[it]?.takeIf { c -> c.isNotBlank() } }
                    .firstOrNull() ?: m.value
            }
        }.let { step3 ->
            simple.replace(step3) { m ->
                values[m.groupValues[1]] ?: m.value
            }
        }
    }

    /**
     * `resolve` returns a new element with filled text and recursively resolved children, while
     * null text or null children stay null.
     */
    fun resolve(e: TBElement, values: Map<String, String>): TBElement = e.copy(
        textContent = e.textContent?.let { replace(it, values) },
        children = e.children?.map { resolve(it, values) },
    )
}
