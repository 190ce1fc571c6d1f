// Stand-in for the wheel widget library's array adapter: one item per array element, shown by toString.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, 0, 0);
		this.items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// Out-of-range index throws; the library returns null.
		return items[index].toString();
	}

	public int getItemsCount() {
		return items.length;
	}
}
