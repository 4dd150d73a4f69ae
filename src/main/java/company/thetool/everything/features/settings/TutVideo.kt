/*
 * Models one tutorial video read from parsed JSON by from, adding a derived minutes value and a
 * copy that replaces only the title.
 */
package company.thetool.everything.features.settings

import java.time.Instant

class TutVideo(
    val id: String,
    val title: String,
    val description: String?,
    val category: String?,
    val scope: String,
    val ownerId: String,
    val durationMs: Double?,
    val createdAt: Instant?,
) {
    /**
     * Converts milliseconds to minutes, with a missing duration counted as zero; 90000 ms gives
     * 1.5.
     */
    val minutes: Double get() = (durationMs ?: 0.0) / 60000

    fun withTitle(t: String): TutVideo = TutVideo(id, t, description, category, scope, ownerId, durationMs, createdAt)

    companion object {
        // Scope falls back to "workspace" when tutorial_scope yields no text.
        fun from(j: SJ): TutVideo = TutVideo(
            id = j["id"].str,
            title = j["title"].str,
            description = j["description"].text,
            category = j["tutorial_category"].text,
            scope = j["tutorial_scope"].text ?: "workspace",
            ownerId = j["owner_id"].str,
            durationMs = j["duration_ms"].double,
            createdAt = j["created_at"].date,
        )
    }
}
