package com.ixderex.callcuttone

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() = resetAll()

    @Test
    fun withoutSessionSplashLeadsToThePhoneNumberStep() {
        compose.onNodeWithText("Express yourself, even after the call.").assertIsDisplayed()
        compose.waitForText("Setting things up…")
        compose.onNodeWithText("Setting things up…").assertIsDisplayed()
    }
}
