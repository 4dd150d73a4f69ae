package company.thetool.everything.features.sequences

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import company.thetool.everything.features.automation.J
import company.thetool.everything.features.automation.js
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.time.ZoneId

// Small shared pieces of the sequences screens: stat card, checkbox, pickers, failures, uploads.

/** A metric tile: caption, big value in [rateColor], optional rate line. */
@Composable
internal fun SeqStatCard(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    rate: String? = null,
    rateColor: Color = Palette.ink,
) {
    SeqCard(modifier, padding = 12.dp) {
        SeqCaption(title)
        Text(value, style = Type.sans(22.sp, FontWeight.SemiBold, rateColor))
        if (rate != null) Text(rate, style = Type.sans(11.sp, color = Palette.secondary))
    }
}

/** A tri-state checkbox square. */
@Composable
internal fun SeqCheckbox(mark: CheckMark) {
    val on = mark != CheckMark.Off
    Box(
        Modifier.size(20.dp)
            .background(if (on) Palette.ink else Color.Transparent, ContinuousShape(6.dp))
            .border(1.5.dp, if (on) Palette.ink else Palette.secondary, ContinuousShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        when (mark) {
            CheckMark.On -> IconView(Icon.check, 12.dp, tint = Palette.card)
            CheckMark.Mixed -> Box(Modifier.size(10.dp, 2.dp).background(Palette.card))
            CheckMark.Off -> Unit
        }
    }
}

/** Adds [id] to the selection when absent, removes it when present. */
internal fun toggle(selected: MutableState<List<String>>, id: String) {
    selected.value = if (id in selected.value) selected.value - id else selected.value + id
}

/** A tag in the list's tag picker. */
internal typealias SeqPosition = SeqTag

/** Picking a tag in a sequence's tag picker attaches it, or detaches it when already on. */
internal fun onPickerOptionSelected(
    options: List<SeqPosition>,
    store: SeqListStore,
    scope: CoroutineScope,
    item: SeqListItem,
    selected: List<String>,
    option: PickerOption,
) {
    val tag = options.firstOrNull { it.id == option.id } ?: return
    if (tag.id in selected) store.removeTag(scope, item.id, tag) else store.addTag(scope, item.id, tag)
}

/** A field that opens a searchable picker. */
@Composable
internal fun SeqPickerField(
    label: String,
    options: List<PickerOption>,
    selected: Set<String>,
    searchHint: String,
    empty: Boolean = false,
    field: Color = Palette.field,
    leading: (@Composable () -> Unit)? = null,
    onSelect: (PickerOption) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().height(44.dp).background(field, ContinuousShape(14.dp))
                .tap { open.value = true }.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke()
            Text(
                label, Modifier.weight(1f), maxLines = 1,
                style = Type.sans(15.sp, color = if (empty) Palette.secondary else Palette.ink),
            )
            IconView(Icon.chevronDown, 14.dp, tint = Palette.secondary)
        }
        GlassPicker(
            open = open.value,
            onDismiss = { open.value = false },
            options = options,
            selected = selected,
            title = "Select $searchHint",
            searchable = options.size > 6,
            onSelect = { open.value = false; onSelect(it) },
        )
    }
}

/** Minutes as days / hours / minutes; blank means none (null). */
@Composable
internal fun SeqDurationField(minutes: Int?, placeholder: String, onChange: (Int?) -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(44.dp).background(Palette.field, ContinuousShape(14.dp)).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlainField(
            minutes?.toString() ?: "", { t -> onChange(t.filter { it.isDigit() }.toIntOrNull()) }, placeholder,
            modifier = Modifier.weight(1f), style = Type.sans(15.sp),
        )
        Text(
            if (minutes != null) SeqDurationText.text(minutes) else "minutes",
            style = Type.sans(12.sp, color = Palette.secondary),
        )
    }
}

/** An hour-of-day menu (0–23). */
@Composable
internal fun SeqHourMenu(hour: Int, onSelect: (Int) -> Unit) {
    val open = remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier.height(36.dp).background(Palette.field, ContinuousShape(12.dp)).tap { open.value = true }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) { Text(SeqClock.hour(hour), style = Type.sans(14.sp, color = Palette.ink)) }
        GlassPicker(
            open = open.value,
            onDismiss = { open.value = false },
            options = (0..23).map { PickerOption(id = "$it", label = SeqClock.hour(it)) },
            selected = setOf("$hour"),
            onSelect = { open.value = false; onSelect(it.id.toInt()) },
        )
    }
}

/** The timezones the builder offers. */
internal val builderTimezones: List<String> = listOf(
    "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles", "America/Anchorage",
    "Pacific/Honolulu", "America/Toronto", "America/Sao_Paulo", "Europe/London", "Europe/Paris",
    "Europe/Berlin", "Europe/Madrid", "Europe/Amsterdam", "Africa/Johannesburg", "Asia/Dubai",
    "Asia/Kolkata", "Asia/Singapore", "Asia/Tokyo", "Australia/Sydney", "Pacific/Auckland", "UTC",
)

