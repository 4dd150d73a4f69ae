package company.thetool.everything.features.social

import company.thetool.everything.nav.AppNav

/**
 * Named class backing the duplicate-sequence launch; opens the copy's editor on success.
 */
internal class SequenceDuplicateEditor(
  private val id: String,
  private val nav: AppNav,
) {
  suspend fun run() {
    // A null id means no copy was made, and navigation is then skipped.
    val newId = duplicate(id)
    // For example, newId "abc" opens "/sequences/abc/edit".
    if (newId != null) nav.push("/sequences/${newId}/edit")
  }
}
