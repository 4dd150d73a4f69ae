package company.thetool.everything.features.meetings

// Last recorded touch for the record.
private suspend fun fetchLastTouch(person: MtgRecord): MtgTouch? = MeetingsService.lastTouch(person.id)
