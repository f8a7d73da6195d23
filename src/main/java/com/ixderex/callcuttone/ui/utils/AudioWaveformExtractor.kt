package com.ixderex.callcuttone.ui.utils

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Decodes an audio Uri and returns a low-resolution amplitude envelope
 * suitable for driving a waveform UI. PCM from the decoder is bucketed by
 * time, averaged per bucket, and normalized to 0..1.
 */
object AudioWaveformExtractor {

    /**
     * bucketCount must be positive. Zero or less always ends in an empty list, either through the
     * catch below or through an empty map.
     */
    fun extract(context: Context, sourceUri: Uri, bucketCount: Int = 50): List<Float> {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        return try {
            extractor.setDataSource(context, sourceUri, null)
            val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                val format = extractor.getTrackFormat(i)
                format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return emptyList()
            val format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION))
                format.getLong(MediaFormat.KEY_DURATION) else 0L
            // Without a duration, buffers cannot be placed on the time axis, so no envelope is
            // produced.
            if (durationUs <= 0) return emptyList()
            // This is non-null because the track was picked for having an "audio/" mime.
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val codec = MediaCodec.createDecoderByType(mime)
            decoder = codec
            codec.configure(format, null, null, 0)
            codec.start()

            // Accumulate sum-of-|sample| per bucket. We average rather than take
            // the raw peak so the visualization reflects "busy vs silent" instead
            // of collapsing to a single transient spike.
            val bucketSums = DoubleArray(bucketCount)
            val bucketCounts = IntArray(bucketCount)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false

            while (!outputDone) {
                if (!inputDone) {
                    val inIdx = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIdx >= 0) {
                        val inBuf = codec.getInputBuffer(inIdx)!!
                        val pts = extractor.sampleTime
                        // A sample time of -1 means no samples remain. An empty end-of-stream
                        // input lets the decoder drain its pending output and eventually flag end
                        // of stream on output, which is the only way the loop ends.
                        if (pts == -1L) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            val sampleSize = extractor.readSampleData(inBuf, 0)
                            if (sampleSize >= 0) {
                                codec.queueInputBuffer(inIdx, 0, sampleSize, pts, 0)
                                extractor.advance()
                            } else {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            }
                        }
                    }
                }
                val outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIdx >= 0) {
                    val outBuf: ByteBuffer? = codec.getOutputBuffer(outIdx)
                    // The end-of-stream buffer can still carry data, so it is flagged here but
                    // still summed below.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputDone = true
                    }
                    if (info.size > 0 && outBuf != null) {
                        // Decoded output is read as 16-bit PCM little-endian.
                        // Sum absolute sample values into the right time bucket.
                        outBuf.position(info.offset)
                        outBuf.limit(info.offset + info.size)
                        // This covers info.size / 2 shorts. An odd trailing byte is ignored, and
                        // interleaved channels are averaged together.
                        val shorts = outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        var bufSum = 0.0
                        var sampleCount = 0
                        while (shorts.hasRemaining()) {
                            bufSum += abs(shorts.get().toInt())
                            sampleCount++
                        }
                        if (sampleCount > 0) {
                            // Approximate time-fraction of this buffer in [0..1].
                            val frac = info.presentationTimeUs.toDouble() / durationUs
                            // For example, with durationUs = 10,000,000 and 50 buckets, pts
                            // 2,500,000 gives frac 0.25 and bucket 12. A pts at or past the
                            // duration clamps to 49.
                            val bucket = (bucketCount * frac).toInt().coerceIn(0, bucketCount - 1)
                            // Each buffer adds its mean once, so a bucket's value is the mean of
                            // buffer means, not weighted by sample count.
                            bucketSums[bucket] += (bufSum / sampleCount)
                            bucketCounts[bucket] += 1
                        }
                    }
                    // Every dequeued output buffer must be handed back, otherwise the decoder runs
                    // out of buffers and stops producing output.
                    codec.releaseOutputBuffer(outIdx, false)
                }
            }

            // Normalize so the loudest bucket maps to 1.0.
            val averages = DoubleArray(bucketCount) { i ->
                if (bucketCounts[i] > 0) bucketSums[i] / bucketCounts[i] else 0.0
            }
            // If every bucket is silent, this falls back to 1.0 to avoid dividing by zero, and all
            // bars then sit at the 0.05 floor.
            val peak = averages.maxOrNull()?.takeIf { it > 0.0 } ?: 1.0
            // sqrt scaling boosts mid-level amplitudes so the bars look alive
            // even on relatively quiet recordings.
            averages.map { v ->
                sqrt(v / peak).toFloat().coerceIn(0.05f, 1f)
            }
        } catch (e: Exception) {
            emptyList()
        } finally {
            // stop() can throw when the codec never started. Each call is guarded separately so
            // both releases still run.
            try { decoder?.stop() } catch (e: Exception) {}
            try { decoder?.release() } catch (e: Exception) {}
            extractor.release()
        }
    }

    /**
     * Negative dequeue results such as timeouts or format changes are skipped, and the loop simply
     * polls again.
     */
    private const val TIMEOUT_US = 10_000L
}
