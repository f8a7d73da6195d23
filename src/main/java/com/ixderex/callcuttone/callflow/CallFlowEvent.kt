/*
 * Two call-flow outcomes: CallerSide carries no data, while RecipientSide carries the caller's
 * name and that caller's tone.
 */
package com.ixderex.callcuttone.callflow

import com.ixderex.callcuttone.network.UserToneResponse

/** What the app shows after a real call: the caller's own side, or the other party's tone. */
sealed class CallFlowEvent {
    object CallerSide : CallFlowEvent()

    data class RecipientSide(val callerName: String, val tone: UserToneResponse) : CallFlowEvent()
}
