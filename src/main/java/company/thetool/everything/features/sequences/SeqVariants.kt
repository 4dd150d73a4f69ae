package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J
import company.thetool.everything.features.automation.jarr
import company.thetool.everything.features.automation.jn
import company.thetool.everything.features.automation.jobj
import company.thetool.everything.features.automation.js
import company.thetool.everything.features.automation.with
import kotlinx.serialization.json.JsonObject

/** A/B variant helpers for sequence content. Pure transforms. */
object SeqVariants {

    val fields = listOf("subject", "body", "message", "connection_note")

    fun list(config: JsonObject): List<JsonObject> =
        J(config)["variants"].elements.mapNotNull { it as? JsonObject }

    /** "A", "B", "C", … */
    fun key(index: Int): String {
        var i = index
        var s = ""
        // Keys run A–Z, then AA, AB and so on. For example, 0 is "A", 25 is "Z", 26 is "AA" and 27
        // is "AB".
        do { s = (65 + i % 26).toChar() + s; i = i / 26 - 1 } while (i >= 0)
        return s
    }

    /** The content fields of the variant [key], or the top-level ones when no variant has that key. */
    fun content(config: JsonObject, key: String): Map<String, String> {
        val v = list(config).firstOrNull { J(it)["key"].text == key } ?: config
        return fields.associateWith { J(v)[it].string.orEmpty() }
    }

    /** Sets one field of a variant; key "A" also mirrors to the top level. */
    fun set(config: JsonObject, key: String, field: String, value: String): JsonObject {
        val variants = list(config).toMutableList()
        val i = variants.indexOfFirst { J(it)["key"].text == key }
        // An unknown key leaves the config untouched.
        if (i < 0) return config
        variants[i] = variants[i].with(field, js(value))
        var out = config.with("variants", jarr(variants))
        // A is mirrored so the top-level content matches A, which disable keeps.
        if (key == "A") out = out.with(field, js(value))
        return out
    }

    /** Turns A/B on: seeds A (inheriting current top-level content + any template link) and a blank B, 50/50. */
    fun enable(config: JsonObject): JsonObject {
        var a = jobj("key" to js("A"), "label" to js("Variant A"), "weight" to jn(50))
        fields.forEach { f -> config[f]?.let { a = a.with(f, it) } }
        listOf("template_id", "template_name", "linked_snippets", "linked_components")
            .forEach { k -> config[k]?.let { a = a.with(k, it) } }
        val b = jobj("key" to js("B"), "label" to js("Variant B"), "weight" to jn(50))
        return config.with("variants", jarr(listOf(a, b)))
    }

    /** Turns A/B off: A's content becomes the top-level content. */
    fun disable(config: JsonObject): JsonObject {
        val a = list(config).firstOrNull { J(it)["key"].text == "A" }
        var out = JsonObject(config - "variants")
        // A's value wins, then the top-level one. A field missing from both is left out.
        fields.forEach { f -> (a?.get(f) ?: config[f])?.let { out = out.with(f, it) } }
        return out
    }

    /** Adds the next letter; redistributes 100 across all. */
    fun add(config: JsonObject): JsonObject {
        val variants = list(config).toMutableList()
        val keys = variants.mapNotNull { J(it)["key"].text }.toSet()
        // Takes the first unused letter, so a gap left by a removed key is reused.
        var i = 0; while (key(i) in keys) i++
        val n = variants.size + 1
        // The spare points go to the first existing variants and the new one gets the base share.
        // With 3 variants that is 34, 33, 33.
        val per = 100 / n; val rem = 100 - per * n
        variants.indices.forEach { p -> variants[p] = variants[p].with("weight", jn(per + if (p < rem) 1 else 0)) }
        variants.add(jobj("key" to js(key(i)), "label" to js("Variant ${key(i)}"), "weight" to jn(per)))
        return config.with("variants", jarr(variants))
    }

    /** Removes a variant and redistributes 100 among the rest (relabels A, B, C, …). */
    fun remove(config: JsonObject, removing: String): JsonObject {
        val kept = list(config).filter { J(it)["key"].text != removing }
        // Removing the last variant leaves an empty variants array. The survivors are renamed so
        // their keys stay contiguous from A.
        val per = if (kept.isEmpty()) 0 else 100 / kept.size; val rem = 100 - per * kept.size
        return config.with("variants", jarr(kept.mapIndexed { p, v ->
            v.with("key" to js(key(p)), "label" to js("Variant ${key(p)}"), "weight" to jn(per + if (p < rem) 1 else 0))
        }))
    }

    /** Sets [target]'s weight, spreading the rest evenly so the total stays 100. */
    fun weight(config: JsonObject, target: String, weight: Int): JsonObject {
        val w = weight.coerceIn(1, 99)
        val variants = list(config).toMutableList()
        val others = variants.count { J(it)["key"].text != target }
        // If no other variant exists, there is nothing to rebalance and the config is returned
        // unchanged.
        if (others == 0) return config
        // For example, weight 50 with 3 others spreads 17, 17, 16.
        val per = (100 - w) / others; val rem = (100 - w) - per * others
        var idx = 0
        variants.indices.forEach { p ->
            variants[p] = if (J(variants[p])["key"].text == target) variants[p].with("weight", jn(w))
            else variants[p].with("weight", jn(maxOf(1, per + (if (idx++ < rem) 1 else 0))))
        }
        return config.with("variants", jarr(variants))
    }
}
