package company.thetool.everything.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared lenient [Json] instance and helpers around it.
 *
 * `explicitNulls = false` omits null fields from encoded output.
 */
object AppJson {

    /** Lenient, tolerant shared instance. */
    val json: Json = Json {
        // Fields the model does not declare are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        isLenient = true
        // A JSON null for a non-nullable property, or an unknown enum value, falls back to the
        // property's default instead of throwing.
        coerceInputValues = true
        // Also lets a missing nullable property without a default decode as null.
        explicitNulls = false
        encodeDefaults = true
    }

    /** Parse a string into a [JsonElement]. Blank input yields [JsonNull]. */
    fun parse(text: String): JsonElement =
        if (text.isBlank()) JsonNull else json.parseToJsonElement(text)

    /** Decode an element through an explicit [KSerializer]. */
    fun <T> decode(s: KSerializer<T>, element: JsonElement): T =
        json.decodeFromJsonElement(s, element)

    /** Decode an element via the compiler-synthesized serializer of [T]. */
    inline fun <reified T> decode(element: JsonElement): T =
        json.decodeFromJsonElement(serializer<T>(), element)

    /** Decode a string via the serializer of [T] looked up in the instance's module. */
    inline fun <reified T> decode(text: String): T =
        json.decodeFromString(json.serializersModule.serializer<T>(), text)

    /** Encode a value via the compiler-synthesized serializer of [T]. */
    inline fun <reified T> encode(value: T): String = json.encodeToString(serializer<T>(), value)

    /**
     * Decode each element of a JSON array into [T], SKIPPING elements that fail to parse instead of
     * rejecting the whole array.
     *
     * Returns an EMPTY list if [array] is NOT a [JsonArray] (wrong shape).
     *
     * Each element is decoded inside its own `runCatching`; a thrown decode drops ONLY that element
     * and decoding continues with the rest.
     */
    inline fun <reified T> decodeLossy(array: JsonElement): List<T> {
        // Any non-array, including the JsonNull that parse returns for blank text, gives an empty
        // list rather than an error.
        if (array !is JsonArray) return emptyList()
        return buildList {
            for (element in array) {
                val decoded = runCatching { json.decodeFromJsonElement(serializer<T>(), element) }.getOrNull()
                // A successful decode to null, such as a JSON null element when T is nullable, is
                // dropped just like a failure.
                if (decoded != null) {
                    add(decoded)
                }
            }
        }
    }

    /**
     * Build a [JsonElement] from an ad-hoc runtime value.
     * Kotlinx elements pass through untouched; Android [JSONObject]/[JSONArray] are re-parsed so
     * nested structures keep their exact shape. Anything else unknown becomes its string form.
     */
    fun encodeAny(v: Any?): JsonElement = when (v) {
        // In the map branch, keys go through toString, so a null key becomes "null" and keys with
        // the same string form collapse to the last entry.
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Enum<*> -> JsonPrimitive(v.name)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, value) -> k.toString() to encodeAny(value) })
        is Iterable<*> -> JsonArray(v.map(::encodeAny))
        is Array<*> -> JsonArray(v.map(::encodeAny))
        is JSONObject -> parse(v.toString())
        is JSONArray -> parse(v.toString())
        else -> JsonPrimitive(v.toString())
    }
}
