/*
 * Loads the current user and the tone list from ToneViewModel on entry. It renders a greeting with
 * a log-out action, an active-tone card with a play toggle, Record, Upload and Simulate Call
 * buttons, and a lazily built trending list, with the bottom bar beneath. One tone player serves
 * both the card and every list row. All navigation goes out through the callback parameters.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.network.ToneResponse
import com.ixderex.callcuttone.ui.components.BottomNavBar
import com.ixderex.callcuttone.ui.components.BottomTab
import com.ixderex.callcuttone.ui.components.DoubleBackToExitHandler
import com.ixderex.callcuttone.ui.components.PlayButtonCircle
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.accentSoft
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.viewmodel.AuthViewModel
import com.ixderex.callcuttone.viewmodel.ToneViewModel

@Composable
fun HomeScreen(
    authViewModel: AuthViewModel,
    toneViewModel: ToneViewModel,
    onLogout: () -> Unit,
    onTabSelected: (BottomTab) -> Unit,
    onStartRecording: () -> Unit,
    onUploadAudio: () -> Unit,
    onTonePreview: (ToneResponse) -> Unit,
    onSimulateCall: () -> Unit,
) {
    // A coroutine scope bound to this composition, passed to logOut together with the view model
    // and onLogout.
    val scope = rememberCoroutineScope()
    val currentUser by toneViewModel.currentUser.collectAsState()
    val tones by toneViewModel.tones.collectAsState()
    val player = rememberTonePlayer()
    // Read fresh on every recomposition. It is null when there is no user yet or when the user has
    // no active tone, and both cases show the same prompt.
    val activeTone = currentUser?.activeTone

    // Each entry refreshes the user (greeting, active tone) and the trending list.
    LaunchedEffect(Unit) {
        toneViewModel.fetchCurrentUser()
        toneViewModel.fetchTones()
    }
    DoubleBackToExitHandler()

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).padding(horizontal = 24.dp).padding(top = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null, empty or whitespace-only name falls back to "there", so the greeting
                // reads Hi, there.
                Text(
                    "Hi, ${currentUser?.fullName?.takeIf { it.isNotBlank() } ?: "there"}",
                    modifier = Modifier.weight(1f),
                    color = textStrong, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                )
                TextButton(onClick = { logOut(scope, authViewModel, onLogout) }) {
                    Text("Log Out", color = accent, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(16.dp))

            Row(
                Modifier
                    .fillMaxWidth()
                    .background(accentSoft, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Your active tone", color = textMid, fontSize = 12.sp)
                    if (activeTone != null) {
                        Text(activeTone.name, color = textStrong, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // Formats to one decimal place in the default locale: 12.34 becomes 12.3
                        // sec, and a locale that uses a decimal comma prints 12,3 sec.
                        Text("%.1f sec".format(activeTone.durationSec), color = textMid, fontSize = 13.sp)
                    } else {
                        Text("No active tone yet — pick one below or make your own.", color = textStrong, fontSize = 14.sp)
                    }
                }
                if (activeTone != null) {
                    Spacer(Modifier.width(12.dp))
                    // The key embeds userToneId, for example home-active-7. The button shows as
                    // playing only while the player's current key equals this key, and a tap
                    // toggles that key with the tone's fileUrl.
                    val key = "home-active-${activeTone.userToneId}"
                    PlayButtonCircle(isPlaying = player.currentlyPlayingKey == key, size = 44.dp) {
                        player.toggle(key, activeTone.fileUrl)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Both buttons weigh 1f, so they split the row evenly around the 12dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PrimaryButton(text = "Record", onClick = onStartRecording, modifier = Modifier.weight(1f))
                PrimaryButton(text = "Upload", onClick = onUploadAudio, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            PrimaryButton(text = "Simulate Call", onClick = onSimulateCall)
            Spacer(Modifier.height(20.dp))

            Text("Trending Tones", color = textStrong, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The row builder is made on each recomposition from the current list and the shared
            // player. It is then called with each row's item scope and index.
            val rowContent = ToneItemContent(tones, onTonePreview, player)
            // fillMaxSize here takes the height left in the weighted column below the heading, and
            // only the visible rows are composed.
            LazyColumn(Modifier.fillMaxSize()) {
                items(tones.size) { index -> rowContent(this, index) }
            }
        }
        // The bar sits outside the weighted column, so it stays at the bottom while the list
        // scrolls above it. Home is passed as the current tab.
        BottomNavBar(BottomTab.Home, onTabSelected)
    }
}
