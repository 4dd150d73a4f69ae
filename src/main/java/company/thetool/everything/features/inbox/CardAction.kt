package company.thetool.everything.features.inbox

/// An action offered on an inbox card: mark unread, set a status, move to a folder, or trash.
sealed class CardAction {
    data object MarkUnread : CardAction()
    /**
     * Status carries an optional id; the other actions carry no data.
     */
    data class Status(val id: String?) : CardAction()
    data object Folder : CardAction()
    data object Trash : CardAction()
}
