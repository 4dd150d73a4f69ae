/*
 * Runs the signing-link flow for one token. SigningScreenLoad fetches the link's JSON and fills
 * the shared states: title, fields, phase and PDF. It also pre-stamps auto-date fields into
 * signatures, a map from field id to a pair of rendered image data URL and plain text.
 * SigningScreen switches on the phase, shows the PDF pages, steers the user to required fields
 * still empty and posts each field's image on Finish. While active holds a field, SignFieldSheet
 * is shown; its result goes into signatures and recomputes signatureHash, which FieldImage uses as
 * a remember key to decode images again.
 */
package company.thetool.everything.features.contracts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Loads signing link [token]: the document's title and PDF, this signer's name and fields. Dates
 * filled automatically are stamped at once. A bad link ends in [SignPhase.Invalid].
 */
suspend fun SigningScreenLoad(
    token: String,
    signatures: SnapshotStateMap<String, Pair<String, String>>,
    title: MutableState<String>,
    documentCompleted: MutableState<Boolean>,
    recipientName: MutableState<String>,
    fields: MutableState<List<SignField>>,
    phase: MutableState<SignPhase>,
    pdf: MutableState<CPdfDocument?>,
    pdfError: MutableState<String?>,
) {
    // Only a failed fetch ends in Invalid. Later problems, such as a missing or unreadable PDF, go
    // to pdfError while the phase stays as set below.
    val res = try {
        CAPI.json("GET", "/api/sign/$token")
    } catch (e: Exception) {
        phase.value = SignPhase.Invalid(cMessage(e, "This signing link is invalid or has expired."))
        return
    }
    val doc = res["document"]
    val me = res["recipient"]
    // Missing values fall back: the title becomes "Document" and the recipient name becomes empty.
    title.value = doc["title"].text ?: "Document"
    recipientName.value = me["name"].text ?: ""
    documentCompleted.value = doc["status"].text == "completed"
    fields.value = res["fields"].array.map(SignField::of)
    // Auto-date text always uses US English month abbreviations, whatever the device locale: an
    // abbreviated month, the day without a leading zero, a comma and the four-digit year.
    val today = LocalDate.now().format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US))
    // These fields are stamped before the phase is set, so they already count as filled when the
    // screen computes what remains. Their pair holds the rendered date image and the date text.
    fields.value.filter { it.isAutoDate }.forEach { f ->
        signatures[f.id] = SignatureArt.autoDate(today, f.width.toFloat(), f.height.toFloat()) to today
    }
    // Checks run in order, so a cancelled document wins over a recipient who has already signed. A
    // completed document status only sets documentCompleted and does not pick the phase.
    phase.value = when {
        doc["status"].text == "cancelled" -> SignPhase.Cancelled(title.value)
        me["status"].text == "signed" -> SignPhase.AlreadySigned
        else -> SignPhase.Ready
    }
    // The response's pdfUrl is preferred. The document's file_url is used only when pdfUrl is
    // absent.
    val url = res["pdfUrl"].text ?: doc["file_url"].text
    if (url == null) {
        pdfError.value = "The document file is missing."
    } else {
        // The PDF is opened after the phase is set, so a Ready screen shows its loading block
        // until either pdf or pdfError is filled.
        try {
            pdf.value = CPdfStore.document(url)
        } catch (e: Exception) {
            pdfError.value = cMessage(e, "Couldn't open the document.")
        }
    }
}

/** Scrolls to [next]'s page and highlights it. */
fun SigningScreenScrollTo(
    scope: CoroutineScope, density: Density, listState: LazyListState, pageScale: MutableState<Float>,
    inked: MutableState<String?>, next: SignField,
) {
    // The highlight moves to the target field before the scroll animation starts.
    inked.value = next.id
    // The field's page y is scaled by the current page scale, read as dp and converted to pixels,
    // then 80.dp is subtracted so the field lands below the top edge. For example, y 300 at scale
    // 0.5 gives 150.dp; at density 2 that is 300 px minus 160 px, an offset of 140 px.
    val offset = with(density) { (next.y * pageScale.value).dp.roundToPx() } - with(density) { 80.dp.roundToPx() }
    // Field pages are 1-based and list items are 0-based. Both the index and the offset are
    // clamped at zero, so a field near the top of its page scrolls to the page's top.
    scope.launch { listState.animateScrollToItem((next.page - 1).coerceAtLeast(0), offset.coerceAtLeast(0)) }
}

