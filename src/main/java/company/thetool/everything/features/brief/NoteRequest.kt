package company.thetool.everything.features.brief

/** A request to add a note for a line, with an optional key and a title. */
data class NoteRequest(val line: String, val key: String?, val title: String)
