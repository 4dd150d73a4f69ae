package company.thetool.everything.ui.kit

import androidx.compose.runtime.Composable

/**
 * DSL builder for a menu's content. Each call appends an [Entry] in order:
 *
 * ```
 * item("Copy") { ... }
 * divider()
 * section("Danger")
 * item("Delete", destructive = true) { ... }
 * custom { ... }
 * ```
 */
class MenuScope {
    private val entriesList = mutableListOf<Entry>()

    /**
     * Returns the backing list itself under a read-only type, so entries appended after this is
     * read still appear in it.
     */
    internal val entries: List<Entry> get() = entriesList

    // The screens' other spellings (the first one given wins): label, text → title;
    // selected, isSelected → checked; danger → destructive.
    fun item(
        title: String? = null,
        icon: Icon? = null,
        destructive: Boolean = false,
        enabled: Boolean = true,
        checked: Boolean = false,
        asset: IconAsset? = null,
        label: String? = null,
        text: String? = null,
        selected: Boolean = false,
        isSelected: Boolean = false,
        danger: Boolean = false,
        onClick: () -> Unit,
    ) {
        entriesList += Item(
            title = title ?: label ?: text ?: "",
            icon = icon,
            asset = asset,
            destructive = destructive || danger,
            enabled = enabled,
            checked = checked || selected || isSelected,
            onClick = onClick,
        )
    }

    fun divider() {
        entriesList += Divider
    }

    fun section(title: String) {
        entriesList += Section(title)
    }

    /** Nested submenu whose entries are described by [build]. */
    fun submenu(
        title: String,
        icon: Icon? = null,
        build: MenuScope.() -> Unit,
    ) {
        // Only the builder lambda is stored. The submenu's entries exist once something runs build
        // on a fresh MenuScope, and they are rebuilt on every run.
        entriesList += Submenu(title, icon, build)
    }

    /**
     * Arbitrary composable content for layouts the structured entries
     * don't cover.
     */
    fun custom(content: @Composable () -> Unit) {
        entriesList += Custom(content)
    }

    sealed interface Entry

    /**
     * Data-class equality compares onClick by reference, so two items with identical text but
     * separately created lambdas are not equal.
     */
    data class Item(
        val title: String,
        val icon: Icon?,
        val asset: IconAsset?,
        val destructive: Boolean,
        val enabled: Boolean,
        val checked: Boolean,
        val onClick: () -> Unit,
    ) : Entry

    /**
     * A single shared instance, so every divider compares equal to every other.
     */
    data object Divider : Entry

    data class Section(val title: String) : Entry

    data class Submenu(
        val title: String,
        val icon: Icon?,
        val build: MenuScope.() -> Unit,
    ) : Entry

    data class Custom(val content: @Composable () -> Unit) : Entry
}
