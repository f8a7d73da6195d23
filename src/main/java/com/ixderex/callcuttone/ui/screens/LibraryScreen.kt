/*
 * Shows a searchable, category-filtered list of tones with inline play buttons and a bottom
 * navigation bar. On first composition it asks the view model to load tones and, separately, loads
 * category names from the API, putting "All" in front of them. Tones come from the view model's
 * state flow. Each recomposition filters them by the search text and selected category, which are
 * held locally. The loading and error views replace the list only while no tones are held, so
 * existing tones stay on screen during a reload or after a failure.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixderex.callcuttone.network.ApiConfig
import com.ixderex.callcuttone.network.ToneResponse
import com.ixderex.callcuttone.ui.components.BottomNavBar
import com.ixderex.callcuttone.ui.components.BottomTab
import com.ixderex.callcuttone.ui.components.ToneRow
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.lineColor
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.ui.utils.toneGradientFor
import com.ixderex.callcuttone.viewmodel.ToneViewModel
import com.ixderex.callcuttone.viewmodel.UiState

/**
 * Tapping a row hands that tone to onToneClick, while both the system back press and bottom bar
 * taps are reported through onTabSelected.
 */
@Composable
fun LibraryScreen(
    viewModel: ToneViewModel,
    onToneClick: (ToneResponse) -> Unit,
    onTabSelected: (BottomTab) -> Unit
) {
    // Held with remember, so the search text survives recomposition but resets when this screen
    // leaves composition.
    var search by remember { mutableStateOf("") }
    // "All" matches the first chip and turns off the category test in the filter below.
    var selectedCategory by remember { mutableStateOf("All") }

    val tones by viewModel.tones.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val player = rememberTonePlayer()

    // Dynamic categories from server
    var categories by remember { mutableStateOf(listOf("All")) }

    // Enabled unconditionally, so back on this screen always switches to the Home tab instead of
    // leaving it some other way.
    BackHandler(enabled = true) {
        onTabSelected(BottomTab.Home)
    }

    // Keyed on Unit, so this runs once each time the screen enters composition. If the category
    // request fails, throws or returns no body, the chips stay as just "All" and the list is shown
    // unfiltered by category.
    LaunchedEffect(Unit) {
        viewModel.fetchTones()
        // Fetch categories dynamically
        try {
            val response = ApiConfig.apiService.getCategories()
            if (response.isSuccessful) {
                // For example, a body of ["Pop", "Jazz"] yields chips All, Pop, Jazz in that
                // order.
                categories = listOf("All") + (response.body() ?: emptyList())
            }
        } catch (e: Exception) {}
    }

    // For example, with search "ring" and category "Pop", a Pop tone named "Ringtone One" is kept,
    // but the same name in Jazz is dropped. A search of only spaces counts as blank and matches
    // every name.
    val filtered = tones.filter { tone ->
        (selectedCategory == "All" || tone.category == selectedCategory) &&
                (search.isBlank() || tone.name.contains(search, ignoreCase = true))
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives this column all the height left over after the bottom bar, which keeps
        // the bar pinned to the bottom.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 24.dp).padding(top = 20.dp)) {
            Text("Library", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = textStrong)
            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search tones") },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = accent,
                    unfocusedBorderColor = lineColor
                )
            )
            Spacer(Modifier.height(14.dp))

            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                categories.forEach { cat ->
                    val selected = cat == selectedCategory
                    // A source is passed only so the clickable overload can take indication =
                    // null, which means chip taps show no ripple.
                    val interactionSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .background(
                                if (selected) accent else Color.White,
                                RoundedCornerShape(20.dp)
                            )
                            .clickable(interactionSource, indication = null) {
                                selectedCategory = cat
                            }
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        Text(
                            cat,
                            color = if (selected) Color.White else textMid,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            when {
                // Checked before the error case. Both the loading and error cases require an empty
                // list, so with tones present the list below is shown whatever the state.
                uiState is UiState.Loading && tones.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = accent)
                    }
                }
                uiState is UiState.Error && tones.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The explicit cast is needed because uiState is a delegated property,
                        // which Kotlin cannot smart-cast.
                        Text((uiState as UiState.Error).message, color = textMid, fontSize = 13.sp)
                    }
                }
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(filtered) { tone ->
                            val (start, end) = toneGradientFor(tone.toneId)
                            // The prefix keeps these keys apart from keys built with other
                            // prefixes. A row shows as playing only when the player's current key
                            // equals its own.
                            val playerKey = "library-${tone.toneId}"
                            ToneRow(
                                title = tone.name,
                                durationLabel = String.format("%.1f sec", tone.durationSec),
                                gradientStart = start,
                                gradientEnd = end,
                                onClick = { onToneClick(tone) },
                                onPlayClick = { player.toggle(playerKey, tone.fileUrl) },
                                isPlaying = player.currentlyPlayingKey == playerKey
                            )
                        }
                    }
                }
            }
        }

        // Marks Library as the active tab and passes every tab tap straight to the caller.
        BottomNavBar(selected = BottomTab.Library, onSelect = onTabSelected)
    }
}
