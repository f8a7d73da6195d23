/*
 * Turns the broadcast's string EXTRA_STATE into a TelephonyManager CALL_STATE int. Then, on a
 * background coroutine, it checks the stored detection setting and, if detection is on, starts
 * CallDetectionService in the foreground with that int attached.
 */
package com.ixderex.callcuttone.callflow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.ixderex.callcuttone.data.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Relays each PHONE_STATE broadcast to CallDetectionService as EXTRA_RELAYED_STATE, so a call is
 * seen even when the service's own listener was not running. Nothing is relayed while call
 * detection is switched off.
 */
class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // Any other or missing EXTRA_STATE returns here, before goAsync is called, so nothing is
        // left pending. For example, EXTRA_STATE_RINGING becomes CALL_STATE_RINGING.
        val state = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
            TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
            TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
            else -> return
        }
        val appContext = context.applicationContext
        // goAsync keeps the broadcast open past onReceive so the setting can be read on the IO
        // dispatcher. The finally block always finishes it, even when the check or the service
        // start throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (SessionManager(appContext).isCallDetectionEnabled()) {
                    appContext.startForegroundService(
                        Intent(appContext, CallDetectionService::class.java)
                            .putExtra(CallDetectionService.EXTRA_RELAYED_STATE, state)
                    )
                }
            } finally {
                pending.finish()
            }
        }
    }
}
