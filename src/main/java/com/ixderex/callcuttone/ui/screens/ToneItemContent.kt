/*
 * Draws the lazy-list row for the tone at a given index, tying its play button to a shared player.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixderex.callcuttone.network.ToneResponse
import com.ixderex.callcuttone.ui.components.TonePlayerState
import com.ixderex.callcuttone.ui.components.ToneRow
import com.ixderex.callcuttone.ui.utils.toneGradientFor

/**
 * Renders a single trending tone row
 * (title, durationLabel, gradientStart, gradientEnd, onClick, onPlayClick, isPlaying).
 */
class ToneItemContent(
    private val items: List<ToneResponse>,
    private val onToneClick: (ToneResponse) -> Unit,
    private val player: TonePlayerState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val tone = items[index]
        // Splits the returned colour pair into gradient start and end.
        val (start, end) = toneGradientFor(tone.toneId)
        // Toggle and playing flag share one key, trending- plus tone ID; 3.14 seconds shows as 3.1
        // sec.
        ToneRow(
            title         = tone.name,
            durationLabel = "%.1f sec".format(tone.durationSec),
            gradientStart = start,
            gradientEnd   = end,
            onClick       = { onToneClick(tone) },
            onPlayClick   = {
                player.toggle(key = "trending-${tone.toneId}", source = tone.fileUrl)
            },
            isPlaying     = player.currentlyPlayingKey == "trending-${tone.toneId}"
        )
    }
}
