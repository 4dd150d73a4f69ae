/*
 * Loads the name and image_url of every product whose image_url is not null. It returns an empty
 * list if any page fails.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.JsonNode

internal suspend fun productRows(): List<JsonNode> = runCatching {
    SupportService.all { offset, end ->
        Db.from("products")
            .select("""name, image_url""")
            .not("image_url", "is", null)
            .range(offset, end)
    }
}.getOrDefault(emptyList())
