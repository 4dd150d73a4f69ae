package company.thetool.everything.features.calls

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.ConnectOptions
import com.twilio.voice.MessageListener
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.UnregistrationListener
import com.twilio.voice.Voice
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.Realtime
import company.thetool.everything.data.bool
import company.thetool.everything.data.str
import company.thetool.everything.push.Push
import company.thetool.everything.ui.kit.Haptic
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Places and receives Twilio Voice calls: starts outgoing calls through the backend,
 * hands incoming pushes to the SDK, mirrors the call state for the UI, and follows
 * the call's `call_logs` row over realtime.
 */
object CallEngine {

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Supervisor job so one failing coroutine does not cancel the others; immediate main dispatch
     * runs state updates on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val context get() = company.thetool.everything.EverythingApp.context
    /**
     * SDK, Telecom and UI callbacks are posted here so all call state changes on the main thread;
     * the returned Boolean is whether the post was queued.
     */
    private val main = Handler(Looper.getMainLooper())
    private var call: Call? = null
    private var timer: Job? = null
    internal var startedAt: Long = 0

    // Inbound
    private var invite: CallInvite? = null

    // Telecom connection for the current call, if Telecom owns its audio, and the
    // access token and params of an outgoing call waiting to be started.
    private var connection: CallConnection? = null
    /**
     * Set before Telecom is asked and cleared by the first startOutgoing, so only one of the
     * Telecom callback, its failure callback or the 12-second fallback starts the call; any later
     * one finds null.
     */
    internal var pendingStart: Pair<String, Map<String, String>>? = null

    /** Watchdog that ends the call if it stays connecting/ringing past the backstop. */
    private var ringWatchdog: Job? = null
    private var statusWatch: Job? = null
    private var statusChannel: Realtime.Channel? = null

    data class Party(
        val number: String,
        val name: String? = null,
        val imageUrl: String? = null,
        val companyName: String? = null,
        val companyDomain: String? = null,
        val contactId: String? = null,
        val companyId: String? = null,
        val recordTaskId: String? = null,
        /** Keep the call screen open for wrap-up once the call ends. */
        val wrapUp: Boolean = true,
    )

    data class State(
        val status: Status = Status.Idle,
        val party: Party? = null,
        val isMuted: Boolean = false,
        val onSpeaker: Boolean = false,
        val duration: Int = 0,
        val error: String? = null,
        val callLogId: String? = null,
        val lastCallLogId: String? = null,

        /** The full-screen call UI is showing or should be raised for this call. */
        val screenShown: Boolean = false,
        /** The call was placed by the remote party. */
        val isIncoming: Boolean = false,
        /** An incoming call is ringing. */
        val ringing: Boolean = false,

        /**
         * Call the server held back until local presence is confirmed: retry [call]
         * with the confirmation. Non-null while the confirmation is pending.
         */
        val localPresencePending: Party? = null,
    ) {
        val isLive: Boolean
            get() = status == Status.Connecting || status == Status.Ringing || status == Status.InProgress
    }

    enum class Status { Idle, Connecting, Ringing, InProgress, Completed, Error }

    val isLive: Boolean get() = state.value.isLive

    // MARK: Place a call

