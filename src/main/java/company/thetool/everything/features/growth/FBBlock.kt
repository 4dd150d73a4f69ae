package company.thetool.everything.features.growth

import org.json.JSONObject

/**
 * A mutable block: raw `html`, a parsed `def`, and its kind.
 */
class FBBlock(
    var html: String?,
    var def: JSONObject?,
    var kind: FBKind,
)
