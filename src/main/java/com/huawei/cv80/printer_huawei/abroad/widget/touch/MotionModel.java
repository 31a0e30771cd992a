/*
 * init gets the default rotation-vector sensor and registers this object at game rate. Each event
 * is turned into a rotation matrix in one shared array and passed to the listener. onSensorChanged
 * calls the listener without checking it, so setListener has to run before the first event
 * arrives. release unregisters and relies on init having set sensorManager.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.touch;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.huawei.cv80.printer_huawei.abroad.widget.texture.CameraController;

/**
 * Turns the phone's rotation-vector sensor into a 4x4 rotation matrix for the camera. Without
 * that sensor no matrix is ever reported.
 */
public class MotionModel implements SensorEventListener {
    private SensorManager sensorManager;
    private MatrixListener listener;
    /**
     * One array is overwritten on every event, so a listener that keeps the matrix has to copy it,
     * as GLRenderer.setCamera does.
     */
    private final float[] matrix = new float[16];

    public interface MatrixListener {
        void onMatrix(float[] matrix);
    }

    public void init(Context context, CameraController controller) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void setListener(MatrixListener listener) {
        this.listener = listener;
    }

    public void release() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        listener.onMatrix(matrix);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
