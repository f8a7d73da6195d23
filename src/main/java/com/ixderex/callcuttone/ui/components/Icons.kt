/*
 * Every icon is a composable taking a tint, an optional size and a modifier, and each delegates to
 * one of two private builders. SolidIcon fills a size-by-size box with the tint in a given shape.
 * WordIcon centres a bold word drawn in the tint. Icons that share a shape, such as ProfileIcon
 * and ClockIcon, differ only in their default size.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Placeholder icons: one plain solid shape each, in the tint. Where an icon is a button's only
// content (play, record, pause, hang up) it is a short word instead, so the button reads.

@Composable
private fun SolidIcon(tint: Color, size: Dp, shape: Shape, modifier: Modifier) {
    // The caller's modifier wraps the outside, so any padding it carries is added around the
    // size-by-size tinted area rather than eating into it.
    Box(modifier.size(size).background(tint, shape))
}

@Composable
private fun WordIcon(word: String, tint: Color, size: Dp, modifier: Modifier) {
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // Font size is 45% of the box size with a 9sp floor: 24dp gives 10.8sp, 40dp gives 18sp,
        // and 16dp would give 7.2sp, which is raised to 9sp. Unbounded wrapping, a single line and
        // no soft wrap let a long word such as Pause extend past the box instead of breaking.
        Text(word, color = tint, fontSize = (size.value * 0.45f).coerceAtLeast(9f).sp, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false, modifier = Modifier.wrapContentSize(unbounded = true))
    }
}

/**
 * Home, Library, MusicNote and Profile default to 22dp, Clock and Check default to 40dp, and all
 * others default to 24dp.
 */
@Composable fun HomeIcon(tint: Color, size: Dp = 22.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, RoundedCornerShape(4.dp), modifier)
@Composable fun LibraryIcon(tint: Color, size: Dp = 22.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, RoundedCornerShape(2.dp), modifier)
@Composable fun MusicNoteIcon(tint: Color, size: Dp = 22.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, CircleShape, modifier)
@Composable fun ProfileIcon(tint: Color, size: Dp = 22.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, CircleShape, modifier)
@Composable fun ClockIcon(tint: Color, size: Dp = 40.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, CircleShape, modifier)
@Composable fun CheckIcon(tint: Color, size: Dp = 40.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, RoundedCornerShape(8.dp), modifier)
@Composable fun MicOffIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, RoundedCornerShape(12.dp), modifier)
@Composable fun KeypadIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, RoundedCornerShape(3.dp), modifier)
@Composable fun SpeakerIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, RoundedCornerShape(6.dp), modifier)
@Composable fun AddCallIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, RoundedCornerShape(9.dp), modifier)
@Composable fun RecordDotIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, CircleShape, modifier)
@Composable fun UploadIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = SolidIcon(tint, size, RoundedCornerShape(4.dp), modifier)
/**
 * From here on each icon is a word, not a shape: Play, Rec, Pause and End.
 */
@Composable fun PlayIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = WordIcon("Play", tint, size, modifier)
@Composable fun MicIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = WordIcon("Rec", tint, size, modifier)
@Composable fun HoldIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = WordIcon("Pause", tint, size, modifier)
@Composable fun HangupIcon(tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) = WordIcon("End", tint, size, modifier)
