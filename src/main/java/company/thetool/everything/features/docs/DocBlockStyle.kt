/*
 * Defines the block styles the editor offers, filters them by a typed query, maps an existing
 * block back to its style, and recognises markdown prefixes typed at the start of a line. Mapping
 * checks list info before block kind, so a list item reports its list style whatever its kind.
 * Callout blocks report as Quote, and kinds without a case, such as Paragraph and Raw, fall back
 * to Text.
 */
package company.thetool.everything.features.docs

/** Block styles offered by the editor, with a label, a short detail and search aliases. */
enum class DocBlockStyle(val label: String, val detail: String, val aliases: List<String>) {
    Text("Text", "Plain paragraph", listOf("p", "text")),
    Heading1("Heading 1", "Large heading", listOf("h1")),
    Heading2("Heading 2", "Medium heading", listOf("h2")),
    Heading3("Heading 3", "Small heading", listOf("h3")),
    Bullet("Bullet List", "Unordered list", listOf("ul", "bullets")),
    Numbered("Numbered List", "Ordered list", listOf("ol", "numbers")),
    Todo("Task List", "Checklist with to-dos", listOf("todo", "checklist")),
    Quote("Quote", "Block quote", listOf("quote", "bq")),
    Code("Code Block", "Monospace code", listOf("code", "pre")),
    Divider("Divider", "Horizontal line", listOf("hr", "divider", "line")),
    Image("Image", "Upload an image", listOf("img", "photo")),
    Page("Page", "Embed a new sub-page", listOf("doc", "subpage", "nested")),
    Table("Table", "Sortable, filterable data table", listOf("grid", "db", "database", "sheet", "spreadsheet", "data")),
    ;

    fun matches(query: String): Boolean {
        val q = query.lowercase()
        if (q.isEmpty()) return true
        return label.lowercase().contains(q) || aliases.any { it.startsWith(q) }
    }

    companion object {
        /**
         * Text through Code in declaration order, leaving out Divider, Image, Page and Table,
         * which have no text to restyle.
         */
        val textStyles: List<DocBlockStyle> = listOf(
            Text, Heading1, Heading2, Heading3, Bullet, Numbered, Todo, Quote, Code,
        )

        /**
         * No block maps to Table, because no DocBlockKind has a case that returns it.
         */
        fun of(block: DocBlock): DocBlockStyle = when {
            // A list item styles by its list kind.
            block.list != null -> when (block.list.kind) {
                DocListKind.Bullet -> Bullet
                DocListKind.Ordered -> Numbered
                DocListKind.Task -> Todo
            }
            block.kind == DocBlockKind.Heading1 -> Heading1
            block.kind == DocBlockKind.Heading2 -> Heading2
            block.kind == DocBlockKind.Heading3 -> Heading3
            block.kind == DocBlockKind.Quote || block.kind == DocBlockKind.Callout -> Quote
            block.kind == DocBlockKind.Code -> Code
            block.kind == DocBlockKind.Divider -> Divider
            block.kind == DocBlockKind.Image -> Image
            block.kind == DocBlockKind.PageLink -> Page
            else -> Text
        }

        /** A block-style markdown shortcut typed at the start of a line; returns
         *  the style to convert to and the prefix length to strip. */
        fun shortcut(text: String): Pair<DocBlockStyle, Int>? =
            listOf(
                "### " to Heading3, "## " to Heading2, "# " to Heading1,
                "- " to Bullet, "* " to Bullet, "+ " to Bullet,
                "[] " to Todo, "[ ] " to Todo, "[x] " to Todo,
                "> " to Quote, "```" to Code,
                "1. " to Numbered, "1) " to Numbered,
            ).firstOrNull { text.startsWith(it.first) }
                ?.let { (prefix, style) -> style to prefix.length }
    }
}
