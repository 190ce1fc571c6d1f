/*
 * Adapter over a list of views built in advance, one view per row.
 */
package ac.mm.android.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows the given views as the rows, in list order.
 */
public class ListAdapter extends BaseAdapter {

	private List<? extends View> views;

	public ListAdapter(List<? extends View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object getItem(int position) {
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and each row always returns its own view, so rows are never
		// recycled.
		return views.get(position);
	}

}
