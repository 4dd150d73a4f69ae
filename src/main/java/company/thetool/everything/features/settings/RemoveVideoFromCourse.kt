/*
 * Removes the video from the course by passing both ids to the library.
 */
package company.thetool.everything.features.settings

suspend fun removeVideoFromCourse(
    library: TutVideoLibrary,
    course: TutCourse,
    video: TutVideo
) {
    library.removeFromCourse(course.id, video.id)
}
