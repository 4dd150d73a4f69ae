package company.thetool.everything.features.meetings

/** Where a meeting happens. */
data class MtgLocation(
    val kind: Kind = Kind.None,
    val videoProvider: String = "google_meet",
    val videoLink: String = "",
    val address: String = "",
    val theirNumber: String = "",
    val theirLabel: String = "",
    val myNumber: String = "",
    /** The dialing code picked with [theirNumber]. */
    val dialingCode: String = "",
    /** Private notes about the place or the call. */
    val notes: String = "",
) {
    enum class Kind(val raw: String) {
        None("none"), InPerson("in_person"), Phone("phone"), Video("video");
        /**
         * Returns null, not None, for a null or unknown raw value.
         */
        companion object { fun of(raw: String?) = entries.firstOrNull { it.raw == raw } }
    }

    data class Provider(val value: String, val label: String, val link: String)

    /** What the guest sees as the event location. */
    val guestLine: String
        get() = when (kind) {
            Kind.None -> ""
            Kind.InPerson -> address.trim()
            Kind.Video -> {
                val l = videoLink.trim()
                when {
                    // No external link is shown for Meet.
                    videoProvider == "google_meet" -> ""
                    // With no link, Other shows nothing and a known provider shows just its label,
                    // e.g. "Zoom".
                    l.isEmpty() -> if (videoProvider == "other") "" else providerLabel(videoProvider)
                    videoProvider == "other" -> l
                    else -> "${providerLabel(videoProvider)} - $l"
                }
            }
            Kind.Phone -> {
                val n = myNumber.trim(); if (n.isEmpty()) "Phone call" else "Phone call - $n"
            }
        }

    val json: Map<String, Any>
        get() = mapOf(
            "kind" to kind.raw, "videoProvider" to videoProvider, "videoLink" to videoLink,
            "address" to address, "theirNumber" to theirNumber, "theirLabel" to theirLabel,
            "myNumber" to myNumber,
        )

    companion object {
        /** Known video providers; `link` says whether a pasted link is none, optional or required. */
        val providers = listOf(
            Provider("google_meet", "Google Meet", "none"),
            Provider("zoom", "Zoom", "required"),
            Provider("teams", "Microsoft Teams", "required"),
            Provider("webex", "Webex", "required"),
            Provider("whatsapp", "WhatsApp video", "optional"),
            Provider("facetime", "FaceTime", "optional"),
            Provider("other", "Other", "required"),
        )

        // Unknown values get the label "Other", and providerLink gives them "required", matching
        // the other entry.
        fun providerLabel(v: String) = providers.firstOrNull { it.value == v }?.label ?: "Other"

        fun providerLink(v: String) = providers.firstOrNull { it.value == v }?.link ?: "required"

        val meet = MtgLocation(Kind.Video, "google_meet")

        /**
         * Reads a location back off an event: the private record if we wrote one, else a
         * best-effort fill from the event's own location / conference fields.
         */
        fun decode(ev: MtgEvent): MtgLocation {
            val p = ev.extendedProperties?.priv.orEmpty()
            val kind = Kind.of(p["locKind"])
            // A stored None counts as no record and falls through to the event's own fields.
            if (kind != null && kind != Kind.None) {
                val prov = p["locVideo"]
                return MtgLocation(
                    kind = kind,
                    videoProvider = if (prov != null && prov in providers.map { it.value }) prov else "google_meet",
                    videoLink = p["locLink"].orEmpty(),
                    address = p["locAddress"].orEmpty(),
                    theirNumber = p["locTheirNumber"].orEmpty(),
                    theirLabel = p["locTheirLabel"].orEmpty(),
                    myNumber = p["locMyNumber"].orEmpty(),
                )
            }
            // No private record: use the event's own conference data.
            val loc = ev.location.orEmpty().trim()
            val conf = ev.conference
            // Phone conferences skip this branch and are parsed from the location text below.
            if (conf != null && conf != MtgConference.Phone) {
                val pv = when (conf) {
                    MtgConference.GoogleMeet -> "google_meet"; MtgConference.Zoom -> "zoom"
                    MtgConference.Teams -> "teams"; MtgConference.Webex -> "webex"
                    MtgConference.FaceTime -> "facetime"; else -> "other"
                }
                val url = ev.joinUrl.orEmpty()
                // Only carry a link we can find: the join URL, or a link put in the
                // location. Otherwise leave it blank.
                val link = when {
                    pv == "google_meet" -> ""
                    url.isNotEmpty() -> url
                    loc.startsWith("http") -> loc
                    else -> ""
                }
                return MtgLocation(Kind.Video, pv, link)
            }
            if (loc.isEmpty()) return MtgLocation()
            val low = loc.lowercase()
            if (low.startsWith("http://") || low.startsWith("https://")) {
                return MtgLocation(Kind.Video, "other", loc)
            }
            if (Regex("phone|call|dial|tel:", RegexOption.IGNORE_CASE).containsMatchIn(loc)) {
                // At least 8 characters, starting and ending with a digit, e.g. "Dial +1 (555)
                // 010-0199" gives "+1 (555) 010-0199"; no match falls through to in-person.
                val m = Regex("""\+?\d[\d\s().-]{6,}\d""").find(loc)?.value
                if (m != null) return MtgLocation(Kind.Phone, myNumber = m)
            }
            return MtgLocation(Kind.InPerson, address = loc)
        }
    }
}
