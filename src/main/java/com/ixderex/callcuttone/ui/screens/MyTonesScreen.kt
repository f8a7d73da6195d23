/*
 * Shows the user's own tones as a list that can be filtered by review status. The chip row changes
 * the local selectedFilter. A LaunchedEffect turns each change into a fetchMyTones call on the
 * view model. The screen then redraws from the collected myTones and uiState flows. Each row has a
 * thumbnail, name, duration, status badge and a play button. Every play button drives one shared
 * tone player. Its currentlyPlayingKey decides which row shows the stop square. Back presses and
 * bottom-bar taps both leave through onTabSelected.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.network.UserToneResponse
import com.ixderex.callcuttone.ui.components.BottomNavBar
import com.ixderex.callcuttone.ui.components.BottomTab
import com.ixderex.callcuttone.ui.components.PlayIcon
import com.ixderex.callcuttone.ui.components.ToneThumbnail
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.amberColor
import com.ixderex.callcuttone.ui.theme.greenColor
import com.ixderex.callcuttone.ui.theme.redColor
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.ui.utils.toneGradientFor
import com.ixderex.callcuttone.viewmodel.ToneViewModel
import com.ixderex.callcuttone.viewmodel.UiState

/**
 * These labels serve as chip text and as the filter value sent to the view model. Only "All" is
 * translated, to null, so the other three are passed exactly as written.
 */
private val filters = listOf("All", "Pending", "Approved", "Rejected")

@Composable
fun MyTonesScreen(
    viewModel: ToneViewModel,
    onToneClick: (UserToneResponse) -> Unit,
    onTabSelected: (BottomTab) -> Unit,
) {
    // Held with remember only, so the filter goes back to "All" whenever the screen re-enters
    // composition. That reset causes an unfiltered fetch.
    var selectedFilter by remember { mutableStateOf("All") }
    val myTones by viewModel.myTones.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    // One player serves every row. A row counts as playing only when its key equals the single
    // currentlyPlayingKey, so at most one row shows the stop icon.
    val player = rememberTonePlayer()
    // System back switches to the Home tab through the same callback the bottom bar uses, rather
    // than being left to default back handling.
    BackHandler { onTabSelected(BottomTab.Home) }

    // The effect runs on first composition and again each time selectedFilter changes, cancelling
    // the previous run. Tapping the chip that is already selected writes the same value, so no
    // refetch happens.
    LaunchedEffect(selectedFilter) {
        viewModel.fetchMyTones(if (selectedFilter == "All") null else selectedFilter)
    }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives this column all height left after the bottom bar, which keeps the bar
        // pinned to the bottom.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 24.dp)
                .padding(top = 20.dp),
        ) {
            Text("My Tones", color = textStrong, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)

            Spacer(Modifier.height(16.dp))

            // The chips scroll sideways, so the four labels stay reachable when they are wider
            // than the screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                filters.forEach { filter ->
                    val selected = filter == selectedFilter
                    Box(
                        Modifier
                            .background(
                                if (selected) accent else Color.White,
                                RoundedCornerShape(20.dp),
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { selectedFilter = filter }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text(
                            filter,
                            color = if (selected) Color.White else textMid,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // The order of these branches matters. The spinner and the error text appear only when
            // myTones is empty. While the list holds items, a reload or a failed fetch leaves
            // those items on screen instead of replacing them.
            when {
                uiState is UiState.Loading && myTones.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = accent)
                    }
                }
                uiState is UiState.Error && myTones.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The cast is needed because uiState is a delegated property, which Kotlin
                        // cannot smart-cast even after the is-check above.
                        Text((uiState as UiState.Error).message, color = textMid, fontSize = 13.sp)
                    }
                }
                // This branch catches every empty case not handled above, such as a finished fetch
                // that returned no tones for the chosen filter.
                myTones.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("No tones here yet.", color = textMid, fontSize = 13.sp)
                    }
                }
                else -> {
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(myTones) { tone ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                    ) { onToneClick(tone) }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Colours are derived from userToneId. This gives a tone the same
                                // thumbnail whichever filter is showing it.
                                val (gradientStart, gradientEnd) = toneGradientFor(tone.userToneId)
                                ToneThumbnail(gradientStart, gradientEnd)
                                Spacer(Modifier.width(14.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(tone.name, color = textStrong, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                    // Formats to one decimal place using the default locale, so a
                                    // durationSec of 12.34 reads "12.3 sec".
                                    Text(
                                        text = "%.1f sec".format(tone.durationSec),
                                        color = textMid,
                                        fontSize = 13.sp,
                                    )
                                }
                                StatusBadge(tone.status)
                                Spacer(Modifier.width(10.dp))
                                // The key is a fixed prefix plus the tone id. It is both what
                                // toggle receives and what the currentlyPlayingKey comparison
                                // checks, so this row's icon follows the player.
                                val playKey = "mytone-${tone.userToneId}"
                                val isPlaying = player.currentlyPlayingKey == playKey
                                Box(
                                    Modifier
                                        .size(36.dp)
                                        .background(accent, CircleShape)
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                        ) { player.toggle(playKey, tone.fileUrl) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // A 12dp white rounded square stands for stop while this row's
                                    // key is playing. Otherwise the play triangle is shown.
                                    if (isPlaying) {
                                        Box(
                                            Modifier
                                                .size(12.dp)
                                                .background(Color.White, RoundedCornerShape(2.dp)),
                                        )
                                    } else {
                                        PlayIcon(Color.White, 12.dp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // MyTones is passed as the current tab, so the bar highlights this screen.
        BottomNavBar(BottomTab.MyTones, onTabSelected)
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Matching is exact and case-sensitive. "Approved" gives green and "Rejected" gives red.
    // "Pending", or any other string such as "approved", falls through to amber. The background
    // uses the same colour at 15% alpha.
    val (bg, fg) = when (status) {
        "Approved" -> greenColor.copy(alpha = 0.15f) to greenColor
        "Rejected" -> redColor.copy(alpha = 0.15f) to redColor
        else -> amberColor.copy(alpha = 0.15f) to amberColor
    }
    Box(
        Modifier
            .background(bg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The status is uppercased only for display, for example "PENDING". The colour choice
        // above still uses the original text.
        Text(status.uppercase(), color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
