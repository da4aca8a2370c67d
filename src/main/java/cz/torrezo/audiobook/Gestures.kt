package cz.torrezo.audiobook

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Shake and face-down detection off the accelerometer. The sensor runs only
 * between start() and stop().
 */
class Gestures(
    context: Context,
    private val onShake: () -> Unit,
    private val onFlip: () -> Unit,
) : SensorEventListener {

    private val manager = context.getSystemService(SensorManager::class.java)
    private val accelerometer = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private var listening = false
    private var above = false            // inside a shake peak right now
    private var peaks = ArrayDeque<Long>()
    private var faceUp = false
    private var lastShake = 0L
    private var lastPeak = 0L
    private var lastFlip = 0L

    fun start() {
        if (listening || accelerometer == null) return
        // Registration can fail and return false; listening then stays false and start can be
        // tried again.
        listening = manager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        peaks.clear()
        // A flip counts only after the phone has been seen face up again.
        faceUp = false
    }

    fun stop() {
        if (!listening) return
        manager?.unregisterListener(this)
        listening = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        val now = System.currentTimeMillis()

        // Acceleration magnitude in g.
        val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        // Hysteresis: a peak ends only when g falls below REST_G. A new peak needs g above SHAKE_G
        // at least PEAK_GAP_MS after the previous one.
        if (g < REST_G) above = false
        if (g > SHAKE_G && !above && now - lastPeak > PEAK_GAP_MS) {
            above = true
            lastPeak = now
            peaks.addLast(now)
            // Three peaks within 700 ms make a shake; older ones are dropped.
            while (peaks.isNotEmpty() && now - peaks.first() > SHAKE_WINDOW_MS) peaks.removeFirst()
            // No more than one shake every 2 s.
            if (peaks.size >= SHAKE_PEAKS && now - lastShake > DEBOUNCE_MS) {
                lastShake = now
                peaks.clear()
                onShake()
            }
        }

        // Screen up / screen down. The dead zone between the two thresholds
        // keeps a phone near the boundary from toggling.
        if (z > FACE_UP_G) {
            faceUp = true
        } else if (z < -FACE_DOWN_G && faceUp) {
            // The phone must be seen face up again before the next flip fires.
            faceUp = false
            if (now - lastFlip > DEBOUNCE_MS) {
                lastFlip = now
                onFlip()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object {
        /**
         * Magnitude thresholds in g; a phone at rest reads about 1 g.
         */
        const val REST_G = 1.5f
        const val SHAKE_G = 2.2f
        const val SHAKE_PEAKS = 3
        const val SHAKE_WINDOW_MS = 700L
        const val PEAK_GAP_MS = 80L

        // Thresholds on the raw z axis, in m/s².
        const val FACE_UP_G = 4f
        const val FACE_DOWN_G = 6.5f

        const val DEBOUNCE_MS = 2000L
    }
}
