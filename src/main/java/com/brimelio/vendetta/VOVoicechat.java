package com.brimelio.vendetta;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Looper;

import java.nio.ByteBuffer;

/**
 * A recording thread fills an 8-slot ring of direct buffers, and this thread's loop hands filled
 * slots to voThread. A separate looper thread drives playback.
 */
public class VOVoicechat extends Thread {
	private static final String TAG = "VOVoicechat";
	private int bufferSize;

	// The actual recording object
	private AudioRecord recorder;

	// The collector thread's run state
	boolean isRecording = false;
	boolean shouldBeRecording = false;

	// The thread used to process data coming off the microphone
	private Thread recordThread;

	// a thread to push data to
	private VOthread voThread;

	// The thread for writing sound data to audiotrack for playback
	private Thread playbackThread;

	// Run the whole thing?
	boolean continuerunning = true;

	// Audiotrack to playback received voice chat data
	private VOAudioTrack mAudioTrack;

	// Whether playback is paused
	boolean isPaused = false;

	private short[] bufferIn;

	private int numRecordedFrames;

	// These are the buffers that will be filled with input data
	private ByteBuffer BBIn;

	// Integers containing sample rates
	int recordSampleRate = 0;

	private int bytesWritten = 0;

	// An array of byte buffers to contain recorded data
	private ByteBuffer[] BBInArray = new ByteBuffer[8];

	// The index in BBInArray to write new data to
	private int whichRecordBufferRecordingWriteIndex = 0;

	// The index in BBInArray to read next
	private int whichRecordBufferAvailableReadIndex = 0;

	// buffer for audio playback, in shorts
	private short[] bufferOut = new short[2048];

	/**
	 * Tell the thread what it should send audio data to
	 */
	public void init(VOthread vot) {
		// Must be called before start(): handleRecording and handleOutput dereference voThread.
		this.voThread = vot;
	}

	@Override
	public void run() {
		whichRecordBufferRecordingWriteIndex = 0;
		whichRecordBufferAvailableReadIndex = 0;

		initMic();

		initPlayback();

		loop();
	}

	private void loop() {
		while (continuerunning) {
			try {
				sleep(5);
			} catch (InterruptedException e) {
				// Restores the interrupt flag. Only continuerunning ends the loop.
				currentThread().interrupt();
			}

			handleRecording();
		}
	}

