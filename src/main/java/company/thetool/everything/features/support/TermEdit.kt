package company.thetool.everything.features.support

/** A pending text prompt: the field it edits, its label and placeholder, the
 *  current value to pre-fill, and whether the input is numeric. */
internal data class TermEdit(val field: String, val label: String, val placeholder: String, val value: String, val numeric: Boolean)
