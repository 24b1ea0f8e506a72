/*
 * Turns accelerometer and magnetic field readings into two flags, whether the device is held level
 * and whether it is upright. Once both sensors have reported, it passes these flags to a listener
 * on each new reading. The constructor registers for both sensors, setSensorListener chooses who
 * is told, and release unregisters; isSensorAvailable is true only if both sensors exist.
 */
package com.ralnonex.tvsdk.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class TVSensorUtils implements SensorEventListener {
    /**
     * VERTICAL_TOLERANCE is in the accelerometer's units on the x axis; the other two are in
     * degrees.
     */
    private final float VERTICAL_TOLERANCE = 1f;
    private final float TILT_TOLERANCE = 25f;
    private final float PITCH_TOLERANCE = 25f;

    private TVSensorUtilListener mListener;
    private SensorManager mSensorManager;
    private Sensor mAcceSensor, mGeoSensor;
    private float[] mGravity;
    private float[] mGeomagnetic;

    interface TVSensorUtilListener {
        void onDeviceSensorChanged(boolean isDeviceFlat, boolean isDeviceVertical);
    }

    TVSensorUtils(Context context) {
        init(context);
    }

    private void init(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAcceSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGeoSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mAcceSensor != null) {
            mSensorManager.registerListener(this, mAcceSensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (mGeoSensor != null) {
            mSensorManager.registerListener(this, mGeoSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    void setSensorListener(TVSensorUtilListener listener) {
        mListener = listener;
    }

    boolean isSensorAvailable() {
        return mAcceSensor != null && mGeoSensor != null;
    }

    /**
     * Unregisters this listener from every sensor it was registered for; when neither sensor was
     * found there is nothing to undo.
     */
    void release() {
        if ((mAcceSensor == null && mGeoSensor == null) || mSensorManager == null) {
            return;
        }
        mSensorManager.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        final int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                // The latest array from each sensor is kept, and a result is computed from the
                // newest pair whenever either one changes.
                mGravity = event.values;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mGeomagnetic = event.values;
                break;
            default:
                return;
        }

        // No result is produced until each sensor has reported at least once.
        if (mGravity == null || mGeomagnetic == null) {
            return;
        }

        boolean isDeviceFlat = false;
        boolean isDeviceVertical = false;

        // Counts as upright when the x component of gravity is within plus or minus 1; for
        // example, 0.6 passes and 1.2 fails.
        isDeviceVertical = mGravity[0] <= VERTICAL_TOLERANCE && mGravity[0] >= -VERTICAL_TOLERANCE;

        float[] R = new float[9];

        SensorManager.getRotationMatrix(R, null, mGravity, mGeomagnetic);

        float[] orientation = new float[3];

        SensorManager.getOrientation(R, orientation);

        // Degrees per radian; orientation[1] is pitch and orientation[2] is roll.
        float radianToDegree = 57.29578f;
        float pitch = orientation[1] * radianToDegree;
        float roll = orientation[2] * radianToDegree;


        // Level only if pitch and roll are both strictly between -25 and 25 degrees; a pitch of
        // 0.5 rad becomes about 28.6 degrees, so the device counts as not level.
        if (pitch >= PITCH_TOLERANCE || pitch <= -PITCH_TOLERANCE ||
                roll >= TILT_TOLERANCE || roll <= -TILT_TOLERANCE) {

            isDeviceFlat = false;
        } else {
            isDeviceFlat = true;
        }
        if (mListener != null) {
            mListener.onDeviceSensorChanged(isDeviceFlat, isDeviceVertical);
        }
    }
}
