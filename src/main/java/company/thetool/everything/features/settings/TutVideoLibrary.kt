/*
 * Holds the tutorial video library as Compose state and keeps it in step with the backend. load()
 * reads the session, then fills videos, favorites and courses from three database queries. The
 * mutating methods change local state first and send the HTTP request afterwards. If a request
 * throws, they restore the earlier state and show an error toast, either from a snapshot or by
 * applying the inverse change. load() sets userId and isStaff, so it must run before canEdit or
 * createCourse rely on them.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.Db
import java.net.URLEncoder

class TutVideoLibrary {
    /**
     * Compose state backs each of these fields, and the code replaces each collection on every
     * change instead of mutating it in place.
     */
    var loaded by mutableStateOf(false)
    var videos by mutableStateOf<List<TutVideo>>(emptyList())
    var favorites by mutableStateOf<Set<String>>(emptySet())
    var courses by mutableStateOf<List<TutCourse>>(emptyList())

    /**
     * Copied from SettingsSession in load(); until then these hold an empty id and false.
     */
    var userId: String = ""
    var isStaff: Boolean = false

    // Each query is best-effort: a failed one leaves its list empty.
    suspend fun load() {
        // The session must load first because the favorites query filters by userId.
        SettingsSession.load()
        userId = SettingsSession.userId
        isStaff = SettingsSession.isStaff
        // Videos are sorted by tutorial_position, with ties going to the newest created_at first,
        // and capped at 500 rows.
        val vs = runCatching {
            SettingsDB.json(
                Db.from("videos")
                    .select("id, title, description, tutorial_category, " +
                        "tutorial_scope, owner_id, duration_ms, created_at")
                    .eq("is_tutorial", true)
                    .order("tutorial_position", ascending = true)
                    .order("created_at", ascending = false)
                    .limit(500),
            )
        }.getOrNull()
        val fav = runCatching {
            SettingsDB.json(
                Db.from("tutorial_favorites")
                    .select("video_id")
                    .eq("user_id", userId),
            )
        }.getOrNull()
        val crs = runCatching {
            SettingsDB.json(
                Db.from("tutorial_courses")
                    .select("*, tutorial_course_items(video_id, position)")
                    .order("position", ascending = true),
            )
        }.getOrNull()
        videos = vs?.array?.map { TutVideo.from(it) } ?: emptyList()
        favorites = fav?.array?.mapNotNull { it["video_id"].text }?.toSet() ?: emptySet()
        // Each course's items are sorted by position before their ids are taken, so positions 2,
        // 0, 1 for videos a, b, c yield [b, c, a]. Items without a video_id are dropped.
        courses = crs?.array?.map { c ->
            TutCourse(
                id = c["id"].str,
                name = c["name"].str,
                description = c["description"].text,
                userId = c["user_id"].str,
                videoIds = c["tutorial_course_items"].array!!
                    .sortedBy { it["position"].int }
                    .mapNotNull { it["video_id"].text },
            )
        } ?: emptyList()
        // Set only after all three collections have been assigned.
        loaded = true
    }

    // Global tutorials can only be edited by staff.
    fun canEdit(v: TutVideo): Boolean = v.scope != "global" || isStaff

    suspend fun toggleFavorite(id: String) {
        val wasFav = id in favorites
        favorites = if (wasFav) favorites - id else favorites + id // optimistic
        try {
            if (wasFav) SettingsHTTP.delete("/api/tutorials/favorites?videoId=${URLEncoder.encode(id, "UTF-8")}")
            else SettingsHTTP.post("/api/tutorials/favorites", mapOf("videoId" to id))
        } catch (_: Exception) {
            // Applies the inverse toggle to the current set instead of a snapshot, so favorite
            // changes to other ids made while this request was pending are kept.
            favorites = if (wasFav) favorites + id else favorites - id
            SettingsToaster.error("Could not save favorite")
        }
    }

    /**
     * Returns null with a toast if the request fails or reading the returned course throws. A
     * missing name or user_id falls back to the given name and the current userId. The new course
     * starts empty and is appended to courses.
     */
    suspend fun createCourse(name: String, description: String, visibility: String): TutCourse? {
        val res = try {
            SettingsHTTP.post(
                "/api/tutorials/courses",
                mapOf("name" to name, "description" to description, "visibility" to visibility),
            )
        } catch (_: Exception) {
            SettingsToaster.error("Could not create course")
            return null
        }
        return try {
            val c = res["course"]
            TutCourse(c["id"].str, c["name"].text ?: name, c["description"].text, c["user_id"].text ?: userId, emptyList())
                .also { courses = courses + it }
        } catch (_: Exception) {
            SettingsToaster.error("Could not create course")
            null
        }
    }

    suspend fun addToCourse(courseId: String, videoId: String) {
        // An unknown course id returns with no request or toast. A video that is already in the
        // course gets a success toast and no request.
        val c = courses.find { it.id == courseId } ?: return
        if (videoId in c.videoIds) {
            SettingsToaster.success("Already in this course")
            return
        }
        courses = courses.map { if (it.id == courseId) it.copy(videoIds = it.videoIds + videoId) else it } // optimistic
        try {
            SettingsHTTP.post("/api/tutorials/courses/$courseId/items", mapOf("videoId" to videoId))
            SettingsToaster.success("Added to ${c.name}")
        } catch (_: Exception) {
            courses = courses.map { if (it.id == courseId) it.copy(videoIds = it.videoIds - videoId) else it }
            SettingsToaster.error("Could not add to course")
        }
    }

    suspend fun removeFromCourse(courseId: String, videoId: String) {
        // On failure, the whole course list is restored to how it stood before this call.
        val snapshot = courses
        courses = courses.map { if (it.id == courseId) it.copy(videoIds = it.videoIds - videoId) else it } // optimistic
        try {
            SettingsHTTP.delete("/api/tutorials/courses/$courseId/items?videoId=${URLEncoder.encode(videoId, "UTF-8")}")
        } catch (_: Exception) {
            courses = snapshot
            SettingsToaster.error("Could not remove from course")
        }
    }

    suspend fun deleteCourse(courseId: String) {
        val snapshot = courses
        courses = courses.filter { it.id != courseId } // optimistic
        try {
            SettingsHTTP.delete("/api/tutorials/courses/$courseId")
        } catch (_: Exception) {
            courses = snapshot
            SettingsToaster.error("Could not delete course")
        }
    }

    suspend fun rename(id: String, title: String) {
        // The title is trimmed, so "  Intro " is saved as "Intro". A blank title returns without
        // any state change or request.
        val t = title.trim()
        if (t.isEmpty()) return
        val snapshot = videos
        videos = videos.map { if (it.id == id) it.withTitle(t) else it } // optimistic
        try {
            SettingsHTTP.patch("/api/videos/$id", mapOf("title" to t))
        } catch (_: Exception) {
            videos = snapshot // roll back
            SettingsToaster.error("Failed to rename")
        }
    }

    suspend fun delete(id: String) {
        val snapshot = videos
        videos = videos.filter { it.id != id } // optimistic
        try {
            SettingsHTTP.delete("/api/videos/$id")
            // The success toast appears only once the request has returned without throwing.
            SettingsToaster.success("Tutorial deleted")
        } catch (_: Exception) {
            videos = snapshot // roll back
            SettingsToaster.error("Failed to delete")
        }
    }
}
