/*
 * Fetches the workspace currency code from SupportService, suspending until it returns.
 */
package company.thetool.everything.features.support

/**
 * Loads the workspace currency.
 */
internal class WorkspaceCurrencyLoader {
    suspend operator fun invoke(): String {
        return SupportService.workspaceCurrency()
    }
}
