/*
 * Renders one stored commercial document (invoice, quote or contract-style order) as a themed,
 * scrollable page with Compose. PurchaseOrderScreen creates a PurchaseOrderStore for the id, loads
 * it, then shows one of four things: a redirect to ContractDetailScreen, a not-found note, a
 * loading skeleton, or the styled document. The styled document comes from PODocumentView, which
 * reads the store's row, theme, totals and signers and lays out sections in invoice order or
 * contract order. POPaymentDetails reuses that view's local section, card and kv helpers, passed
 * in as lambdas. The store is the one source of state, and its busy and sending flags gate the
 * page-bar actions.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.launch

// Document screen — the styled rendering with Fields FAB + sheets.
@Composable fun PurchaseOrderScreen(id: String) {
    val nav = localNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on id, so a new id gets a fresh store; the LaunchedEffect below reruns for the new id
    // and calls load before hydrateLinks.
    val store = remember(id) { PurchaseOrderStore(id) }
    var fieldsOpen by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<CConfirm?>(null) }
    LaunchedEffect(id) { store.load(); store.hydrateLinks() }

    // A store that resolves to another document hands the whole screen to ContractDetailScreen and
    // returns early, so neither the page nor the sheets below are composed.
    store.redirectDocument?.let { redirect ->
        ContractDetailScreen(redirect)
        return
    }

    val po = store.po
    // Falls back from the title field to po_number, then to an empty string, so a document with
    // neither still gets a page title.
    val title = store["title"].text ?: store["po_number"].text ?: ""
    // The Download action appears only after po has loaded; it shows as busy while store.busy is
    // "download" and runs the download in the composition scope.
    val actions = po?.let {
        listOf(PageBarAction("Download", Icon.download,
            busy = store.busy == "download") { scope.launch { purchaseOrderActions(store, ctx) } })
    } ?: emptyList()

    // The trailing Send/Mercury slot is passed only for a loaded, unlocked document; otherwise
    // null leaves the page bar without it.
    Page(title, actions = actions, trailing = if (po != null && !store.locked) {
        { // Send + Mercury actions in the page bar.
            // Mercury is offered only for invoices the store allows to send that way and that have
            // no mercury_invoice_id yet; once an id exists, the status caption further down
            // replaces the button.
            if (store.isInvoice && store.canSendViaMercury && store["mercury_invoice_id"].text == null) {
                Text("Mercury",
                    style = Type.sans(15.sp, FontWeight.Medium,
                        Palette.ink.copy(alpha = if (store.busy == "mercury") 0.4f else 1f)),
                    modifier = Modifier.padding(horizontal = 10.dp).tap {
                        // Taps are ignored while any store operation is busy; otherwise a confirm
                        // dialog opens, and its action calls sendViaMercury. The message names the
                        // buyer_email, or "the customer" when that field is empty.
                        if (store.busy == null)
                            confirm = CConfirm("Send via Mercury?",
                                "Mercury will email this invoice to ${store["buyer_email"].text ?: "the customer"} " +
                                "with a pay page (bank transfer or card). Payment lands in your Mercury account. Send it?",
                                "Send", false) { store.sendViaMercury() }
                    })
            }
            // Repeated taps while sending are ignored; when the send finishes, the callback's doc
            // id is passed to nav.replaceTop as /contracts/<doc>.
            Text(if (store.sending) "Sending..." else "Send",
                style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = if (store.sending) 0.4f else 1f)),
                modifier = Modifier.padding(horizontal = 10.dp)
                    .tap { if (!store.sending) store.send { doc -> nav.replaceTop("/contracts/$doc") } })
        }
    } else null) { padding ->
        when {
            // missing is checked first, so a deleted document shows the note rather than the
            // skeleton, even though po is also null then.
            store.missing -> Column(Modifier.padding(top = padding.calculateTopPadding()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { EmptyNote("Not found", "This document may have been deleted.") }
            // While po is still null, a skeleton with a document block and an Activity timeline
            // stands in for the content.
            po == null -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = padding.calculateTopPadding() + 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) { CDetailSkeleton(22f, 1, 0, 2, listOf(null to CSkelKind.Document, "Activity" to CSkelKind.Timeline)) }
            else -> {
                // The extra 110dp of bottom padding lets the end of the document scroll above the
                // floating Fields button placed below.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(top = padding.calculateTopPadding() + 8.dp, bottom = padding.calculateBottomPadding() + 110.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Title + status pill, Mercury status line, then the
                    // document card.
                    Row(Modifier.padding(horizontal = Metrics.gutter),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The title takes the remaining width without
                        // filling it (weight with fill = false).
                        Text(title,
                            style = Type.sans(22.sp, FontWeight.Bold, Palette.ink), maxLines = 2,
                            modifier = Modifier.weight(1f, fill = false))
                        // The pill is sized by its own content; weight(1f, fill = false) on the
                        // title lets it sit right after short titles.
                        POStatusPill(store.status)
                    }
                    // For an invoice already sent through Mercury, the caption maps the status:
                    // "Paid" gives "Paid via Mercury", null gives "Mercury: Unpaid", and any other
                    // value such as "Sent" gives "Mercury: Sent".
                    if (store.isInvoice && store["mercury_invoice_id"].text != null) {
                        val ms = store["mercury_invoice_status"].text
                        Text(if (ms == "Paid") "Paid via Mercury" else "Mercury: ${ms ?: "Unpaid"}",
                            style = Type.caption, modifier = Modifier.padding(horizontal = Metrics.gutter))
                    }
                    // Uses 12dp side padding instead of Metrics.gutter, so the document card is
                    // set by its own inset.
                    Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) { PODocumentView(store) }
                }
                // Modifier.align(Alignment) needs a BoxScope, so this button pins to the
                // bottom-left of the page content, 16dp above the bottom inset.
                GlassCapsuleButton("Fields", symbol = Icon.settings, tint = Palette.ink,
                    modifier = Modifier.align(Alignment.BottomStart)
                        .padding(start = 20.dp, bottom = padding.calculateBottomPadding() + 16.dp)) { fieldsOpen = true }
            }
        }
    }

    // The sheet and confirm host come after Page, so they draw above it; each clears its own state
    // flag on dismiss.
    if (fieldsOpen) POFieldsSheet(store) { fieldsOpen = false }
    CConfirmHost(confirm) { confirm = null }
}

// Sent, signed and cancelled get their own soft tint; any other status uses oat.
@Composable fun POStatusPill(status: String) {
    // Each adaptive pair is resolved through .current, so the tint follows the active colour
    // scheme.
    val bg = when (status) {
        "sent" -> adaptive(0xDCE8F0, 0x2C4255).current
        "signed" -> adaptive(0xD1FAE5, 0x1F4D3A).current
        "cancelled" -> adaptive(0xFEE2E2, 0x5C3530).current
        else -> Palette.oat
    }
    // Only the first character is uppercased, e.g. "sent" becomes "Sent"; an empty status renders
    // as an empty pill.
    Text(status.replaceFirstChar { it.uppercase() },
        style = Type.sans(12.sp, FontWeight.Medium, Palette.ink), maxLines = 1,
        modifier = Modifier.height(22.dp).background(bg, capsule)
            .padding(horizontal = 9.dp).padding(top = 3.dp))
}

/**
 * Builds a text style for the document's chosen font: sizes are given as plain floats and turned
 * into sp, and font names outside the serif and monospace lists leave Type.sans unchanged, e.g.
 * "Courier" gives Monospace.
 */
