/*
 * Holds a fixed, ordered list of place choices, each pairing a display name with the geo id string
 * LinkedIn uses for it. The object has no behaviour beyond exposing that list, so callers read
 * `all` directly, for example to fill a picker or to find an id by its name.
 */
package company.thetool.everything.linkedin

// ---------------------------------------------------------------------------
// Named geo options: display name to LinkedIn geo id
// ---------------------------------------------------------------------------

object LinkedInGeoList {
    /**
     * Each entry is Pair(displayName, geoId), with the id kept as a string of digits rather than a
     * number. listOf keeps the written order: countries first, then metro and city areas. Names
     * are not unique ("Singapore" appears twice with the same id), and some ids are shared by
     * different names. So `toMap()` on this list keeps only one Singapore entry, `associate` keyed
     * by id collapses the shared ids, and `first { it.first == name }` returns the earliest match.
     */
    val all: List<Pair<String, String>> = listOf(
        "Worldwide" to "92000000",
        "United States" to "103644278",
        "United Kingdom" to "101165590",
        "Canada" to "101174742",
        "Australia" to "101452733",
        "Germany" to "101282230",
        "France" to "105015875",
        "India" to "102713980",
        "Israel" to "101620260",
        "Netherlands" to "102890719",
        "Spain" to "105646813",
        "Italy" to "103350119",
        "Sweden" to "105117694",
        "Norway" to "103819153",
        "Denmark" to "104514075",
        "Finland" to "100456013",
        "Switzerland" to "106693272",
        "Austria" to "103883259",
        "Belgium" to "105126066",
        "Portugal" to "100364837",
        "Ireland" to "104738515",
        "Singapore" to "102454443",
        "Japan" to "101355337",
        "South Korea" to "105149290",
        "China" to "102890883",
        "Brazil" to "106057199",
        "Mexico" to "103323778",
        "Argentina" to "100446943",
        "New Zealand" to "106480350",
        "South Africa" to "104035573",
        "Nigeria" to "105365761",
        "United Arab Emirates" to "104305776",
        "Turkey" to "102105699",
        "Poland" to "105072130",
        "Czech Republic" to "104508036",
        "Romania" to "106670623",
        "Ukraine" to "102264497",
        "Pakistan" to "103093652",
        "Bangladesh" to "105214791",
        "Indonesia" to "102478259",
        "Philippines" to "103121230",
        "Malaysia" to "102518924",
        "Thailand" to "105490917",
        "Vietnam" to "104195383",
        // Metro areas
        "New York City Metropolitan Area" to "90000070",
        "San Francisco Bay Area" to "90000084",
        "Greater London Area" to "90009496",
        "Greater Seattle Area" to "100546920",
        "Greater Boston Area" to "102380872",
        "Los Angeles Metropolitan Area" to "90000090",
        "Chicago Metropolitan Area" to "103112676",
        "Austin, Texas Area" to "90000094",
        "Toronto, Canada Area" to "100025096",
        // Israel cities
        "Tel Aviv Area" to "102748797",
        "Tel Aviv-Yafo, Israel" to "102916664",
        "Jerusalem, Israel" to "103178228",
        "Jerusalem Area" to "103178228",
        "Haifa, Israel" to "103482208",
        "Haifa Area" to "103482208",
        "Beer-Sheva, Israel" to "104877438",
        "Herzliya, Israel" to "90009496",
        "Petah Tikva, Israel" to "103482208",
        "Berlin, Germany Area" to "103035651",
        "Paris Area" to "104246759",
        "Amsterdam Area" to "90010383",
        "Dubai Area" to "106204383",
        "Sydney Area" to "104769905",
        "Melbourne Area" to "105691898",
        "Bangalore Area" to "105214831",
        "Mumbai Area" to "103223986",
        "Singapore" to "102454443",
        "Hong Kong SAR" to "103291800",
        "Tokyo Area" to "104723011",
    )

}
