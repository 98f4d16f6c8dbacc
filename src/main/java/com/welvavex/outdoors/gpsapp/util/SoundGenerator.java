package com.welvavex.outdoors.gpsapp.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;

/**
 * Plays the short tones that mark starting, pausing, resuming and stopping a recording, through
 * Android's tone generator on the notification stream. Nothing plays while the sound setting is
 * off.
 */
public class SoundGenerator
{
	/** length of each tone in ms */
	private static final int TONE_LENGTH = 200;

	private static ToneGenerator toneGenerator;

	private SoundGenerator()
	{
	}

	public static void playStartTone()
	{
		playTone(ToneGenerator.TONE_PROP_BEEP);
	}

	public static void playPauseTone()
	{
		playTone(ToneGenerator.TONE_PROP_NACK);
	}

	public static void playResumeTone()
	{
		playTone(ToneGenerator.TONE_PROP_ACK);
	}

	public static void playStopTone()
	{
		playTone(ToneGenerator.TONE_PROP_BEEP2);
	}

	private static synchronized void playTone(int tone)
	{
		if (!ConfigurationManager.sound.get())
		{
			return;
		}
		// A device without a free audio track refuses the generator; the recording goes on
		// without the tone.
		try
		{
			if (toneGenerator == null)
			{
				toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			}
			toneGenerator.startTone(tone, TONE_LENGTH);
		}
		catch (RuntimeException e)
		{
			Debug.debugWrite("SG:: tone failed: " + e);
		}
	}
}