    suspend fun call(party: Party, confirmedLocalPresence: Boolean = false) {
        // Only one call at a time; a second request while live does nothing.
        if (isLive) return
        // Numbers with fewer than three digits are ignored without any state change; "+1" has one
        // digit.
        if (party.number.count { it.isDigit() } < 3) return
        _state.update {
            it.copy(
                status = Status.Connecting, party = party, duration = 0, error = null,
                callLogId = null, lastCallLogId = null, screenShown = true,
                isIncoming = false, ringing = false,
            )
        }
        Haptic.medium()
        CallActivity.show(context)
        // A failed confirmation does not stop the call.
        if (confirmedLocalPresence) runCatching {
            Api.patchJson("/api/profile/phone-settings", mapOf("localPresenceConfirmed" to true))
        }
        val place = try {
            Api.postJson("/api/twilio/call", buildMap<String, Any> {
                put("toNumber", party.number)
                put("record", true)
                // Ask the server to detect answering machines.
                put("machineDetection", true)
                party.contactId?.let { put("contactId", it) }
                party.companyId?.let { put("companyId", it) }
                party.recordTaskId?.let { put("recordTaskId", it) }
            })
        } catch (error: Api.Failure) {
            return fail(error.message ?: "Couldn't start the call")
        }

        // The server held the call back: return to idle with the screen hidden and keep the party,
        // so the UI can retry with confirmedLocalPresence = true.
        if (place.bool("needsLocalPresenceConfirm") == true) {
            _state.update {
                it.copy(status = Status.Idle, screenShown = false, localPresencePending = party)
            }
            return
        }

        val callLogId = place.str("callLogId")
        val fromNumber = place.str("fromNumber")
        if (callLogId == null || fromNumber == null) {
            return fail(place.str("error") ?: "No number to call from")
        }
        // Stored before the token fetch so startOutgoing can begin watching this row.
        _state.update { it.copy(callLogId = callLogId) }

        val tokenData = try {
            Api.getJson("/api/twilio/token", auth = true)
        } catch (error: Api.Failure) {
            return fail("Calling isn't set up for this workspace")
        }
        val token = tokenData.str("token") ?: return fail("Calling isn't set up for this workspace")
        // Hung up (or another call began) while the requests were in flight: do not dial.
        if (_state.value.status != Status.Connecting || _state.value.party !== party) return
        val params = buildMap<String, String> {
            put("toNumber", party.number)
            put("fromNumber", fromNumber)
            put("record", "true")
            put("callLogId", callLogId)
            put("detectMachine", "true")
            party.contactId?.let { put("contactId", it) }
        }
        // Keep the call service running while dialling, then ask Telecom for a
        // self-managed outgoing connection: if granted, the voice call is placed from
        // onOutgoingConnection; if refused, it is placed here in-app.
        CallService.start(context)
        // Must be set before placeOutgoing, since the Telecom callback posted to main reads it to
        // decide whether to start or cancel.
        pendingStart = token to params
        val requested = CallTelecom.placeOutgoing(context, party.number, party.name)
        if (requested) {
            // After 12,000 ms with no Telecom answer the call is placed in-app.
            pendingFallback = scope.launch {
                // Start in-app if Telecom never calls back.
                delay(12_000)
                if (pendingStart != null) startOutgoing(null)
            }
        } else startOutgoing(null)
    }

    /** A self-managed outgoing connection was granted: start the voice call on it. */
    internal fun onOutgoingConnection(c: CallConnection): Boolean = main.post {
        // Nothing is waiting to start (hung up, or the fallback already started in-app), so the
        // granted connection is closed as cancelled.
        if (pendingStart == null) { c.finish(DisconnectCause.CANCELED); return@post }
        startOutgoing(c)
    }

    /** The self-managed outgoing connection failed: fall back to in-app. */
    internal fun onOutgoingConnectionFailed(): Boolean = main.post {
        if (pendingStart != null) startOutgoing(null)
    }

    internal fun startOutgoing(c: CallConnection?) {
        // Claims the pending start exactly once and stops the fallback timer, so no second
        // Voice.connect happens for the same call.
        val (token, params) = pendingStart ?: return
        pendingStart = null
        pendingFallback?.cancel()
        connection = c
        // Only the in-app path switches the audio mode; Telecom sets it up for its own connection.
        if (c == null) audioForCall(true)  // fallback: no Telecom audio ownership
        val options = ConnectOptions.Builder(token).params(params).build()
        call = try {
            Voice.connect(context, options, listener)
        } catch (e: Exception) {
            fail("Couldn't start the call")
            return
        }
        // The realtime watch and ring backstop start only after Voice.connect succeeded.
        _state.value.callLogId?.let { watchStatus(it) }
    }

    /** Starts the call in-app if Telecom never answers the outgoing request. */
    private var pendingFallback: Job? = null

    // MARK: Push wiring

