/*
 * Base activity that registers itself with the application's activity registry in onCreate and
 * removes itself in onDestroy, which requires the Application to be an ExpandApplication.
 * Subclasses pick window behaviour through protected flags, and timing matters: fullScreen is read
 * in onCreate, keepScreenOn in every onResume, and disableHomeKey when the window is attached.
 * Volume keys change the music stream directly instead of using default handling.
 */
package ac.mm.android.activity;

import ac.mm.android.app.ExpandApplication;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public abstract class BaseActivity extends Activity {

	/**
	 * 是否禁用主键
	 */
	protected boolean disableHomeKey;

	/**
	 * 是否全屏显示
	 */
	protected boolean fullScreen;

	/**
	 * 保持屏幕长亮
	 */
	protected boolean keepScreenOn;

	private AudioManager audioManager;

	/**
	 * 是否禁用拨号键
	 */
	protected static boolean disableCallKey;

	@Override
	protected void onResume() {
		super.onResume();
		if (keepScreenOn) {
			getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
					LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ExpandApplication) getApplication()).pushActivity(this);
		if (fullScreen) {
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
					LayoutParams.FLAG_FULLSCREEN);
		}
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ExpandApplication) getApplication()).popActivity(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish(), giving subclasses a hook for exit effects on every finish
		// call.
		finishActivityAnimation();
	}

	/**
	 * finish该activity时的动画效果, 重写此方法来定制动画要执行的内容
	 */
	protected void finishActivityAnimation() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = true;
		// With disableCallKey set, the call key breaks out with retval still true, consuming it;
		// otherwise it falls through to default. Both volume keys are always consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			if (disableCallKey) {
				break;
			}
		default:
			retval = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		}
		return retval;
	}

	@Override
	public void onAttachedToWindow() {
		if (disableHomeKey) {
			// Only applied when the flag was set before the window attaches, since this runs once
			// per attachment.
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		super.onAttachedToWindow();
	}
}
