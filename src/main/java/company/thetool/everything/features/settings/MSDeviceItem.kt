package company.thetool.everything.features.settings

/**
 * Pairs one device with its health.
 */
data class MSDeviceItem(
    val device: SJ,
    val health: MSHealth,
) {
    /**
     * Read on every access, never cached.
     */
    val id: String get() = device["id"].str
}