    /**
     * Forward a push payload to the Twilio SDK. Returns whether the SDK handled it;
     * false if it threw.
     */
    fun handlePush(context: Context, data: Map<String, String>): Boolean = runCatching {
        // A throw from the SDK is reported as false instead of propagating.
        Voice.handleMessage(context, data, object : MessageListener {
            override fun onCallInvite(callInvite: CallInvite) {
                main.post { ring(callInvite) }
            }

            override fun onCancelledCallInvite(
                cancelledCallInvite: CancelledCallInvite,
                callException: CallException?,
            ) {
                main.post {
                    val pending = invite ?: return@post
                    // Only a cancellation for the ringing invite's call SID tears it down.
                    if (pending.callSid != cancelledCallInvite.callSid) return@post
                    connection?.finish(DisconnectCause.REMOTE)
                    connection = null
                    CallNotifications.cancelIncoming(company.thetool.everything.EverythingApp.context)
                    resetIncoming()
                }
            }
        })
    }.getOrDefault(false)

    private fun ring(callInvite: CallInvite) {
        val params = callInvite.customParameters
        // The invite's fromNumber wins, an empty value counts as missing, then the SDK caller,
        // then "Unknown".
        val from = params["fromNumber"]?.takeIf { it.isNotEmpty() } ?: callInvite.from ?: "Unknown"
        val inviteName = params["contactName"]?.takeIf { it.isNotEmpty() }
        // A second invite while a call is live or another is ringing is rejected; a failed reject
        // is ignored.
        if (isLive || invite != null) {
            runCatching { callInvite.reject(context) }
            return
        }
        invite = callInvite
        _state.value = State(
            status = Status.Ringing, isIncoming = true, ringing = true,
            party = Party(
                number = from, name = inviteName,
                contactId = params["contactId"]?.takeIf { it.isNotEmpty() },
            ),
            callLogId = params["callLogId"]?.takeIf { it.isNotEmpty() },
        )
        // Ring through Telecom; fall back to the incoming-call notification if it won't take it.
        if (!CallTelecom.addIncoming(context, from, inviteName)) {
            CallNotifications.showIncoming(context)
        }
    }

    /** Telecom granted the self-managed incoming connection: wire the call state to it. */
    internal fun onIncomingConnection(c: CallConnection): Boolean = main.post {
        // The invite was cancelled or declined before Telecom answered, so the new connection is
        // closed at once.
        if (invite == null) { c.finish(DisconnectCause.CANCELED); return@post }
        connection = c
    }

    /** The self-managed incoming connection failed: use the incoming-call notification. */
    internal fun onIncomingConnectionFailed(): Boolean = main.post {
        if (invite != null) CallNotifications.showIncoming(context)
    }

    /** Dispatches the answer, decline and hang-up intent actions. */
    internal fun handleAction(intent: Intent?) {
        when (intent?.action) {
            ACTION_ANSWER -> answer()
            ACTION_DECLINE -> decline()
            ACTION_HANG_UP -> hangUp()
        }
    }

    fun answer(): Boolean = main.post {
        val pending = invite ?: return@post
        // Cleared first so a second answer tap finds no invite and does nothing.
        invite = null
        CallNotifications.cancelIncoming(context)
        CallService.start(context)
        // In-app audio only when Telecom owns no connection for this call.
        if (connection == null) audioForCall(true)
        call = runCatching { pending.accept(context, listener) }.getOrNull()
        // A failed accept ends in the error state.
        if (call == null) return@post fail("Couldn't answer the call")
        connection?.setActive()
        _state.update { it.copy(status = Status.Connecting, screenShown = true, ringing = false) }
        CallActivity.show(context)
    }

    fun decline(): Boolean = main.post {
        val pending = invite ?: return@post
        runCatching { pending.reject(context) }
        connection?.finish(DisconnectCause.REJECTED)
        connection = null
        CallNotifications.cancelIncoming(context)
        resetIncoming()
    }

    /**
     * Replaces the whole state, so lastCallLogId and every other field return to defaults.
     */
    private fun resetIncoming() { invite = null; _state.value = State() }

    // MARK: Incoming-call push hookup