fun POTheme.style(size: Float, weight: FontWeight = FontWeight.Normal, color: Color): TextStyle {
    val fam = when (font) {
        "TimesRoman", "Garamond", "Merriweather" -> FontFamily.Serif
        "Courier" -> FontFamily.Monospace
        else -> null // other fonts keep the Type.sans family
    }
    return Type.sans(size.sp, weight, color).let { if (fam != null) it.copy(fontFamily = fam) else it }
}

/**
 * Draws the document as an outer framed sheet with sections, a right-aligned totals card and a
 * seller footer; colours, radii, font and shadow all come from store.theme.
 */
@Composable fun PODocumentView(store: PurchaseOrderStore) {
    val theme = store.theme
    val ink = POTheme.color(theme.text)
    val invoice = store.isInvoice
    val r = store.row

    // Local helper: a semibold heading over caller content, with 8dp spacing.
    @Composable fun section(title: String, content: @Composable ColumnScope.() -> Unit) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(title, style = theme.style(14f, FontWeight.SemiBold, ink))
            content()
        }
    }

    @Composable fun card(content: @Composable ColumnScope.() -> Unit) {
        // The inner card radius is 70% of theme.innerRadius, e.g. 10 gives 7dp; clipping before
        // the background keeps the fill inside the rounded shape.
        val shape = RoundedCornerShape((theme.innerRadius * 0.7).dp)
        Column(Modifier.fillMaxWidth()
            .clip(shape).background(POTheme.color(theme.box))
            .border(1.dp, POTheme.color(theme.borderInner), shape)
            .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) { content() }
    }

    // Editor key/value row: fixed label column, a thin rule when the value is blank.
    @Composable fun kv(k: String, v: String?, mono: Boolean = false) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The fixed 104dp label width lines up values across every kv row.
            Text(k, style = theme.style(12f, color = ink.copy(alpha = 0.55f)), modifier = Modifier.width(104.dp))
            // mono only switches the value to SemiBold; the theme's letterSpacing is applied as em
            // to every value.
            if (v != null) Text(v, style = theme.style(13f, if (mono) FontWeight.SemiBold else FontWeight.Normal, ink)
                .copy(letterSpacing = theme.letterSpacing.em), modifier = Modifier.weight(1f))
            else Box(Modifier.weight(1f).padding(top = 10.dp).height(1.dp).background(ink.copy(alpha = 0.25f)))
        }
    }

    // Signed rows show a stamp box filled with the signature colour; unsigned rows show a blank
    // rule to sign on.
    @Composable fun signLine(label: String, signed: Boolean, value: String, signature: Long) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = theme.style(12f, color = ink.copy(alpha = 0.55f)), modifier = Modifier.width(104.dp))
            if (signed) {
                val stamp = Color(0xFF5B7386)
                // OR-ing with 0xFF000000 forces full alpha, so a stored 0x123456 paints as opaque
                // 0xFF123456.
                Box(Modifier.weight(1f).height(30.dp)
                    .clip(ContinuousShape(8.dp)).background(Color(signature or 0xFF000000))
                    .drawBehind { // dashed stamp border
                        drawRoundRect(stamp.copy(alpha = 0.5f), cornerRadius = CornerRadius(8.dp.toPx()),
                            style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))))
                    }, contentAlignment = Alignment.Center) {
                    Text(value, style = Type.sans(10.sp, FontWeight.Bold, stamp).copy(letterSpacing = 0.6.sp))
                }
            } else {
                Box(Modifier.weight(1f).padding(top = 16.dp).height(1.dp).background(ink.copy(alpha = 0.25f)))
            }
        }
    }

    // The weighted label takes the free width, which pushes the value to the right edge of the
    // card.
    @Composable fun totalRow(l: String, v: String) {
        Row {
            Text(l, modifier = Modifier.weight(1f), style = theme.style(12f, color = ink.copy(alpha = 0.6f)))
            Text(v, style = theme.style(13f, color = ink))
        }
    }

    // Outer sheet: solid bg + drop shadow, then the inner container.
    val shape = RoundedCornerShape(theme.radius.dp)
    // Modifier order builds two layers: an optional 19dp shadow and the theme.bg fill clipped to
    // 14dp corners, then 10dp of padding that leaves bg showing as a frame, then the outerBox fill
    // with a 2dp accent border.
    Column(Modifier.fillMaxWidth()
        .shadow(if (theme.shadow) 19.dp else 0.dp, ContinuousShape(14.dp),
            ambientColor = Color.Black.copy(alpha = 0.12f), spotColor = Color.Black.copy(alpha = 0.12f))
        .clip(ContinuousShape(14.dp)).background(POTheme.color(theme.bg)).padding(10.dp)
        .clip(shape).background(POTheme.color(theme.outerBox))
        .border(2.dp, POTheme.color(theme.accent), shape)
        .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Doc title pill.
        Text(r["title"].text ?: store.defaultTitle,
            style = theme.style(15f, FontWeight.SemiBold, ink),
            modifier = Modifier.clip(capsule).background(POTheme.color(theme.box))
                .border(1.5.dp, POTheme.color(theme.accent), capsule)
                .padding(horizontal = 14.dp, vertical = 7.dp))

        // Section order — INVOICE: Bill to · Invoice details · Items ·
        // totals · Comments · Payment Details. QUOTE/CONTRACT:
        // Issue and Expiration Date · seller · buyer · Products and
        // Services · totals · Term · Fees and Payment Terms · T&Cs · Signatures.
        if (invoice) {
            // The invoice layout puts Bill to and an unlabeled details card where quotes put
            // dates, seller and buyer.
            section("Bill to") { card { billToContent(theme, ink, r) } }
            card { invoiceExtrasContent(r, theme, ink) } // Invoice details (unlabeled)
        } else {
            section("Issue and Expiration Date") { card { issueDatesContent(r, theme, ink) } }
            // Seller and buyer headings use the company names when set, and generic titles
            // otherwise.
            section(r["seller_company"].text ?: "Your Company") { card { sellerContent(r, theme, ink) } }
            section(r["buyer_company"].text ?: "Customer Information") { card { buyerContent(r, theme, ink) } }
        }
        section(if (invoice) "Products and Services Purchased" else "Products and Services") {
            card { productsContent(store, theme, ink) }
        }
        // Totals card without a heading, pushed right and at most 260dp wide.
        Row {
            // The weighted spacer keeps at least 40dp on the left, and the totals box never grows
            // past 260dp.
            Spacer(Modifier.weight(1f).widthIn(min = 40.dp))
            Box(Modifier.widthIn(max = 260.dp)) {
                card {
                    val totals = store.totals
                    val currency = store.currency
                    totalRow("Subtotal", POCopy.money(totals.subtotal, currency))
                    // A positive discount shows with a leading minus; zero or a negative discount
                    // shows as zero money in the document currency.
                    totalRow("Discount", if (totals.discount > 0) "-" + POCopy.money(totals.discount, currency) else POCopy.money(0.0, currency))
                    // The rate appears in the label only when it is above zero, formatted by
                    // POTotals.qty.
                    totalRow(if (totals.taxRate > 0) "Tax (${POTotals.qty(totals.taxRate)}%)" else "Tax", POCopy.money(totals.tax, currency))
                    Row {
                        val accent = POTheme.color(theme.accent)
                        Text("Total", modifier = Modifier.weight(1f),
                            style = theme.style(14f, FontWeight.Bold, accent))
                        Text(POCopy.money(totals.total, currency),
                            style = theme.style(14f, FontWeight.Bold, accent))
                    }
                }
            }
        }

        // Comments appear only when notes has text; payment details decide for themselves whether
        // to render.
        if (invoice) {
            // Invoice tail: Comments, then Payment Details.
            r["notes"].text?.let { notes ->
                section("Comments") { card { commentsContent(notes, theme, ink) } }
            }
            // The local helpers are passed as lambdas so POPaymentDetails draws with the same
            // themed section, card and kv styling; kv keeps its non-mono default.
            POPaymentDetails(store, theme, ink,
                { title, c -> section(title, c) },
                { c -> card(c) },
                { l, v -> kv(l, v) })
        } else {
            section("Term") { card { termContent(r, theme, ink) } }
            section("Fees and Payment Terms") { card { feesContent(r, store, theme, ink) } }
            section("Terms and Conditions") { card { termsContent(r, theme, ink) } }
            section("Signatures") {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    Text("By signing this Customer Order Form, Customer agrees to be bound by the Agreement (as defined above) as at the Effective Date (as set out above).",
                        style = theme.style(12f, color = ink))
                    // A side without signer rows gets a placeholder signer so
                    // both the seller and buyer blocks always render.
                    val blocks = listOf("seller", "buyer").flatMap { side ->
                        store.signers.filter { it.side == side }.ifEmpty {
                            listOf(PurchaseOrderStore.Signer("$side-placeholder", side))
                        }
                    }
                    blocks.forEach { signer -> card { signerContent(signer, r, theme, ink) } }
                }
            }
        }

        // Seller-info footer.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            val onDark = ink.copy(alpha = 0.7f)
            // Each footer line is skipped when its field is null, so an empty seller profile
            // leaves the footer empty.
            r["seller_logo_url"].text?.let { RemoteImage(it, Modifier.height(28.dp).widthIn(max = 160.dp), ContentScale.Fit) }
            r["seller_company"].text?.let { Text(it, textAlign = TextAlign.Center, style = theme.style(12f, FontWeight.SemiBold, onDark)) }
            // Newlines become middle dots, so "1 Main St\nSpringfield" renders as "1 Main St ·
            // Springfield" on one line.
            r["seller_address"].text?.let { Text(it.replace("\n", " \u00b7 "), textAlign = TextAlign.Center, style = theme.style(11f, color = onDark)) }
            r["seller_tax_id"].text?.let { Text("VAT $it", textAlign = TextAlign.Center, style = theme.style(11f, color = onDark)) }
            // Email and phone share one line when both exist; when both are null the joined string
            // is empty and no line is drawn.
            listOfNotNull(r["seller_email"].text, r["seller_phone"].text).joinToString(" \u00b7 ").takeIf { it.isNotEmpty() }
                ?.let { Text(it, textAlign = TextAlign.Center, style = theme.style(11f, color = onDark)) }
            r["seller_website"].text?.let { Text(it, textAlign = TextAlign.Center, style = theme.style(11f, color = onDark)) }
        }
    }
}

