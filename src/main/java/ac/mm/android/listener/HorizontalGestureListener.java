/*
 * A fling counts as a horizontal gesture only if it moves rightward more than 150 pixels, moves
 * further horizontally than vertically, and takes under 2000 ms. In that case
 * doInHorizontalGesture is called and the event is reported as consumed.
 */
package ac.mm.android.listener;

import android.view.MotionEvent;

/**
 * 水平方向手势动作
 *
 */
public abstract class HorizontalGestureListener extends OnGestureListenerAdapter {

	private int flingLength = 150;
	
	private int flingTime = 2000;
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean flag = false;
		if(flingLength < (e2.getX()-e1.getX()) //快速滑动
				&& (e2.getX() - e1.getX()) > Math.abs(e1.getY() - e2.getY()) //水平滑动机 
				&& ((e2.getEventTime() - e1.getEventTime()) < flingTime)   ) {
			doInHorizontalGesture();
			flag = true;
		}
		return flag;
	}
	
	public abstract void doInHorizontalGesture();

}