    /** Re-register for incoming calls with the rotated push token. */
    fun onPushToken(token: String) { scope.launch { registerForIncoming(token) } }

    private val registerLock = Mutex()

    /**
     * Register this device's FCM token for incoming Twilio Voice calls. Skips the
     * registration when the same identity and token were registered within 30 days.
     */
    suspend fun registerForIncoming(fcmToken: String? = Push.token.value) {
        // Serialises registration so a token rotation and another registration cannot interleave
        // their checks and writes.
        registerLock.withLock {
            if (!Auth.isAuthenticated || fcmToken == null) return
            val data = runCatching { Api.getJson("/api/twilio/token?fcm=1", auth = true) }.getOrNull() ?: return
            if (data.bool("push") != true) return
            val jwt = data.str("token") ?: return
            val identity = data.str("identity")
            // Identity and token together decide whether registration is needed; a change in
            // either re-registers. A missing identity becomes an empty prefix.
            val registeredKey = "${identity ?: ""}|$fcmToken"
            val prefs = company.thetool.everything.EverythingApp.prefs
            val registeredAt = prefs.getLong(KEY_REGISTERED_AT, 0)
            // 30 days is 2,592,000,000 ms. With no stored time the value is 0, so a first
            // registration always counts as stale.
            val stale = System.currentTimeMillis() - registeredAt >= 30L * 24 * 3600 * 1000
            if (prefs.getString(KEY_REGISTERED, null) == registeredKey && !stale) return
            // Suspends until the SDK answers; both callbacks resume, and the isActive check stops
            // a second resume.
            suspendCancellableCoroutine<Unit> { cont ->
                Voice.register(
                    jwt, Voice.RegistrationChannel.FCM, fcmToken,
                    object : RegistrationListener {
                        override fun onRegistered(accessToken: String, deviceToken: String) {
                            prefs.edit()
                                .putString(KEY_REGISTERED, registeredKey)
                                .putLong(KEY_REGISTERED_AT, System.currentTimeMillis())
                                .apply()
                            if (cont.isActive) cont.resume(Unit)
                        }

                        override fun onError(
                            registrationException: RegistrationException,
                            accessToken: String,
                            deviceToken: String,
                        ) {
                            // Not recorded, so the next call retries.
                            if (cont.isActive) cont.resume(Unit)
                        }
                    })
            }
        }
    }

    /**
     * Forget the stored registration and unregister the current push token from
     * Twilio's Voice SDK, blocking until done.
     */
    @Throws(InterruptedException::class)
    fun unregisterForIncomingBlocking() {
        // Cleared first, even when there is no push token, so the next registerForIncoming is
        // never skipped as already done.
        company.thetool.everything.EverythingApp.prefs.edit()
            .remove(KEY_REGISTERED)
            .remove(KEY_REGISTERED_AT)
            .apply()
        val token = Push.token.value ?: return
        // Blocks the calling thread until the unregister callback fires, on success or error.
        runBlocking {
            val data = runCatching { Api.getJson("/api/twilio/token?fcm=1", auth = true) }.getOrNull()
                ?: return@runBlocking
            val jwt = data.str("token") ?: return@runBlocking
            suspendCancellableCoroutine<Unit> { cont ->
                Voice.unregister(
                    jwt, Voice.RegistrationChannel.FCM, token,
                    object : UnregistrationListener {
                        override fun onUnregistered(accessToken: String, deviceToken: String) {
                            if (cont.isActive) cont.resume(Unit)
                        }

                        override fun onError(
                            registrationException: RegistrationException,
                            accessToken: String,
                            deviceToken: String,
                        ) {
                            if (cont.isActive) cont.resume(Unit)
                        }
                    })
            }
        }
    }

    // MARK: In-call controls

    fun hangUp(): Boolean = main.post {
        // While an invite rings, hang-up declines it.
        if (invite != null) { decline(); return@post }
        Haptic.medium()
        // Hung up while Telecom was still deciding: clearing the pending start makes a late
        // Telecom grant finish as cancelled and stops the fallback from dialling.
        if (pendingStart != null) {  // cancelled before the SDK started
            pendingStart = null
            pendingFallback?.cancel()
            ended(Status.Completed)
            return@post
        }
        val current = call
        // With an SDK call, ending runs from onDisconnected; without one it ends here.
        if (current != null) current.disconnect() else ended(Status.Completed)
    }