/** "America/New_York" → "New York (America)"; an id the JVM doesn't know shows as given. */
internal fun tzLabel(id: String): String {
    if (runCatching { ZoneId.of(id) }.isFailure) return id
    val parts = id.split('/')
    return if (parts.size < 2) id else "${parts.last().replace('_', ' ')} (${parts.first()})"
}

/** Failure banner: how many failed and the most common cause, with view and retry actions. */
@Composable
internal fun FailureBanner(failed: Pair<Int, String>, onViewFailed: () -> Unit, onRetryFailed: () -> Unit) {
    SeqCard(Modifier.padding(horizontal = 20.dp), fill = Palette.danger.copy(alpha = 0.08f)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconView(Icon.circleAlert, 16.dp, tint = Palette.danger)
            Text(
                "${failed.first} ${if (failed.first == 1) "person" else "people"} failed: ${failed.second}",
                Modifier.weight(1f), style = Type.sans(13.sp, color = Palette.ink),
            )
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("View", Modifier.tap(onClick = onViewFailed), style = Type.sans(13.sp, FontWeight.SemiBold, Palette.ink))
            Text("Retry", Modifier.tap(onClick = onRetryFailed), style = Type.sans(13.sp, FontWeight.SemiBold, Palette.danger))
        }
    }
}

/** Colours a sequence icon can take. */
internal val iconColors: List<String> =
    listOf("#0EA5E9", "#6366F1", "#8B5CF6", "#EC4899", "#EF4444", "#F97316", "#EAB308", "#22C55E", "#14B8A6", "#64748B")

/** Bundled icon names, in picker order. */
internal val iconOrder: List<String> = listOf(
    "email", "linkedin", "phone", "message", "send", "target", "rocket", "sparkles", "zap", "megaphone",
    "star", "heart", "bell", "flag", "calendar", "briefcase", "globe", "users", "coffee", "gift",
)

/** The detail page's tabs. */
internal val detailTabs: List<Pair<String, String>> = listOf("overview" to "Overview", "people" to "People")

/** Switches the detail tab; leaving "people" clears the step filter. */
internal fun setTab(model: SeqDetailModel, tab: MutableState<String>, key: String) {
    if (key != "people") model.selectedStep = null
    tab.value = key
}

/** The detail tab row. */
@Composable
internal fun SeqSegmentedTabs(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    SeqSegmented(tabs, selected, compact = false, onSelect = onSelect)
}

/** Uploads for step media: copying a picked file, multipart posts and a signed PUT. */
internal object SeqUpload {
    /** Copies [uri] into the cache; the file and its extension, or null when unreadable. */
    fun copyToCache(context: Context, uri: Uri): Pair<File, String>? = runCatching {
        val mime = context.contentResolver.getType(uri) ?: ""
        val ext = if (mime.contains("quicktime")) "mov" else "mp4"
        val out = File(context.cacheDir, "seq-media-${System.currentTimeMillis()}.$ext")
        context.contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
        out to ext
    }.getOrNull()

    /** POSTs [file] as multipart `file` plus [fields] to the product API; the JSON answer. */
    suspend fun multipart(path: String, file: File, name: String, mime: String, fields: Map<String, String>): J {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (k, v) -> addFormDataPart(k, v) }
            addFormDataPart("file", name, file.asRequestBody(mime.toMediaType()))
        }.build()
        val token = Auth.accessToken() ?: throw Api.Failure(401, "Signed out")
        val request = Request.Builder().url("https://api.example$path")
            .header("Authorization", "Bearer $token").post(body).build()
        return J(AppJson.parse(send(request)))
    }

    /** PUTs [file] to a signed [url]. */
    suspend fun put(url: String, file: File, mime: String) {
        send(Request.Builder().url(url).put(file.asRequestBody(mime.toMediaType()) as RequestBody).build())
    }

    private suspend fun send(request: Request): String = withContext(Dispatchers.IO) {
        val (code, text) = try {
            Api.http.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
        } catch (e: Exception) {
            throw Api.Failure(0, e.message ?: "Network error")
        }
        if (code !in 200..299) throw Api.Failure(code, "Upload failed ($code)")
        text
    }
}

/** A picked image or video for a step: uploaded, then stored on the step (or its variant). */
internal fun onMediaPicked(
    context: Context,
    mediaId: MutableState<String?>,
    scope: CoroutineScope,
    isInitial: Boolean,
    store: SeqBuilderStore,
    step: SeqStep,
    variantIndex: Long,
    type: String,
    error: MutableState<String?>,
    uri: Uri,
) {
    val copied = SeqUpload.copyToCache(context, uri)
    if (copied == null) {
        error.value = "Couldn't read that file."
        return
    }
    mediaId.value = if (isInitial) "initial" else "$variantIndex"
    scope.launch {
        try {
            val (file, ext) = copied
            val mime = if (type == "image") "image/${if (ext == "mov") "jpeg" else ext}" else if (ext == "mov") "video/quicktime" else "video/mp4"
            val data = SeqUpload.multipart("/api/sequences/upload-media", file, file.name, mime, mapOf("kind" to type))
            val url = data["url"].text ?: throw Api.Failure(0, "Upload failed")
            if (isInitial) {
                store.setConfig(step.id, "media_url", js(url))
                store.setConfig(step.id, "media_filename", js(file.name))
            } else store.update(step.id) { s ->
                val key = SeqVariants.key(variantIndex.toInt())
                s.copy(config = SeqVariants.set(SeqVariants.set(s.config, key, "media_url", url), key, "media_filename", file.name))
            }
            error.value = null
            Haptic.success()
        } catch (e: Exception) {
            error.value = seqMessage(e, "Upload failed")
        }
        copied.first.delete()
        mediaId.value = null
    }
}

