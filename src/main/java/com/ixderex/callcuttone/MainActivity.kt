package com.ixderex.callcuttone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    companion object {
        /**
         * Key for an Intent extra; whoever builds or reads that Intent must use this exact string.
         */
        const val EXTRA_OPEN_CALL_ENDED_FLOW = "open_call_ended_flow"
    }
}
