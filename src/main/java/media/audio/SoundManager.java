/*
 * Plays the game's sounds through one SoundPool, which is created on the first getInstance call
 * that finds the activity present and is shared by all callers under the instance's lock. Loading
 * is asynchronous: play skips a sound that is not ready yet, but loaded starts the current track
 * as soon as its sample arrives.
 */
package media.audio;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.SoundPool;
import com.mr.mssjlrs.sikai.MSSJLRS_SiKai;
import com.mr.mssjlrs.sikai.R;

// Sounds by id, played from res/raw/sound<id> through a SoundPool. Ids below firstTrack are
// effects played once; ids from firstTrack on are tracks that loop until stop() or the next
// track, and start() plays the last asked track again.
public final class SoundManager {

	private static final int firstTrack = 14;
	/**
	 * soundIds and rawIds are parallel, so index i pairs a game id with its raw resource, and
	 * samples and ready use the same index.
	 */
	private static final int[] soundIds = { 7, 8, 9, 14, 15 };
	private static final int[] rawIds = { R.raw.sound7, R.raw.sound8, R.raw.sound9, R.raw.sound14, R.raw.sound15 };
	private static SoundManager instance;

	public boolean enabled = true;
	public boolean playing = true;

	private SoundPool pool;
	private final int[] samples = new int[soundIds.length];
	private final boolean[] ready = new boolean[soundIds.length];
	// Streams started last, stopped by stop().
	private final int[] streams = new int[4];
	/**
	 * The ring position to overwrite next: after four plays the oldest stream id is replaced, so
	 * stop() knows only the last four streams.
	 */
	private int nextStream;
	private int track = -1;
	private int trackStream;

	private SoundManager() {
	}

	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		// open() runs on every call, so a call made before the activity existed is retried until
		// the pool gets built.
		instance.open();
		return instance;
	}

	// Builds the pool and starts loading every sound once the activity exists.
	private synchronized boolean open() {
		if (pool != null) {
			return true;
		}
		Activity activity = MSSJLRS_SiKai.activity;
		if (activity == null) {
			return false;
		}
		pool = new SoundPool.Builder().setMaxStreams(streams.length)
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
				.build();
		pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded(sampleId, status);
			}
		});
		for (int i = 0; i < soundIds.length; i++) {
			samples[i] = pool.load(activity, rawIds[i], 1);
		}
		return true;
	}

	private synchronized void loaded(int sampleId, int status) {
		for (int i = 0; i < soundIds.length; i++) {
			if (samples[i] == sampleId) {
				// SoundPool reports status 0 for a successful load; any other status leaves that
				// sound unplayable.
				ready[i] = status == 0;
				// A track asked before its sound was loaded starts now.
				if (ready[i] && soundIds[i] == track && trackStream == 0 && enabled && playing) {
					trackStream = startStream(i, -1);
				}
			}
		}
	}

	private int indexOf(int id) {
		for (int i = 0; i < soundIds.length; i++) {
			if (soundIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	private int startStream(int index, int loop) {
		// A loop count of -1 makes SoundPool repeat until stopped. Looping tracks get priority 2,
		// so they outrank effects when the pool must drop a stream.
		int stream = pool.play(samples[index], 1f, 1f, loop < 0 ? 2 : 1, loop, 1f);
		if (stream != 0) {
			streams[nextStream] = stream;
			nextStream = (nextStream + 1) % streams.length;
		}
		return stream;
	}

	public synchronized void play(int id) {
		// A track request stops the old track and is remembered even while sound is disabled, so
		// start() can play it later.
		if (id >= firstTrack) {
			if (trackStream != 0 && pool != null) {
				pool.stop(trackStream);
			}
			trackStream = 0;
			track = id;
		}
		if (!enabled) {
			return;
		}
		if (id >= firstTrack) {
			playing = true;
		}
		if (!open()) {
			return;
		}
		int index = indexOf(id);
		if (index < 0 || !ready[index]) {
			return;
		}
		if (id >= firstTrack) {
			trackStream = startStream(index, -1);
		} else {
			startStream(index, 0);
		}
	}

	public synchronized void stop() {
		playing = false;
		if (pool != null) {
			for (int i = 0; i < streams.length; i++) {
				if (streams[i] != 0) {
					pool.stop(streams[i]);
					streams[i] = 0;
				}
			}
			if (trackStream != 0) {
				pool.stop(trackStream);
			}
		}
		trackStream = 0;
	}

	public synchronized void start() {
		playing = true;
		if (enabled && track >= 0 && trackStream == 0) {
			play(track);
		}
	}
}
