package company.thetool.everything.features.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Takes the decline and hang-up buttons of the call notifications. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CallEngine.handleAction(intent)
    }
}
