/*
 * Renders amplitude samples as a row of thin rounded accent bars on an 80dp rounded accentSoft
 * panel, one bar per sample in list order. Each bar's height grows linearly from a minimum, and
 * the bars are centred vertically against the panel.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.accentSoft

/**
 * Waveform visual (barras). Recebe amostras normalizadas
 * [0f..1f]; desenha barras verticais.
 */
@Composable
fun LiveWaveform(
    amplitudes: List<Float>,
    modifier: Modifier = Modifier,
    minBarHeightDp: Int = 4
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(accentSoft, RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The Row repeats the 80dp height so CenterVertically centres the bars against the full
        // panel height, not just the tallest bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            for ((index, amp) in amplitudes.withIndex()) {
                // The sample is clamped to 0..1 and adds up to 56dp to the minimum; with the
                // default 4, a sample of 0.5 gives 32dp, 1.5 is capped at 60dp and -0.2 gives 4dp.
                val h = (minBarHeightDp + amp.coerceIn(0f, 1f) * 56f).dp
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(h)
                        .background(accent, RoundedCornerShape(2.dp))
                )
                // Gaps go only between bars, so n bars span 6n−3 dp; an empty list draws just the
                // panel.
                if (index != amplitudes.lastIndex) {
                    Spacer(modifier = Modifier.width(3.dp))
                }
            }
        }
    }
}
