/*
 * Launches MainActivity with no stored session. It checks the splash tagline first, then the setup
 * screen that follows it.
 */
package com.ixderex.callcuttone

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun withoutSessionSplashLeadsToThePhoneNumberStep() {
        resetAll()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Express yourself, even after the call.").assertIsDisplayed()
            // waitForText lets the splash finish before the setup text is asserted as displayed.
            compose.waitForText("Setting things up…")
            compose.onNodeWithText("Setting things up…").assertIsDisplayed()
        }
    }
}
