package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import java.util.UUID
import kotlinx.serialization.json.Json

/** The template builder's documents (`builder_templates`: name, content as a [TBDoc]) and images. */
object TBStore {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun list(): List<J> = CAPI.rows(Db.from("builder_templates").select("id, name, updated_at").order("updated_at", false))

    /** The document [id], or null when there is none. */
    suspend fun get(id: String): TBDoc? {
        val row = CAPI.rows(Db.from("builder_templates").select("*").eq("id", id).limit(1)).firstOrNull() ?: return null
        val content = row["content"].takeUnless { it.isNull }?.element ?: return TBDoc(pageName = row["name"].text ?: "Untitled Template")
        return json.decodeFromJsonElement(TBDoc.serializer(), content)
    }

    /** Saves [doc] as [id] (a new row when null); the row's id. */
    suspend fun save(id: String?, doc: TBDoc): String {
        val values = mapOf(
            "name" to doc.pageName, "content" to json.encodeToJsonElement(TBDoc.serializer(), doc),
            "updated_at" to java.time.Instant.now().toString(),
        )
        return if (id == null) CAPI.insert("builder_templates", values + ("user_id" to CAPI.me().id))["id"].text ?: ""
        else { CAPI.update("builder_templates", id, values); id }
    }

    /** Uploads a JPEG for an image element; a signed URL to it. */
    suspend fun uploadImage(bytes: ByteArray): String {
        val path = "${CAPI.me().id}/builder/${UUID.randomUUID()}.jpg"
        CAPI.storageUpload("documents", path, bytes, "image/jpeg")
        return CAPI.storageSignedUrl("documents", path, 60 * 60 * 24 * 365)
    }
}

/** Inserts [el] after element [after] (at the end when it isn't there) and focuses it. */
internal fun insertEl(sorted: List<TBElement>, doc: MutableState<TBDoc>, focused: MutableState<String?>, el: TBElement, after: String) {
    val i = sorted.indexOfFirst { it.id == after }
    val order = when {
        i < 0 -> (sorted.lastOrNull()?.order ?: 0.0) + 1.0
        i == sorted.lastIndex -> sorted[i].order + 1.0
        else -> (sorted[i].order + sorted[i + 1].order) / 2
    }
    val placed = el.copy(order = order)
    doc.value = doc.value.copy(elements = doc.value.elements + placed)
    focused.value = placed.id
}