    fun toggleMute(): Boolean = main.post {
        val muted = !state.value.isMuted
        Haptic.light()
        call?.mute(muted)
        _state.update { it.copy(isMuted = muted) }
    }

    /** Speaker via Telecom when it owns the audio, else the in-app audio manager. */
    fun toggleSpeaker(): Boolean = main.post {
        Haptic.light()
        val toSpeaker = !state.value.onSpeaker
        val conn = connection
        // With a Telecom connection the route goes through Telecom; otherwise the audio manager
        // switches it directly.
        if (conn != null) conn.setAudioRoute(if (toSpeaker) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE)
        else speaker(toSpeaker)
        _state.update { it.copy(onSpeaker = toSpeaker) }
    }

    /** Keep the speaker button in sync when Telecom reroutes audio. */
    internal fun onAudioRoute(speaker: Boolean): Boolean = main.post {
        _state.update { it.copy(onSpeaker = speaker) }
    }

    fun sendDigits(digits: String, fromTelecom: Boolean = false): Boolean = main.post {
        // Digits from Telecom skip the haptic.
        if (!fromTelecom) Haptic.light()
        call?.sendDigits(digits)
    }

    /** Drop back to idle once a wrapped session is dismissed. */
    fun close() {
        // A live call cannot be closed.
        if (isLive) return
        // Everything resets except lastCallLogId.
        _state.update { State(lastCallLogId = it.lastCallLogId) }
    }

    fun clearLocalPresence() { _state.update { it.copy(localPresencePending = null) } }

    // MARK: Internals

    private fun fail(message: String) {
        clearWatches()
        connection?.finish(DisconnectCause.ERROR)
        connection = null
        audioForCall(false)
        CallService.stop(context)
        _state.update { it.copy(status = Status.Error, error = message) }
        Haptic.warning()
    }

    private fun ended(status: Status) {
        // Watches go first so a realtime update or the backstop cannot end the call a second time.
        clearWatches()
        timer?.cancel()
        timer = null
        call = null
        connection?.finish(DisconnectCause.LOCAL)
        connection = null
        audioForCall(false)
        CallService.stop(context)
        // The finished call's log id moves to lastCallLogId, which close keeps for wrap-up.
        _state.update { it.copy(status = status, isMuted = false, onSpeaker = false, lastCallLogId = it.callLogId, ringing = false) }
        // Calls without wrap-up go back to idle; errors stay on screen.
        val party = _state.value.party
        if (party != null && !party.wrapUp && status != Status.Error) close()
    }

    private fun clearWatches() {
        ringWatchdog?.cancel(); ringWatchdog = null
        statusWatch?.cancel(); statusWatch = null
        // The field is cleared before unsubscribing; unsubscribe failures are ignored.
        statusChannel?.let { statusChannel = null
            runCatching { it.unsubscribe() }
        }
    }

    private val listener = object : Call.Listener {
        override fun onRinging(call: Call) {
            // Moves only from Connecting, so a late ringing callback never pulls an answered call
            // back.
            main.post { if (_state.value.status == Status.Connecting) _state.update { it.copy(status = Status.Ringing) } }
        }

        override fun onConnected(call: Call) {
            main.post {
                // Cancelled on connect so the 35-second backstop never drops a call that was
                // answered.
                ringWatchdog?.cancel(); ringWatchdog = null
                connection?.setActive()
                _state.update { it.copy(status = Status.InProgress, ringing = false) }
                Haptic.success()
                startTimer()
                // Refresh the ongoing-call notification.
                CallService.update(context)
            }
        }

        // Reconnecting and reconnected leave the call state unchanged.
        override fun onReconnecting(call: Call, cause: CallException) {}

        override fun onReconnected(call: Call) {}

        override fun onDisconnected(call: Call, error: CallException?) {
            main.post {
                connection?.finish(if (error == null) DisconnectCause.REMOTE else DisconnectCause.ERROR)
                ended(Status.Completed)
            }
        }

        override fun onConnectFailure(call: Call, error: CallException) {
            main.post {
                connection?.finish(DisconnectCause.ERROR)
                ended(Status.Error)
                // Set after ended, which does not touch error; errors are never closed for calls
                // without wrap-up.
                _state.update { it.copy(error = error.message ?: "The call failed") }
            }
        }
    }

