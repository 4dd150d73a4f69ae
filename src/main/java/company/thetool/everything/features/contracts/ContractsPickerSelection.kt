package company.thetool.everything.features.contracts

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the picker state so a later pick can call pickRecord with the picked record as
 * `picked` and every other value unchanged.
 */
private class PickRecordAction(private val kind: CRecordKind,
                                           private val records: List<*>,
                                           private val onPick: Function1<*, *>,
                                           private val contacts: List<*>,
                                           private val onSelect: Function1<*, *>,
                                           private val scope: CoroutineScope,
                                           private val query: String) :
    Function1<CPickedRecord, Unit> {
    override fun invoke(picked: CPickedRecord) = pickRecord(
        kind = kind,
        records = records,
        onPick = onPick,
        contacts = contacts,
        onSelect = onSelect,
        scope = scope,
        query = query,
        picked = picked,
    )
}
