/*
 * A single StateFlow slot holds the latest event. fire overwrites any event not yet consumed, and
 * consume resets the slot to null. Without that reset, firing an equal event again would not emit,
 * because StateFlow skips values equal to the current one.
 */
package com.ixderex.callcuttone.callflow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Hands call-flow events from MainActivity's launch intent and CallDetectionService to the App,
 * which navigates and then consumes each event, so it is acted on once.
 */
object CallFlowTrigger {
    private val _event = MutableStateFlow<CallFlowEvent?>(null)
    val event: StateFlow<CallFlowEvent?> = _event

    fun fire(event: CallFlowEvent) {
        _event.value = event
    }

    fun consume() {
        _event.value = null
    }
}
