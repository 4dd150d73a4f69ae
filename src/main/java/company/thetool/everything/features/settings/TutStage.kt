package company.thetool.everything.features.settings

/** A stage of the Getting Started path: its id and label. */
internal class TutStage(val id: String, val label: String)

/** One tile of a guide's grid block. */
class TutGridItem(val title: String, val text: String)
