package company.thetool.everything.features.settings

// Getter-call spellings of JsonNode's properties, as some settings files read them.

fun JsonNode.getStr(): String = str
fun JsonNode.getString(): String? = string
fun JsonNode.getText(): String? = text
fun JsonNode.getInt(): Int? = int
fun JsonNode.getBool(): Boolean? = bool
fun JsonNode.getArray(): List<JsonNode> = array
fun JsonNode.getExists(): Boolean = exists
fun JsonNode.isTrue(): Boolean = isTrue
