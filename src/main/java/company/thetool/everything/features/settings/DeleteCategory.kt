package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import java.net.URLEncoder

internal suspend fun deleteCategory(id: String, categoriesState: MutableState<List<SJ>>) {
    // The category is removed locally whether or not the request succeeded.
    runCatching {
        // Encoding keeps characters such as & or spaces from breaking the query string.
        val encodedId = URLEncoder.encode(id, "UTF-8")
        SettingsHTTP.delete("/api/ticket-categories?id=$encodedId")
    }
    // This runs even when the request failed.
    Haptic.medium()
    categoriesState.value = categoriesState.value.filterNot { it["id"].string == id }
}
