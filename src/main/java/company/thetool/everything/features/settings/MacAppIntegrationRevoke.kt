/*
 * Revokes the Mac app integration via MSDevices, then refreshes the view's four states through
 * macAppIntegrationViewLoad.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

suspend fun revokeMacAppAndReload(
	sj: SJ,
	lastCount: MutableState<Int?>,
	items: MutableState<List<MSDeviceItem>>,
	addingAnother: MutableState<Boolean>,
	loaded: MutableState<Boolean>
) {
	// A false result returns early, so nothing is reloaded.
	if (!MSDevices.revoke(sj)) return
	macAppIntegrationViewLoad(lastCount, items, addingAnother, loaded)
}
