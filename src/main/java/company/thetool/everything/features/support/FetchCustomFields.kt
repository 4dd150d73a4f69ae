package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP

// ---- Custom fields readers ----

internal suspend fun fetchCustomFields(entityType: String): SJ? =
    SettingsHTTP.tryGet("/api/custom-fields?entity_type=${SupportService.enc(entityType)}")
