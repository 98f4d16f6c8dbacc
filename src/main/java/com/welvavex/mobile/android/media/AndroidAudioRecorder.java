/*
 * Records microphone audio to a fixed file on external storage and returns the recording as a byte
 * array. startCapture checks that storage is present and writable, showing a dialog if not. It
 * then configures a MediaRecorder for 3GPP with AMR-NB and starts it. stopCapture needs a
 * successful startCapture first: it stops and releases the recorder, reads the whole file into
 * memory, and deletes the file once it has been fully read.
 */
package com.welvavex.mobile.android.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Environment;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.media.AudioRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AndroidAudioRecorder implements AudioRecorder{
	
	private static final String FILENAME = "/audio.3gpp";
	private MediaRecorder recorder;
	
	/**
	 * Set by outputFileAvail on every startCapture; stopCapture reads the recording from the same
	 * directory.
	 */
	File defaultDir;
	
	private boolean recordEnabled = true, stopEnabled = false;
	
	public void startCapture()throws IOException{
		try{
			// Any failure, including unavailable storage, is logged by the catch below and
			// reported to the caller as an IOException.
			if(!outputFileAvail())
				throw new IOException();
			// MediaRecorder requires this order: source, output format, encoder, output file,
			// prepare, start. Any other order throws IllegalStateException.
			recorder = new MediaRecorder();
	        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

	        recorder.setOutputFile(defaultDir.getAbsolutePath()+FILENAME);           

	        recorder.prepare();
	        recorder.start();  
	        stopEnabled = true;
		}catch(Exception me){
			Debug.debugWrite(me.toString());
			// Releases a half-configured recorder so the microphone is not left held.
			if(recorder != null){
				recorder.release();
				recorder = null;
			}
			recordEnabled = true;
			// IOExceptions pass through unchanged; any other failure is wrapped with its message.
			if(me instanceof IOException)
				throw (IOException)me;
			throw new IOException(me.toString());
		}
	}
	
	public byte[] stopCapture(){
		// After release the recorder cannot be reused; the next startCapture creates a new one.
		recorder.stop();
        recorder.release(); 
        byte[] buf = null;
        try{
	        
			File infile = new File(defaultDir.getAbsolutePath()+FILENAME);
			long len = infile.length();
			// The buffer is sized from the file length cast to int, so the recording must fit in
			// an int.
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(defaultDir.getAbsolutePath()+FILENAME), (int)len);
			buf = new byte[(int)len];
			
			int numRead = bis.read(buf);
			bis.close(); 
			
			// A short single read keeps the file, but the partly filled buffer is still returned.
			if(numRead == len){
				infile.delete();
			}
	    }catch(Exception e){
	    	// Any failure while reading yields null instead of an exception.
	    	buf = null;
	    }
	    return buf;
	}
	
	public void closeDevice(){
	}
	
	public String getContentType(){	   
		String contentType = Application.getPlatformProvider().getMediaPlayer().getEncodingContentType();
		if (contentType == null) {
			contentType = "";
		}
		return contentType;
	}
	
	/**
	 * Both checks always run. A missing directory also fails canWrite, so the user can see two
	 * dialogs.
	 */
	private boolean outputFileAvail(){
		String errTitle = "";
		String errMess = "";
		boolean available = true;
		defaultDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		defaultDir.getAbsolutePath();
		if (!defaultDir.exists()) {
			errTitle = "ERROR SDCard";
			errMess = "Your SDCard isn't currently available. Please insert it or disconnect your phone from the USB connector before taking a picture.";
			showDialog(errTitle, errMess);
			available = false;
		}
		if (!defaultDir.canWrite()) {
			errTitle = "ERROR can't write to your SDCard";
			errMess = "Your SDCard isn't currently available. Please insert it or disconnect your phone from the USB connector before taking a picture.";
			showDialog(errTitle, errMess);
			available = false;
		}
		return available;	
	}
	
	private void showDialog(String title, String msg) {
	       // The dialog is built on the platform provider's activity; its OK button only closes
	       // it.
	       new AlertDialog.Builder(((AndroidPlatformProvider)Application.getPlatformProvider()).getActivity())
	       .setTitle(title)
	       .setMessage(msg)
	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	           }

	       })
	       .show();
	}
}
