// Stand-in for the phone's accelerometer: Robolectric's sensor manager has no sensors until one is
// added, and the app looks for the accelerometer when it starts. Named in robolectric.properties.
package cz.torrezo.audiobook

import android.hardware.Sensor
import android.hardware.SensorManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

@Implements(SensorManager::class)
class DeviceSensors : ShadowSensorManager() {
    @Implementation
    override fun getDefaultSensor(type: Int): Sensor? {
        if (type == Sensor.TYPE_ACCELEROMETER && super.getDefaultSensor(type) == null) addSensor(ShadowSensor.newInstance(type))
        return super.getDefaultSensor(type)
    }
}
