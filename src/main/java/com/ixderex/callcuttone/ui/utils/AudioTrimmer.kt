/*
 * The trimmer opens the source with a MediaExtractor, selects the first audio track and seeks to
 * the sync sample at or before the window start. It then reads samples one at a time into a single
 * reused buffer, shifts their times so the window start becomes zero, and writes them to a
 * MediaMuxer built from the same track format. The finally block runs on every exit, including the
 * early returns inside try.
 */
package com.ixderex.callcuttone.ui.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer

/**
 * Cuts [startMs, endMs) of an audio Uri into an MPEG-4 file by copying the audio track's encoded
 * samples (MediaExtractor → MediaMuxer), without re-encoding.
 */
object AudioTrimmer {

    /** Returns false on any failure (no audio track, nothing in the window, I/O); nothing is left open. */
    @SuppressLint("WrongConstant")
    fun trim(context: Context, uri: Uri, startMs: Long, endMs: Long, outputFile: File): Boolean {
        val extractor = MediaExtractor()
        // The muxer is nullable and paired with a started flag so finally can tell which cleanup
        // steps apply, because MediaMuxer.stop is only valid after start.
        var muxer: MediaMuxer? = null
        var started = false
        return try {
            extractor.setDataSource(context, uri, null)
            val track = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return false
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)

            val startUs = startMs * 1000
            val endUs = endMs * 1000
            // An empty or inverted window fails here, before the muxer creates the output file.
            if (endUs <= startUs) return false
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val m = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = m
            val outTrack = m.addTrack(format)
            m.start()
            started = true

            // Without a stated maximum sample size, the buffer falls back to 1 shl 20 = 1,048,576
            // bytes.
            val bufferSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            var written = 0
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val time = extractor.sampleTime
                if (time >= endUs) break
                // The seek may land before startUs, so earlier samples are read but skipped. Kept
                // samples are rebased: with startMs 2000, a sample at 2,020,000 µs is written at
                // 20,000 µs.
                if (time >= startUs) {
                    val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    info.set(0, size, time - startUs, flags)
                    m.writeSampleData(outTrack, buffer, info)
                    written++
                }
                if (!extractor.advance()) break
            }
            written > 0
        } catch (e: Exception) {
            false
        } finally {
            // Each cleanup step has its own try, so a failing stop still lets the muxer and
            // extractor be released.
            try { if (started) muxer?.stop() } catch (_: Exception) {}
            try { muxer?.release() } catch (_: Exception) {}
            extractor.release()
        }
    }
}
