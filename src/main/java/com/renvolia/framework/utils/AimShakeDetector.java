package com.renvolia.framework.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Observable;

/**
 * Watches the accelerometer while registered and tells its observers when the device is shaken:
 * three jolts over 2.5 g within one second, at most once a second.
 */
public class AimShakeDetector extends Observable implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    private static final int SHAKE_WINDOW_MS = 1000;
    private static final int SHAKE_COUNT = 3;

    private static AimShakeDetector instance;

    private final SensorManager sensorManager;
    private long firstJoltTime;
    private long lastShakeTime;
    private int joltCount;

    private AimShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized AimShakeDetector getInstance(Context context) {
        if (instance == null) {
            instance = new AimShakeDetector(context.getApplicationContext());
        }
        return instance;
    }

    public void register() {
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unRegister() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) < SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - firstJoltTime > SHAKE_WINDOW_MS) {
            firstJoltTime = now;
            joltCount = 0;
        }
        if (++joltCount >= SHAKE_COUNT && now - lastShakeTime > SHAKE_WINDOW_MS) {
            lastShakeTime = now;
            joltCount = 0;
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
