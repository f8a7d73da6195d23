/*
 * Takes over the system back button while composed and turns it into a two-step exit. The first
 * press shows a toast, and a second press within timeoutMillis finishes the hosting activity.
 */
package com.ixderex.callcuttone.ui.components

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Composable
fun DoubleBackToExitHandler(
    message: String = "Press back again to exit",
    timeoutMillis: Long = 2000L
) {
    val context = LocalContext.current
    // Starting at zero keeps the first press outside the window, and remember keeps the value
    // across recompositions.
    var lastBackPressTime by remember { mutableStateOf(0L) }

    BackHandler(enabled = true) {
        val currentTime = System.currentTimeMillis()

        // A second back press within the timeout closes the activity
        if (currentTime - lastBackPressTime < timeoutMillis) {
            (context as? Activity)?.finish()
        } else {
            // Any press outside the window restarts it.
            lastBackPressTime = currentTime
            Toast.makeText(
                context,
                message,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
