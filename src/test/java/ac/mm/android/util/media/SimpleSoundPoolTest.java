/*
 * Sets the music stream to its maximum, plays sound 1 through loopPlay(2), and reads the playback
 * ShadowSoundPool recorded. Volume is the current-to-maximum ratio, so it must be 1 on both
 * channels, and the loop count must be 2.
 */
package ac.mm.android.util.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SimpleSoundPoolTest {

	@Test
	public void playsAtMusicVolumeAsFraction() {
		Context app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// At maximum volume the fraction is max / max = 1, which the assertions below expect.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		int sound = 1;
		SimpleSoundPool pool = new SimpleSoundPool(app, sound);
		pool.loopPlay(2);
		ShadowSoundPool.Playback playback = shadowOf(pool.getSoundPool()).getResourcePlaybacks(sound).get(0);
		assertEquals(1f, playback.leftVolume, 0.001f);
		assertEquals(1f, playback.rightVolume, 0.001f);
		assertEquals(2, playback.loop);
	}
}
