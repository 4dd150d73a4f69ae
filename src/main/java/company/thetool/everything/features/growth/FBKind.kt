package company.thetool.everything.features.growth

/** What a form block is, as the builder shows and edits it. */
sealed class FBKind {
    /** One input field. */
    class Field(val f: FBField) : FBKind()

    /** Fields side by side in columns. */
    class Row(val fields: List<FBField>) : FBKind()

    /** The submit button (a form has at most one). */
    class Button(val label: String) : FBKind()

    /** The form's title. */
    class Title(val text: String) : FBKind()

    /** Any other content: heading, paragraph, image (plain text of it). */
    class Text(val text: String) : FBKind()
}
