/*
 * Models the signing flow's states; Invalid carries a message and Cancelled a title, the rest
 * carry no data.
 */
package company.thetool.everything.features.contracts

/** Where the signing flow is. */
sealed interface SignPhase {
    data object Loading : SignPhase

    data class Invalid(val message: String) : SignPhase

    data class Cancelled(val title: String) : SignPhase

    data object AlreadySigned : SignPhase

    data object Ready : SignPhase

    data object Completed : SignPhase
}
