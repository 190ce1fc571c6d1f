/*
 * Feeds Robolectric accelerometer events to an MSensorManager and counts the shakes it reports. A
 * small change must be ignored, and a sharp change must count as one shake. A sharp change back
 * right after it must not count again. Stopping must unregister the manager as a listener.
 */
package ac.mm.android.util.sensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MSensorManagerTest {

	@Test
	public void sharpChangeIsOneShakeAtMostEveryTwoSeconds() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		MSensorManager manager = new MSensorManager(app);
		final int[] shakes = { 0 };
		manager.setOnShakeListener(() -> shakes[0]++);

		// From rest, x moves by 1 (no shake), then jumps to 1000 (one shake), then falls back to 0
		// about 200 ms later; the two-second limit in the test name keeps that last one from
		// counting.
		float[][] readings = { { 0, 0, 9.8f }, { 1, 0, 9.8f }, { 1000, 0, 9.8f }, { 0, 0, 9.8f } };
		int[] expected = { 0, 0, 1, 1 };
		for (int i = 0; i < readings.length; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(readings[i]).setTimestamp(i).build());
			assertEquals(expected[i], shakes[0]);
			// The 100 ms pauses keep all four readings well within two seconds of each other.
			Thread.sleep(100);
		}
		manager.stop();
		assertFalse(sensors.hasListener(manager));
	}
}
