/*
 * Loads persona and company-profile rows concurrently and turns each row into a picker option
 * written into the matching state. Both queries ask for tier and sort_order ordering and a limit
 * of 500. Both tasks start before either is awaited, so the wait is about that of the slower
 * query.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SettingsDB
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadFeatureEditorOptions(personas: MutableState<List<PickerOption>>, segments: MutableState<List<PickerOption>>) {
    // A failed load yields an empty option list.
    val personasTask = async { runCatching { SettingsDB.json(Db.from("icp_persona_profiles").select("id, name, titles, tier").order("tier").order("sort_order").limit(500)).array }.getOrElse { emptyList() } }
    val segmentsTask = async { runCatching { SettingsDB.json(Db.from("icp_company_profiles").select("id, name, description, tier").order("tier").order("sort_order").limit(500)).array }.getOrElse { emptyList() } }
    // Detail joins the first title and the tier with a middle dot, so title "CTO" with tier 2
    // gives "CTO · Tier 2". A null title leaves just "Tier 2", and a missing tier shows "Tier 0".
    personas.value = personasTask.await().map { p -> 
        PickerOption(id = p.get("id").str, label = p.get("name").str, detail = listOfNotNull(p.get("titles").get(0).text, "Tier ${p.get("tier").int ?: 0}").joinToString(" \u00b7 "))
    }
    // Same detail format, with the description in place of the first title.
    segments.value = segmentsTask.await().map { s -> 
        PickerOption(id = s.get("id").str, label = s.get("name").str, detail = listOfNotNull(s.get("description").text, "Tier ${s.get("tier").int ?: 0}").joinToString(" \u00b7 "))
    }
}
