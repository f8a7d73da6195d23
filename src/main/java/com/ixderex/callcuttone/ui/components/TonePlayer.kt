/*
 * Gives a composable a TonePlayerState bound to the current Context that survives recomposition
 * and stops playback when the composable leaves composition.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

private const val TAG = "TonePlayer"


@Composable
fun rememberTonePlayer(): TonePlayerState {
    val context = LocalContext.current
    val state = remember { TonePlayerState(context) }
    // Keyed on Unit, so the effect is set up once and onDispose runs only on leaving composition.
    DisposableEffect(Unit) {
        onDispose { state.stop() }
    }
    return state
}
