/*
 * Renders one MtgPill per attachment in list, choosing its title, leading icon and click behaviour
 * by kind: "doc", "link", or anything else treated as a file. Removing a pill launches the removal
 * on scope and then reloads items through MtgAttachmentsSectionLoad for icalUid. Opening goes to
 * the doc's route, opens a link's URL, or fetches a signed URL for a file path before opening it.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun mtgAttachmentsSectionContent(
    list: List<MtgAttachment>,
    scope: CoroutineScope,
    event: MtgEvent,
    icalUid: String,
    nav: AppNav,
    uri: UriHandler,
    items: MutableState<List<MtgAttachment>>,
) {
    for (attachment in list) {
        // The title falls back step by step; for example, a link with no title but a url uses
        // MtgAttachmentsSectionHost(url) when that is non-null, otherwise the raw url, and "Link"
        // only when url is null too.
        val title = when (attachment.kind) {
            "doc" -> attachment.doc?.title ?: attachment.title ?: "Working doc"
            "link" -> attachment.title
                ?: MtgAttachmentsSectionHost(attachment.url)
                ?: attachment.url
                ?: "Link"
            else -> attachment.title ?: "File"
        }
        // Remembered against these keys so the lambda is rebuilt only when one changes; both steps
        // sit in runCatching, so neither a failed removal nor a failed reload throws out of the
        // coroutine.
        val onRemove: () -> Unit = remember(scope, attachment, event, icalUid) {
            {
                scope.launch {
                    // A failed removal still reloads the list
                    runCatching {
                        MeetingsService.removeAttachment(attachment.id, event.id, event.sourceAccountId)
                    }
                    runCatching { MtgAttachmentsSectionLoad(icalUid, items) }
                }
            }
        }
        // A doc without docId, a link without url, or a file without filePath does nothing when
        // clicked.
        val onOpen: () -> Unit = remember(attachment, nav, uri, scope) {
            {
                when (attachment.kind) {
                    "doc" -> {
                        val docId = attachment.docId
                        if (docId != null) {
                            nav.open("/docs/$docId")
                        }
                    }
                    "link" -> {
                        val url = attachment.url
                        if (url != null) {
                            uri.openUri(url)
                        }
                    }
                    else -> {
                        val filePath = attachment.filePath
                        if (filePath != null) {
                            // The signed URL is fetched in a coroutine because it needs a service
                            // call; a null result opens nothing.
                            scope.launch {
                                val signedUrl = MeetingsService.signedMeetingFile(filePath)
                                if (signedUrl != null) {
                                    uri.openUri(signedUrl)
                                }
                            }
                        }
                    }
                }
            }
        }
        MtgPill(
            title,
            leading = {
                when (attachment.kind) {
                    "doc" -> IconView(Icon.navDocs, 13.dp, tint = Palette.secondary)
                    "link" -> {
                        // When MtgAttachmentsSectionHost returns null for the url, the generic
                        // link icon is shown instead of a CompanyLogo.
                        MtgAttachmentsSectionHost(attachment.url)?.let { host ->
                            CompanyLogo(host, host, 16.dp)
                        } ?: IconView(Icon.link, 13.dp, tint = Palette.secondary)
                    }
                    else -> IconView(Icon.attach, 13.dp, tint = Palette.secondary)
                }
            },
            onRemove = onRemove,
            onClick = onOpen,
        )
    }
}
