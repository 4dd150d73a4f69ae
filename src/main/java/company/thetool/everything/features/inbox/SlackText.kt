package company.thetool.everything.features.inbox

import company.thetool.everything.data.htmlEntityDecoded

/**
 * Slack mrkdwn in a delivered text → display text: raw `<@U…|name>` mentions, `<url|label>`
 * links and `:emoji:` codes are resolved and HTML entities decoded. Other markup such as
 * `*bold*` or `_italic_` is left as the text arrived.
 */
object SlackText {
    fun clean(raw: String, names: Map<String, String>, aliases: Map<String, String>): String {
        var t = raw
        // user mentions <@U…|label>: resolve against the workspace map, else the link's own label
        // unless it looks like a handle, else the generic @user
        t = t.replace(Regex("<@([A-Z0-9]+)(?:\\|([^>]*))?>")) { m ->
            val label = m.groupValues.getOrNull(2).orEmpty()
            "@${names[m.groupValues[1]] ?: label.takeIf { it.isNotEmpty() && !isHandle(it) } ?: "user"}"
        }
        // links: <url|label> → label, bare <url> → url, mailto shows label and address
        t = t.replace(Regex("<(https?://[^|>]+)\\|([^>]+)>")) { it.groupValues[2] }
        // This runs after the labelled form. This pattern would also match "url|label" whole, so
        // the order matters.
        t = t.replace(Regex("<(https?://[^>]+)>")) { it.groupValues[1] }
        t = t.replace(Regex("<mailto:([^|>]+)(?:\\|([^>]+))?>")) { m ->
            val label = m.groupValues.getOrNull(2).orEmpty()
            // A label equal to the address shows the address once; any other label shows as "label
            // address".
            if (label.isNotEmpty() && label != m.groupValues[1]) "$label ${m.groupValues[1]}"
            else m.groupValues[1]
        }
        // channels, notices, wildcards
        t = t.replace(Regex("<#C[A-Z0-9]+\\|([^>]+)>")) { "#${it.groupValues[1]}" }
        // A channel link with no name is shown as the generic "#channel".
        t = t.replace(Regex("<#C[A-Z0-9]+>")) { "#channel" }
        // Wildcards like <!here> become "@here", and any label after "|" is dropped.
        t = t.replace(Regex("<!([a-z]+)(?:\\|[^>]*)?>")) { "@${it.groupValues[1]}" }
        // plain "@name" or "@id": resolve by id, then by lowercase alias, else keep as-is
        t = t.replace(Regex("@([A-Za-z0-9._-]+)")) { m ->
            names[m.groupValues[1]]?.let { "@$it" } ?: aliases[m.groupValues[1].lowercase()]?.let { "@$it" } ?: m.value
        }
        // Entities are decoded only after all angle-bracket markup is handled, so a decoded "&lt;"
        // or "&gt;" can't be read as markup.
        t = htmlEntityDecoded(t)
        // :smile: codes become the emoji they stand for; unknown codes stay as-is
        return t.replace(Regex(":([a-z0-9_+-]+)(?:::skin-tone-\\d)?:")) { m -> emoji(m.groupValues[1]).ifEmpty { m.value } }
    }

    /** True when mrkdwn such as bold, italic, strike or code markers appears in the text. */
    fun hasMarkup(s: String): Boolean = s.contains(Regex("(^|\\W)[*_~`][^\\s]"))

    /** True when a label looks like a user id or username rather than a display name. */
    fun isHandle(s: String) =
        s.matches(Regex("^[UW][A-Z0-9]{6,}$")) || " " !in s && ("." in s || "_" in s || s == s.lowercase())

    /** Unicode emoji for a Slack emoji name; "" when it's unknown. */
    fun emoji(name: String): String = map[name.lowercase()] ?: ""

    /** The Slack emoji name for a Unicode emoji, e.g. 👋 → "wave"; unknown → "+1". */
    fun name(emoji: String): String = map.entries.firstOrNull { it.value == emoji }?.key ?: "+1"

    /**
     * name() takes the first matching key in this order, so 👍 maps back to "+1" rather than
     * "thumbsup". Keep the preferred alias first for each emoji.
     */
    private val map = mapOf(
        "+1" to "👍", "thumbsup" to "👍", "-1" to "👎", "thumbsdown" to "👎",
        "heart" to "❤️", "joy" to "😂", "laughing" to "😆", "smile" to "😄",
        "slightly_smiling_face" to "🙂", "grinning" to "😀", "wink" to "😉",
        "blush" to "😊", "thinking_face" to "🤔", "eyes" to "👀", "fire" to "🔥",
        "tada" to "🎉", "raised_hands" to "🙌", "clap" to "👏", "pray" to "🙏",
        "ok_hand" to "👌", "white_check_mark" to "✅", "heavy_check_mark" to "✔️",
        "x" to "❌", "100" to "💯", "rocket" to "🚀", "star" to "⭐", "sparkles" to "✨",
        "sweat_smile" to "😅", "sob" to "😭", "cry" to "😢",
        "rolling_on_the_floor_laughing" to "🤣", "muscle" to "💪", "wave" to "👋",
        "point_up" to "☝️", "point_right" to "👉", "warning" to "⚠️", "bulb" to "💡",
        "memo" to "📝", "calendar" to "📅", "coffee" to "☕", "smiley" to "😃",
        "heart_eyes" to "😍", "upside_down_face" to "🙃", "facepalm" to "🤦",
        "shrug" to "🤷", "hugging_face" to "🤗", "partying_face" to "🥳",
        "open_mouth" to "😮", "saluting_face" to "🫡", "melting_face" to "🫠",
        "zap" to "⚡", "boom" to "💥", "handshake" to "🤝", "see_no_evil" to "🙈",
        "skull" to "💀", "trophy" to "🏆", "dart" to "🎯", "link" to "🔗",
    )
}
