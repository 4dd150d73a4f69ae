/*
 * Flips the video's favorite flag through the library, keyed by its id.
 */
package company.thetool.everything.features.settings

suspend fun toggleFavoriteVideo(library: TutVideoLibrary, video: TutVideo) {
    library.toggleFavorite(video.id)
}
