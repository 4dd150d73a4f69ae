package company.thetool.everything.features.brief

/** Sends the typed note text for the request's line and key. */
suspend fun sendNote(
  store: BriefStore,
  request: NoteRequest,
  text: String,
) = store.sendNote(
  request.line,
  text,
  request.key,
)
