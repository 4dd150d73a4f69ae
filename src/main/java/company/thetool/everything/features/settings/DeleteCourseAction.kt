/*
 * Passes only the course id to the library's deleteCourse, suspending until it returns.
 */
package company.thetool.everything.features.settings

internal suspend fun deleteCourse(
    library: TutVideoLibrary,
    course: TutCourse,
) {
    library.deleteCourse(course.id)
}
