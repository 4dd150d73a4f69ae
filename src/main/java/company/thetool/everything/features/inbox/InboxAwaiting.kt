package company.thetool.everything.features.inbox

/** Whose turn it is: waiting on them, or waiting on you. */
enum class InboxAwaiting(val raw: String, val label: String) {
    /**
     * Each constant pairs a lowercase raw key with separate display text.
     */
    Them("them", "Waiting on them"),
    You("you", "Waiting on you"),
}
