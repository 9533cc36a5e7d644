/*
 * Synthesizes each sound effect as 16-bit mono PCM on first request, caches it per effect and
 * pitch, and plays it on a background coroutine. play reads the enabled flag and pitch, then
 * render builds samples from tone, sweep and concat, each shaped by envelope. playPcm creates a
 * static AudioTrack per playback, waits for it to drain, then releases it. The cache is shared
 * across coroutines and guarded by locking on itself.
 */
package com.ralmelin.tictactoe.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.exp
import kotlin.math.sin

/**
 * Synthesizes all game sounds at runtime (16-bit PCM mono @ 22.05kHz).
 */
class SoundManager {
    /**
     * SupervisorJob keeps one failed playback from cancelling the others launched in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Keyed by effect name plus pitch formatted to two decimals, so pitches 1.004 and 1.0 share
     * the "1.00" entry.
     */
    private val cache = HashMap<String, ShortArray>()

    @Volatile var enabled = true

    /** Multiplies the frequency of every synthesized effect. */
    @Volatile var pitch = 1f

    fun play(effect: SoundEffect) {
        if (!enabled) return
        // Pitch is read once so the cache key and the rendered samples agree even if pitch changes
        // before the coroutine runs.
        val p = pitch
        scope.launch {
            val pcm = synchronized(cache) {
                val key = effect.name + "@" + "%.2f".format(p)
                cache.getOrPut(key) { render(effect, p) }
            }
            playPcm(pcm)
        }
    }

    private fun render(effect: SoundEffect, pitch: Float): ShortArray = when (effect) {
        SoundEffect.PLACE_X -> tone(620f * pitch, 70)
        SoundEffect.PLACE_O -> tone(495f * pitch, 70)
        SoundEffect.VANISH -> sweep(560f * pitch, 240f * pitch, 130)
        SoundEffect.WIN -> concat(
            tone(523f * pitch, 90),
            tone(659f * pitch, 90),
            tone(784f * pitch, 90),
            tone(1047f * pitch, 200)
        )
        SoundEffect.LOSE -> sweep(330f * pitch, 165f * pitch, 320)
        SoundEffect.DRAW -> concat(tone(440f * pitch, 110), tone(440f * pitch, 140, 0.7f))
        SoundEffect.COIN -> concat(tone(988f * pitch, 60), tone(1319f * pitch, 130))
        SoundEffect.TAP -> tone(820f * pitch, 30, 0.4f)
    }

    private fun tone(freq: Float, ms: Int, gain: Float = 0.85f): ShortArray {
        // For 70 ms: 70 * 22050 / 1000 = 1543 samples, with integer division dropping the
        // fraction.
        val n = ms * SAMPLE_RATE / 1000
        val out = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toFloat() / SAMPLE_RATE
            val env = envelope(i, n)
            // Fundamental + light 2nd harmonic for a softer, less buzzy timbre.
            val v = (sin(2.0 * Math.PI * freq * t) * 0.9 +
                sin(2.0 * Math.PI * freq * 2.0 * t) * 0.1)
            // The harmonic weights sum to 1 and env and gain are at most 1, so samples stay within
            // the Short range.
            out[i] = (env * v * gain * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    private fun sweep(from: Float, to: Float, ms: Int, gain: Float = 0.8f): ShortArray {
        val n = ms * SAMPLE_RATE / 1000
        val out = ShortArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            // Frequency moves linearly from start to end, and phase is accumulated per sample so
            // the waveform stays continuous while frequency changes.
            val f = from + (to - from) * i / n
            phase += 2.0 * Math.PI * f / SAMPLE_RATE
            out[i] = (sin(phase) * envelope(i, n) * gain * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    private fun envelope(i: Int, n: Int): Float {
        val attack = 88 // ~4 ms
        // Ramps up linearly over the first 88 samples, then the exponential release leaves the
        // last sample near exp(-3.2), about 4% of the peak.
        val a = if (i < attack) i / attack.toFloat() else 1f
        val release = exp(-i * 3.2 / n).toFloat()
        return a * release
    }

    private fun concat(vararg parts: ShortArray): ShortArray {
        val out = ShortArray(parts.sumOf { it.size })
        var pos = 0
        for (p in parts) {
            p.copyInto(out, pos)
            pos += p.size
        }
        return out
    }

    private suspend fun playPcm(pcm: ShortArray) {
        // Building can fail too (no audio device), and sound is best-effort.
        val track = runCatching { AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build() }.getOrNull() ?: return
        try {
            track.write(pcm, 0, pcm.size)
            track.play()
            // Wait for playback to drain before releasing the static track.
            val ms = (pcm.size * 1000L / SAMPLE_RATE) + 60
            delay(ms)
        } catch (_: Exception) {
            // Sound is best-effort; never crash the game over it.
        } finally {
            // Runs in finally so the track is released even when write or play throws or the delay
            // is cancelled.
            runCatching { track.release() }
        }
    }

    private companion object {
        const val SAMPLE_RATE = 22050
    }
}
