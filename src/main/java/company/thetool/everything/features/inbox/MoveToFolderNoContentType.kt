/*
 * Content-type function that returns null for any item it is given.
 */
package company.thetool.everything.features.inbox

internal object MoveToFolderNoContentType : (Any?) -> Nothing? {
  override operator fun invoke(item: Any?): Nothing? = null
}
