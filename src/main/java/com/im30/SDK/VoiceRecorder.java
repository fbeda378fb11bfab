package com.im30.SDK;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.im30.bok.BDActivity;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice clip at a time from the microphone into a new AMR file in the app's voice
 * folder.
 */
public class VoiceRecorder {
	private MediaRecorder recorder = null;
	private File voiceFile = null;
	private long startTime = 0;

	/** Throws when the microphone cannot be started. */
	public void startRecording() throws IOException {
		File dir = BDActivity.getInstance().getExternalFilesDir("voice");
		dir.mkdirs();
		voiceFile = new File(dir, "voice" + System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setAudioChannels(1);
		recorder.setAudioSamplingRate(8000);
		recorder.setOutputFile(voiceFile.getPath());
		recorder.prepare();
		recorder.start();
		startTime = SystemClock.elapsedRealtime();
	}

	/** The recorded length in whole seconds, or 401 when no voice file was written. */
	public int stopRecoding() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		if (voiceFile == null || !voiceFile.isFile() || voiceFile.length() == 0) {
			return 401;
		}
		return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
	}

	public void discardRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// never started
			}
			recorder.release();
			recorder = null;
		}
		if (voiceFile != null) {
			voiceFile.delete();
			voiceFile = null;
		}
	}

	public String getVoiceFilePath() {
		return voiceFile == null ? null : voiceFile.getPath();
	}
}
