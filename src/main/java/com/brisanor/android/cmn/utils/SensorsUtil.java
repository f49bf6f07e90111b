/*
 * Static helpers that fetch the default accelerometer and register or unregister sensor listeners,
 * all through one SensorManager cached in a static field. Whichever method runs first fetches the
 * manager from its context. Later calls reuse it and ignore their own context.
 */
package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorsUtil
{
    private static SensorManager mSensorManager = null;
    
    public static Sensor getAccelerometer(Context context)
    {
        if (mSensorManager == null)
        {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        return mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  
    }

    public static void registerSensor(Context context, Sensor sensor, SensorEventListener sensorListener, int rate)
    {
        if (mSensorManager == null)
        {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        
        // rate is passed on as the sampling period for SensorManager.registerListener.
        mSensorManager.registerListener(sensorListener, sensor, rate);
    }

    public static void unregisterSensor(Context context, SensorEventListener listener)
    {
        if (mSensorManager == null)
        {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        
        mSensorManager.unregisterListener(listener);
    } 
}
