package company.thetool.everything.features.automation

import company.thetool.everything.data.Dates
import java.time.Instant
import kotlin.math.abs
import kotlin.math.round
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Lenient reads over a [JsonElement]. A missing or mistyped value yields null
 * or a neutral default rather than a crash.
 */
@JvmInline
value class J(val raw: JsonElement?) {

  /** Navigate a key. Any missing or mistyped step yields null, never crashes. */
  operator fun get(key: String): J = J((raw as? JsonObject)?.get(key))

  operator fun get(index: Int): J =
    J((raw as? JsonArray)?.getOrNull(index))

  /**
   * True both for a missing key and for an explicit JSON null.
   */
  val isNull: Boolean get() = raw == null || raw is JsonNull

  /** A string, or null. JSON numbers are read too; whole ones come out
   *  without a decimal point. */
  val string: String?
    get() {
      val p = raw as? JsonPrimitive ?: return null
      if (p is JsonNull) return null
      if (p.isString) return p.content
      // Whole numbers below 1e15 lose the decimal point: 3.0 gives "3", 2.5 gives "2.5", and 1e15
      // gives "1.0E15".
      p.doubleOrNull?.let { d ->
        return if (d == round(d) && abs(d) < 1e15) d.toLong().toString() else d.toString()
      }

      // Unquoted non-numeric literals, such as true, come back as their JSON text.
      return p.content
    }

  /** [string], with blank collapsed to null. */
  val text: String? get() = string?.trim()?.takeIf { it.isNotEmpty() }

  val num: Double get() = double ?: 0.0

  /**
   * JSON booleans read as 1.0 and 0.0.
   */
  val double: Double?
    get() = when (val p = raw as? JsonPrimitive) {
      null, is JsonNull -> null
      else -> p.doubleOrNull ?: p.booleanOrNull?.let { if (it) 1.0 else 0.0 }
    }

  /**
   * Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2. A missing value gives 0.
   */
  val int: Int get() = Math.round(num).toInt()

  /** True for `true` (literal or string) or a non-zero number. */
  val bool: Boolean
    get() = when (val p = raw as? JsonPrimitive) {
      // A quoted number counts too, because doubleOrNull parses the content: "0" is false and "1"
      // is true.
      null, is JsonNull -> false
      else -> p.booleanOrNull ?: p.doubleOrNull?.let { it != 0.0 } ?: (p.content == "true")
    }

  /** Null when there is no text; otherwise whatever [Dates.parse] makes of it. */
  val date: Instant? get() = text?.let { Dates.parse(it) }

  /**
   * A non-array value gives an empty list, never null.
   */
  val array: List<J> get() = (raw as? JsonArray)?.map { J(it) }.orEmpty()

  val obj: Map<String, J>
    get() = (raw as? JsonObject)?.mapValues { (_, el) -> J(el) }.orEmpty()

  /** The object itself, or an empty one. */
  val jsonObject: JsonObject get() = raw as? JsonObject ?: JsonObject(emptyMap())

  /** The wrapped element itself; [json] gives JSON null in place of a missing one. */
  val element: JsonElement? get() = raw
  val json: JsonElement get() = raw ?: JsonNull

  /** The array's raw elements, or none. */
  val elements: List<JsonElement> get() = (raw as? JsonArray)?.toList() ?: emptyList()

  companion object {
    /** A wrapped JSON null. */
    val Null = J(JsonNull)
  }
}
