package company.thetool.everything.ui.kit

/**
 * Titles the page bar as a context-switcher: the current title comes from the
 * selected option (or [label]) and picking another option calls [select].
 *
 * `extras` are further actions shown on the bar alongside the switcher.
 * The screens' other spellings map onto these (the first one given wins): value, selectedId,
 * selected → the selected option's id; title → label; onSelect, onSelectOption, onChange → select.
 */
class PageBarSwitcher(
    val options: List<Option>,
    value: String? = null,
    label: String? = null,
    /** Status line under the title. */
    val subtitle: String? = null,
    val extras: List<PageBarAction> = emptyList(),
    select: ((String) -> Unit)? = null,
    selectedId: String? = null,
    selected: String? = null,
    title: String? = null,
    onSelect: ((String) -> Unit)? = null,
    onSelectOption: ((String) -> Unit)? = null,
    onChange: ((String) -> Unit)? = null,
) {
    val selected: String = value ?: selectedId ?: selected.orEmpty()
    val selectedId: String get() = selected
    val label: String? = label ?: title
    val select: (String) -> Unit = select ?: onSelect ?: onSelectOption ?: onChange ?: {}

    /**
     * [label] when set; otherwise the label of the selected option, or an
     * empty string when no option matches.
     */
    val title: String get() = label ?: options.firstOrNull { it.id == selected }?.label.orEmpty()

    /** One entry the switcher can jump to. */
    data class Option(
        val id: String,
        val label: String,
        val icon: Icon? = null,
    )
}
