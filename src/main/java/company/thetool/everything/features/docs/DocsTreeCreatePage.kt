/*
 * Creates a doc page under the home doc, tries to link it from home, then opens it and reloads the
 * docs list. Any Exception from creating, navigating or reloading shows one error toast.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.util.Locale
import java.util.UUID

suspend fun createDocPage(home: String, nav: AppNav, homeId: MutableState<String>, docs: MutableState<List<DocListing>>, failure: MutableState<String>, creating: MutableState<Boolean>) {
   // A random lowercase UUID becomes the new page's id and route segment.
   val s = UUID.randomUUID().toString().lowercase(java.util.Locale.ROOT)
   try {
      DocsService.create(s, home)
      // Linking the new page into the home doc is best effort; a failure here is ignored.
      runCatching {
         DocsService.append(home, DocWriter.pageLinkHTML(DocBlock(kind = DocBlockKind.PageLink, attrs = mapOf("docId" to s, "title" to "Untitled"))))
      }
      Haptic.success()
      nav.open("/docs/$s")
      loadDocs(homeId, docs, failure)
   } catch (e: Exception) {
      Toasts.error("Could not create page")
   }
   // Reached after success and after a caught Exception alike, so creating is reset either way.
   creating.value = false
}
