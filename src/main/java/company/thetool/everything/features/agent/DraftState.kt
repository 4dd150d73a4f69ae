package company.thetool.everything.features.agent

/** Lifecycle of a draft's send. */
enum class DraftState { Idle, Sending, Sent }
