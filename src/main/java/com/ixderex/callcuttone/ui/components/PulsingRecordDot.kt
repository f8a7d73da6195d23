/*
 * A 14dp red circle whose opacity pulses without end for as long as it stays in the composition.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.ixderex.callcuttone.ui.theme.redColor

@Composable
fun PulsingRecordDot() {
    val transition = rememberInfiniteTransition(label = "recordDot")
    // Alpha runs from 1 down to 0.25 in 600ms, then reverses back to 1, so one full pulse lasts
    // 1.2 seconds. The animation stops when the dot leaves the composition.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "recordDotAlpha",
    )
    Box(Modifier.size(14.dp).alpha(alpha).background(redColor, CircleShape))
}
