/*
 * Records the microphone into a 3GP file whose path is fixed when the object is built, from the
 * current date, time and phone number. Once recording starts, that path is registered with a
 * RecordingsManager. Callers build it, call start once with a CallType value, then call stop,
 * which also releases the MediaRecorder, so the same instance cannot record again.
 */
package com.solsalia.callrecorder;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder {

	final MediaRecorder recorder = new MediaRecorder();
	private String path;
	private String name;
	private String phoneNumber;
	private SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yy");
	private SimpleDateFormat timeFormater = new SimpleDateFormat("HH-mm-ss");
	RecordingsManager recordingManager;

	/**
	 * The path and the name each read the clock separately, at construction, not when start runs.
	 */
	public AudioRecorder(RecordingsManager mgr, String phoneNumber) {
		path = toPath(phoneNumber);
		name = toName(phoneNumber);
		this.phoneNumber = phoneNumber;

		try {
			recordingManager = mgr;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example, a call from 555 at 14:07:09 is stored as call_14-07-09_555.3gp inside a folder
	 * named by the dd-MM-yy date.
	 */
	private String toPath(String phoneNumber) {
		Date currentTime = new Date();
		String dateString = dateFormater.format(currentTime);
		String timeString = timeFormater.format(currentTime);
		return String.format("/sdcard/CallRecordings/%s/call_%s_%s.3gp", dateString, timeString, phoneNumber);
	}

	/**
	 * The name embeds Date.toString output, not the dd-MM-yy and HH-mm-ss patterns used for the
	 * path.
	 */
	private String toName(String phoneNumber) {
		Date currentTime = new Date();
		return String.format("call %s %s", currentTime, phoneNumber);
	}

	public String getPath() {
		return path;
	}

	/**
	 * Throws IOException before touching the recorder if external storage is not mounted or the
	 * folder cannot be created. The MediaRecorder setters run in the order source, format,
	 * encoder, output, which must all come before prepare and start.
	 */
	public void start(int callType) throws IOException {
		String state = android.os.Environment.getExternalStorageState();
		if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			throw new IOException("SD Card is not mounted.  It is " + state + ".");
		}

		// make sure the directory we plan to store the recording in exists
		File directory = new File(path).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}

		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		recorder.prepare();
		recorder.start();
		// Registration happens only after recording has begun. An exception here is printed and
		// swallowed, so the recording goes on without an entry. Incoming calls are stored with
		// their number through add; outgoing ones go through saveOutgoing with no number.
		try {
			if (callType == CallType.INCOMMING) {
				recordingManager.add(name, path, phoneNumber);
			} else {
				recordingManager.saveOutgoing(name, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After release the native recorder is freed, and this instance cannot be prepared or started
	 * again.
	 */
	public void stop() throws IOException {
		recorder.stop();
		recorder.release();
	}
}
