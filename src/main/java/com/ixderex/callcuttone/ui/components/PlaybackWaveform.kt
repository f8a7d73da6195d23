/*
 * Draws a fixed row of thin, rounded bars of random height on a white card, and colours the first
 * share of them to show playback progress.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.accentSoft
import kotlin.random.Random

/** Bars as in WaveformPlaceholder; the played share (progress, 0..1) is drawn in accent. */
@Composable
fun PlaybackWaveform(progress: Float, barCount: Int = 34) {
    // Heights range from 10 to 39dp, because nextInt excludes 40. remember keeps them stable
    // across recompositions and redraws them only when barCount changes.
    val bars = remember(barCount) { List(barCount) { Random.nextInt(10, 40) } }
    // Example: progress 0.5 with 34 bars gives 17, so indices 0 to 16 are accent. A progress of
    // 1.3 is clamped to 1 and colours all 34, and a negative value colours none.
    val played = (progress.coerceIn(0f, 1f) * barCount).toInt()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(Color.White, RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(80.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            bars.forEachIndexed { i, h ->
                Box(
                    Modifier
                        .width(3.dp)
                        .height(h.dp)
                        .background(if (i < played) accent else accentSoft, RoundedCornerShape(2.dp))
                )
                // No spacer follows the last bar, so 34 bars take 34×3 + 33×4 = 234dp of width.
                if (i != bars.lastIndex) Spacer(Modifier.width(4.dp))
            }
        }
    }
}
