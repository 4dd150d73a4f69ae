/*
 * Adds the video to the course identified by the picked option's id.
 */
package company.thetool.everything.features.settings

suspend fun addVideoToCourse(
    library: TutVideoLibrary,
    option: company.thetool.everything.ui.kit.PickerOption,
    video: TutVideo
) {
    library.addToCourse(option.id, video.id)
}