/** A field on its page: what was put in it, or its placeholder; [inked] outlines it. */
@Composable
fun SignFieldBox(
    field: SignField, value: Pair<String, String>?, scale: Float, inked: Boolean, signatureHash: String, onClick: () -> Unit,
) {
    val shape = ContinuousShape(4.dp)
    // An empty field gets a tinted fill. The border is 2.dp when highlighted, and strong when
    // highlighted or empty but faint once the field is filled.
    Box(
        Modifier.cPlaced(field.x, field.y, field.width, field.height, scale).clip(shape)
            .background(if (value == null) Palette.accent.copy(alpha = 0.12f) else Color.Transparent)
            .border(if (inked) 2.dp else 1.dp, Palette.accent.copy(alpha = if (inked || value == null) 0.9f else 0.3f), shape)
            .tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (value != null) {
            // The shared hash is passed through as the remember key, so the image is decoded again
            // whenever any signature changes.
            FieldImage(value.first, signatureHash)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // Icon and label both come from the field type, so each type shows its own
                // placeholder.
                IconView(SignField.placeholderIcon(field.type), 10.dp, tint = Palette.accent)
                Text(SignField.placeholderLabel(field.type), maxLines = 1, style = Type.sans(9.sp, FontWeight.Medium, Palette.accent))
            }
        }
    }
}

@Composable
private fun FieldImage(dataUrl: String, key: String) {
    // Decoding reruns only when the data URL or the hash changes. If SignatureArt.image returns
    // null, nothing is drawn.
    val bmp = remember(dataUrl, key) { SignatureArt.image(dataUrl) }
    if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
}

/** The signed values of [page]'s fields, drawn in place. */
@Composable
fun BoxScope.signedOverlay(
    fields: MutableState<List<SignField>>,
    signatures: SnapshotStateMap<String, Pair<String, String>>,
    signatureHash: MutableState<String>,
    page: Int,
    pageScale: Float,
) {
    // Only this page's fields are drawn, and fields with no entry in signatures are skipped.
    fields.value.filter { it.page == page }.forEach { f ->
        val v = signatures[f.id] ?: return@forEach
        Box(Modifier.cPlaced(f.x, f.y, f.width, f.height, pageScale)) { FieldImage(v.first, signatureHash.value) }
    }
}

