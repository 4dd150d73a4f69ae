package company.thetool.everything.features.inbox

/// Three-state value for check boxes.
enum class CheckValue {
    Off,
    On,
    /**
     * Mixed is the state that is neither fully Off nor fully On.
     */
    Mixed,
}
