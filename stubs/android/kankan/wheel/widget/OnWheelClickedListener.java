// Stand-in for the wheel widget library's click listener: told which item of the wheel was tapped.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
