/*
 * Shows an entered code as a row of fixed-size boxes, one character per box; filled boxes get an
 * accent fill and outline, and the rest stay transparent with the line colour. It holds no state
 * and only draws the string it is given.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.accentSoft
import com.ixderex.callcuttone.ui.theme.lineColor

@Composable
fun OtpBoxRow(otp: String, length: Int = 6) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Exactly length boxes are drawn, so characters past length are never shown, and a length
        // of zero or less gives an empty row.
        repeat(length) { i ->
            val filled = i < otp.length
            Box(
                modifier = Modifier
                    .width(46.dp)
                    .height(56.dp)
                    .background(
                        if (filled) accentSoft else Color.Transparent,
                        RoundedCornerShape(12.dp)
                    )
                    .border(
                        1.5.dp,
                        if (filled) accent else lineColor,
                        RoundedCornerShape(12.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (filled) otp[i].toString() else "",
                    color = accent,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
