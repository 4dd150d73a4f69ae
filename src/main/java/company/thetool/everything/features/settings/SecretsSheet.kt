package company.thetool.everything.features.settings

/** Modal state — at most one sheet is open at a time. */
internal sealed class SecretsSheet {
    /**
     * Password carries the item to show, while Link needs no state.
     */
    class Password(val item: VaultItem) : SecretsSheet()
    object Link : SecretsSheet()
}
