/*
 * Turns sensor events into shake callbacks. An event counts as a jolt when the sum x+y+z differs
 * from the previous event's sum by more than the "shake_value" preference, which defaults to
 * CallSettings.shakeThreshold. The third jolt resets the count, vibrates for 200 ms and calls
 * onShake. The count also clears once 700 ms pass after the last jolt. setShakeListener must be
 * called before a shake can complete, because onShake is invoked without a null check.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;

import androidx.preference.PreferenceManager;

public class ShakeListener implements SensorEventListener
{
 
  private static final int SHAKE_COUNT = 3;
  private static final int REQUIRED_SHAKE_INTERVAL = 700;
  private static final int VIBRATE_DURATION = 200;
  private OnShakeListener shakeListener;
  private Context context;
  private long lastUpdate = 0;
  private long differenceTime = 0;
  private long lastEvent = 0;
  private long firstEvent = 0;
  private float x = 0,y = 0,z = 0;
  private float lastX = 0,lastY = 0,lastZ = 0;
  private float difference = 0;
  private SharedPreferences prefs;
  private int shakeCount = 0;
 
  public interface OnShakeListener {
    public void onShake();
  }
 
  public ShakeListener(Context context) { 
    this.context = context;
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }
 
  public void setShakeListener(OnShakeListener listener) {
    shakeListener = listener;
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
 
  @Override
  public void onSensorChanged(SensorEvent event) {
    long curTime = System.currentTimeMillis();
    lastUpdate = curTime;

    x = event.values[0];
    y = event.values[1];
    z = event.values[2];
    if (lastEvent == 0) { // First event
    	lastEvent = curTime;
    	firstEvent = curTime;
    	lastX = x;
    	lastY = y;
    	lastZ = z;
    } else { // Not first event
        differenceTime = (curTime - lastEvent);
        if (differenceTime > 0) { // Skip events with the same timestamp
	        difference = Math.abs(x + y + z - lastX - lastY - lastZ);
	        
	        // The threshold is read on every event, so preference changes apply at once. Example:
	        // a previous sum of 9.8 and a new sum of 31 give 21.2, which exceeds 20 and counts as
	        // a jolt.
	        if (Float.compare(difference, prefs.getInt("shake_value", CallSettings.shakeThreshold)) > 0) {
	        	shakeCount++;
	        	if (shakeCount >= SHAKE_COUNT) {
	        		shakeCount = 0;
	        	    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	        	    v.vibrate(VIBRATE_DURATION);
                    shakeListener.onShake();
	        	}
	        	firstEvent = lastUpdate;
	        }
	        // firstEvent is moved to each jolt, so the 700 ms window runs from the latest jolt,
	        // not the first.
	        if (lastUpdate - firstEvent >= REQUIRED_SHAKE_INTERVAL) {
	        	shakeCount = 0;
	        }
	        lastX = x;
	        lastY = y;
	        lastZ = z;
	        lastEvent = lastUpdate;
    	}
    }
  }
   
}
