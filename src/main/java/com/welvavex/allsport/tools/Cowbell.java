/*
 * Rings a cowbell sample when the phone is swung side to side. Accelerometer and orientation
 * listeners are registered in onResume and removed in onStop, but only accelerometer events are
 * handled. onSensorChanged tracks the range of x acceleration and rings when x changes sign after
 * a wide enough swing. Each ring alternates between the left and right channel. The sound pool is
 * released in onDestroy.
 */
package com.welvavex.allsport.tools;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.widget.TextView;

import com.welvavex.allsportle.R;

public class Cowbell extends Activity implements SensorEventListener {

	// sound system
	SensorManager sensorManager=null;						// sensor manager
	SoundPool soundPool=null;								// sound pool
	/**
	 * Stays -1 until onCreate stores the id returned by load.
	 */
	int cowbellSoundPoolId=-1;								// sound pool id	
	
	// debug text views
	TextView outputX;
	TextView outputY;
	TextView outputZ;
	
	TextView outputX2;
	TextView outputY2;
	TextView outputZ2;
	
	

	
	boolean hasAccelerometerData = false;
	
	float lastX = 0;
	float minX  = 0;
	float maxX  = 0; 
	
	/**
	 * True plays the next ring on the left channel only; false plays it on the right only.
	 */
	boolean direction = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize the sound system
    	soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
    	// The pool plays up to three streams at once on the music stream.
    	cowbellSoundPoolId = soundPool.load(this, R.raw.cowbell, 1);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		setContentView(R.layout.cowbell);
								
		outputX = (TextView) findViewById(R.id.CowbellDebugTextView01);
		outputY = (TextView) findViewById(R.id.CowbellDebugTextView02);
		outputZ = (TextView) findViewById(R.id.CowbellDebugTextView03);
		
		outputX2 = (TextView) findViewById(R.id.CowbellDebugTextView04);
		outputY2 = (TextView) findViewById(R.id.CowbellDebugTextView05);
		outputZ2 = (TextView) findViewById(R.id.CowbellDebugTextView06);		


	}

	@Override
	protected void onResume() {
		super.onResume();

		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);

		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onStop() {
		super.onStop();

		sensorManager.unregisterListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		sensorManager.unregisterListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

	public void onAccuracyChanged(Sensor arg0, int arg1) {}

	public void onSensorChanged(SensorEvent event) {
		synchronized (this)
		{

				switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:

					// ring when the x acceleration changes sign after a large enough swing
					if(event.values[0] * lastX < 0 && maxX-minX> 2)
					{
						// A negative product means x changed sign. For example, with lastX 1.5, a
						// new x of -0.8 and a tracked range of -1 to 1.5 (width 2.5, over 2), it
						// rings.
						playsound();
						
						// The range collapses to the current sample, so the next ring needs a new
						// swing wider than 2.
						maxX = event.values[0];
						minX = event.values[0];
					}				
					lastX = event.values[0];

					// Every sample widens the range, including one that has just rung.
					minX = Math.min(lastX, minX);
					maxX = Math.max(lastX, maxX);
					

					break;
				}	
		}
	}	
	
	
	
	
	private void playsound() {
		// Full volume on one side and silence on the other, priority 1, no loop, normal playback
		// rate.
		soundPool.play(cowbellSoundPoolId,
					    (direction ? 1 : 0),
					    (direction ? 0 : 1),
					    1, 0, 1.0f);
		direction = !direction;
		
	}	

	
}