/** The templated steps of a sequence, each field editable as a per-enrollment override. */
@Composable
internal fun SeqTemplateFields(
    steps: List<SeqStep>,
    intro: String,
    emptyText: String,
    overrides: Map<String, Map<String, String>>,
    onChange: (Map<String, Map<String, String>>) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(intro, style = Type.sans(12.sp, color = Palette.secondary))
        val templated = steps.filter { it.stepType in SeqTemplates.templateTypes }
        if (templated.isEmpty()) Text(emptyText, style = Type.sans(13.sp, color = Palette.tertiary))
        for (s in templated) {
            SeqCard {
                Text(SeqSteps.label(s.stepType, s.label), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
                for (f in SeqTemplates.fields(s.stepType)) {
                    val value = overrides[s.id]?.get(f) ?: s.cfg(f).string.orEmpty()
                    FieldLabel(f.replace('_', ' ').replaceFirstChar { it.uppercase() })
                    PlainField(
                        value, { v -> onChange(overrides + (s.id to ((overrides[s.id] ?: emptyMap()) + (f to v)))) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp), style = Type.sans(14.sp), singleLine = false,
                    )
                }
            }
        }
    }
}

/** A small caption above a field. */
@Composable
internal fun FieldLabel(text: String) {
    Text(text, Modifier.padding(top = 4.dp), style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
}

/** The text of [field] on [step]: the current variant's when A/B is on, else the step's own. */
internal fun copyValue(step: SeqStep, field: CopyField, ab: Boolean, variant: String): String =
    if (ab) SeqVariants.content(step.config, variant)[field.key].orEmpty() else step.cfg(field.key).string.orEmpty()

/** Writes [value] to [field], on the current variant when A/B is on. */
internal fun setCopy(store: SeqBuilderStore, step: SeqStep, field: CopyField, ab: Boolean, variant: String, value: String) {
    if (ab) store.update(step.id) { it.copy(config = SeqVariants.set(it.config, variant, field.key, value)) }
    else store.setConfig(step.id, field.key, js(value))
}

/** A multi-line copy field bound to [field]. */
@Composable
internal fun CopyComposer(store: SeqBuilderStore, step: SeqStep, field: CopyField, placeholder: String, ab: Boolean, variant: String) {
    Box(Modifier.fillMaxWidth().heightIn(min = 96.dp).background(Palette.card, ContinuousShape(16.dp)).padding(14.dp)) {
        PlainField(
            copyValue(step, field, ab, variant), { StepCopySetter(store, step, field, ab, variant)(it) }, placeholder,
            modifier = Modifier.fillMaxWidth(), style = Type.sans(15.sp), singleLine = false, minLines = 3,
        )
    }
}

/** The A/B variant chips: pick one, add one, or remove the picked one. */
@Composable
internal fun VariantStrip(store: SeqBuilderStore, step: SeqStep, variants: List<JsonObject>, variant: String, setVariant: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        for (v in variants) {
            val key = J(v)["key"].text ?: continue
            SeqFilterChip("Variant $key", key == variant) { setVariant(key) }
        }
        Box(
            Modifier.size(30.dp).background(Palette.field, CircleShape)
                .tap { store.update(step.id) { it.copy(config = SeqVariants.add(it.config)) } },
            contentAlignment = Alignment.Center,
        ) { IconView(Icon.plus, 14.dp, tint = Palette.ink) }
        if (variants.size > 2) {
            Box(
                Modifier.size(30.dp).background(Palette.field, CircleShape).tap {
                    store.update(step.id) { it.copy(config = SeqVariants.remove(it.config, variant)) }
                    setVariant("A")
                },
                contentAlignment = Alignment.Center,
            ) { IconView(Icon.x, 12.dp, tint = Palette.danger) }
        }
    }
}

/** The step editor's entry points that the copy fields' setters call. */
internal object SeqStepEditor {
    @JvmStatic
    fun setCopyField(store: SeqBuilderStore, step: SeqStep, field: CopyField, ab: Boolean, variant: String, value: String) =
        setCopy(store, step, field, ab, variant, value)
}

/** The template section's copy-field entry point. */
internal object SeqTemplateSection {
    @JvmStatic
    fun setCopyField(store: SeqBuilderStore, step: SeqStep, field: CopyField, ab: Boolean, variant: String, value: String) =
        setCopy(store, step, field, ab, variant, value)
}
