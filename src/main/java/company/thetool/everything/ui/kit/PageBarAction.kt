package company.thetool.everything.ui.kit

/// A tap target on a [PageBar]. [children] hold the entries of a sub-menu,
/// [isOn], [isDisabled], [isChecked] and [destructive] are display states,
/// [isDivider] marks a separator entry, and [run] is the leaf action.
data class PageBarAction(
  val label: String,
  val icon: Icon? = null,
  val id: String = label,
  val isOn: Boolean = false,
  val isDisabled: Boolean = false,
  val isChecked: Boolean = false,
  val destructive: Boolean = false,
  val children: List<PageBarAction> = emptyList(),
  val isDivider: Boolean = false,
  val run: () -> Unit = {},
) {
  companion object {
    /**
     * The "—" prefix keeps divider ids apart from the label-derived ids of ordinary actions.
     * Several dividers in one menu each need their own id argument.
     */
    fun divider(id: String = "divider") = PageBarAction(label = "", id = "—$id", isDivider = true)
  }
}