// Payment block: checkout link + discount code and/or bank details, plus
// instructions. Shown only when some payment info is filled.
@Composable private fun POPaymentDetails(
    store: PurchaseOrderStore, theme: POTheme, ink: Color,
    section: @Composable (String, @Composable ColumnScope.() -> Unit) -> Unit,
    card: @Composable (@Composable ColumnScope.() -> Unit) -> Unit,
    kv: @Composable (String, String?) -> Unit,
) {
    // The context is only passed on to paymentDetailsRows.
    val context = LocalContext.current
    val r = store.row
    // Any payment_method other than "bank" or "both", including null, is treated as "link".
    val method = r["payment_method"].text.takeIf { it == "bank" || it == "both" } ?: "link"
    val bank = PurchaseOrderStore.bank(r["payment_bank_details"])
    // Bank details show only for bank or both methods, and only when the parsed details are
    // non-empty.
    val showBank = method != "link" && bank.isNotEmpty()
    // The link and both methods list the checkout link and discount code; bank drops them;
    // instructions are always listed.
    val rows = (if (method != "bank") listOf("Checkout link" to r["payment_checkout_link"].text,
        "Discount Code" to r["payment_discount_code"].text) else emptyList()) +
        listOf("Instructions" to r["payment_instructions"].text)
    // Nothing renders when there are no bank details and every row value is null, e.g. method
    // "bank" with empty details and no instructions.
    if (!showBank && rows.all { it.second == null }) return
    section("Payment Details") {
        card {
            paymentDetailsRows(showBank, theme, ink, rows, bank, kv, context)
        }
    }
}
