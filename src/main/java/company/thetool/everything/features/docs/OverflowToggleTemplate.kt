/*
 * A suspending extension that only forwards to the store's toggleTemplate.
 */
package company.thetool.everything.features.docs

internal suspend fun DocEditorStore.overflowToggleTemplate() {
    toggleTemplate()
}
