// Stand-in for the calling parts of the product API (api.example), not the real server: the workspace's numbers
// (/calls/phone-numbers answers the list kept at /api/twilio/numbers, and removes from it; a number the user owns joins
// it as imported, awaiting the code its verification call would ask for; a number's forwarding is
// kept on it, and the one made default is the only default), a call's deletion from
// the PostgREST stand-in's call_logs rows, the dispositions and purposes lists with their outcome map (what the
// calls settings and the call queue read), the caller-ID health's settings, merged one key at a time, over the numbers
// there are now (a number's label, pause, registry tick and attestation kept on that number), its SHAKEN/STIR
// submission, and when a
// placed call is held back for the user to confirm local presence; which people match call-history criteria
// (/api/records/relational-ids, from their call_logs rows); the business registration's brand, campaign and the
// numbers put on it (/api/twilio/a2p/...).
package company.thetool.everything.standins

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID

class CallsApi(private val tables: Tables, private val store: MutableMap<String, JsonElement>) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        val p = path.trim('/').split('/')
        val id = request.requestUrl!!.queryParameter("id") ?: Tables.text(body["id"])
        return synchronized(tables) {
            when {
                p.take(2) == listOf("calls", "phone-numbers") -> numbers(method, p.getOrNull(2))
                p.take(4) == listOf("api", "twilio", "numbers", "import") && p.size == 4 && method == "POST" -> import(body)
                p.take(3) == listOf("api", "twilio", "numbers") && p.size == 4 && method == "PATCH" -> update(p[3], body)
                p.take(3) == listOf("api", "twilio", "call") && p.size == 4 && method == "DELETE" -> {
                    if (!tables.rows("call_logs").removeIf { Tables.text(it["id"]) == p[3] }) json(404, """{"error":"Not found"}""")
                    else json(200, """{"ok":true}""")
                }
                path == "/api/calling/dispositions" -> list(method, "dispositions", "disposition", id, body)
                path == "/api/calling/purposes" -> list(method, "purposes", "purpose", id, body)
                path == "/api/calling/outcome-map" -> outcomeMap(method, body)
                path == "/api/calling/caller-id-health" -> callerIdHealth(method, body)
                path == "/api/twilio/shaken" && method == "POST" -> shaken()
                p.take(3) == listOf("api", "twilio", "a2p") && p.size == 4 -> a2p(method, p[3], body)
                path == "/api/records/relational-ids" && method == "GET" -> relationalIds(request.requestUrl!!.queryParameter("filters"))
                else -> null
            }
        }
    }

    /** The people matching call-history criteria (the contact list's filter shape: field, operator, value), each
     *  judged by its own call_logs rows; one never called has no calls, no last call and no last outcome. */
    private fun relationalIds(filters: String?): MockResponse {
        val criteria = runCatching { Json.parseToJsonElement(filters!!) as JsonArray }.getOrNull()
            ?: return json(400, """{"error":"filters is required"}""")
        val calls = tables.rows("call_logs").groupBy { Tables.text(it["contact_id"]) }
        val ids = tables.rows("contacts").mapNotNull { Tables.text(it["id"]) }.filter { id ->
            val mine = calls[id].orEmpty().sortedBy { Tables.text(it["created_at"]).orEmpty() }
            criteria.all { matches(it as JsonObject, mine) }
        }
        return json(200, JsonObject(mapOf(
            "applied" to JsonPrimitive(true), "exclude" to JsonPrimitive(false), "ids" to JsonArray(ids.map(::JsonPrimitive)),
        )).toString())
    }

    /** One criterion over a person's calls, oldest first. A count's value is "min|max" (either side may be empty), a
     *  date's "|day" (not called since that day: never called counts), a disposition's a list of ids. */
    private fun matches(criterion: JsonObject, calls: List<JsonObject>): Boolean {
        val value = Tables.text(criterion["value"]).orEmpty()
        val operator = Tables.text(criterion["operator"])
        val ids = value.split(',').toSet()
        fun count(n: Int) = when (operator) {
            "lt" -> n < value.substringAfter('|').toInt()
            "eq" -> n == value.substringBefore('|').toInt()
            "gte" -> n >= value.substringBefore('|').toInt()
            else -> true
        }
        return when (Tables.text(criterion["field"])) {
            "rel:call_history.last_disposition" -> Tables.text(calls.lastOrNull()?.get("disposition")) in ids
            "rel:call_history.call_count" -> count(calls.size)
            "rel:call_history.last_called_at" -> calls.isEmpty() || Tables.text(calls.last()["created_at"]).orEmpty() < value.substringAfter('|')
            "rel:call_history.connected_count" -> count(calls.count { (Tables.text(it["duration"])?.toIntOrNull() ?: 0) > 0 })
            "rel:calls.disposition" -> calls.any { Tables.text(it["disposition"]) in ids } == (operator == "is_any_of")
            else -> true
        }
    }

    private val numbersKey = "api.example/api/twilio/numbers"

    private fun numbers(method: String, id: String?): MockResponse? {
        val all = (store[numbersKey] as? JsonArray).orEmpty()
        return when {
            id == null && method == "GET" -> json(200, JsonObject(mapOf("phone_numbers" to JsonArray(all))).toString())
            id != null && method == "DELETE" -> {
                store[numbersKey] = JsonArray(all.filter { Tables.text((it as? JsonObject)?.get("id")) != id })
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    /** A number the user owns, added as a caller ID: no verification call can ring here, so it is kept as the list's
     *  imported number awaiting its code, and the answer carries the code the call would ask for. */
    private fun import(body: JsonObject): MockResponse {
        val number = Tables.text(body["phoneNumber"])?.takeIf { it.isNotBlank() } ?: return json(400, """{"error":"phoneNumber is required"}""")
        val code = (100000 + kotlin.random.Random.nextInt(900000)).toString()
        val added = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "phone_number" to JsonPrimitive(number),
            "source" to JsonPrimitive("imported"), "verification_pending" to JsonPrimitive(true),
            "capabilities" to JsonObject(mapOf("voice" to JsonPrimitive(true)))))
        store[numbersKey] = JsonArray((store[numbersKey] as? JsonArray).orEmpty() + added)
        return json(200, JsonObject(mapOf("verificationPending" to JsonPrimitive(true), "validationCode" to JsonPrimitive(code),
            "callSid" to JsonPrimitive("CA" + UUID.randomUUID().toString().replace("-", "")))).toString())
    }

    /** A number's PATCH changes only what is sent: its forwarding (`forwardMode`, `forwardTo`, `forwardTimeout`), kept on
     *  it as the list reads it (off forwards nowhere), and `isDefault`, which makes it the default and the others not. */
    private fun update(id: String, body: JsonObject): MockResponse {
        val all = (store[numbersKey] as? JsonArray).orEmpty().map { it as JsonObject }
        val number = all.firstOrNull { Tables.text(it["id"]) == id } ?: return json(404, """{"error":"Not found"}""")
        val mode = Tables.text(body["forwardMode"])
        val default = Tables.text(body["isDefault"])?.toBooleanStrictOrNull()
        val changed = JsonObject(number + (if (mode == null) emptyMap() else mapOf("forward_mode" to JsonPrimitive(mode),
            "forward_to" to (body["forwardTo"].takeIf { mode != "off" } ?: JsonNull), "forward_timeout" to (body["forwardTimeout"] ?: JsonNull)))
            + (if (default == null) emptyMap() else mapOf("is_default" to JsonPrimitive(default))))
        store[numbersKey] = JsonArray(all.map {
            if (it === number) changed else if (default == true) JsonObject(it + ("is_default" to JsonPrimitive(false))) else it
        })
        return json(200, JsonObject(mapOf("phone_number" to changed)).toString())
    }

    /** A list kept as {[plural]: [...]}: GET answers it, POST adds one, PATCH (by id) changes one, DELETE (?id=)
     *  removes one; each change answers {[singular]: item}. */
    private fun list(method: String, plural: String, singular: String, id: String?, body: JsonObject): MockResponse? {
        val key = "api.example/api/calling/$plural"
        val all = ((store[key] as? JsonObject)?.get(plural) as? JsonArray).orEmpty().map { it as JsonObject }
        fun save(items: List<JsonObject>) { store[key] = JsonObject(mapOf(plural to JsonArray(items))) }
        val i = all.indexOfFirst { Tables.text(it["id"]) == id }
        return when (method) {
            "GET" -> json(200, JsonObject(mapOf(plural to JsonArray(all))).toString())
            "POST" -> {
                val item = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to now()) + body)
                save(all + item)
                ok(singular, item)
            }
            "PATCH" -> if (i < 0) json(404, """{"error":"Not found"}""") else {
                val item = JsonObject(all[i] + (body - "id"))
                save(all.toMutableList().also { it[i] = item })
                ok(singular, item)
            }
            "DELETE" -> if (i < 0) json(404, """{"error":"Not found"}""") else {
                save(all.filterIndexed { at, _ -> at != i })
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    /** Which disposition each call outcome picks: PUT {outcome, disposition_id} sets one (a null id clears it). */
    private fun outcomeMap(method: String, body: JsonObject): MockResponse? {
        val key = "api.example/api/calling/outcome-map"
        val map = ((store[key] as? JsonObject)?.get("outcomeMap") as? JsonObject).orEmpty()
        return when (method) {
            "GET" -> json(200, JsonObject(mapOf("outcomeMap" to JsonObject(map))).toString())
            "PUT" -> {
                val outcome = Tables.text(body["outcome"]) ?: return json(400, """{"error":"outcome is required"}""")
                val disposition = body["disposition_id"]?.takeIf { it !is JsonNull }
                val next = if (disposition == null) map - outcome else map + (outcome to disposition)
                store[key] = JsonObject(mapOf("outcomeMap" to JsonObject(next)))
                json(200, store[key].toString())
            }
            else -> null
        }
    }

    /** Business registration (A2P 10DLC): the brand (`register`) and its campaign (`campaign`) are kept as sent, each
     *  pending review; `associate` puts numbers on the campaign; `status` answers {brand, campaign}. Nothing is
     *  reviewed here, so nothing is approved. */
    private fun a2p(method: String, step: String, body: JsonObject): MockResponse? {
        val key = "api.example/api/twilio/a2p/status"
        val kept = (store[key] as? JsonObject).orEmpty()
        fun pending(what: String) = JsonObject(body + mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()),
            "status" to JsonPrimitive("pending"), "submittedAt" to JsonPrimitive(java.time.Instant.now().toString()))).let {
            store[key] = JsonObject(kept + (what to it)); json(200, store[key].toString())
        }
        return when {
            method == "GET" && step == "status" -> json(200, JsonObject(kept).toString())
            method == "POST" && step == "register" -> pending("brand")
            method == "POST" && step == "campaign" -> {
                if (kept["brand"] == null) return json(400, """{"error":"Register the business first"}""")
                pending("campaign")
            }
            method == "POST" && step == "associate" -> {
                val campaign = (kept["campaign"] as? JsonObject)?.get("id") ?: return json(400, """{"error":"No campaign yet"}""")
                val ids = (body["phoneNumberIds"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }.toSet()
                val numbers = (store[numbersKey] as? JsonArray).orEmpty()
                store[numbersKey] = JsonArray(numbers.map { n ->
                    if (n is JsonObject && Tables.text(n["id"]) in ids) JsonObject(n + ("a2p_campaign_id" to campaign)) else n
                })
                val found = numbers.count { it is JsonObject && Tables.text(it["id"]) in ids }
                json(200, """{"associated":$found,"failed":${ids.size - found}}""")
            }
            else -> null
        }
    }

    /** SHAKEN/STIR registration: kept on the caller-ID health as submitted, awaiting review, stamped now, with its
     *  trust product. Nothing is reviewed here. */
    private fun shaken(): MockResponse {
        val key = "api.example/api/calling/caller-id-health"
        val shaken = JsonObject(mapOf("status" to JsonPrimitive("pending-review"), "submitted_at" to now(),
            "trust_product_sid" to JsonPrimitive("BU" + UUID.randomUUID().toString().replace("-", ""))))
        store[key] = JsonObject((store[key] as? JsonObject ?: JsonObject(mapOf("settings" to JsonObject(emptyMap()),
            "billingExempt" to JsonPrimitive(false)))) + ("shaken" to shaken))
        return json(200, JsonObject(mapOf("shaken" to shaken)).toString())
    }

    /** The caller-ID health: what is kept at the path, else empty settings, over the workspace's numbers as they are
     *  now (each with what is kept here for it); a PATCH
     *  merges each object it sends (`settings`) into the kept one key by key; a number's carrier label
     *  (`action: "label"`) goes into that number's `labels`, and its pause or resume, registry tick and attestation
     *  onto it. Nothing is billing-exempt here. */
    private fun callerIdHealth(method: String, body: JsonObject): MockResponse? {
        val key = "api.example/api/calling/caller-id-health"
        val stored = store[key] as? JsonObject ?: JsonObject(mapOf(
            "settings" to JsonObject(emptyMap()), "billingExempt" to JsonPrimitive(false),
        ))
        val was = (stored["numbers"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().associateBy { Tables.text(it["id"]) }
        val kept = JsonObject(stored + ("numbers" to JsonArray((store[numbersKey] as? JsonArray).orEmpty().map { n ->
            if (n is JsonObject) JsonObject(was[Tables.text(n["id"])].orEmpty() + n) else n
        })))
        return when (method) {
            "GET" -> {
                // The business behind the numbers is the registered brand, when there is one.
                val brand = (store["api.example/api/twilio/a2p/status"] as? JsonObject)?.get("brand") as? JsonObject
                val business = brand?.let { JsonObject(mapOf("name" to (it["businessName"] ?: JsonNull), "status" to (it["status"] ?: JsonNull))) }
                json(200, (if (business != null && kept["business"] == null) JsonObject(kept + ("business" to business)) else kept).toString())
            }
            "PATCH" -> {
                val id = Tables.text(body["phoneNumberId"])
                val action = Tables.text(body["action"])
                if (id != null && action in setOf("label", "pause", "resume", "registered", "attestation")) {
                    // A carrier's label goes into that number's `labels`, by carrier; a pause or resume, the registry tick
                    // (stamped now) and the SHAKEN attestation onto the number as the card reads them.
                    val carrier = Tables.text(body["carrier"])
                    if (action == "label" && carrier == null) return json(400, """{"error":"carrier is required"}""")
                    val numbers = (kept["numbers"] as? JsonArray).orEmpty().map { n ->
                        if (n !is JsonObject || Tables.text(n["id"]) != id) n
                        else JsonObject(n + when (action) {
                            "label" -> "labels" to JsonObject((n["labels"] as? JsonObject).orEmpty() +
                                (carrier!! to JsonObject(mapOf("label" to (body["label"] ?: JsonNull)))))
                            "registered" -> "registered_fcr_at" to
                                (if (Tables.text(body["registered"]) == "true") JsonPrimitive(java.time.Instant.now().toString()) else JsonNull)
                            "attestation" -> "shaken_attestation" to (body["attestation"] ?: JsonNull)
                            else -> "reputation_paused" to JsonPrimitive(action == "pause")
                        })
                    }
                    store[key] = JsonObject(kept + ("numbers" to JsonArray(numbers)))
                    return json(200, store[key].toString())
                }
                store[key] = JsonObject(kept + body.mapValues { (k, v) ->
                    val was = kept[k]
                    if (v is JsonObject && was is JsonObject) JsonObject(was + v) else v
                })
                json(200, store[key].toString())
            }
            else -> null
        }
    }
}

/** Whether the backend holds a call to [to] back until the user confirms local presence (from their phone settings):
 *  the caller ID matches the prospect's area code, numbers are bought automatically, that was not confirmed yet, and
 *  none of the workspace's [numbers] has the prospect's area code. */
internal fun needsLocalPresenceConfirm(store: Map<String, JsonElement>, numbers: List<JsonObject>, to: String?): Boolean {
    val settings = store["api.example/api/profile/phone-settings"] as? JsonObject ?: return false
    if ((Tables.text(settings["callerIdMode"]) ?: "local_presence") != "local_presence") return false
    if (Tables.text(settings["localPresenceAutoPurchase"]) != "true" || Tables.text(settings["localPresenceConfirmed"]) == "true") return false
    val area = areaCode(to) ?: return false
    return numbers.none { areaCode(Tables.text(it["phone_number"])) == area }
}

/** A US or Canadian number's area code; null for any other number. */
private fun areaCode(number: String?): String? =
    number?.filter(Char::isDigit)?.let { if (it.length == 11 && it.startsWith("1")) it.drop(1) else it }
        ?.takeIf { it.length == 10 }?.take(3)
