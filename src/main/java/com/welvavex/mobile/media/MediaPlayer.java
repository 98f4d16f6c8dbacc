package com.welvavex.mobile.media;

/**
 * Plays the application's tones, as provided by the platform (see
 * {@link com.welvavex.mobile.PlatformProvider#getMediaPlayer()}).
 */
public interface MediaPlayer {

	/**
	 * Plays a single tone.
	 * 
	 * @param note the note, 60 being middle C
	 * @param duration the length in milliseconds
	 * @param volume the volume, 0 to 100
	 */
	public void startPlayingTone(int note, int duration, int volume);

	/**
	 * Plays a tone sequence in the MIDP tone sequence format.
	 * 
	 * @param sequence the tone sequence
	 */
	public void startPlayingTone(byte[] sequence);

	/**
	 * Plays the notification tone.
	 */
	public void playNotificationTone();

	/**
	 * @return the content type of the audio this platform records and plays
	 */
	public String getEncodingContentType();
}
