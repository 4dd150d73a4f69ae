package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

import company.thetool.everything.features.settings.SJ

/**
 * The suspending reload of the responses screen: reruns [load] for the form [id]
 * against the screen's state holders.
 */
internal fun formResponsesReload(
    id: String,
    form: MutableState<SJ>,
    submissions: MutableState<List<SJ>>,
    contactNames: MutableState<Map<String, String>>,
    companyNames: MutableState<Map<String, String>>,
    loaded: MutableState<Boolean>,
    load: suspend (
        String,
        MutableState<SJ>,
        MutableState<List<SJ>>,
        MutableState<Map<String, String>>,
        MutableState<Map<String, String>>,
        MutableState<Boolean>,
    ) -> Unit,
): suspend () -> Unit = { load(id, form, submissions, contactNames, companyNames, loaded) }
