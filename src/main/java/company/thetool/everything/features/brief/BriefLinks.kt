package company.thetool.everything.features.brief

import java.net.URLEncoder

/** Inbox deep-link path for a conversation: email threads open by `thread`, everything else by
    `openConvo`. */
object BriefLinks {
    fun conversationPath(id: String, channel: String?): String {
        // The id is encoded so characters like & or # cannot break the query. A null or non-email
        // channel uses openConvo.
        val enc = URLEncoder.encode(id, "UTF-8")
        return if (channel == "email") "/inbox?thread=$enc" else "/inbox?openConvo=$enc"
    }
}
