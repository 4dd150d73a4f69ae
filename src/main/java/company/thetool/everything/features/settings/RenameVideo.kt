/*
 * Renames the video to the text the Compose state holds at call time.
 */
package company.thetool.everything.features.settings

suspend fun renameVideo(
    library: TutVideoLibrary,
    video: TutVideo,
    renameText: androidx.compose.runtime.MutableState<String>
) {
    library.rename(video.id, renameText.value)
}
