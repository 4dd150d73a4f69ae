/*
 * Suspending reload that runs the store's load again, exactly like loadTemplates.
 */
package company.thetool.everything.features.contracts

internal suspend fun reloadTemplates(store: TemplatesStore) {
    store.load()
}
