/*
 * Shows a lavender gradient splash with a logo and tagline while asking AuthViewModel whether a
 * session exists, then reports the answer to the caller. The session check runs alongside a fixed
 * minimum delay, and onSessionChecked fires once, after both have finished.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.R
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.viewmodel.AuthViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * A lower bound in milliseconds: a slower session check keeps the splash up until the check
 * completes.
 */
private const val MIN_SPLASH_MILLIS = 1500L

@Composable
fun SplashScreen(
    viewModel: AuthViewModel,
    onSessionChecked: (isLoggedIn: Boolean) -> Unit
) {
    // Check the session in parallel, but keep the splash visible for at least MIN_SPLASH_MILLIS.
    LaunchedEffect(Unit) {
        // async ties the check to the effect's scope, so leaving composition cancels both the
        // check and the delay.
        val sessionCheckDeferred = async {
            // Turns the callback into a suspend value. The callback must be invoked exactly once,
            // because resuming twice throws and never resuming leaves await hanging.
            suspendCancellableCoroutine<Boolean> { cont ->
                viewModel.checkExistingSession { isLoggedIn -> cont.resume(isLoggedIn) }
            }
        }
        delay(MIN_SPLASH_MILLIS)
        // For example, a 400 ms check is reported at 1500 ms, while a 2000 ms check is reported at
        // about 2000 ms.
        onSessionChecked(sessionCheckDeferred.await())
    }

    Box(
        modifier = Modifier.fillMaxSize().background(
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFFF0ECFC), Color(0xFFE4DCFB), Color(0xFFD5C9F8))
            )
        ),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.logo_katatune),
                contentDescription = "Call Cut-Tone logo",
                modifier = Modifier.width(220.dp).height(110.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(20.dp))
            Spacer(Modifier.height(2.dp))
            Text(
                "Express yourself, even after the call.",
                color = textMid, fontSize = 13.sp, textAlign = TextAlign.Center
            )
        }
    }
}
