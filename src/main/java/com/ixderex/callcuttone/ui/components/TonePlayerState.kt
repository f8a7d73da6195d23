/*
 * Plays one audio source at a time through a MediaPlayer and exposes which key is playing and the
 * last error as Compose state. toggle resolves the source with AudioUrlResolver, prepares
 * asynchronously and starts playback in the prepared callback. Completion, playback errors and
 * setup exceptions all end in stop(), which releases the player and clears the key.
 */
package com.ixderex.callcuttone.ui.components

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixderex.callcuttone.network.AudioUrlResolver

class TonePlayerState(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    var currentlyPlayingKey by mutableStateOf<String?>(null)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set

    fun toggle(key: String, source: String) {
        // Toggling the key that is playing stops it; toggling key b while key a plays stops a and
        // starts b.
        if (currentlyPlayingKey == key) {
            stop()
            return
        }
        stop()
        lastError = null

        val resolved = AudioUrlResolver.resolve(source)
        Log.d("TonePlayer", "Attempting to play key=$key url=$resolved")

        try {
            val player = MediaPlayer()
            // Stored at once, so stop() in the catch below also releases a player whose setup threw.
            mediaPlayer = player
            player.setDataSource(context, Uri.parse(resolved))
            player.setOnCompletionListener {
                Log.d("TonePlayer", "Playback completed for $resolved")
                stop()
            }
            player.setOnErrorListener { mp, what, extra ->
                val msg = "MediaPlayer error what=$what extra=$extra for $resolved"
                Log.e("TonePlayer", msg)
                lastError = msg
                stop()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.setOnPreparedListener {
                Log.d("TonePlayer", "Prepared, starting playback for $resolved")
                it.start()
            }
            player.prepareAsync()
            // This is set once prepareAsync returns, before playback actually starts. If setup
            // throws, this line is skipped, and stop() clears the key anyway.
            currentlyPlayingKey = key
        } catch (e: Exception) {
            val msg = "Failed to play $resolved: ${e.javaClass.simpleName}: ${e.message}"
            Log.e("TonePlayer", msg, e)
            lastError = msg
            stop()
        }
    }

    fun stop() {
        mediaPlayer?.let { player ->
            try {
                // MediaPlayer.stop throws IllegalStateException in some states, such as before
                // preparation finishes; catching it lets release() still run.
                player.stop()
            } catch (_: Exception) {}
            player.release()
        }
        mediaPlayer = null
        currentlyPlayingKey = null
    }
}
