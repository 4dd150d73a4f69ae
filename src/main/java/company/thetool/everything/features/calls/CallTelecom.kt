/*
 * Registers a self-managed phone account for tel and sip addresses, then hands outgoing and
 * incoming calls to `TelecomManager`. Each hand-off registers the account again and checks that
 * Telecom permits the call for this account. It then packs the number and name into a nested
 * bundle under `EXTRA_NUMBER` and `EXTRA_NAME`. Any failure is logged and returns false instead of
 * throwing.
 */
package company.thetool.everything.features.calls

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * Registers this app's self-managed phone account and hands calls to
 * Android Telecom through [CallConnectionService].
 */
object CallTelecom {
    /**
     * Together with the `CallConnectionService` component, this forms the account handle, so
     * changing it registers a different account.
     */
    private const val ACCOUNT_ID = "everything"
    private const val TAG = "CallTelecom"

    /** Extras carried through placeCall / addNewIncomingCall with the
     * caller's number and name. */
    const val EXTRA_NUMBER = "everything.number"
    const val EXTRA_NAME = "everything.name"

    /**
     * Built fresh on each call, but equal each time because the component and id are fixed.
     */
    fun handle(context: Context): PhoneAccountHandle =
        PhoneAccountHandle(ComponentName(context, CallConnectionService::class.java), ACCOUNT_ID)

    private fun telecom(context: Context): TelecomManager? =
        context.getSystemService(TelecomManager::class.java)

    /** Registers the phone account. Returns whether that succeeded; failures
     * are logged, not thrown. */
    fun register(context: Context): Boolean =
        try {
            val account = PhoneAccount.builder(handle(context), "Everything")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setSupportedUriSchemes(listOf(PhoneAccount.SCHEME_TEL, PhoneAccount.SCHEME_SIP))
                .build()
            telecom(context)?.registerPhoneAccount(account)
            true
        } catch (e: Throwable) {
            // Catches every `Throwable`, including security errors, so callers only see false.
            Log.w(TAG, "registerPhoneAccount failed: ${e.message}")
            false
        }

    /** Place an outgoing call through Android. False means it could not be
     * handed off. */
    fun placeOutgoing(context: Context, number: String, name: String?): Boolean {
        // Registering again before every call keeps the account present, and re-registering the
        // same handle updates it.
        if (!register(context)) return false
        return try {
            val tm = telecom(context) ?: return false
            val handle = handle(context)
            // Returns false without placing the call when Telecom refuses outgoing calls on this
            // account.
            if (!tm.isOutgoingCallPermitted(handle)) return false
            val extras = Bundle().apply {
                // The outer bundle chooses this app's account, and the inner one carries the
                // number and name for the connection.
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                putBundle(
                    TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS,
                    Bundle().apply {
                        putString(EXTRA_NUMBER, number)
                        putString(EXTRA_NAME, name)
                    },
                )
            }
            // The raw number becomes the tel address, with no formatting applied here.
            tm.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), extras)
            true
        } catch (e: Throwable) {
            Log.w(TAG, "placeCall failed: ${e.message}")
            false
        }
    }

    /** Report a ringing call to Android. False means it could not be
     * handed off. */
    fun addIncoming(context: Context, number: String, name: String?): Boolean {
        if (!register(context)) return false
        return try {
            val tm = telecom(context) ?: return false
            val handle = handle(context)
            if (!tm.isIncomingCallPermitted(handle)) return false
            val extras = Bundle().apply {
                // The number goes in twice: as the tel address Telecom reports, and as a plain
                // string in the inner bundle.
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null))
                putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, Bundle().apply {
                    putString(EXTRA_NUMBER, number)
                    putString(EXTRA_NAME, name)
                })
            }
            // True means only that Telecom accepted the report, not that a connection was created.
            tm.addNewIncomingCall(handle, extras)
            true
        } catch (e: Throwable) {
            Log.w(TAG, "addNewIncomingCall failed: ${e.message}")
            false
        }
    }
}
