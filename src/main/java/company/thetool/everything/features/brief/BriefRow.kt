package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/// The brief row. Its content is read from the `payload` object.
data class BriefRow(
    val id: String,
    val briefDate: String?,
    val timezone: String?,
    val status: String,
    val runId: String?,
    val errorCode: String?,
    val payload: BriefPayload,
    /// Timestamp the brief was generated at; null when absent.
    val generatedAt: String?,
    /// Revision number; 0 when absent.
    val revision: Int,
) {
    companion object {
        /**
         * Throws IllegalStateException when no id is read; every other field tolerates absence.
         */
        fun parse(j: JsonElement): BriefRow {
            return BriefRow(
                id = j.s("id") ?: error("brief without id"),
                briefDate = j.s("brief_date"),
                timezone = j.s("timezone"),
                status = j.sOr("status", "ready"),
                runId = j.s("run_id"),
                errorCode = j.s("error_code"),
                payload = BriefPayload.parse(j.o("payload")),
                generatedAt = j.s("generated_at"),
                revision = j.d("revision")?.toInt() ?: 0,
            )
        }
    }
}
