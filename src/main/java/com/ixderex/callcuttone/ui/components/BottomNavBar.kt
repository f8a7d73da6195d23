/*
 * Draws a bottom navigation strip: a 1.dp divider above a row with one clickable icon-and-label
 * item per BottomTab value, in enum declaration order. The caller owns the selection. The bar only
 * highlights the tab equal to selected and reports taps through onSelect, so the highlight moves
 * only when the caller passes a new selected value.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.lineColor
import com.ixderex.callcuttone.ui.theme.textFaint

@Composable
fun BottomNavBar(selected: BottomTab, onSelect: (BottomTab) -> Unit) {
    Column {
        // Full-width divider in lineColor separating the bar from the content above it.
        Box(modifier = Modifier.fillMaxWidth().background(lineColor).height(1.dp))
        // navigationBarsPadding keeps the items clear of the system navigation bar, and
        // SpaceEvenly spaces the tabs evenly whatever their label widths.
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top
        ) {
            // Iterating values() makes each new BottomTab entry appear automatically, but the
            // entry also needs an icon branch in the when below.
            BottomTab.values().forEach { tab ->
                val isOn = tab == selected
                // For example, with selected = Library only the Library icon and label use accent
                // and SemiBold, and the other three tabs use textFaint.
                val color = if (isOn) accent else textFaint
                // Tab item without a ripple indication
                Column(
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onSelect(tab) }.padding(horizontal = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    when (tab) {
                        BottomTab.Home -> HomeIcon(color)
                        BottomTab.Library -> LibraryIcon(color)
                        BottomTab.MyTones -> MusicNoteIcon(color)
                        BottomTab.Profile -> ProfileIcon(color)
                    }
                    Text(
                        tab.label, color = color, fontSize = 11.sp,
                        fontWeight = if (isOn) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
