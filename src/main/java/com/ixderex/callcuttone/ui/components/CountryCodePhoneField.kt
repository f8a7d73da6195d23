/*
 * Renders a phone-number input made of a dial-code picker next to a digits-only local-number
 * field, plus a helper that joins the two into one digit string. The composable itself keeps only
 * whether the menu is open. The selected country and the local number belong to the caller and
 * come back through the two callbacks. Picking a country reports it and then clears the number, so
 * the length check for the new country starts from empty. That length check drives both the
 * field's error outline and the hint line underneath.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.theme.textFaint
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.ui.utils.CountryCode
import com.ixderex.callcuttone.ui.utils.CountryCodes

@Composable
fun CountryCodePhoneField(
    selectedCountry: CountryCode,
    onCountrySelected: (CountryCode) -> Unit,
    localNumber: String,
    onLocalNumberChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    var showCountryMenu by remember { mutableStateOf(false) }
    // An empty field is never an error, and any length other than the country's expected one is;
    // with localNumberLength 9, "77123" is an error while "771234567" is not.
    val isError = localNumber.isNotEmpty() && localNumber.length != selectedCountry.localNumberLength

    Column(modifier = modifier) {
        Text(
            text = "Phone Number",
            color = textFaint,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(6.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Country code picker
            Box {
                // The source is remembered so it survives recomposition, and with indication set
                // to null the picker shows no ripple when tapped.
                val interactionSource = remember { MutableInteractionSource() }
                Row(
                    modifier = Modifier
                        .background(Color.White, RoundedCornerShape(10.dp))
                        .clickable(interactionSource = interactionSource, indication = null, onClick = { showCountryMenu = true })
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(selectedCountry.dialCode, color = textStrong, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.width(4.dp))
                    Text("▼", color = textMid, fontSize = 10.sp)
                }

                // The menu is anchored to the enclosing Box, so it opens under the dial-code chip;
                // tapping outside it closes it through onDismissRequest.
                DropdownMenu(
                    expanded = showCountryMenu,
                    onDismissRequest = { showCountryMenu = false }
                ) {
                    // Each entry does three things in order: it reports the country, clears the
                    // local number, and closes the menu.
                    CountryCodes.all.forEach { country ->
                        DropdownMenuItem(
                            text = { Text("${country.name} (${country.dialCode})") },
                            onClick = {
                                onCountrySelected(country)
                                onLocalNumberChange("") // reset number on country change
                                showCountryMenu = false
                            }
                        )
                    }
                }
            }

            Spacer(Modifier.width(8.dp))

            // Local number input
            OutlinedTextField(
                value = localNumber,
                onValueChange = { raw ->
                    // Only allow digits; ignore input longer than the country's expected local length
                    val filtered = raw.filter { it.isDigit() }
                    if (filtered.length <= selectedCountry.localNumberLength) {
                        // Non-digits are stripped first, and if the result is still too long the
                        // whole edit is dropped, leaving the caller's value unchanged; pasting
                        // "+94 771234567" filters to 11 digits, which is rejected when the length
                        // is 9.
                        onLocalNumberChange(filtered)
                    }
                },
                placeholder = { Text("e.g. ${"7".repeat(selectedCountry.localNumberLength)}") },
                isError = isError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }

        // Both branches add the same spacer, so the layout height only changes if the message
        // wraps onto another line.
        if (isError) {
            Spacer(Modifier.height(6.dp))
            // The message reports the digits entered, which can only be fewer than expected when
            // the value comes through onValueChange, since longer input is rejected there.
            Text(
                text = "${selectedCountry.name} numbers are ${selectedCountry.localNumberLength} digits — you've entered ${localNumber.length}.",
                color = Color(0xFFD32F2F),
                fontSize = 11.sp
            )
        } else {
            Spacer(Modifier.height(6.dp))
            Text(
                "Select your country, then enter your ${selectedCountry.localNumberLength}-digit number without the leading 0.",
                color = textFaint,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Combine a country dial code with a local number into a full phone number string
 * e.g. "+94" + "771234567" -> "94771234567"
 */
fun CountryCode.combineWithLocalNumber(localNumber: String): String {
    // "+94" -> strip "+" -> "94" + local number
    val digits = dialCode.filter { it.isDigit() }
    // The local number is appended unchanged, so a leading 0 the user typed would remain in the
    // result.
    return "$digits$localNumber"
}
