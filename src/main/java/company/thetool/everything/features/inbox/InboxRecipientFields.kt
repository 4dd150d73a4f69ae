package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray

// The To and Cc fields of the recipients sheet: each keeps its half-typed address in a map keyed
// by "is Cc", and both share one list of contact suggestions (email, name, image url).

internal fun readRecipientsMap(fields: MutableState<Map<Boolean, String>>): Map<Boolean, String> = fields.value

/** Adds the typed address to To or Cc; an address without "@" is refused with a toast. */
internal fun addRecipient(
    tools: InboxComposerTools,
    fields: MutableState<Map<Boolean, String>>,
    suggestions: MutableState<in List<Triple<String, String, String>>>,
    cc: Boolean,
    raw: String,
) {
    val email = raw.trim().lowercase(Locale.ROOT)
    if (email.isEmpty()) return
    if (!email.contains("@")) {
        Toasts.show("Enter a valid email")
        return
    }
    tools.addRecipient(email, cc)
    fields.value = fields.value + (cc to "")
    searchGeneration.incrementAndGet()
    suggestions.value = emptyList()
    Haptic.light()
}

// Bumped on every search so that only the newest lookup may publish its suggestions.
private val searchGeneration = AtomicInteger()

/** Looks up up to five contacts whose name or email holds [q]; under two characters it clears the list. */
internal fun searchRecipients(
    scope: CoroutineScope,
    suggestions: MutableState<in List<Triple<String, String, String>>>,
    q: String,
) {
    val generation = searchGeneration.incrementAndGet()
    if (q.trim().length < 2) {
        suggestions.value = emptyList()
        return
    }
    scope.launch {
        // Commas and parentheses would break the or-filter syntax.
        val safe = q.trim().replace(",", " ").replace("(", " ").replace(")", " ")
        val json = runCatching {
            Db.from("contacts")
                .select("id, name, email, image_url")
                .or("name.ilike.%$safe%,email.ilike.%$safe%")
                .limit(5)
                .execute()
                .json
        }.getOrNull()
        val found = (json as? JsonArray).objects().mapNotNull { contact ->
            val email = contact.str("email") ?: return@mapNotNull null
            Triple(email, contact.str("name") ?: email, contact.str("image_url") ?: "")
        }
        if (generation == searchGeneration.get()) suggestions.value = found
    }
}

internal fun readRecipientDrafts(drafts: MutableState<Map<Boolean, String>>): Map<Boolean, String> = drafts.value

internal fun readSuggestions(
    suggestions: MutableState<List<Triple<String, String?, String>>>,
): List<Triple<String, String?, String>> = suggestions.value

internal fun readSuggestToken(token: MutableState<Boolean?>): Boolean? = token.value
