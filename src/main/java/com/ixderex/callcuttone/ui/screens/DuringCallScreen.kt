/*
 * Renders the in-call screen: a status pill, a circle with the caller's first letter, the caller's
 * name, a running call timer, two rows of three action tiles and a round hang-up button. All call
 * state is held in remembered local variables, so only this screen reads it. Mute, Speaker, Hold
 * and Record tiles just flip their own boolean, which changes the tile colours. Pressing the
 * hang-up button calls onEndCall. A coroutine ticks the elapsed-seconds counter, and
 * formatCallTime turns that counter into the minutes:seconds text.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixderex.callcuttone.ui.components.AddCallIcon
import com.ixderex.callcuttone.ui.components.HangupIcon
import com.ixderex.callcuttone.ui.components.HoldIcon
import com.ixderex.callcuttone.ui.components.KeypadIcon
import com.ixderex.callcuttone.ui.components.MicOffIcon
import com.ixderex.callcuttone.ui.components.RecordDotIcon
import com.ixderex.callcuttone.ui.components.SpeakerIcon
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.accentSoft
import com.ixderex.callcuttone.ui.theme.redColor
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong

import kotlinx.coroutines.delay

@Composable
fun DuringCallScreen(callerName: String, onEndCall: () -> Unit) {
    // Plain remember keeps the count across recompositions, but it restarts at 0 whenever the
    // screen leaves composition and comes back, including on a configuration change such as
    // rotation.
    var elapsedSeconds by remember { mutableStateOf(0) }
    // These four flags are read only by the tiles below, for label and icon colours.
    var muted by remember { mutableStateOf(false) }
    var speaker by remember { mutableStateOf(false) }
    var onHold by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }

    // Call timer: advances once per second while the screen is shown
    LaunchedEffect(Unit) {
        // Keying the effect on Unit starts the loop once, and recompositions do not restart it.
        // When the screen leaves composition the coroutine is cancelled at delay, which ends the
        // otherwise endless loop.
        while (true) {
            delay(1000)
            // The counter counts completed delays rather than reading a clock, so it shows time
            // since the effect started.
            elapsedSeconds++
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(top = 40.dp),
    ) {
        Box(
            modifier = Modifier
                .background(accentSoft, RoundedCornerShape(20.dp))
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // This text is fixed and does not depend on any parameter.
            Text("Outgoing / Incoming", color = textMid, fontSize = 13.sp)
        }
        // This spacer and the one after the timer share the free height equally, which centres the
        // avatar, name and timer between the pill and the tiles.
        Spacer(Modifier.weight(1f))

        Box(
            modifier = Modifier
                .size(140.dp)
                .align(Alignment.CenterHorizontally)
                .background(
                    Brush.linearGradient(listOf(Color(0xFFB8AEF0), accent)),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = callerName.take(1).uppercase(),
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = callerName,
            modifier = Modifier.fillMaxWidth(),
            color = textStrong,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Each tick of elapsedSeconds recomposes this text, for example 65 shows as "01:05".
        Text(
            text = formatCallTime(elapsedSeconds),
            modifier = Modifier.fillMaxWidth(),
            color = textMid,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row into three equal tiles after the two 12dp gaps.
            CallActionTile(
                label = "Mute",
                active = muted,
                modifier = Modifier.weight(1f),
                onClick = { muted = !muted },
                icon = { MicOffIcon(tint = if (muted) accent else textStrong) },
            )
            CallActionTile(
                label = "Keypad",
                active = false,
                modifier = Modifier.weight(1f),
                onClick = { },
                icon = { KeypadIcon(tint = textStrong) },
            )
            CallActionTile(
                label = "Speaker",
                active = speaker,
                modifier = Modifier.weight(1f),
                onClick = { speaker = !speaker },
                icon = { SpeakerIcon(tint = if (speaker) accent else textStrong) },
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CallActionTile(
                label = "Add call",
                active = false,
                modifier = Modifier.weight(1f),
                onClick = { },
                icon = { AddCallIcon(tint = textStrong) },
            )
            CallActionTile(
                label = "Hold",
                active = onHold,
                modifier = Modifier.weight(1f),
                onClick = { onHold = !onHold },
                icon = { HoldIcon(tint = if (onHold) accent else textStrong) },
            )
            // The icon colour is chosen here, so Record shows a red dot. The tile itself still
            // colours the label with accent when active.
            CallActionTile(
                label = "Record",
                active = recording,
                modifier = Modifier.weight(1f),
                onClick = { recording = !recording },
                icon = { RecordDotIcon(tint = if (recording) redColor else textStrong) },
            )
        }

        Spacer(Modifier.height(28.dp))
        // The source is remembered so the same instance survives recomposition. With indication
        // set to null, pressing the button shows no ripple.
        val endSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(72.dp)
                .align(Alignment.CenterHorizontally)
                .background(redColor, CircleShape)
                .clickable(interactionSource = endSource, indication = null, onClick = onEndCall),
            contentAlignment = Alignment.Center,
        ) {
            HangupIcon(tint = Color.White, size = 28.dp)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one action tile as a white rounded column, with the caller's icon above a label. The
 * caller's modifier comes first in the chain, so a weight passed in sizes the tile before the
 * background, click area and padding are added, and the padding falls inside the clickable area.
 * active only picks the label colour; the caller must choose the icon tint itself.
 */
@Composable
private fun CallActionTile(
    label: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // Each tile remembers its own interaction source, so presses on one tile are not shared with
    // the others.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(14.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon()
        Spacer(Modifier.height(6.dp))
        Text(label, color = if (active) accent else textStrong, fontSize = 12.sp)
    }
}

/**
 * Integer division and remainder split the total into minutes and seconds: 125 gives 2 and 5,
 * shown as "02:05". Minutes are never wrapped into hours, so 3725 gives "62:05". %02d pads to two
 * digits but does not cut longer numbers.
 */
private fun formatCallTime(totalSeconds: Int): String {
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return "%02d:%02d".format(m, s)
}
