/*
 * Passes only the video id to the library's delete, suspending until it returns.
 */
package company.thetool.everything.features.settings

internal suspend fun deleteVideo(
    library: TutVideoLibrary,
    video: TutVideo,
) {
    library.delete(video.id)
}
