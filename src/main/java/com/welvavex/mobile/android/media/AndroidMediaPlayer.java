/*
 * Implements the app's media player interface on Android. Audio bytes are played by writing them
 * to a fixed file on external storage and pointing one lazily created Android MediaPlayer at it;
 * isPlaying, stop and close act on that same player. The GPS found, GPS lost and notification
 * sounds come from raw resource ids in public static fields. Each of those sounds gets its own
 * player, which releases itself when playback completes. Tone generation and the high and low
 * tones do nothing.
 */
package com.welvavex.mobile.android.media;

import android.os.Environment;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.file.FileUtils;
import com.welvavex.mobile.android.ui.AndroidApplicationContainer;
import com.welvavex.mobile.android.utilities.TLog;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.media.MediaException;
import com.welvavex.mobile.media.MediaPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidMediaPlayer implements MediaPlayer{
	
	private static final String FILENAME = "/audioReplay.3gpp";

	/**
	 * -1 means no sound is assigned, and the matching play method then does nothing. These must be
	 * set to raw resource ids before any sound is heard.
	 */
	public static int gps_in = -1;
	public static int gps_out = -1;
	public static int lap = -1;
	
	private boolean supportsPhotos = true;
	private boolean supportsAudioClips = true;
	private boolean supportsVideo = true;

	private android.media.MediaPlayer mp = null;
	private String encodingString = "";
	private String encodingContentType = "audio/gpp";
	
	public AndroidMediaPlayer(){
	
	}
	
	public void startPlayingTone(int note, int duration, int volume) {}
	
	public void startPlayingTone(byte[] sequence) {}
	
	public void stopPlayingTone() {}
	
	public boolean supportsAudioClips() {
		return supportsAudioClips;
	}

	public boolean supportsPhotos() {
		return supportsPhotos;
	}

	public boolean supportsVideo() {
		return supportsVideo;
	}

	public String getEncodingString() {
		return encodingString;
	}

	public String getEncodingContentType() {		
		return encodingContentType;
	}

	public void setEncodingContentType(String s) {
		encodingContentType = s;
	}

	public void play(byte[] data, int type, String s) throws MediaException {
		try{
			if(mp == null){
				Debug.debugWrite("AMP.play() mp is null, creating a new one");
				mp = new android.media.MediaPlayer();
			}
			
			String errTitle = "";
			String errMess = "";
			// Every call uses the same path, so each play overwrites the previous replay file.
			String pathFilename = Environment.getExternalStorageDirectory().getAbsolutePath()+FILENAME;
			
			// When storage is unavailable, play returns without playing and without throwing.
			if(FileUtils.sdcardAvail(errTitle, errMess)){
				try {
					int len = data.length;
					
					File outFile = new File(pathFilename);
					// The buffer size is data.length. Empty data makes BufferedOutputStream throw
					// IllegalArgumentException, and null data throws NullPointerException; both
					// end up as MediaException.
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile),len);
					try {
						bos.write(data);
						bos.flush();
					} finally {
						bos.close();
					}

					// reset returns a reused player to the idle state, which setDataSource
					// requires.
					mp.reset();
					mp.setDataSource(pathFilename);
					mp.prepare();
					mp.start();
				} catch (IOException ioe) {
					TLog.log("AMP play ioe " + ioe.toString());
					throw ioe;
				}
			}
		}catch(Exception e){
			// Every failure, including the rethrown IOException, reaches the caller only as a
			// MediaException message.
			throw new MediaException(e.toString());
		}
	}

	public boolean isPlaying() {
		return (mp != null && mp.isPlaying());
	}

	public void stop() {
		if(mp != null && mp.isPlaying()){
			mp.stop();
		}
	}

	public void close() {
		if(mp != null)
			mp.release();
	}

	public void playGpsFoundTone() {
		Debug.debugWrite("AMP:playGpsFoundTone() gps_in="+gps_in);
		if(gps_in != -1){
		try {
			// create returns null if the resource cannot be prepared; the exception this causes in
			// startAndRelease is caught and logged.
			android.media.MediaPlayer lmp = android.media.MediaPlayer.create(((AndroidApplicationContainer) Application.getApplicationContainer()).getActivity(), gps_in);
			startAndRelease(lmp);
		} catch (Exception e) {
			e.printStackTrace();
			TLog.log("AMP play e "+e.toString());
		}
		}
	}

	public void playGpsLostTone() {
		Debug.debugWrite("AMP:playGPSLost() gps_out="+gps_out);
		if(gps_out != -1){
		try {
			android.media.MediaPlayer lmp = android.media.MediaPlayer.create(((AndroidApplicationContainer) Application.getApplicationContainer()).getActivity(), gps_out);
			startAndRelease(lmp);
		} catch (Exception e) {
			e.printStackTrace();
			TLog.log("AMP play e "+e.toString());
		}
		}
	}

	private static void startAndRelease(android.media.MediaPlayer p) {
		// The listener is registered before start, so each tone player is released after it
		// finishes, separately from mp.
		p.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			public void onCompletion(android.media.MediaPlayer done) {
				done.release();
			}
		});
		p.start();
	}

	public void playHighTone() {
		
	}

	public void playLowTone() {
		
		
	}

	public void playNotificationTone() {
		Debug.debugWrite("AMP:playNotificationTone()");
		// Uses the lap resource; skipped while it is still -1.
		if(lap != -1){
			try {
				android.media.MediaPlayer lmp = android.media.MediaPlayer.create(((AndroidApplicationContainer) Application.getApplicationContainer()).getActivity(), lap);
				startAndRelease(lmp);
			} catch (Exception e) {
				e.printStackTrace();
				TLog.log("AMP play e "+e.toString());
			}
			}
		
	}
}
