// Stand-in for the wheel widget library's scroll listener: told when the wheel starts and stops moving.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
