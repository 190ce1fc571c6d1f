/*
 * Activity base that finishes itself when HorizontalGestureListener reports a horizontal gesture.
 * It sets keepScreenOn after super.onCreate, still in time for BaseActivity to apply the flag in
 * onResume.
 */
package ac.mm.android.activity;

import ac.mm.android.listener.HorizontalGestureListener;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 手势切换页面的Activity
 * 
 */
public abstract class GestureSwitchPageActivity extends BaseActivity {

	private GestureDetector gestureDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		keepScreenOn = true;
		gestureDetector = new GestureDetector(new HorizontalGestureListener() {
			@Override
			public void doInHorizontalGesture() {
				
				//手势返回
				GestureSwitchPageActivity.this.finish();
			}});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch first; when it consumes one, normal dispatch to the views
		// is skipped.
		return gestureDetector.onTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
	}
}
