/*
 * Shows one invoice in a sheet. A keyed effect fetches the PDF bytes, renders them off the main
 * thread and stores either the page bitmaps or an error message in remembered state. The sheet
 * body reads that state and picks one of three views: a scrolling column of pages, an error note,
 * or a pulsing placeholder while neither value is set yet. A browser button appears only when the
 * invoice carries a hosted URL.
 */
package company.thetool.everything.features.support

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.StandardSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sheet that loads the invoice's PDF, renders it page by page and shows the pages,
 * with a "View on Stripe" button that opens the hosted invoice page in a browser.
 */
@Composable
internal fun InvoiceSheet(
    invoice: CustomerInvoice,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Stays null while loading or after a failure, and is set only once rendering succeeds.
    var pages by remember { mutableStateOf<List<Bitmap>?>(null) }
    // Read only when pages is still null, so rendered pages always take precedence over an error.
    var failed by remember { mutableStateOf<String?>(null) }

    // Keyed on invoice.id, so a different id cancels the running load and starts a new one.
    LaunchedEffect(invoice.id) {
        try {
            val bytes = SupportService.invoicePdf(invoice.id)
            // Rendering runs on Dispatchers.IO so rasterising pages does not block the main
            // thread. The list is then assigned back in the effect's own context.
            val rendered = withContext(Dispatchers.IO) {
                renderInvoicePages(context, invoice, bytes)
            }
            pages = rendered
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            failed = e.message ?: "Couldn't load the PDF"
        }
    }

    StandardSheet(onDismiss, true) {
        SheetHeader(title = "Invoice ${invoice.label}", onClose = onDismiss)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 420.dp, max = 640.dp)
                .padding(top = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Copied into a local val because a delegated var cannot be smart-cast to non-null.
            val list = pages
            when {
                list != null -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Pages are indexed by position and labelled from 1, so i = 0 becomes
                        // "Page 1".
                        items(list.size) { i ->
                            androidx.compose.foundation.Image(
                                bitmap = list[i].asImageBitmap(),
                                contentDescription = "Page ${i + 1}",
                                contentScale = ContentScale.FillWidth,
                                modifier = Modifier.fillMaxWidth().background(Color.White),
                            )
                        }
                    }
                }
                failed != null ->
                    EmptyNote("Couldn't load the PDF", failed)
                else -> SkeletonPulse {
                    Box(Modifier.fillMaxSize())
                }
            }
        }

        // With no hosted URL, the whole button row is omitted.
        invoice.hostedInvoiceUrl?.let { url ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                OatButton(
                    text = "View on Stripe",
                    icon = Icon.externalLink,
                    onClick = {
                        runCatching {
                            // runCatching swallows any exception here, for example when no app can
                            // handle the view intent, so the tap just does nothing.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
