package company.thetool.everything.features.sequences

/**
 * Identifies which content field a copy-to-clipboard action targets.
 *
 * [key] is the string identifier of the field.
 */
internal enum class CopyField(val key: String) {
    Subject("subject"),
    Body("body"),
    Message("message"),
    /**
     * The key differs from the constant name: Note maps to "connection_note".
     */
    Note("connection_note"),
}
