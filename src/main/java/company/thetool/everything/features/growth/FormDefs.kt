package company.thetool.everything.features.growth

import org.json.JSONArray
import org.json.JSONObject

// A form's definition: one JSON object a block. A field block is
// {"kind":"field","key","type","label","name","placeholder","help","required","options",…};
// a row is {"kind":"row","columns":[{"width","blocks":[field blocks]}]}.

/** The field block of [f]; keys of [existing] that the field does not set (a mapping, say) stay. */
internal fun block(f: FBField, existing: JSONObject?): JSONObject {
    val o = existing?.let { JSONObject(it.toString()) } ?: JSONObject()
    o.put("kind", "field")
    o.put("key", f.key)
    o.put("type", f.fieldType)
    o.put("label", f.label)
    o.put("name", f.name)
    o.put("placeholder", f.placeholder)
    o.put("help", f.helpText)
    o.put("required", f.required)
    o.put("options", JSONArray(f.options))
    f.attrs.firstOrNull { it.first == "data-mapping" }?.let { (_, v) ->
        if (!o.has("mapping")) o.put("mapping", runCatching { JSONObject(v) }.getOrDefault(v))
    }
    return o
}

/** The field a field block describes. */
internal fun fieldFromDef(def: JSONObject): FBField {
    val opts = def.optJSONArray("options")
    return FBField(
        key = def.optString("key"),
        fieldType = def.optString("type").ifEmpty { "text" },
        label = def.optString("label"),
        name = def.optString("name"),
        placeholder = def.optString("placeholder"),
        helpText = def.optString("help"),
        required = def.optBoolean("required"),
        options = if (opts == null) emptyList() else (0 until opts.length()).map { opts.optString(it) },
    )
}

/** The fields of a row block, column by column. */
internal fun rowFields(def: JSONObject): List<FBField> {
    val cols = def.optJSONArray("columns") ?: return emptyList()
    return (0 until cols.length()).flatMap { c ->
        val blocks = cols.optJSONObject(c)?.optJSONArray("blocks") ?: return@flatMap emptyList()
        (0 until blocks.length()).mapNotNull { i ->
            blocks.optJSONObject(i)?.takeIf { it.optString("kind") == "field" }?.let { fieldFromDef(it) }
        }
    }
}

/** [def] with each field block whose key is in [byKey] rebuilt from that field, rows included. */
internal fun patchDef(def: JSONObject, byKey: Map<String, FBField>): JSONObject {
    when (def.optString("kind")) {
        "field" -> byKey[def.optString("key")]?.let { return block(it, def) }
        "row" -> {
            val o = JSONObject(def.toString())
            val cols = o.optJSONArray("columns") ?: return o
            for (c in 0 until cols.length()) {
                val blocks = cols.optJSONObject(c)?.optJSONArray("blocks") ?: continue
                for (i in 0 until blocks.length()) {
                    val b = blocks.optJSONObject(i) ?: continue
                    blocks.put(i, patchDef(b, byKey))
                }
            }
            return o
        }
    }
    return def
}