/** Signing link /sign/<token>: the document with its fields to fill, then Finish. */
@Composable
fun SigningScreen(token: String) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Keyed by field id. Each value is the pair of rendered image data URL and the plain text
    // behind it.
    val signatures = remember { mutableStateMapOf<String, Pair<String, String>>() }
    val title = remember { mutableStateOf("") }
    val documentCompleted = remember { mutableStateOf(false) }
    val recipientName = remember { mutableStateOf("") }
    val fields = remember { mutableStateOf<List<SignField>>(emptyList()) }
    val phase = remember { mutableStateOf<SignPhase>(SignPhase.Loading) }
    val pdf = remember { mutableStateOf<CPdfDocument?>(null) }
    val pdfError = remember { mutableStateOf<String?>(null) }
    // Read by SigningScreenScrollTo to turn a field's page y into a scroll distance.
    val pageScale = remember { mutableStateOf(1f) }
    // Id of the highlighted field, or null when no field is highlighted.
    val inked = remember { mutableStateOf<String?>(null) }
    val signatureHash = remember { mutableStateOf("") }
    // The field whose sheet is open; null means no sheet.
    val active = remember { mutableStateOf<SignField?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Keyed on token, so a new token builds a new load action. The LaunchedEffect below also
    // restarts and cancels the previous load.
    val load = remember(token) {
        SigningScreenLoadAction(token, signatures, title, documentCompleted, recipientName, fields, phase, pdf, pdfError)
    }
    LaunchedEffect(token) { load() }

    // Until the title loads it is empty, so the page shows "Sign".
    Page(title = title.value.ifEmpty { "Sign" }) { padding ->
        Box(Modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
            when (val p = phase.value) {
                SignPhase.Loading -> LoadingBlock("Loading document...")
                is SignPhase.Invalid -> Empty(p.message, Icon.lock)
                is SignPhase.Cancelled -> Empty("\u201c${p.title}\u201d was cancelled by the sender.", Icon.file)
                // Both finished states share one read-only view; only the heading text differs.
                SignPhase.AlreadySigned, SignPhase.Completed -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Metrics.gutter),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(if (p == SignPhase.Completed) "Thanks, you've signed." else "You've already signed this document.",
                        style = Type.sans(20.sp, FontWeight.SemiBold, Palette.ink))
                    AnimatedVisibility(true) {
                        SigningScreenAnimatedContent(title, pdf.value, fields, signatures, signatureHash, documentCompleted)(this)
                    }
                }
                SignPhase.Ready -> {
                    val doc = pdf.value
                    // The Ready phase can arrive before the PDF, so this branch shows the file
                    // error if there is one and a loader otherwise.
                    if (doc == null) {
                        if (pdfError.value != null) Empty(pdfError.value!!, Icon.file) else LoadingBlock("Loading document...")
                    } else {
                        CPdfPages(doc, state = listState) { page, scale ->
                            SigningScreenPageContent(pageScale, fields, signatures, inked, signatureHash, active)(this, page, scale)
                        }
                    }
                    // Only required fields with no entry count as remaining, so optional fields
                    // never block Finish. The list is recomputed on each recomposition, and reads
                    // of the snapshot map trigger that recomposition.
                    val remaining = fields.value.filter { it.required && signatures[it.id] == null }
                    Column(
                        Modifier.align(Alignment.BottomCenter).padding(bottom = padding.calculateBottomPadding() + 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The next-field button shows while required fields remain, and it is
                        // handed the first of them.
                        AnimatedVisibility(remaining.isNotEmpty()) {
                            with(SigningScreenNextFieldButton(remaining.firstOrNull(), scope, density, listState, pageScale, inked, remaining)) { invoke() }
                        }
                        // Finish appears only once nothing required remains and the document has
                        // at least one field. A document with no fields never offers Finish.
                        if (remaining.isEmpty() && fields.value.isNotEmpty()) {
                            CPrimaryButton(if (submitting.value) "Finishing..." else "Finish signing", Icon.check, loading = submitting.value) {
                                // The flag is set before launching, so the button shows its
                                // loading state at once.
                                submitting.value = true
                                scope.launch {
                                    try {
                                        // Only the first element of each pair, the rendered image,
                                        // is sent, keyed by field id. This includes optional and
                                        // auto-date fields that hold a value.
                                        CAPI.json("POST", "/api/sign/$token", mapOf(
                                            "fields" to signatures.mapValues { it.value.first },
                                        ))
                                        // On success the phase moves to Completed, which replaces
                                        // the pages with the thank-you view.
                                        phase.value = SignPhase.Completed
                                    } catch (e: Exception) {
                                        // On failure the phase stays Ready, so the user can press
                                        // Finish again.
                                        CToasts.error(e, "Couldn't finish signing")
                                    }
                                    // This runs after either outcome and re-enables the button.
                                    submitting.value = false
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The sheet is composed outside Page, so it overlays the whole screen whenever a field is
    // active.
    active.value?.let { f ->
        SignFieldSheet(f, recipientName.value, onDismiss = { active.value = null }) { value ->
            signatures[f.id] = value
            // The hash is built from the joined text parts of all signatures. Changing it changes
            // the remember key of every FieldImage.
            signatureHash.value = signatures.values.joinToString { it.second }.hashCode().toString()
            // Clearing active closes the sheet.
            active.value = null
        }
    }
}

/** Fills one field: a typed or drawn signature for a stamp, else text (or a choice) fitted to the field. */
@Composable
private fun SignFieldSheet(field: SignField, name: String, onDismiss: () -> Unit, onDone: (Pair<String, String>) -> Unit) {
    // The starting text depends on the field: an initials field gets the recipient's initials, any
    // other stamp field gets the full name, and everything else starts empty. Keying on field.id
    // resets the text when a different field is opened.
    val text = remember(field.id) { mutableStateOf(if (field.type == "initials") SignatureArt.initials(name) else if (field.isStamp) name else "") }
    val drawing = remember(field.id) { mutableStateOf(false) }
    // Each field gets its own pad, so strokes do not carry over between fields.
    val pad = remember(field.id) { PadState() }
    StandardSheet(onDismiss, skipPartiallyExpanded = true) {
        SheetHeader(SignField.placeholderLabel(field.type), onClose = onDismiss)
        Column(Modifier.fillMaxWidth().padding(Metrics.gutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when {
                field.isStamp -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CTogglePill("Type", selected = !drawing.value, onSelect = { drawing.value = false })
                        CTogglePill("Draw", selected = drawing.value, onSelect = { drawing.value = true })
                    }
                    if (drawing.value) SignaturePad(pad) else {
                        CWellField("Your name", text.value) { text.value = it }
                        if (text.value.isNotBlank()) {
                            // The preview is rendered again only when the typed text changes, at
                            // 720 by 160 pixels.
                            val preview = remember(text.value) { SignatureArt.preview(text.value, 720, 160) }
                            Image(preview.asImageBitmap(), null, Modifier.fillMaxWidth().height(80.dp), contentScale = ContentScale.Fit)
                        }
                    }
                }
                // Each option is one pill, and choosing it sets the text. With no options the text
                // stays blank, so Apply stays disabled.
                field.type == "dropdown" -> field.options.forEach { o ->
                    CTogglePill(o, selected = text.value == o, onSelect = { text.value = o })
                }
                else -> CWellField(SignField.placeholderLabel(field.type), text.value,
                    if (field.type == "number") androidx.compose.ui.text.input.KeyboardType.Number else androidx.compose.ui.text.input.KeyboardType.Text,
                ) { text.value = it }
            }
            // In draw mode, Apply needs a non-empty pad. Every other mode needs non-blank text.
            CPrimaryButton("Apply", Icon.check, disabled = if (drawing.value && field.isStamp) pad.isEmpty else text.value.isBlank()) {
                val value = when {
                    // If pad.render() returns null, the handler returns without calling onDone, so
                    // the sheet stays open.
                    field.isStamp && drawing.value -> pad.render()?.let { SignatureArt.drawn(it) } ?: return@CPrimaryButton
                    field.isStamp -> SignatureArt.typedSignature(text.value.trim())
                    else -> {
                        // Number fields are formatted with the field's number format before
                        // rendering. The pair's text part keeps the raw trimmed input.
                        val shown = if (field.type == "number") SignatureArt.formatNumber(text.value.trim(), field.numberFormat) else text.value.trim()
                        SignatureArt.fieldValue(shown, field.width.toFloat(), field.height.toFloat())
                    }
                }
                // In draw mode the text part is still the trimmed text state, either the prefilled
                // name or whatever was typed before switching to Draw.
                onDone(value to text.value.trim())
            }
        }
    }
}

/** A pad to draw a signature on with a finger. */
@Composable
private fun SignaturePad(pad: PadState) {
    val density = LocalDensity.current
    // The 2.5.dp stroke width is converted to pixels for the current density and stored on the pad
    // on each recomposition.
    pad.strokePx = with(density) { 2.5.dp.toPx() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // onSizeChanged keeps pad.size equal to the canvas size in pixels.
        androidx.compose.foundation.Canvas(
            Modifier.fillMaxWidth().height(160.dp).clip(ContinuousShape(14.dp)).background(Color.White)
                .border(1.dp, Palette.hairline, ContinuousShape(14.dp))
                .onSizeChanged { pad.size = it }
                .pointerInput(pad) {
                    // A drag start clears the current stroke. Moves append points to it, and at
                    // the end a copy of it is added to strokes before it is cleared.
                    detectDragGestures(
                        onDragStart = { o -> pad.current.clear(); pad.current.add(o) },
                        onDrag = { change, _ -> pad.current.add(change.position) },
                        onDragEnd = { pad.strokes.add(pad.current.toList()); pad.current.clear() },
                    )
                },
        ) {
            (pad.strokes + listOf(pad.current.toList())).filter { it.isNotEmpty() }.forEach { s ->
                val path = Path().apply { moveTo(s[0].x, s[0].y); s.drop(1).forEach { lineTo(it.x, it.y) } }
                // The in-progress stroke is drawn with the finished ones in near-black on the
                // white pad, with round caps and joins.
                drawPath(path, Color(0xFF111111), style = Stroke(pad.strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
        // Clear empties the pad through pad.clear(), which also disables Apply in draw mode.
        Text("Clear", Modifier.tap { pad.clear() }, style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
    }
}
