package company.thetool.everything.features.settings

/** One site tour: a walkthrough of a product area with its step count. */
internal class TutTour(val id: String, val name: String, val summary: String, val area: String, val steps: Int)
