/*
 * Turns accelerometer readings into shake callbacks. The constructor looks up the default
 * accelerometer and registers this object for updates at game rate. onSensorChanged then compares
 * each accepted sample with the previous one to estimate how fast the device moved. The last
 * reading, its time and the last shake time carry over between events. stop and start unregister
 * and re-register the same listener.
 */
package ac.mm.android.util.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class MSensorManager implements SensorEventListener {
	private static final String TAG = "MSensorManager";
	
	private SensorManager sensorManager;
	private Sensor sensor;
	
	private volatile float lastX;
    private volatile float lastY;
    private volatile float lastZ;
    private volatile long lastUpdateTime;
    private volatile long lastShakeTime;// protect against repetitive shaking
	
	private OnShakeListener onShakeListener;
	
	private static final int SPEED_THRESHOLD = 4000;
	private static final int UPDATE_INTERVAL_TIME = 70;
	private static final int SHAKE_INTERVAL_TIME = 2000;
	
	public MSensorManager(Context context) {
		 sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		 if (sensorManager != null) {
             sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		 }
		 start();
	}
	
	public void stop() {
        sensorManager.unregisterListener(this);
	}
	
	public void start() {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
	}
	
	/**
	 * Sets the listener that is notified on a shake
	 * @param listener
	 */
	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	
	public void onSensorChanged(SensorEvent event) {
		if(onShakeListener==null) return;
		
		long currentUpdateTime = System.currentTimeMillis();
        long timeInterval = currentUpdateTime - lastUpdateTime;
        // Samples arriving within 70 ms of the last accepted one are dropped, so timeInterval in
        // the speed formula below is at least 70 and never zero.
        if (timeInterval < UPDATE_INTERVAL_TIME) return;
        
        lastUpdateTime = currentUpdateTime;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // Speed is the length of the change vector per millisecond, scaled by 10000; e.g. a change
        // of 30 over 70 ms gives 30/70*10000 ≈ 4286, which passes the 4000 threshold.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)/ timeInterval * 10000;
        // A second shake within 2000 ms of the last reported one is ignored, even when its speed
        // is high enough.
        if (speed >= SPEED_THRESHOLD && currentUpdateTime - lastShakeTime > SHAKE_INTERVAL_TIME) {
        	Log.d(TAG,"onShake");
            onShakeListener.onShake();
            lastShakeTime = currentUpdateTime;
        }
	}
	
	public interface OnShakeListener {
		public void onShake();
	}
}
