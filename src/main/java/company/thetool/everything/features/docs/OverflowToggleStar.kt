/*
 * A suspending extension that only forwards to the store's toggleStar.
 */
package company.thetool.everything.features.docs

internal suspend fun DocEditorStore.overflowToggleStar() {
    toggleStar()
}