    private fun startTimer() {
        // Duration comes from the start time rather than counting ticks, so a late tick cannot
        // drift: 61,500 ms elapsed shows 61.
        startedAt = System.currentTimeMillis()
        timer?.cancel()
        timer = scope.launch {
            while (true) {
                delay(1000)
                _state.update { it.copy(duration = ((System.currentTimeMillis() - startedAt) / 1000).toInt()) }
            }
        }
    }

    /**
     * Follow this call's `call_logs` row over realtime so the call ends when the
     * server reports a final status, and end calls still ringing after
     * [RING_BACKSTOP_MS].
     */
    private fun watchStatus(callLogId: String) {
        val channel = Realtime.channel("call-status-$callLogId")
        statusChannel = channel
        // Filtered to this call's row, so other calls' updates never arrive.
        val rows = channel.postgres("call_logs", "UPDATE", filter = "id=eq.$callLogId")
        statusWatch = scope.launch {
            channel.subscribe()
            rows.collect { update ->
                val remote = update.str("status")
                // Non-terminal statuses, and updates once the call is no longer live, are ignored.
                if (remote !in terminal || !isLive) return@collect
                val current = call
                if (current != null) current.disconnect() else ended(Status.Completed)
            }
        }
        // After RING_BACKSTOP_MS, a call still connecting or ringing is ended.
        ringWatchdog = scope.launch {
            delay(RING_BACKSTOP_MS)
            val status = state.value.status
            if (status == Status.Ringing || status == Status.Connecting) {
                val current = call
                if (current != null) current.disconnect() else ended(Status.Completed)
            }
        }
    }

    private fun audio(): AudioManager = context.getSystemService(AudioManager::class.java)!!

    private fun audioForCall(on: Boolean) {
        // Audio manager failures are ignored and never stop the call flow.
        runCatching {
            val manager = audio()
            if (on) {
                manager.mode = AudioManager.MODE_IN_COMMUNICATION
            } else {
                // Speaker off before restoring normal mode so the next call starts on the
                // earpiece.
                speaker(false)
                manager.mode = AudioManager.MODE_NORMAL
            }
        }
    }

    /** Route the call to the external speaker (or back to the earpiece). */
    @Suppress("DEPRECATION")
    private fun speaker(on: Boolean) {
        runCatching {
            val manager = audio()
            // API 31 and later route through the communication device; older versions use the
            // speakerphone flag.
            if (Build.VERSION.SDK_INT >= 31) {
                if (on) {
                    manager.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        ?.let { manager.setCommunicationDevice(it) }
                } else {
                    manager.clearCommunicationDevice()
                }
            } else {
                manager.isSpeakerphoneOn = on
            }
        }
    }

    /**
     * Intent actions dispatched by handleAction.
     */
    const val ACTION_ANSWER = "company.thetool.everything.calls.ANSWER"
    const val ACTION_DECLINE = "company.thetool.everything.calls.DECLINE"
    const val ACTION_HANG_UP = "company.thetool.everything.calls.HANG_UP"

    /**
     * Preference keys for the last registered identity and token and when it was registered.
     */
    private const val KEY_REGISTERED = "voip-push-registered"
    private const val KEY_REGISTERED_AT = "voip-push-registered-at"

    private const val TAG = "CallEngine"
    /**
     * 35 seconds for connecting or ringing before the call is ended.
     */
    private const val RING_BACKSTOP_MS = 35_000L
    /** Call statuses after which the call is over. */
    internal val terminal = setOf("completed", "busy", "no-answer", "canceled", "failed")
}
