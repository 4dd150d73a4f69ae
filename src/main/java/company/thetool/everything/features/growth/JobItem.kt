/*
 * Builds JobItem rows from SJ records. from reads each field by key, using str for id, title and
 * company and nullable text for the rest, and passes both logo fields through stableLogo. pretty
 * turns stored keys into display labels.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

/** A tracked job row. */
data class JobItem(
    val id: String,
    val title: String,
    val company: String,
    val companyId: String?,
    val domain: String?,
    val logoUrl: String?,
    val location: String?,
    val remoteType: String?,
    val employmentType: String?,
    val seniority: String?,
    val salary: String?,
    val postedAt: String?,
    val status: String,
    val applyUrl: String?,
) {
    /**
     * pretty lowercases each word before capitalizing its first letter, so FULL_TIME becomes Full
     * Time.
     */
    companion object {
        /** Returns the URL unless it is empty or hosted on licdn.com. */
        fun stableLogo(url: String?) =
            url?.takeIf { it.isNotEmpty() && !it.contains("licdn.com") }

        /**
         * The nested company logo_url wins, and company_logo_url is used only when that one is
         * null, empty or on licdn.com. A null status becomes interested.
         */
        fun from(j: SJ) = JobItem(
            id = j["id"].str,
            title = j["title"].str,
            company = j["company_name"].str,
            companyId = j["company_id"].text,
            domain = j["company"]["domain"].text,
            logoUrl = stableLogo(j["company"]["logo_url"].text) ?: stableLogo(j["company_logo_url"].text),
            location = j["location"].text,
            remoteType = j["remote_type"].text,
            employmentType = j["employment_type"].text,
            seniority = j["seniority_level"].text,
            salary = j["salary_range"].text,
            postedAt = j["posted_at"].text,
            status = j["status"].text ?: "interested",
            applyUrl = j["apply_url"].text,
        )

        /** `on_site` → `On Site`. */
        fun pretty(v: String) = v.replace("_", " ").split(" ").joinToString(" ") { word ->
            word.lowercase().replaceFirstChar { it.uppercase() }
        }
    }
}
