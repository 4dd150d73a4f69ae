package company.thetool.everything.features.settings

/**
 * Bundled help library, parsed from the bundled tutorials data: the painting list, stages,
 * site tours and Getting Started guides, with lookups over them.
 */
internal object TutLibrary {

    val paintings: List<String>

    val stages: List<TutStage>

    val tours: List<TutTour>

    /** The Getting Started guides, without the `billing-and-seats` guide. */
    val guides: List<TutGuide>

    init {
        // Parsed once, when the object is first accessed; every property below is filled from this
        // one parse.
        val j = SJ.parse(TutorialsData.library)
        // Entries that are not strings are dropped, so indexes refer to the filtered list.
        paintings = j["paintings"].array.mapNotNull { it.string }
        stages = j["stages"].array.map { TutStage(it["id"].str, it["label"].str) }
        tours = j["tours"].array.map {
            TutTour(
                it["id"].str, it["name"].str, it["summary"].str,
                it["area"].str, it["steps"].int ?: 0,
            )
        }
        // The guide is removed after parsing, so guide(), releases and unread never see it.
        guides = j["guides"].array.map { g ->
            TutGuide(
                slug = g["slug"].str,
                title = g["title"].str,
                summary = g["summary"].str,
                category = g["category"].str,
                stage = g["stage"].str,
                release = if (g["release"].isObject) TutRelease(g["release"]["date"].str, g["release"]["tag"].str) else null,
                keywords = g["keywords"].array.mapNotNull { it.string },
                related = g["related"].array.mapNotNull { it.string },
                body = g["body"].array.mapNotNull { TutBlock.from(it) },
            )
        }.filter { it.slug != "billing-and-seats" }
    }

    fun guide(slug: String): TutGuide? = guides.firstOrNull { it.slug == slug }

    /**
     * An unknown stage id is shown as the raw id rather than failing.
     */
    fun stageLabel(id: String): String = stages.firstOrNull { it.id == id }?.label ?: id

    /** Guides that announce something, newest first. */
    val releases: List<TutGuide>
        get() = guides.filter { it.release != null }.sortedByDescending { it.release?.date ?: "" }

    /** A stable illustration URL for [seed] (deterministic, so the same page keeps its painting). */
    fun painting(seed: String): String? {
        // Returning early also avoids a remainder by zero below.
        if (paintings.isEmpty()) return null
        // Int arithmetic wraps on overflow, so long seeds still give a stable value.
        val hash = seed.fold(0) { acc, c -> acc * 31 + c.code } // UInt32 overflow semantics via Int
        // Converting to UInt keeps a wrapped negative hash in range: "ab" gives 97*31+98 = 3105,
        // and with 4 paintings 3105 % 4 = 1.
        val idx = (hash.toUInt() % paintings.size.toUInt()).toInt()
        return "https://tutorials.example${paintings[idx]}"
    }
}
