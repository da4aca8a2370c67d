package cz.torrezo.audiobook

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Short synthesized bell tone with a decaying envelope.
 */
object Bell {
    private const val RATE = 44100
    private const val SECONDS = 0.6f
    private const val VOLUME = 0.25f

    // Generated once, on first use: a fundamental plus a soft overtone, with a
    // fast (bell-strike) attack and a smooth exponential decay.
    private val pcm: ShortArray by lazy {
        // 44100 × 0.6 gives 26460 mono frames, about 52 KB of samples.
        val frames = (RATE * SECONDS).toInt()
        val f1 = 1046.5f     // Hz, fundamental
        val out = ShortArray(frames)
        for (i in 0 until frames) {
            val t = i.toFloat() / RATE
            val env = exp((-6.0 * t))                      // decay over the ring
            // The octave overtone at twice the fundamental fades faster than the main ring.
            val wave = sin(2.0 * PI * f1 * t) +
                       0.4 * sin(2.0 * PI * f1 * 2.0 * t) * exp((-10.0 * t))
            // The peak stays below 0.35 of full scale, so the clamp is only a guard.
            out[i] = (wave * env * VOLUME * Short.MAX_VALUE)
                .toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        out
    }

    /** Play the sound once (blocking). */
    fun ring() {
        val samples = pcm
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(samples.size * 2)
            .build()
        // Errors from writing, playing or sleeping are swallowed, so the track is always released.
        runCatching {
            track.write(samples, 0, samples.size)
            track.play()
            // Static playback returns at once; sleeping 700 ms keeps the call blocking until the
            // sound ends.
            Thread.sleep(((SECONDS + 0.1f) * 1000).toLong()) // let the tail ring out
        }
        track.release()
    }
}
