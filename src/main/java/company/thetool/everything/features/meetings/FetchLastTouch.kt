package company.thetool.everything.features.meetings

// Last recorded touch for the record.
internal suspend fun fetchLastTouch(person: MtgRecord): MtgTouch? = MeetingsService.lastTouch(person.id)