	private void initMic() {
		try {
			AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);

			recordSampleRate = 8000;
			bufferSize = (AudioRecord.getMinBufferSize(recordSampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));

			// use ten times the minimum buffer size
			bufferSize *= 10;

			android.util.Log.v(TAG, "initMic() bufferSize:" + bufferSize);

			// getMinBufferSize returns a negative error code on failure, so the product stays at
			// or below 0 and 16384 bytes is used instead.
			if (bufferSize <= 0) {
				bufferSize = 16384;
			}

			// Initialize Recording

			try {
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			} catch (Exception e) {
				// nothing we can do; the pointer must remain null
				recorder = null;
			}

			// 40 ms of 16-bit mono audio: 8000 * 40 / 1000 = 320 samples, which is 640 bytes per
			// slot.
			int samplesPerBuffer = (recordSampleRate * 40) / 1000;

			for (int counter = 0; counter < 8; counter++) {
				BBInArray[counter] = ByteBuffer.allocateDirect(samplesPerBuffer
						* 2);
			}

			recordThread = new Thread("vo voicechat recording") {
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					while (continuerunning) {
						doRecording();
					}
				}

			};
			recordThread.start();

		} catch (java.lang.Exception e) {

		}

	}

	private void doRecording() {

		// Start recording if we're supposed to be recording and if we
		// haven't yet
		if (shouldBeRecording && !isRecording && recorder != null) {

			// Set before startRecording so that a failure can clear it and the next pass retries.
			isRecording = true;

			try {
				recorder.startRecording();
			} catch (java.lang.IllegalStateException e1) {
				// not initialized: nothing is recorded, and the next pass tries again
				isRecording = false;
			}

		}

		if (isRecording) {

			// The mask wrap works only because the slot count 8 is a power of two.
			int whichNext = (whichRecordBufferRecordingWriteIndex + 1)
					& (8 - 1);

			// We have a buffer to fill, do it
			BBIn = BBInArray[whichRecordBufferRecordingWriteIndex];

			numRecordedFrames = recorder.read(BBIn, BBIn.capacity());

			// The write index advances only if it would not reach the read index, so one slot
			// stays free to tell full from empty. When the ring is full, the same slot is
			// overwritten by the next read.
			if (whichNext != whichRecordBufferAvailableReadIndex) {

				whichRecordBufferRecordingWriteIndex = whichNext;

			}

			// Stopping is checked after a read, so at most one more buffer is captured after
			// stopRecording.
			if (!shouldBeRecording) {
				isRecording = false;
				recorder.stop();
			}

		} else {
			try {
				sleep(20);
			} catch (InterruptedException e) {
				currentThread().interrupt();
			}
		}
	}

	/**
	 * Hands over at most one slot per call, paced by the loop's 5 ms sleep. The count passed is in
	 * samples, two bytes each: 640 bytes gives 320.
	 */
	private boolean handleRecording() {

		// check to see if we have an input audio buffer that needs a callback
		// to process
		if (whichRecordBufferAvailableReadIndex != whichRecordBufferRecordingWriteIndex) {

			int bufferIndex = whichRecordBufferAvailableReadIndex & (8 - 1);

			ByteBuffer buffer = BBInArray[bufferIndex];

			// We have a buffer to pass in the callback, do so.
			voThread.submitMicrophoneData(buffer, buffer.capacity() / 2);

			// + binds tighter than &, so this is (index + 1) & 7.
			whichRecordBufferAvailableReadIndex = whichRecordBufferAvailableReadIndex + 1
					& (8 - 1);

			// indicate we changed something
			return true;
		}
		// do nothing this cycle
		else
			return false;

	}

	// / Mic and speaker code
	public void startRecording() {
		shouldBeRecording=true;
	}

	public void stopRecording() {
		shouldBeRecording=false;
	}

	// Should be called on init
	private void initPlayback() {
		playbackThread = new Thread("vo voicechat playback") {

			@Override
			public void run() {
				// This thread runs indefinitely
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				// Loop to process messages
				Looper.prepare();

				// Runs after Looper.prepare so that position callbacks are delivered on this
				// thread's looper, which is the thread that creates the track.
				initOutput();

				Looper.loop();
			}

		};

		playbackThread.start();

	}

	private void initOutput() {

		if (mAudioTrack != null)
			return;

		// Setup audio track for playing back voice chats;
		final int playbackBufferSize = AudioTrack.getMinBufferSize(48000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		mAudioTrack = new VOAudioTrack(AudioManager.STREAM_MUSIC, 48000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, playbackBufferSize * 2,
				AudioTrack.MODE_STREAM);

		// notify every 960 frames
		mAudioTrack.setPositionNotificationPeriod(960);

		mAudioTrack
				.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

					public void onPeriodicNotification(AudioTrack track) {
						handleOutput();

					}

					// Will never be called
					public void onMarkerReached(AudioTrack track) {

					}

				});

		mAudioTrack.play();
		isPaused = false;
	}

	public void handleOutput() {
		// get sound to play
		this.voThread.requestAudioData(this.bufferOut);

		// send sound back for playback
		mAudioTrack.write(this.bufferOut, 0, 960);
		return;
	}

	// Writes from bufferOut; the passed buffer is not read
	public void writeAudio(ByteBuffer buffer, int offsetInFloats,
			int lengthInFloats) {

		if (mAudioTrack == null)
			return;

		mAudioTrack
				.write(bufferOut, offsetInFloats, lengthInFloats / 2);

	}

	public void pauseAudio() {
		isPaused = true;

	}

	public void resumeAudio() {
		isPaused = false;
	}
}
