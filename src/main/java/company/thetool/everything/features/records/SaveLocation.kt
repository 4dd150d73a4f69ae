package company.thetool.everything.features.records

/**
 * Only an exactly empty string becomes null; whitespace-only input is saved as given.
 */
suspend fun RecordDetailModel.saveLocation(location: String) {
    // An empty location is stored as null.
    save("location", location.takeIf { it.isNotEmpty() })
}
