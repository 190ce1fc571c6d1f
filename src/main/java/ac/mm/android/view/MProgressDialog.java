/*
 * Progress dialog tied to an Activity. A horizontal swipe, detected through a
 * HorizontalGestureListener, dismisses the dialog and finishes that Activity. The volume keys
 * adjust the music volume while the dialog has focus. The static show builds one of these dialogs,
 * applies the given options and displays it, in the same way as ProgressDialog's own factory.
 */
package ac.mm.android.view;

import ac.mm.android.listener.HorizontalGestureListener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class MProgressDialog extends ProgressDialog {
	private AudioManager audioManager;
	private GestureDetector gestureDetector;

	public MProgressDialog(final Activity context) {
		super(context);
		this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.gestureDetector = new GestureDetector(new HorizontalGestureListener() {
			@Override
			public void doInHorizontalGesture() {
				MProgressDialog.this.dismiss();
				context.finish();
			}
		});
	}
	
	public static ProgressDialog show(Activity context, CharSequence title,
            CharSequence message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog dialog = new MProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches go to the gesture detector first; when it reports a handled gesture, the
		// dialog's normal touch handling is skipped.
		if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys are consumed here and change the music stream with the system volume UI
			// and a feedback sound; returning true keeps them from the default key handling.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
