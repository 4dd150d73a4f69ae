package company.thetool.everything.ui.kit

/**
 * Titles the page bar as a context-switcher: the current title comes from the
 * selected option (or [label]) and picking another option calls [select].
 *
 * `extras` are further actions shown on the bar alongside the switcher.
 * The screens' other spellings map onto these (the first one given wins): value, selected → the
 * selected option's id; onSelect, onChange → select.
 */
class PageBarSwitcher(
    val options: List<Option>,
    value: String? = null,
    label: String? = null,
    /** Status line under the title. */
    val subtitle: String? = null,
    val extras: List<PageBarAction> = emptyList(),
    select: ((String) -> Unit)? = null,
    selected: String? = null,
    onSelect: ((String) -> Unit)? = null,
    onChange: ((String) -> Unit)? = null,
) {
    val selected: String = value ?: selected.orEmpty()
    val selectedId: String get() = selected
    val label: String? = label
    val select: (String) -> Unit = select ?: onSelect ?: onChange ?: {}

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
