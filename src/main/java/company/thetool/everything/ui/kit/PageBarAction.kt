package company.thetool.everything.ui.kit

/// A tap target on a [PageBar]. [children] hold the entries of a sub-menu,
/// [isOn], [isDisabled], [isChecked] and [destructive] are display states,
/// [isDivider] marks a separator entry, and [run] is the leaf action.
/// The screens' other spellings map onto these (the first one given wins): title → label;
/// testTag, text → id; active, isActive, selected, isSelected, checked → isOn and isChecked;
/// badge → isOn; disabled, busy → isDisabled; danger → destructive; menu, menuItems → children;
/// onClick, onTap, action → run.
class PageBarAction(
  label: String? = null,
  val icon: Icon? = null,
  id: String? = null,
  isOn: Boolean = false,
  isDisabled: Boolean = false,
  isChecked: Boolean = false,
  destructive: Boolean = false,
  children: List<PageBarAction> = emptyList(),
  val isDivider: Boolean = false,
  title: String? = null,
  testTag: String? = null,
  text: String? = null,
  active: Boolean? = null,
  isActive: Boolean? = null,
  selected: Boolean? = null,
  isSelected: Boolean? = null,
  checked: Boolean? = null,
  badge: Boolean = false,
  disabled: Boolean = false,
  busy: Boolean = false,
  danger: Boolean = false,
  menu: List<PageBarAction>? = null,
  menuItems: List<PageBarAction>? = null,
  onClick: (() -> Unit)? = null,
  onTap: (() -> Unit)? = null,
  action: (() -> Unit)? = null,
  run: (() -> Unit)? = null,
) {
  val label: String = label ?: title ?: ""
  val id: String = id ?: testTag ?: text ?: this.label
  private val state: Boolean = active ?: isActive ?: selected ?: isSelected ?: checked ?: false
  val isOn: Boolean = isOn || state || badge
  val isChecked: Boolean = isChecked || state
  val isDisabled: Boolean = isDisabled || disabled || busy
  val destructive: Boolean = destructive || danger
  val children: List<PageBarAction> = children.ifEmpty { menu ?: menuItems ?: emptyList() }
  val run: () -> Unit = run ?: onClick ?: onTap ?: action ?: {}

  companion object {
    /**
     * The "—" prefix keeps divider ids apart from the label-derived ids of ordinary actions.
     * Several dividers in one menu each need their own id argument.
     */
    fun divider(id: String = "divider") = PageBarAction(label = "", id = "—$id", isDivider = true)
  }
}
