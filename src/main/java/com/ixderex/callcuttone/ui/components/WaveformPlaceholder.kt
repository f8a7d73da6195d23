/*
 * Draws a static, decorative waveform: an 80dp-high rounded panel holding a row of thin bars whose
 * heights are random. The bars are aligned to the bottom, so they grow upward from the panel's
 * lower edge. The heights are generated once per barCount value and kept across recompositions.
 * They change only when barCount changes or the composable leaves and re-enters composition.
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
import androidx.compose.ui.unit.dp
import com.ixderex.callcuttone.ui.theme.accentMid
import com.ixderex.callcuttone.ui.theme.accentSoft
import kotlin.random.Random

@Composable
fun WaveformPlaceholder(barCount: Int = 34) {
    // Random bar heights in dp, from 10 up to (not including) 40
    val bars = remember(barCount) { List(barCount) { Random.nextInt(10, 40) } }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(accentSoft, RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The Row repeats the Box's 80dp height so that bottom alignment puts bars at the panel's
        // lower edge; the tallest possible bar is 39dp, so all bars fit. With Start arrangement,
        // any spare width stays on the right.
        Row(
            modifier = Modifier.fillMaxWidth().height(80.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            bars.forEachIndexed { i, h ->
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(h.dp)
                        .background(accentMid, RoundedCornerShape(2.dp))
                )
                // Gaps go only between bars, so n bars span n*3 + (n-1)*4 dp; the default 34 bars
                // need 34*3 + 33*4 = 234dp of width, and zero bars draw nothing.
                if (i != bars.lastIndex) Spacer(Modifier.width(4.dp))
            }
        }
    }
}
