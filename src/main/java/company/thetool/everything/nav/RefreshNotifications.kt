package company.thetool.everything.nav

/**
 * Reloads the notifications store.
 */
internal suspend fun refreshNotifications() {
    // Delegates to the store; callers can suspend until the reload finishes.
    NotificationsStore.refresh()
}
