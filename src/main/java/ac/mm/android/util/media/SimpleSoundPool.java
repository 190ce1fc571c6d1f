package ac.mm.android.util.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Loads one sound resource at construction and plays it on the music stream at the device's
 * current music volume. Only the id of the latest stream is kept, and stop both stops that stream
 * and releases the pool.
 */
public class SimpleSoundPool {

	private SoundPool soundPool;
	private int soundId;
	private Context context;
	private int streamId;

	public SimpleSoundPool(Context context,int res) {
		this.context=context;
		// A limit of one stream means starting a new play stops any sound still playing from this
		// pool.
		this.soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		// Loading is asynchronous, so a play call made before loading finishes can fail and return
		// stream id 0.
		this.soundId = soundPool.load(context, res, 1);
	}

	public int play(){
		return loopPlay(0);
	}

	public int loopPlay(int loop){
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Scales the system music volume to the 0 to 1 range. For example, level 5 of 15 gives
		// about 0.33 for both channels.
		float volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// loop 0 plays once, a positive value repeats that many extra times, and -1 loops until
		// stopped.
		streamId = this.soundPool.play(this.soundId, volume, volume, 100, loop, 1);
		return streamId;
	}

	public SoundPool getSoundPool() {
		return soundPool;
	}

	public void setSoundPool(SoundPool soundPool) {
		this.soundPool = soundPool;
	}

	public void stop(){
		soundPool.stop(streamId);
		// After release the pool cannot play again, so later play calls on this object do not
		// produce sound unless a new pool is set with setSoundPool.
		soundPool.release();
	}
}
