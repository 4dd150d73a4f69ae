package company.thetool.everything.features.contracts

import company.thetool.everything.ui.kit.Icon

/**
 * The prepare field-type palette and each type's default size.
 */
object PrepareTypes {

    /** One field type: its type key, display label and icon. */
    data class T(val type: String, val label: String, val icon: Icon)

    /** The field types offered when preparing a document. */
    val all: List<T> = listOf(
        T("signature", "Signature", Icon.edit),
        T("initials", "Initials", Icon.user),
        T("date", "Date", Icon.calendar),
        T("text", "Text", Icon.list),
        T("dropdown", "Dropdown", Icon.chevronDown),
        T("number", "Number", Icon.tag),
    )

    /** Per-type default size; signature and initials are larger. */
    val dimensions: Map<String, Pair<Double, Double>> = mapOf(
        "signature" to (260.0 to 100.0),
        "initials" to (140.0 to 70.0),
        "date" to (150.0 to 30.0),
        "text" to (200.0 to 30.0),
        "dropdown" to (200.0 to 30.0),
        "number" to (140.0 to 30.0),
    )
}
