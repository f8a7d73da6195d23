/*
 * Draws a four-row grid of equal-width white key boxes and maps each tap to a callback. Digit keys
 * hand their own text to onDigit, and the backspace key calls onBackspace.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.theme.textStrong

/** Digits 1-9, 0 and a backspace key ("⌫"), three to a row. */
@Composable
fun NumericKeypad(onDigit: (String) -> Unit, onBackspace: () -> Unit) {
    // The empty string in the last row is a gap, not a key, so 0 sits in the middle column under
    // 8.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫"))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        rows.forEach { keys ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                keys.forEach { key ->
                    val keyModifier = Modifier.weight(1f).height(52.dp)
                    // The gap gets the same size but no background or click, which keeps the row's
                    // spacing.
                    if (key.isEmpty()) {
                        Box(keyModifier)
                    } else {
                        // Tapping 7 calls onDigit("7"), while tapping ⌫ calls only onBackspace.
                        Box(
                            keyModifier
                                .background(Color.White, RoundedCornerShape(12.dp))
                                .clickable { if (key == "⌫") onBackspace() else onDigit(key) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(key, color = textStrong, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
