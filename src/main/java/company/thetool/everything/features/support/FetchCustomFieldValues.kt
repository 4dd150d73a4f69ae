/*
 * Reads the custom field values stored for one entity through an HTTP GET request.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP

/**
 * The id goes through SupportService.enc before it becomes the entity_id query parameter.
 */
internal suspend fun fetchCustomFieldValues(id: String): SJ? =
    SettingsHTTP.tryGet("/api/custom-fields/values?entity_id=${SupportService.enc(id)}")
