/*
 * Triggers the library's load and suspends until that call returns.
 */
package company.thetool.everything.features.settings

suspend fun loadVideos(library: TutVideoLibrary) {
    library.load()
}
